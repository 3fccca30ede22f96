/*
 * Wraps one MMAPI Player for a looping audio resource: the constructor builds and prefetches it,
 * play (or run on a thread) starts it, stopPlayback rewinds it and close releases it. Every method
 * returns early when the player could not be created.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class BackgroundMusic extends Thread implements PlayerListener {

	public Player player;
	public boolean looping = false;

	public boolean active = true;

	

	public BackgroundMusic(String rName, String type) {
		player = createPlayer(rName, type);
		if (player != null) {
			player.addPlayerListener(this);
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * Loads the resource through GameCanvas.getResource, realizes and prefetches it and sets a
	 * loop count of -1, which MMAPI treats as looping forever; a failure in any step returns the
	 * player made so far, or null.
	 */
	public Player createPlayer(String target, String type) {
		Player h = null;
		try {
			h = Manager.createPlayer(GameCanvas.getResource("0".getClass(), target), type);
			h.realize();
			h.setLoopCount(-1);
			h.prefetch();
		} catch (MediaException mediaexception) {
		} catch (IOException ioexception) {
		}
		return h;
	}

	public void play(boolean looping) {
		if (player==null) {
			return;
		}
		Player p = player;
		try {
			// On a started player, stop followed by start resumes at the current media time rather
			// than rewinding.
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
			p.start();
		} catch (MediaException me) {
			me.printStackTrace();
		}
	}

	public void run() {
		play(looping);
	}

	public void stopPlayback() {
		try {
			if(player==null){
				return ;
			}
			Player p = player;
			p.stop();
			// Rewinding here makes the next play begin at the start of the track.
			p.setMediaTime(0);
		} catch (MediaException mediaexception) {
			
		}
	}

	/**
	 * release player
	 */
	public void close() {
	
		if (player == null) {
			return;
		}
		Player p = player;
		p.deallocate();
		p.close();
	}

	/**
	 * set volume of sound in player
	 * 
	 * @param volume
	 */
	public void setVolume(int volume) {
		if (player == null) {
			return;
		}
		VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
		vol.setLevel(volume);
	}

	

}
