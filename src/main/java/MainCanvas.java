/*
 * Full-screen canvas that holds shared UI constants such as fonts, colour pairs and item size
 * tables. It forwards numbered sound commands to one shared MusicPlayer and translates device key
 * codes into single-bit input flags. Its paint does nothing. Of the lifecycle callbacks, hiding
 * sets the static interrupted flag and showing stops music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends GameCanvas
{
	// ==================== FIELDS ====================
	public static boolean[] objectFlags = null;
	public static int bufferSize = 0x300;

	public static final Font boldFont;
	public static final int lineHeight;

	public static final Font smallFont;

	public static final int[] menuColors;
	public static final int[] borderColors;
	public static final int[] shadowColors;
	public static final int[] highlightColors;

	public static final int brightShade;
	public static final int darkShade;
	public static final int brightTint;
	public static final int darkTint;

	public static final int defaultSpacing;

	public static final int[][] itemSizes;
	public static final int[][] itemOffsets;

	public static final int centerOffsetY;

	public static final int[] stageIds;
	public static final int[] outfitIds;
	public static final int[] stageIndex;
	public static int[] directionKeys;
	private static MusicPlayer musicPlayer;

	// ==================== STATIC INIT ====================
	static
	{
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		lineHeight = boldFont.getHeight() - 1;

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);

		menuColors = new int[]{ 0x738091, 0xffffff };
		borderColors = new int[]{ 0, 0, 0xffffff };
		shadowColors = new int[]{ 0x374452, 0xffffff };
		highlightColors = new int[]{ 0x374452, 0xffffff };

		brightShade = GameScreen.shadeColor(0x93277c, 32);
		darkShade = GameScreen.shadeColor(0x93277c, -32);
		brightTint = GameScreen.shadeColor(0xdc2171, 32);
		darkTint = GameScreen.shadeColor(0xdc2171, -32);

		defaultSpacing = GameScreen.toFixed(10);

		itemSizes = new int[][]{ {13, 20}, {20, 20}, {17, 22} };
		itemOffsets = new int[][]{ {0, 47}, {0, 51}, {0, 35} };

		// Subtraction binds before the shift, so this is (176 - lineHeight) / 2; for lineHeight 15
		// it gives 80.
		centerOffsetY = 176 - lineHeight >> 1;

		stageIds = new int[]{ 1, 2, 3 };
		outfitIds = new int[]{ 1, 2, 3 };
		stageIndex = new int[]{ 0, 1, 2 };

		musicPlayer = new MusicPlayer();

		directionKeys = new int[]{ 2, 6, 8, 4, 5 };
	}

	// ==================== CONSTRUCTOR ====================
	public MainCanvas()
	{
		super(false);
		setFullScreenMode(true);
		try
		{
			Manager.createPlayer(null, "audio/midi");
		}
		catch(Exception e)
		{
		}
	}

	// ==================== CORE METHODS ====================
	public final void hideNotify()
	{
		GameScreen.interrupted = true;
	}

	/**
	 * Run command with no argument
	 * @param cmd Command ID
	 * @return Command result
	 */
	public static int runCommand(int cmd)
	{
		return handleCommand(cmd, 0);
	}

	/**
	 * Handle command with argument
	 * @param cmd Command ID
	 * @param arg Argument
	 * @return Result code
	 */
	public static int handleCommand(int cmd, int arg)
	{
		// Command 1 stops playback, 2 restarts the recorded looping track if needed and returns 1
		// on success, and 3 plays track arg; any other command does nothing and returns 0.
		switch(cmd)
		{
			case 1:
				MusicPlayer.stopPlayer();
				break;

			case 2:
				return musicPlayer.ensureMusicPlaying() ? 1 : 0;

			case 3:
				musicPlayer.playTrack(arg);
				break;
		}

		return 0;
	}

	/**
	 * Open URL
	 * @param type Intent type
	 * @param url URL string
	 * @return Result code
	 * @throws Exception if failed
	 */
	public static int openUrl(int type, String url)
			throws Exception
	{
		switch(type)
		{
			// Only type 0 is handled, passing the URL to the MIDlet's platformRequest; other types
			// return 0 without doing anything.
			case 0:
				((MIDlet) GameScreen.midlet).platformRequest(url);
				break;
		}

		return 0;
	}

	/**
	 * Vibrate device
	 * @param duration Duration in ms
	 */
	public static void vibrate(int duration)
	{
		if(GameScreen.vibrationOn)
			Display.getDisplay(MainMidlet.instance).vibrate(duration);
	}

	public final void showNotify()
	{
		// Command 1 stops music whenever the canvas is shown again.
		handleCommand(1, 0);
	}

	public void paint(Graphics g)
	{
	}

	/**
	 * Each result is one bit so callers can combine keys in a mask. 1, 2, 4 and 8 are up, down,
	 * left and right, and 16 is fire. 64 and 128 are the two soft keys, swapped when
	 * softkeysSwapped is set. 256 to 4096 are keys 1, 3, 7, 9 and star, key -11 gives 0, and 8192
	 * catches everything else.
	 */
	public final int mapKeyCode(int keyCode)
	{
		if(keyCode == KEY_NUM5 || keyCode == -26)
			return 16;

		if(keyCode == -1)
			return GameScreen.softkeysSwapped ? 128 : 64;

		if(keyCode == -4)
			return GameScreen.softkeysSwapped ? 64 : 128;

		if(keyCode == KEY_NUM2)
			return 1;

		if(keyCode == KEY_NUM8)
			return 2;

		if(keyCode == KEY_NUM4)
			return 4;

		if(keyCode == KEY_NUM6)
			return 8;

		if(keyCode == KEY_NUM1)
			return 256;

		if(keyCode == KEY_NUM3)
			return 512;

		if(keyCode == KEY_NUM7)
			return 1024;

		if(keyCode == KEY_NUM9)
			return 2048;

		if(keyCode == KEY_STAR)
			return 4096;

		// Digit keys are tested first, so only non-digit keys reach this game-action fallback; for
		// example, a navigation key reported as UP still yields 1.
		switch(getGameAction(keyCode))
		{
			case UP:
				return 1;

			case DOWN:
				return 2;

			case LEFT:
				return 4;

			case RIGHT:
				return 8;
		}

		if(keyCode == -11)
			return 0;

		return 8192;
	}

}
