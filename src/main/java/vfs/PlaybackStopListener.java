/*
 * Handles a command by switching the display back to the screen's canvas and releasing the
 * explorer's player and stream, swallowing each exception, before passing null to clearStream and
 * clearPlayer.
 */
package vfs;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import midlet.Main;

import unnamed.ActinScreen;

final class PlaybackStopListener implements CommandListener {
	private final FileSystemExplorer explorer;
	private final ActinScreen screen;
	
	PlaybackStopListener(final FileSystemExplorer explorer, final ActinScreen screen) {
		this.explorer = explorer;
		this.screen = screen;
	}
	
	public final void commandAction(final Command cmdGoBack, final Displayable displayable) {
		Main.display.setCurrent (screen.canvas);
		
		// If stop throws, deallocate and close are skipped, but the stream is still closed below.
		try { //try to release the player
			FileSystemExplorer.getPlayer(explorer).stop();
			FileSystemExplorer.getPlayer(explorer).deallocate();
			FileSystemExplorer.getPlayer(explorer).close();
		} catch (Exception ex) {
		} finally {
			try {
				FileSystemExplorer.getStream(explorer).close();
			} catch (Exception ex) {
			}
		}

		// Reached even when releasing failed, since every exception above is caught.
		FileSystemExplorer.clearStream(explorer, null);
		FileSystemExplorer.clearPlayer(explorer, null);
	}
}
