package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI player (/music/<n>.mid) whose volume follows
 * Config.soundVolume (0 to 6). A missing or unplayable file leaves player null and the game goes on
 * without music.
 */
public final class MusicPlayer {
	public Player player;

	/**
	 * Closes the previous player, then creates, realizes and prefetches one for the file.
	 */
	public final void load(String path) {
		release();
		try {
			InputStream in = MusicPlayer.class.getResourceAsStream(path);
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Throwable e) {
			release();
		}
	}

	/**
	 * Starts the loaded music, looping forever.
	 */
	public final void play() {
		if (player == null) {
			return;
		}
		try {
			if (player.getState() != Player.STARTED) {
				player.setLoopCount(-1);
				applyVolume();
				player.start();
			}
		} catch (Throwable e) {
		}
	}

	public final void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Throwable e) {
		}
	}

	public final void release() {
		if (player == null) {
			return;
		}
		try {
			player.close();
		} catch (Throwable e) {
		}
		player = null;
	}

	/**
	 * Volume 0 to 6 becomes level 0 to 100.
	 */
	public final void applyVolume() {
		if (player == null) {
			return;
		}
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(Config.soundVolume * 100 / 6);
			}
		} catch (Throwable e) {
		}
	}
}
