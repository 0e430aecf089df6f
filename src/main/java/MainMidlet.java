/*
 * MIDlet entry point that creates the GameScreen once and marks it interrupted when paused. On
 * destroy it saves record store 0 and clears the running flag.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	// ==================== FIELDS ====================
	public static MainMidlet instance;

	private GameScreen game;

	// ==================== CONSTRUCTOR ====================
	public MainMidlet()
	{
		instance = this;
		game = new GameScreen(this);
	}

	// ==================== LIFECYCLE METHODS ====================
	public final void startApp()
	{
	}

	public final void pauseApp()
	{
		if(game != null)
			GameScreen.interrupted = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		GameScreen.saveRecordStore(0);
		GameScreen.running = false;
	}
}
