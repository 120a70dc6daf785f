/*
 * Plays a MIDI clip from a URL once on its own thread, choosing "audio/mid" or "audio/midi" from
 * the types the platform supports for http and falling back to "audio/midi". The run method polls
 * every 200 ms until playback leaves the STARTED state, then closes the player and stream,
 * ignoring errors.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayerThread
extends Thread
{
    private final String url;
    
    MidiPlayerThread(ActinScreen screen, String url)
    {
        this.url = url;
    }
    
    public final void run()
    {
        InputStream in = null;
        Player player = null;
        try
        {
            in = UrlStreams.openInput(this.url);
            
            // pick a supported MIDI type, fall back to audio/midi
            String contentType = null;
            String[] types = Manager.getSupportedContentTypes(
                     "http");
            for (int i = 0; i < types.length; i++)
            {
                if (types[i].equals("audio/mid") || types[i].equals("audio/midi"))
                {
                    contentType = types[i];
                    break;
                }
            }
            if (contentType == null)
            {
                contentType = "audio/midi";
            }
            
            player = Manager.createPlayer(in, contentType);
            player.setLoopCount(1);
            player.prefetch();
            player.realize();
            // Errors while opening or playing are swallowed; the player and the stream are closed
            // once the clip has ended or failed.
            player.start();
            // Playback ends when the clip finishes or fails, either of which moves the player out
            // of STARTED.
            while (player.getState() == Player.STARTED)
            {
                Thread.sleep(200);
            }
        }
        catch (Exception err) // IO/Media
        {
        }
        if (player != null)
        {
            player.close();
        }
        try
        {
            // The catch also covers a null stream when opening the URL failed.
            in.close();
        }
        catch (Exception err)
        {
        }
    }
}
