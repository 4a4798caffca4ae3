/*
 * Wraps a single MMAPI Player for MIDI resources named /mid/<id>.mid. play() replaces any current
 * player with a new, prefetched one but does not start it; sound begins only when resume() calls
 * start(). pause() stops the player and frees its resources but keeps it for resume(). stop() only
 * halts it, and release() closes and drops it, after which every call but play() does nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
{

	public static final byte SOUND_ID_7 = 7;
	public static final byte SOUND_ID_4 = 4;
	public static final byte SOUND_ID_6 = 6;
	Player player;
	GameCanvas canvas;
	public static final byte SOUND_ID_1 = 1;
	public static final byte SOUND_ID_2 = 2;
	public static final byte SOUND_ID_3 = 3;
	public static final byte SOUND_ID_5 = 5;
	
	public MidiPlayer(GameCanvas gamecanvas)
	{
		canvas = gamecanvas;
	}

	
	public void setVolume(byte level)
	{
		if (player != null)
		{
			try
			{
				VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
				if (volumecontrol != null)
				{
					volumecontrol.setLevel(level);
				}
			}catch(Exception exception)
			{
				
			}
		}
	}

	public void pause()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.deallocate();
			}
		}catch(MediaException mediaexception)
			{
			}

	}

	
	public void release()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch (MediaException mediaexception)
		{
			mediaexception.printStackTrace();
		}
		
	}

	
	// true when a player exists and is not currently playing
	public boolean isIdle()
	{
		try
		{	
			if (player == null)
			{
				return false;
			}
			return player.getState() != Player.STARTED;
		}catch(Exception exception)
		{
			return false;
		}
	}

	
	public void play(byte id, int loopCount)
	{
		if (player != null)
		{
			try
			{
				player.stop();
				player.deallocate();
				player.close();
			}
			catch (MediaException mediaexception) { }
			// The old player is dropped even if closing it failed; if creating the new one below
			// fails, player stays null.
			player = null;
		}
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + id + ".mid"), "audio/midi");
			player.prefetch();
			player.realize();
			// setLoopCount comes before any start, as the Player requires; -1 loops forever, and 0
			// throws IllegalArgumentException, which these catch blocks do not handle.
			player.setLoopCount(loopCount);
		}
		catch (MediaException mediaexception)
		{
			mediaexception.printStackTrace();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	
	public void resume()
	{
		try
		{
			// stop() then start() continues from the current media time. With no player, after
			// release() or a failed play(), there is nothing to resume.
			if (player != null)
			{
				player.stop();
				player.start();
			}
		}catch(MediaException mediaexception)
		{
			
		}
	}

	
	public void stop()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (MediaException mediaexception)
		{
			mediaexception.printStackTrace();
		}
	}
}
