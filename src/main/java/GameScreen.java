/*
 * Runs the game's single canvas: a thread calls tick about every 60 ms, which under the object
 * lock updates whichever of the album, the current menu or the GameScene is active, then flushes,
 * and paint draws the scene with the menu or album on top under the same lock. Key presses are
 * queued as per-bit counts that the update code consumes with pollKey. Startup loads the text
 * lines, the resource pack, the bitmap font and the saved settings before building the menus. Menu
 * choices start, pause, restart and leave levels, and level results and option toggles are written
 * back to the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends MainCanvas implements Runnable
{
	// ==================== FIELDS ====================
	public static Object midlet;
	/**
	 * Loop condition of run; tick also skips flushGraphics when it is false.
	 */
	public static boolean running;
	/**
	 * Set outside this class; tick clears it and opens the pause menu if a ride is showing with no
	 * menu open.
	 */
	public static boolean interrupted;
	/**
	 * True from showPauseMenu until resumeLevel or leaveLevel.
	 */
	public static boolean suspended;
	public static int soundId = -1;
	public static boolean musicOn = true;
	public static boolean vibrationOn = true;
	public static boolean softkeysSwapped;
	public static boolean extendedMode;
	/**
	 * Counts every tick, under the object lock.
	 */
	public static int frameCount;
	public static String[] texts;
	/**
	 * Glyph height in pixels, read from the font metrics by loadFontPack.
	 */
	public static int textHeight;
	public static int fontColor;
	/**
	 * Four soft-key icons cut from the buttons sprite; drawMenuButtons uses index 0 for OK, 1 for
	 * menu, 2 for skip and 3 for back.
	 */
	public static Sprite[] buttonImages;

	public int dialogX;
	public int dialogY;
	public int dialogWidth;
	public int dialogHeight;
	/**
	 * Height the dialog grows toward, 8 pixels per tick; 0 means no dialog is open.
	 */
	private int dialogTarget;

	private static final Random random = new Random();
	/**
	 * One pending-press counter per key bit, bit i at index i; keyPressed adds to it and pollKey
	 * takes from it, both under a lock on this array.
	 */
	private static final int[] keyCounts = new int[14];

	/**
	 * Path of the loaded pack, so loading the same path again is skipped.
	 */
	private static String packName;
	private static Hashtable packEntries;

	private static String fontChars;
	private static short[] glyphX;
	private static byte[] glyphWidth;
	/**
	 * ARGB pixels of the whole glyph strip; only their alpha is used when tinting.
	 */
	private static int[] fontMask;
	private static int fontWidth;
	/**
	 * Tinted copies of the strip keyed by RGB colour, built on first use by fontImage.
	 */
	private static Hashtable fontImages;

	// progress: levels open, best score per level, the photos of the last completed ride
	static int levelsOpen = 1;
	/**
	 * Indexed by level 0 to 8.
	 */
	static int[] bestScores = new int[9];
	/**
	 * Each photo is 18 ints, the count saveRecordStore writes and loadRecordStore reads.
	 */
	static int[][] album = new int[0][];
	/**
	 * Set by levelCompleted, then read and cleared by leaveLevel.
	 */
	private static boolean gameWon;

	Thread loop;
	GameScene scene;
	MenuNode menu;
	boolean albumShown;
	/**
	 * Index into album of the photo shown.
	 */
	private int albumIndex;
	private MenuNode mainMenu;
	private MenuNode levelMenu;
	private MenuNode optionsMenu;
	private MenuNode pauseMenu;

	// ==================== CONSTRUCTOR ====================
	public GameScreen(MIDlet owner)
	{
		midlet = owner;
		// Text lines are loaded first because every menu label below comes from them.
		texts = loadTexts("/texts.txt");
		// The font data below is read from this pack, so the pack must be loaded before
		// loadFontPack.
		loadResourcePack("/res_1.pak");
		loadFontPack(readResource("_gf.bft"), readResource("_gf.png"));
		buttonImages = new Sprite("buttons").splitByColumns(4);
		// Saved settings are read before the options menu is built, so its two labels match the
		// stored music and vibration state.
		loadRecordStore();

		mainMenu = new MenuNode(texts[0], new String[]{ texts[1], texts[2], texts[3], texts[4] }, 0);
		String[] levels = new String[9];
		System.arraycopy(texts, 58, levels, 0, 9);
		levelMenu = new MenuNode(texts[1], levels, 0);
		optionsMenu = new MenuNode(texts[3], new String[]{ texts[musicOn ? 9 : 10], texts[vibrationOn ? 11 : 12] }, 0);
		pauseMenu = new MenuNode(texts[5], new String[]{ texts[6], texts[7], texts[3], texts[8] }, 0);
		openMenu(mainMenu);
		MainCanvas.handleCommand(3, 0);

		Display.getDisplay(owner).setCurrent(this);
		// Set before the thread starts so its first check of the loop condition passes.
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	// ==================== LOOP ====================
	public void run()
	{
		while(running)
		{
			long start = System.currentTimeMillis();
			tick();
			// The frame budget is 60 ms: a 45 ms tick leaves a 15 ms sleep, and a tick of 59 ms or
			// more still sleeps 1 ms.
			long wait = 60 - (System.currentTimeMillis() - start);

			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame: update, then flush (which paints), then keep the looping track playing
	 */
	final void tick()
	{
		// Same lock as paint, so a frame is never drawn half updated.
		synchronized(this)
		{
			frameCount++;

			if(interrupted)
			{
				interrupted = false;

				if(scene != null && menu == null)
					showPauseMenu();
			}

			// Grows an open dialog 8 pixels per frame up to its target; a target of 50 goes 8, 16,
			// ..., 48, then 50 on the seventh frame.
			if(dialogHeight < dialogTarget)
				dialogHeight = Math.min(dialogTarget, dialogHeight + 8);

			// Only one of album, menu and scene gets the update each frame: the album wins over
			// the menu, and the scene runs only while no menu is open.
			if(albumShown)
				updateAlbum();
			else if(menu != null)
				updateMenu();
			else if(scene != null)
				scene.update();
		}

		// once Exit has closed the MIDlet there is no display to flush to
		if(running)
			flushGraphics();

		MainCanvas.runCommand(2);
	}

	/**
	 * Draw the frame (flushGraphics repaints through here)
	 */
	public void paint(Graphics g)
	{
		synchronized(this)
		{
			// Resets the clip to the full 132 by 176 screen, since drawing code such as applyClip
			// narrows it.
			g.setClip(0, 0, 132, 176);

			// The scene is drawn first so a pause menu appears over the frozen ride.
			if(scene != null)
				scene.render(g);

			if(albumShown)
				drawAlbum(g);
			else if(menu != null)
				drawMenu(g);
		}
	}

	// ==================== KEYS ====================
	protected void keyPressed(int keyCode)
	{
		// One key code may map to several bits; each set bit's counter gains one press.
		int bits = mapKeyCode(keyCode);

		synchronized(keyCounts)
		{
			for(int i = 0; i < keyCounts.length; i++)
			{
				if((bits & 1 << i) != 0)
					keyCounts[i]++;
			}
		}
	}

	/**
	 * True once for each press of that key since the last clearKeys()
	 * @param bit Key bit of mapKeyCode
	 */
	public static boolean pollKey(int bit)
	{
		synchronized(keyCounts)
		{
			for(int i = 0; i < keyCounts.length; i++)
			{
				// Only an exact single bit matches, so a combined mask such as 3 never returns
				// true; each true answer consumes one queued press, so two presses give two true
				// calls.
				if(bit == 1 << i && keyCounts[i] > 0)
				{
					keyCounts[i]--;
					return true;
				}
			}
		}

		return false;
	}

	public static void clearKeys()
	{
		synchronized(keyCounts)
		{
			// Drops presses queued before a menu or the album opened so they don't act on it.
			for(int i = 0; i < keyCounts.length; i++)
				keyCounts[i] = 0;
		}
	}

	// ==================== RESOURCES ====================
	private static String[] loadTexts(String path)
	{
		Vector lines = new Vector();

		try
		{
			// Reads UTF-8 characters one at a time, splitting at newline and dropping carriage
			// returns, so CRLF and LF files give the same lines.
			InputStreamReader reader = new InputStreamReader(GameScreen.class.getResourceAsStream(path), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;

			while((c = reader.read()) != -1)
			{
				if(c == '\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if(c != '\r')
				{
					line.append((char)c);
				}
			}

			// A last line without a trailing newline is kept, unless it is empty.
			if(line.length() > 0)
				lines.addElement(line.toString());

			reader.close();
		}
		catch(Exception e)
		{
		}

		// If reading fails, the lines read up to that point are returned, possibly none.
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Load a pack file from the JAR: int count, then count x (UTF name, int length, bytes)
	 * @param path Resource path
	 */
	public static void loadResourcePack(String path)
	{
		if(path.equals(packName))
			return;

		try
		{
			InputStream stream = GameScreen.class.getResourceAsStream(path);
			DataInputStream input = new DataInputStream(stream);
			Hashtable entries = new Hashtable();
			// Pack layout: an int entry count, then per entry a UTF name, an int length and that
			// many bytes.
			int count = input.readInt();

			for(int i = 0; i < count; i++)
			{
				String name = input.readUTF();
				byte[] data = new byte[input.readInt()];
				input.readFully(data);
				entries.put(name, data);
			}

			input.close();
			// Table and name replace the old ones only after the whole pack was read, so a failed
			// load keeps the previous pack and the same path is tried again on the next call.
			packEntries = entries;
			packName = path;
		}
		catch(Exception e)
		{
		}
	}

	public static byte[] readResource(String name)
	{
		// Null before any pack is loaded, or when the name is not in the pack.
		if(packEntries == null)
			return null;

		return (byte[])packEntries.get(name);
	}

	// ==================== TEXT ====================
	/**
	 * Load the bitmap font: UTF chars, byte height, per char (short x, byte width); white glyphs
	 * @param metrics Font metrics
	 * @param png Glyph strip
	 */
	public static void loadFontPack(byte[] metrics, byte[] png)
	{
		try
		{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(metrics));
			// Metrics layout: the UTF string of covered characters, a height byte, then per
			// character a short x offset into the strip and a byte width, in the string's order.
			fontChars = input.readUTF();
			textHeight = input.readByte();
			glyphX = new short[fontChars.length()];
			glyphWidth = new byte[fontChars.length()];

			for(int i = 0; i < glyphX.length; i++)
			{
				glyphX[i] = input.readShort();
				glyphWidth[i] = input.readByte();
			}

			Image strip = Image.createImage(png, 0, png.length);
			fontWidth = strip.getWidth();
			fontMask = new int[fontWidth * textHeight];
			// Only the first textHeight rows of the strip are read.
			strip.getRGB(fontMask, 0, fontWidth, 0, 0, fontWidth, textHeight);
			// New font, so tinted images of any earlier font are dropped.
			fontImages = new Hashtable();
		}
		catch(Exception e)
		{
		}
	}

	public static void setFontColor(int rgb)
	{
		fontColor = rgb;
	}

	private static Image fontImage()
	{
		// Cached per colour, so each colour costs one image build the first time it is used.
		Integer key = new Integer(fontColor);
		Image image = (Image)fontImages.get(key);

		if(image == null)
		{
			int[] pixels = new int[fontMask.length];

			for(int i = 0; i < pixels.length; i++)
				pixels[i] = fontMask[i] & 0xff000000 | fontColor & 0xffffff;

			image = Image.createRGBImage(pixels, fontWidth, textHeight, true);
			fontImages.put(key, image);
		}

		return image;
	}

	public static int stringWidth(String text)
	{
		int width = 0;

		for(int i = 0; i < text.length(); i++)
			width += glyphWidth[glyphIndex(text.charAt(i))];

		return width;
	}

	private static int glyphIndex(char c)
	{
		int index = fontChars.indexOf(c);
		// Characters missing from the font map to the first glyph.
		return index < 0 ? 0 : index;
	}

	/**
	 * Draw text in the bitmap font
	 * @param anchor 17 TOP|HCENTER, 20 TOP|LEFT, 24 TOP|RIGHT
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		// Only the horizontal anchor bits are used; the text top is always at y. HCENTER with a
		// 37-pixel width moves x left by 18.
		if((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(text) >> 1;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(text);

		Image image = fontImage();

		for(int i = 0; i < text.length(); i++)
		{
			int glyph = glyphIndex(text.charAt(i));
			// Copies the glyph's columns of the tinted strip with TOP|LEFT placement, then
			// advances by its width.
			g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], textHeight, 0, x, y, 20);
			x += glyphWidth[glyph];
		}
	}

	/**
	 * Width in the menu font
	 */
	public static int measureFontText(String text)
	{
		return MainCanvas.boldFont.stringWidth(text);
	}

	/**
	 * Break text into lines no wider than width
	 */
	public static String[] wrapText(String text, int width, Font font)
	{
		Vector lines = new Vector();
		String line = "";
		int start = 0;

		// Greedy wrap: words split at spaces join the current line while the joined text still
		// fits.
		while(start < text.length())
		{
			int end = text.indexOf(' ', start);

			if(end < 0)
				end = text.length();

			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			start = end + 1;

			if(font.stringWidth(joined) <= width)
			{
				line = joined;
				continue;
			}

			// When the next word does not fit, the current line is finished and the word starts
			// the next one.
			if(line.length() > 0)
				lines.addElement(line);

			line = word;

			// a word wider than a line is cut
			while(line.length() > 1 && font.stringWidth(line) > width)
			{
				// Finds the longest prefix that fits, keeping at least one character; with room
				// for three characters, abcdefg gives lines abc and def, and g stays as the
				// current line to take the next word.
				int cut = line.length() - 1;

				while(cut > 1 && font.stringWidth(line.substring(0, cut)) > width)
					cut--;

				lines.addElement(line.substring(0, cut));
				line = line.substring(cut);
			}
		}

		// Empty text gives an empty array.
		if(line.length() > 0)
			lines.addElement(line);

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String getText(int id)
	{
		return texts[id];
	}

	// ==================== NUMBERS ====================
	/**
	 * @return random value in [0, n)
	 */
	public static int randomNonNegative(int n)
	{
		if(n <= 0)
			return 0;

		// The unsigned shift clears the sign bit, so the remainder is never negative; n of 0 or
		// below gives 0.
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * @return random value in (-n, n)
	 */
	public static int randomSpread(int n)
	{
		// Difference of two draws, so n of 3 gives -2 to 2, with 0 most likely.
		return randomNonNegative(n) - randomNonNegative(n);
	}

	/**
	 * Each channel plus delta, kept in 0..255
	 */
	public static int shadeColor(int rgb, int delta)
	{
		int result = 0;

		// Red, green and blue from shift 16 down to 0, each clamped, and alpha is dropped;
		// 0x10F080 with delta 80 gives 0x60FFD0.
		for(int shift = 16; shift >= 0; shift -= 8)
		{
			int channel = (rgb >> shift & 0xff) + delta;
			result |= Math.max(0, Math.min(255, channel)) << shift;
		}

		return result;
	}

	public static int toFixed(int v)
	{
		// Fixed point with 10 fraction bits: 3 becomes 3072, so 1024 is one unit.
		return v << 10;
	}

	// ==================== DRAWING ====================
	public static void fillScreen(Graphics g, int rgb)
	{
		g.setColor(rgb);
		g.fillRect(0, 0, 132, 176);
	}

	/**
	 * Clip to the photo band
	 */
	public static void applyClip(Graphics g)
	{
		// Rows 37 to 137 across the full width.
		g.setClip(0, 37, 132, 101);
	}

	/**
	 * Soft-key icons: 2 OK and 64 skip at the left, 4 menu and 8 back at the right
	 */
	public static void drawMenuButtons(Graphics g, int flags)
	{
		// Icons sit on the bottom row; OK wins over skip on the left and menu over back on the
		// right, so each side shows at most one icon.
		int y = 175 - buttonImages[0].height;

		if((flags & 2) != 0)
			buttonImages[0].drawFrame(g, 1, y);
		else if((flags & 64) != 0)
			buttonImages[2].drawFrame(g, 1, y);

		if((flags & 4) != 0)
			buttonImages[1].drawFrame(g, 131 - buttonImages[1].width, y);
		else if((flags & 8) != 0)
			buttonImages[3].drawFrame(g, 131 - buttonImages[3].width, y);
	}

	public void openDialog(int width, int x, int centerY, int height)
	{
		dialogWidth = width;
		dialogX = x;
		// centerY is the dialog's middle row; the height starts at 0 and tick grows it.
		dialogY = centerY;
		dialogTarget = height;
		dialogHeight = 0;
	}

	public boolean isDialogReady()
	{
		// False while closed, when the target is 0, and while still growing.
		return dialogTarget > 0 && dialogHeight >= dialogTarget;
	}

	public void closeDialog()
	{
		dialogTarget = 0;
		dialogHeight = 0;
	}

	public void drawDialog(Graphics g)
	{
		// Drawn from the middle row outward, over a shadow 2 pixels right and down.
		int top = dialogY - (dialogHeight >> 1);
		g.setColor(MainCanvas.shadowColors[0]);
		g.fillRect(dialogX + 2, top + 2, dialogWidth, dialogHeight);
		g.setColor(MainCanvas.menuColors[0]);
		g.fillRect(dialogX, top, dialogWidth, dialogHeight);
		g.setColor(MainCanvas.borderColors[2]);
		g.drawRect(dialogX, top, dialogWidth - 1, dialogHeight - 1);
	}

	// ==================== MENUS ====================
	private void openMenu(MenuNode node)
	{
		// Every opening resets the item states and drops queued presses.
		node.resetItemStates();
		menu = node;
		clearKeys();
	}

	private void updateMenu()
	{
		// Until isComplete, only scrollItems runs and no key is polled, so presses stay queued
		// until the menu is ready.
		if(!menu.isComplete())
		{
			menu.scrollItems();
			return;
		}

		int count = menu.getItemCount();

		// Bit 1 moves up and bit 2 down, wrapping; with four items, up from 0 gives (0 + 3) % 4 =
		// 3.
		if(pollKey(1))
			menu.selectedIndex = (menu.selectedIndex + count - 1) % count;

		if(pollKey(2))
			menu.selectedIndex = (menu.selectedIndex + 1) % count;

		// Bit 16 or 64 chooses the selected item; bit 128 goes back only when no choose bit was
		// pending.
		if(pollKey(16) || pollKey(64))
			chooseItem(menu, menu.selectedIndex);
		else if(pollKey(128))
			goBack();
	}

	private void goBack()
	{
		// Back on the pause menu returns to the ride; a menu with no parent stays open.
		if(menu == pauseMenu)
			scene.resume();
		else if(menu.parent != null)
			openMenu(menu.parent);
	}

	private void chooseItem(MenuNode node, int item)
	{
		if(node == mainMenu)
		{
			if(item == 0)
			{
				// The parent is set at each opening so Back from options returns to whichever menu
				// opened it, main or pause.
				levelMenu.parent = mainMenu;
				openMenu(levelMenu);
			}
			else if(item == 1)
			{
				openAlbum();
			}
			else if(item == 2)
			{
				optionsMenu.parent = mainMenu;
				openMenu(optionsMenu);
			}
			else
			{
				// The fourth main item ends the MIDlet.
				MainMidlet.instance.destroyApp(true);
				MainMidlet.instance.notifyDestroyed();
			}
		}
		else if(node == levelMenu)
		{
			// Locked levels are ignored and the list stays open.
			if(item < levelsOpen)
			{
				menu = null;
				// The level index is split into item % 3 and item / 3, so item 5 gives 2 and 1.
				scene = new GameScene(this, item % 3, item / 3);
			}
		}
		else if(node == pauseMenu)
		{
			if(item == 0)
			{
				scene.resume();
			}
			else if(item == 1)
			{
				// Restart closes the pause menu, then reinitialises the same scene.
				resumeLevel();
				scene.initState(true);
			}
			else if(item == 2)
			{
				optionsMenu.parent = pauseMenu;
				openMenu(optionsMenu);
			}
			else
			{
				leaveLevel();
			}
		}
		else if(node == optionsMenu)
		{
			if(item == 0)
			{
				musicOn = !musicOn;

				// Command 1 runs only when music is turned off.
				if(!musicOn)
					MainCanvas.runCommand(1);

				// Relabels the chosen item with the text for its new state.
				node.setSelectedItem(texts[musicOn ? 9 : 10]);
			}
			else
			{
				vibrationOn = !vibrationOn;
				node.setSelectedItem(texts[vibrationOn ? 11 : 12]);
			}

			// Each toggle is saved at once.
			saveRecordStore(0);
		}
	}

	private void drawMenu(Graphics g)
	{
		int step = MainCanvas.lineHeight + 2;
		int count = menu.getItemCount();
		// the title and the items, centred above the soft-key bar
		int title = 176 - buttonImages[0].height - (count + 1) * step >> 1;
		int top = title + step + 2;

		// With no scene behind it the menu paints its own background; over a paused ride the scene
		// shows through.
		if(scene == null)
		{
			fillScreen(g, MainCanvas.darkShade);
			g.setColor(MainCanvas.brightShade);
			g.fillRect(0, 0, 132, title);
		}

		g.setFont(MainCanvas.boldFont);
		g.setColor(MainCanvas.brightTint);
		g.fillRect(0, title, 132, step);
		g.setColor(MainCanvas.menuColors[1]);
		g.drawString(menu.label, 66, title, Graphics.TOP | Graphics.HCENTER);

		for(int i = 0; i < count; i++)
		{
			boolean selected = i == menu.selectedIndex;
			int w = menu.itemWidths[i];
			// Each item box is centred, then shifted by its itemStates entry.
			int x = (132 - w >> 1) + menu.itemStates[i];
			int y = top + i * step;
			int[] colors = selected ? MainCanvas.highlightColors : MainCanvas.menuColors;

			g.setColor(MainCanvas.shadowColors[0]);
			g.fillRect(x + 2, y + 2, w, step - 2);
			g.setColor(colors[0]);
			g.fillRect(x, y, w, step - 2);
			g.setColor(MainCanvas.borderColors[selected ? 2 : 0]);
			g.drawRect(x, y, w - 1, step - 3);

			// levels not yet opened are drawn dim, in a tone readable on both fills
			boolean locked = menu == levelMenu && i >= levelsOpen;
			g.setColor(locked ? shadeColor(MainCanvas.menuColors[0], 80) : colors[1]);
			g.drawString(menu.items[i], x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
		}

		// The main menu shows only OK; the others add back.
		drawMenuButtons(g, menu == mainMenu ? 2 : 2 | 8);
	}

	// ==================== LEVELS ====================
	public void showPauseMenu()
	{
		suspended = true;
		openMenu(pauseMenu);
	}

	public void resumeLevel()
	{
		suspended = false;
		menu = null;
		clearKeys();
	}

	public void leaveLevel()
	{
		// Releases the scene's static state before returning to the main menu.
		GameScene.release();
		scene = null;
		suspended = false;
		closeDialog();
		openMenu(mainMenu);
		// Passes 6 only on the first exit after the last level reached its target, then clears the
		// flag so later exits pass 0.
		MainCanvas.handleCommand(3, gameWon ? 6 : 0);
		gameWon = false;
	}

	/**
	 * Keep the best score, open the next level when the target is reached, keep the photos
	 */
	public void levelCompleted()
	{
		int key = GameScene.levelKey;
		int score = GameScene.getScore();

		// The best score only rises.
		if(score > bestScores[key])
			bestScores[key] = score;

		// levelTimes holds two entries per level, the even one being the target score; reaching it
		// on level 0 sets levelsOpen to 2, while level 8 opens nothing more, keeping levelsOpen at
		// most 9, and sets gameWon.
		if(score >= GameScene.levelTimes[key << 1])
		{
			if(key + 2 > levelsOpen && key + 1 < 9)
				levelsOpen = key + 2;

			gameWon = key == 8;
		}

		// The album is replaced by the first saveCount save slots of this ride; the outer array is
		// new, but each photo is the slot's own array.
		int[][] photos = new int[GameScene.saveCount][];
		System.arraycopy(GameScene.getSaveSlots(), 0, photos, 0, photos.length);
		album = photos;
		saveRecordStore(0);
	}

	// ==================== PHOTOS ====================
	private void openAlbum()
	{
		albumShown = true;
		albumIndex = 0;
		clearKeys();

		// Loads the first photo into GameScene for drawing; with none, drawAlbum shows a text
		// line.
		if(album.length > 0)
			GameScene.loadSnapshot(album[0]);
	}

	private void updateAlbum()
	{
		// Bit 128 leaves the album at any time, even when it is empty.
		if(pollKey(128))
		{
			albumShown = false;
			openMenu(mainMenu);
			return;
		}

		if(album.length == 0)
			return;

		int index = albumIndex;

		// Bit 4 steps back and bit 8 forward, wrapping, and a snapshot is loaded only when the
		// index actually changes.
		if(pollKey(4))
			index = (index + album.length - 1) % album.length;

		if(pollKey(8))
			index = (index + 1) % album.length;

		if(index != albumIndex)
		{
			albumIndex = index;
			GameScene.loadSnapshot(album[index]);
		}
	}

	private void drawAlbum(Graphics g)
	{
		fillScreen(g, MainCanvas.darkShade);
		g.setFont(MainCanvas.boldFont);
		g.setColor(MainCanvas.menuColors[1]);

		if(album.length == 0)
		{
			g.drawString(texts[13], 66, MainCanvas.centerOffsetY, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			GameScene.drawDropView(g, true);
			// Clip is reset after the photo view so the caption at the top can draw.
			g.setClip(0, 0, 132, 176);
			g.setColor(MainCanvas.menuColors[1]);
			// Shows the 1-based position after texts[14], so the second of three photos reads 2/3.
			g.drawString(texts[14] + " " + (albumIndex + 1) + "/" + album.length, 66, 12, Graphics.TOP | Graphics.HCENTER);
		}

		drawMenuButtons(g, 8);
	}

	// ==================== RECORD STORE ====================
	/**
	 * Write settings, progress and the photo album
	 * @param record Record index
	 */
	public static void saveRecordStore(int record)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			// Record layout: two booleans, a level byte, nine best-score ints, a photo-count byte,
			// then 18 ints per photo; two photos give 2 + 1 + 36 + 1 + 144 = 184 bytes.
			output.writeBoolean(musicOn);
			output.writeBoolean(vibrationOn);
			output.writeByte(levelsOpen);

			for(int i = 0; i < bestScores.length; i++)
				output.writeInt(bestScores[i]);

			output.writeByte(album.length);

			for(int i = 0; i < album.length; i++)
			{
				for(int j = 0; j < 18; j++)
					output.writeInt(album[i][j]);
			}

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("waterslide", true);

			try
			{
				// Record ids start at 1, so index 0 is id 1; the record is added while the store
				// holds too few, otherwise overwritten.
				if(store.getNumRecords() <= record)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(record + 1, data, 0, data.length);
			}
			finally
			{
				// Closed even when the write throws.
				store.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
	}

	private static void loadRecordStore()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("waterslide", true);

			if(store.getNumRecords() > 0)
			{
				// Reads record 1 in the order saveRecordStore writes it; with no record the
				// defaults stay.
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				musicOn = input.readBoolean();
				vibrationOn = input.readBoolean();
				levelsOpen = input.readByte();

				for(int i = 0; i < bestScores.length; i++)
					bestScores[i] = input.readInt();

				// Each photo is allocated at 18 ints before it is filled.
				album = new int[input.readByte()][18];

				for(int i = 0; i < album.length; i++)
				{
					for(int j = 0; j < 18; j++)
						album[i][j] = input.readInt();
				}
			}

			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}
}
