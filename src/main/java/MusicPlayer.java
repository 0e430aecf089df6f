/*
 * Plays one bundled audio track at a time through a single static Player, chosen by track index,
 * and records in GameScreen.soundId which looping track should be resumed. playTrack replaces any
 * current player. ensureMusicPlaying restarts the recorded track when it has stopped, and
 * playerUpdate replays it when media ends.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
	// ==================== FIELDS ====================
	private static Player player;
	private static String[] trackNames = { "splash.mid", "e1.mid", "e2.mid", "e3.mid", "Win.mid", "Lose.mid", "wingame.mid" };
	private static boolean[] trackLoops = { true, true, true, true, false, false, false };
	private static int[] trackOrder = { 0, 1, 2, 3, 4, 5, 6 };

	// ==================== PlayerListener IMPLEMENTATION ====================
	public final void playerUpdate(
			Player p,
			String event,
			Object data)
	{
		if(event != PlayerListener.END_OF_MEDIA)
			return;

		try
		{
			if(GameScreen.soundId != -1)
			{
				playTrack(GameScreen.soundId);
			}
		}
		catch(Exception e)
		{
		}
	}

	// ==================== HELPERS ====================
	public final void playTrack(int id)
	{
		if(id >= trackOrder.length)
			return;

		int trackId = trackOrder[id];
		String trackName = trackNames[trackId];
		String mimeType = null;

		boolean isWav = false;
		if (trackName.endsWith("mid")) {
			mimeType = "audio/midi";
			// Only looping MIDI tracks are remembered; a one-shot track such as index 4 sets
			// soundId to -1, so nothing is resumed after it.
			GameScreen.soundId = trackLoops[trackId] ? trackId : -1;
		} else if (trackName.endsWith("wav")) {
			mimeType = "audio/x-wav";
			isWav = true;
		}

		// The track id is recorded even when music is off or suspended, so ensureMusicPlaying can
		// start it later.
		if(!GameScreen.musicOn || GameScreen.suspended)
			return;

		try
		{
			stopPlayer();
			player = javax.microedition.media.Manager.createPlayer(
					MainMidlet.instance.getClass().getResourceAsStream("/" + trackName),
					mimeType
			);
			player.realize();
			player.prefetch();

			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			if(vc != null)
				vc.setLevel(20);

			// -1 loops forever; 1 plays once.
			player.setLoopCount(trackLoops[trackId] ? -1 : 1);

			if (isWav) {
				player.addPlayerListener(this);
			}

			// Keep trying to start the player
			// WAV tracks start once; others retry until the player reports STARTED

			do {
				player.start();
			} while (!isWav && player.getState() != Player.STARTED);

		}
		catch(Exception e)
		{
		}
	}

	public static void stopPlayer()
	{
		try
		{
			if(player != null)
			{
				player.stop();
				player.close();
				player = null;
			}
		}
		catch(Exception e)
		{
		}
	}

	public final boolean ensureMusicPlaying()
	{
		// Returns true whenever nothing should be playing, and false only if a fresh start did not
		// reach STARTED.
		int track = GameScreen.soundId;

		if(!GameScreen.musicOn || track == -1)
			return true;

		if(!isPlaying())
		{
			playTrack(track);
			return isPlaying();
		}

		return true;
	}

	private static boolean isPlaying()
	{
		return player != null && player.getState() == Player.STARTED;
	}

}
