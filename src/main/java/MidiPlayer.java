import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Singleton holding at most one Player; the constructor already loads the game track, so the first
 * play() starts that track rather than the menu one.
 */
public final class MidiPlayer {
	private static final MidiPlayer instance = new MidiPlayer();

	public static final MidiPlayer getInstance() {
		return instance;
	}

	private Player player;

	private MidiPlayer() {
		loadTrack("/midi/game.mid", "audio/midi");
	}

	private void playMenuMusic() {
		if (player == null) {
			loadTrack("/midi/menu.mid", "audio/midi");
		}
	}

	private void loadTrack(String path, String type) {
		// Loading is skipped while a player exists, so another track only loads after stop() has
		// cleared the field.
		if (player != null) {
			return;
		}

		try {
			InputStream inputStream = getClass().getResourceAsStream(path);

			player = Manager.createPlayer(inputStream, type);

			player.realize();
			// A loop count of -1 repeats the track until it is stopped.
			player.setLoopCount(-1);
		} catch (Exception e) {
			// A player left half set up is closed and dropped, as if none had been made.
			releasePlayer();
			new Exception("Unable to load sound: " + path + "\n" + e).printStackTrace();
		}
	}

	public final void play(int track) {
		playMenuMusic();
		startPlayback();
	}

	private void startPlayback() {
		// No player when the track failed to load: nothing plays.
		if (player == null) {
			return;
		}
		try {			
			player.start();
		} catch (MediaException pe) {}
	}

	public final void stop() {
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Closed and cleared even when the player was not started or its stop failed, so the
			// next play() loads the menu track.
			releasePlayer();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.close();

			player = null;
		}
	}
}
