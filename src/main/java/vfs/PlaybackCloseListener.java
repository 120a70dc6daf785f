/*
 * Handles a command by showing the screen's canvas, then stopping, deallocating and closing the
 * explorer's player and closing its stream, ignoring any exception, and finally passing null to
 * both clear methods.
 */
package vfs;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import midlet.Main;

import unnamed.ActinScreen;

final class PlaybackCloseListener implements CommandListener {
	private final FileSystemExplorer explorer;
	private final ActinScreen screen;
	
	PlaybackCloseListener(final FileSystemExplorer explorer, final ActinScreen screen) {
		this.explorer = explorer;
		this.screen = screen;
	}
	
	public final void commandAction(final Command cmdGoBack, final Displayable displayable) {
		Main.display.setCurrent (screen.canvas);
		
		try { //try to release the player
			FileSystemExplorer.getPlayer(explorer).stop();
			FileSystemExplorer.getPlayer(explorer).deallocate();
			FileSystemExplorer.getPlayer(explorer).close();
		} catch (Exception ex) {
		} finally {
			// Placed in finally so the stream is closed even when any player call throws.
			try {
				FileSystemExplorer.getStream(explorer).close();
			} catch (Exception ex) {
			}
		}

		// These run after both try blocks, whether or not the release steps failed.
		FileSystemExplorer.clearStream(explorer, null);
		FileSystemExplorer.clearPlayer(explorer, null);
	}
}
