/*
 * Plays MIDI resources through MMAPI from one shared instance. playTrack maps a track number to a
 * resource, builds a looping player, takes its volume control and starts it, or only restarts the
 * held player when the same track is asked for again. playSceneMusic prepares a looping player
 * that startPlayback starts later. stopPlayback closes and drops the player, so the next request
 * builds a new one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

     /**
      * One shared player. The GameCanvas2 passed after the first getInstance call is ignored.
      */
     static MusicPlayer instance = null;

     /**
      * Its midlet's class is used to load each MIDI resource.
      */
     GameCanvas2 canvas;

     Player player = null;

     static VolumeControl volumeControl;

     /**
      * Applied as volumeLevel * 25, so 4 gives 100, the top of the VolumeControl scale.
      */
     static int volumeLevel;

     /**
      * Stays -1 until a track has been chosen; playTrack(-1) then falls back to track 1.
      */
     int currentTrack = -1;

     int loopCount = -1;

            public static MusicPlayer getInstance(GameCanvas2 canvas)
    {
        if(instance == null)
            instance = new MusicPlayer(canvas);
        return instance;
	}

        
    /**
     * Scenes 0 and 2 both use the main-menu file and scene 1 the fight file. When a player already
     * exists, createPlayer hands that one back, so the scene file is not loaded.
     */
    public void playSceneMusic(int scene)
    {
        String file = "";
        switch(scene)
        {
        case 0:
            file = "/mainmenu.mid";
            break;

        case 1:
            file = "/fight.mid";
            break;

        case 2:
            file = "/mainmenu.mid";
            break;
        }
        player = createPlayer(file);
        if(player != null)
        {
            player.setLoopCount(-1);
            try
            {
                // For a player that createPlayer has already prefetched, these return at once,
                // since MMAPI ignores a move to a state already reached.
                player.realize();
                player.prefetch();
            }
            catch(MediaException e) { }
        }
	}

       
    /**
     * Builds a new prefetched MIDI player only when none is held; otherwise it returns the held
     * player untouched and ignores path.
     */
    Player createPlayer(String path)
    {
        Player player = null;
        if(this.player == null)
        {
            try
            {
                InputStream in = canvas.midlet.getClass().getResourceAsStream(path);
                // The player reads the stream while it realizes and prefetches, so the stream is
                // closed only after that, or after their failure.
                player = Manager.createPlayer(in, "audio/midi");
                try
                {
                    player.realize();
                    player.prefetch();
                }
                finally
                {
                    in.close();
                }
            }
            catch(Exception e) { }
            return player;
        } else
        {
            return this.player;
        }
	}

     public MusicPlayer(GameCanvas2 canvas)
    {
        this.canvas = canvas;
	}

     /**
      * Starts whatever player playSceneMusic or playTrack left prepared; does nothing when there
      * is none.
      */
     public void startPlayback()
    {
        if(player != null)
            try
            {
                player.start();
            }
            catch(MediaException e) { }
	}

     /**
      * How often play runs the music; -1 repeats it without end.
      */
     public void setLoopCount(int count)
    {
        loopCount = count;
	}

     /**
      * Plays the current track (track 1 when none has played) as playTrack(-1) does, then sets the
      * loop count, which MMAPI takes only while the player is stopped.
      */
     public void play()
    {
        playTrack(-1);
        if(player != null)
            try
            {
                player.stop();
                player.setLoopCount(loopCount);
                player.start();
            }
            catch(Exception e) { }
	}

     public void stop()
    {
        stopPlayback();
	}

     public void stopPlayback()
    {
        // A closed MMAPI player cannot be restarted, so it is dropped to force a rebuild; if stop
        // throws, close and the reset are skipped.
        if(player != null)
        {
            try
            {
                player.stop();
                player.close();
                player = null;
            }
            catch(MediaException e) { }
        }
	}

        
 
        
    /**
     * Does nothing until GameCanvas.initialized is set. Example: a first playTrack(-1) picks track
     * 1 and loads /01.mid; playTrack(2) then closes that player and loads /02.mid; another
     * playTrack(2) just restarts the held player.
     */
    public void playTrack(int track)
    {
        if(!GameCanvas.initialized)
            return;
        try
        {
            if(currentTrack != -1 && (track == -1 || track == currentTrack) && player != null)
            {
                volumeControl.setLevel(volumeLevel * 25);
                player.start();
                return;
            }
            stopPlayback();
            if(track != -1)
            {
                currentTrack = track;
            } else
            {
                track = currentTrack;
                if(currentTrack == -1)
                {
                    currentTrack = 1;
                    track = currentTrack;
                }
            }
            String path = "";
            switch(track)
            {
            case 1:
            case 0:
                path = "/01.mid";
                break;

            case 2:
                path = "/02.mid";
                break;
            }
            InputStream in = canvas.midlet.getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            if(player != null)
            {
                player.setLoopCount(-1);
                player.realize();
                player.prefetch();
                // The control belongs to this player, so it is fetched again for each new one.
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
            }
            // Closed only after prefetch, once the player has read the stream.
            in.close();
            volumeControl.setLevel(volumeLevel * 25);
            player.start();
        }
        catch(Exception e) { }
	}

              void resume()
    {
        if(player != null)
            try
            {
                player.stop();
                volumeControl.setLevel(volumeLevel * 25);
                player.start();
            }
            catch(MediaException e){}
	}

}
