package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
	
	private Player player = null;
	public boolean playing = false;
	public static boolean enabled = true;
	public boolean loaded = false; // true once load() has succeeded
    
    public MusicPlayer() {
    	
	}


	/* load sounds */
	public void load() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/car.mid"), "audio/midi");
			// A loop count of -1 repeats the MIDI track until it is stopped.
			player.setLoopCount(-1);
			loaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception iae) {
			System.out.println("Sound Error");
		}
	}
	
	/* play a midi loop. load first if not loaded */
	public boolean play() {
		// Returns false when already playing, so repeated calls do not restart the track.
		if (playing) return false;
		
		try {
			if (!loaded) load();
			// With no player to start, this call plays nothing and the next one tries to load again.
			if (!loaded) return false;
			
			player.setLoopCount(-1);
			player.start();
			playing = true;
		} catch (MediaException e) {
			return false;
		}
		
		return true;
	}
	
	/* stop a midi loop. load first if not loaded */
	public boolean stop() {
		// Returns false when nothing is playing.
		if (!playing) return false;

		try {
			if (!loaded) load();
			player.stop();
			playing = false;
		} catch (MediaException e) {
			System.out.println("sound err");
			return false;
		}
		return true;
	}
}
