/*
 * Holds MIDI players in static fields: loadAll creates and realizes one Player per track from
 * "<event name>.mid" resources, play walks a player up to started, and stopAll releases the first
 * PLAYER_COUNT players and then calls loadAll to rebuild them. Every method except play is static.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{

	private static  final int TRACK_COUNT = 2;
	private static  final int PLAYER_COUNT = 2;
	public static GameScreen2 game;	
	public static Player[] players;
    public static  Player player;	
	private static boolean loaded[] = new boolean[TRACK_COUNT];
    public static  int currentTrack = -1;
    public static  int pendingTrack = -1; 	
    
    public SoundPlayer(GameScreen2 game)
    {        
        // Stores game in the static field, which all instances share.
        this.game = game;
    }

    public static  void loadAll() throws Exception
    {      
        // has to load files and keep it in memory...
        if (GameScreen2.directMode)
        {
        	// The array is sized by the number of event names, but only the first TRACK_COUNT
        	// entries are loaded.
        	players = new Player[GameScreen2.eventNames.length];
            for (int c=0; c< TRACK_COUNT; ++c)
            {
                loaded[c] = false;
                // A failed load is swallowed, leaving that slot null and its loaded flag false.
                try
                {
                	String resName = GameScreen2.eventNames[c] + ".mid";
                	InputStream in = GameScreen2.openResource(resName);
                    players[c] = Manager.createPlayer(in, "audio/midi");
                    players[c].realize();
                    loaded[c] = true;                  
                }
                catch (Exception e)
                {

                }
            }
        }
    }
    public  void play(int soundnum, int loop)
    {
        try
        {
        	// Plays only while GameScreen2.keyEnabled[0] is true.
        	if (GameScreen2.keyEnabled[0])
        	{
        		// 200 and 300 are the Player REALIZED and PREFETCHED states; realize and prefetch
        		// return at once when the player is already past them, so a started player goes
        		// straight to start.
        		if (players[soundnum].getState() != 200)
        		{
        			players[soundnum].realize();
        		}
        		if (players[soundnum].getState() != 300)
        		{
        			players[soundnum].prefetch();
        		}
        		players[soundnum].start();
        	}
        }
        catch (Exception e)
        {
           // An unloaded slot is null, so play throws NullPointerException, which is only printed
           // here.
           System.out.println("play err:");
           e.printStackTrace();
        }
    }
    public static void stopAll()
    {
        try
        {
           // A null slot throws inside the loop, skipping the remaining players and loadAll, and
           // the exception is printed.
           for (int i = 0; i < PLAYER_COUNT; i++)
           {
               players[i].stop();
               players[i].deallocate();
               players[i].deallocate();
               players[i].close();
               players[i] = null;
           }
           loadAll();
        }
        catch (Exception e)
        {
           System.out.println("freeAllSound:");
           e.printStackTrace();
        }
    }
}
