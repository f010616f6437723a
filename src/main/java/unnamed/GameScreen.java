/*
 * Runs the game's table-driven menus and several system-font screens shown before them. Each row
 * of screenTable describes one screen. update reads the keys, moves the cursor and calls
 * runAction, where a positive action is a screen id and a zero or negative action is a command.
 * scheduleScreen and changeScreen switch rows and start the slide and rotate animations, which are
 * timed against deadline. paint then draws the backdrop, the ring of items, the content picked by
 * the row's content type, and the title and soft keys. Static state such as screenIndex, cursor,
 * deadline, scrollX and ringAngle is shared by all of these methods. loadResources must run before
 * paint or update, and initFont must run before runMenu, runPrompt or paintCredits.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so there is a single set of menu state.
 */
public final class GameScreen extends Globals implements TableData
{
	/**
	 * The order here is shared by every label array below, and index i matches bit i of the
	 * enabledMask passed to runMenu.
	 */
	private static final String[] languages =
	{
		"English",
		"Français",
		"Italiano",
		"Deutsch",
		"Español"
	};
	/**
	 * The question drawn by runPrompt, picked by languageIndex.
	 */
	private static final String[] audioQuestions =
	{
		"Enable Audio?",
		"Activer l'Audio?",
		"Permetta l'Audio?",
		"Erlauben Sie Ton?",
		"¿Permitir Sonido?"
	};
	private static final String[] yesLabels =
	{
		"Yes",
		"Oui",
		"Sì",
		"Ja",
		"Sí"
	};
	private static final String[] noLabels =
	{
		"No",
		"Non",
		"No",
		"Nein",
		"No"
	};
	/**
	 * The left and right soft key captions of runMenu, picked by languageIndex.
	 */
	private static final String[] selectLabels =
	{
		"SELECT",
		"SÉLECT.",
		"SEL.",
		"AUSW.",
		"SELEC."
	};
	private static final String[] exitLabels =
	{
		"EXIT",
		"QUITTER",
		"ESCI",
		"BEENDEN",
		"SALIR"
	};
	/**
	 * Drawn by paintLoading in the chosen language.
	 */
	private static final String[] loadingLabels =
	{
		"LOADING...",
		"CHARGEMENT...",
		"CARICAMENTO...",
		"LADEVORGANG...",
		"CARGANDO..."
	};
	/**
	 * Character offsets where each wrapped line starts, written by layoutTextOn in mode 1 and read
	 * back at scrollPos in mode 2, with room for 64 lines.
	 */
	private static short[] lineStarts;
	/**
	 * measuredLength is the data.length of the text last measured by drawScrollList, and 0 forces
	 * a new measurement. maxScroll is the largest allowed scrollPos.
	 */
	private static int measuredLength, maxScroll;

	/**
	 * Chosen in runMenu and copied to the resources' langIndex on confirm. It indexes every label
	 * array above.
	 */
	public static int languageIndex;

	/**
	 * Indexed by the cursor of screen 13, which has three items. Action -11 passes the entry as
	 * the third startRound argument for mode 3.
	 */
	private static final int[] pairCounts =
	{
		6, 10, 15
	};

	// Row layout: [0] screen id, [1] flags, [2] title text, [3]/[4] left soft key icon/action,
	// [5]/[6] right soft key icon/action, [7] content type, [8] item count, [9] ring style,
	// [10] input mode, then pairs of item text and item action from [11] on.
	private static final int[][] screenTable =
	{
		{1, 0, 5, 1, 0, 3, 9, 0, 9, 1, 1, 8, 2, 56, 3, 74, 45, 26, 4, 55, 5, 9, 6, 38, 7, 3, 9, 54, 8},
		{2, 0, 8, 1, 0, 0, 1, 0, 3, 1, 1, 58, -36, 57, 10, 59, 12},
		{3, 8, 56, 1, 0, 0, 1, 0, 3, 4, 1, 63, 13, 64, -12, 65, 14},
		{4, 0, 26, 1, 0, 0, 1, 0, 4, 1, 1, 58, -15, 63, -16, 64, -17, 65, -18},
		{5, 0, 55, 1, 0, 0, 1, 0, 7, 1, 1, 156, 64, 74, 69, 134, 65, 160, 70, 63, 66, 64, 67, 65, 68},
		{6, 0, 9, -1, 0, 0, 1, 6, 1, 0, 1, 153, 0},
		{7, 8, 38, 1, 0, 0, 1, 0, 5, 2, 1, 39, 0, 40, 0, 46, -25, 27, 26, 60, 25},
		{8, 4, 54, 1, 0, 0, 1, 7, 2, 1, 1, 2, 1, 1, -30},
		{9, 4, 3, 1, 0, 0, 1, 7, 2, 1, 1, 2, 1, 1, -1},
		{10, 0, 57, 1, 0, 0, 2, 0, 2, 1, 1, 77, -8, 76, -7},
		{11, 4, 58, 1, 0, 0, 2, 0, 2, 1, 1, 34, -35, 35, 27},
		{12, 0, 59, 1, 0, 0, 2, 0, 3, 1, 1, 30, -28, 31, -28, 32, -28},
		{28, 0, 59, 1, 0, 0, 12, 0, 2, 1, 1, 77, -10, 76, -9},
		{13, 0, 47, 1, -11, 0, 3, 0, 3, 1, 1, 50, -11, 49, -11, 48, -11},
		{14, 0, 47, 1, -13, 0, 3, 0, 2, 1, 1, 50, -13, 48, -13},
		{15, 12, 58, -1, 0, 0, 4, 0, 9, 3, 1},
		{16, 12, 63, -1, 0, 0, 4, 0, 9, 3, 1},
		{17, 12, 64, -1, 0, 0, 4, 0, 9, 3, 1},
		{18, 12, 65, -1, 0, 0, 4, 0, 9, 3, 1},
		{64, 0, 156, -1, 0, 0, 5, 6, 1, 0, 1, 157, 0},
		{69, 0, 74, -1, 0, 0, 5, 6, 1, 0, 1, 159, 0},
		{65, 0, 134, -1, 0, 0, 5, 6, 1, 0, 1, 158, 0},
		{70, 0, 160, -1, 0, 0, 5, 6, 1, 0, 1, 161, 0},
		{66, 0, 63, -1, 0, 0, 5, 6, 1, 0, 1, 66, 0},
		{67, 0, 64, -1, 0, 0, 5, 6, 1, 0, 1, 67, 0},
		{68, 0, 65, -1, 0, 0, 5, 6, 1, 0, 1, 68, 0},
		{25, 0, 60, -1, 0, 0, 7, 6, 1, 0, 1, 154, 0},
		{26, 4, 27, 1, 0, 0, 7, 7, 2, 1, 1, 2, 7, 1, -26},
		{27, 4, 35, 1, 0, 0, 11, 7, 2, 1, 1, 2, 11, 1, -37},
		{29, 12, 134, 1, -20, 0, 2, 9, 9, 0, 2, 0, 1},
		{40, 17, 51, 2, -38, -1, 0, 2, 0, 0, 1},
		{41, 17, 51, 2, -4, -1, 0, 3, 0, 0, 1},
		{43, 17, 134, 2, -4, -1, 0, 11, 0, 0, 1},
		{30, 12, 28, 2, -20, -1, 0, 1, 0, 0, 1},
		{42, 17, 71, 2, -35, -1, 0, 4, 0, 0, 1},
		{45, 8, 74, 1, -45, 0, 1, 0, 0, 5, 1},
		{46, 8, 98, -1, 0, 0, 45, 10, 0, 0, 2},
		{47, 17, 71, 2, -35, -1, 0, 4, 0, 0, 1}
	};
	/**
	 * A row index into screenTable, not a screen id. currentScreenId maps it back to the id in
	 * column 0.
	 */
	private static int screenIndex;
	/**
	 * The selected item of the current row. It also serves as the letter position on name entry
	 * 30, the card number on 45 and 46, and the power step on 29.
	 */
	private static int cursor;

	/**
	 * The screen to enter once a slide-out ends, with 0 meaning none. update calls changeScreen
	 * with it when deadline passes.
	 */
	private static int pendingScreen;
	/**
	 * One saved cursor per table row, written when a row is left and restored on entry unless the
	 * row's flag 4 is set.
	 */
	private static byte[] savedCursors;
	/**
	 * The first visible line of the scroll list, used as an index into lineStarts.
	 */
	private static int scrollPos;
	/**
	 * drawScrollList sets these on every paint. update scrolls only when they are set, so up and
	 * down keys do nothing on screens that painted no list.
	 */
	private static boolean canScrollUp, canScrollDown;
	/**
	 * paint stores the current Graphics here before calling the draw helpers, which all draw
	 * through it.
	 */
	private static Graphics graphics;
	/**
	 * The clock reading taken at each update. deadline is measured against it, and addElapsed
	 * shifts both together.
	 */
	private static long nowTime;
	/**
	 * Set by action -28 to cursor + 2, so the first item of screen 12 means two players.
	 */
	private static int playerCount;
	/**
	 * Selects the playerNames entry and the lane being edited. Actions -21 and -20 count it down
	 * to move to the previous player.
	 */
	private static int playerIndex;
	/**
	 * A letter code from 0 to 26, where 0 is a space and 1 to 26 are 'A' to 'Z' (see encodeChar).
	 */
	private static byte letterIndex;
	/**
	 * Set by markPauseStart and read by addElapsed.
	 */
	private static long pauseStart;
	private static int[] cardsPerLevel;
	private static Image lockImage;

	/**
	 * menuBackdrop is the expanding-circle backdrop drawn on rows with flag 0x1 or 0x10.
	 * backdropVelocity is its per-frame drift, each component being nextInt() % 3, so from -2 to
	 * 2.
	 */
	private static SpriteGroup menuBackdrop;
	private static Point backdropVelocity;
	/**
	 * Alternates between 0 and 1 and selects the colorTable entry the backdrop colour currently
	 * blends toward.
	 */
	private static int colorIndex;
	/**
	 * The end time of whichever timed effect is running: a 500 ms slide, a 500 ms ring rotation or
	 * the 5000 ms text reveal on screen 40.
	 */
	private static long deadline;
	/**
	 * scrollX is the ring's horizontal offset, with -162 fully out and 0 in place. ringAngle is
	 * the rotation in degrees still to play after a cursor move, +40 or -40 at the start.
	 */
	private static int scrollX, ringAngle;
	/**
	 * Holds one wrapped line built by layoutTextOn, ending in a 0 terminator.
	 */
	private static byte[] lineBuffer;
	/**
	 * Wraps the small proportional system font used by runMenu, runPrompt and paintCredits.
	 */
	public static FontHolder fontHolder;


	/**
	 * Also allocates lineBuffer, so it must run before any layoutTextOn call such as the one in
	 * paintCredits.
	 */
	public static void initFont()
	{
		lineBuffer = new byte[128];
		fontHolder = new FontHolder();
		fontHolder.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHolder.setSpacing(1);
	}

	/**
	 * Builds the bitmap text panel, loads every image and buffer the menus use, and enters screen
	 * 1. Because screen 1's ring style is non-zero, the menu starts with its 500 ms slide-in.
	 */
	public static void loadResources()
	{
		textPanel = new TextPanelImpl();
		BitmapFont font = new BitmapFont();
		images = new Image[2];
		images[0] = GameEngine.resources.getImage(30064453449463L);
		images[1] = GameEngine.resources.getImage(44873908265242L);
		font.setArt(images[1], GameEngine.resources.getData(23529184102925L));
		textPanel.attach(font, 0, 0);
		textPanel.spacing = 1;
		setRenderMode(1);
		// Sized to the number of table rows because it is indexed by screenIndex.
		savedCursors = new byte[screenTable.length];
		textBuf = new byte[128];
		// only the length is read: the new cards awarded per level, 30 / levelInfo.length (3 with
		// 10 levels)
		cardsPerLevel = new int[30 / levelInfo.length];
		lineStarts = new short[64];
		pinIdle = GameEngine.resources.getImage(293315594589952L);
		iconSheet = GameEngine.resources.getImage(256554721534829L);
		pinActive = GameEngine.resources.getImage(305376711440305L);
		lockImage = GameEngine.resources.getImage(197631576637224L);
		boardImage = GameEngine.resources.getImage(335792498631924L);
		boardHeight = boardImage.getHeight();
		spriteSheet = GameEngine.resources.getImage(192782889502657L);
		// The sprite sheet holds six square cells side by side. Icons are cut out with a clip and
		// an offset of index * iconSize.
		iconSize = spriteSheet.getWidth() / 6;
		backImage = GameEngine.resources.getImage(194251678236069L);
		backWidth = backImage.getWidth();
		backHeight = backImage.getHeight();
		menuBackdrop = new SpriteGroup(15, new Point(centerX, centerY), 500, 250);
		menuBackdrop.setType((byte) 0);
		backdropVelocity = new Point(0, 0);
		// Sets the starting backdrop colour that animateBackdrop later blends between
		// colorTable[0] and colorTable[1].
		Explosion.baseColor = TableData.colorTable[1];
		// With an info URL the first menu keeps all 9 items. Otherwise its item count drops to 8
		// and the last pair (text 54, screen 8) is hidden. This runs once, so calling
		// loadResources again would decrement it again.
		if (!GameEngine.hasInfoUrl) screenTable[findScreenIndex(1)][8]--;
		// nowTime must be current before changeScreen, which sets deadline to nowTime + 500.
		nowTime = System.currentTimeMillis();
		changeScreen(1);
	}

	/**
	 * Paired with addElapsed, called when the game is paused and resumed.
	 */
	public static void markPauseStart()
	{
		pauseStart = System.currentTimeMillis();
	}

	/**
	 * Shifts deadline and nowTime by the pause length so a running animation or reveal resumes
	 * where it stopped. For example, with 300 ms left before a 10 s pause, 300 ms are still left
	 * afterwards, instead of the effect ending at once.
	 */
	public static void addElapsed()
	{
		long pausedFor = System.currentTimeMillis() - pauseStart;
		deadline += pausedFor;
		nowTime += pausedFor;
	}

	/**
	 * Handles the end of a round. With quit set it saves the campaign if the mode is 8 and returns
	 * to main menu 1. Otherwise the mode decides: modes 0 to 2 are challenges that can unlock a
	 * mode, modes 3 to 5 rank the points on their own score list, mode 8 advances or ends the
	 * campaign, and any other mode returns to the menu.
	 */
	public static void endGame(boolean quit)
	{
		GameMain.setState(8);
		if (quit)
		{
			// Only campaign mode 8 keeps its round state and progress when quitting.
			if (CardGame.mode == 8)
			{
				CardGame.saveState(true);
				saveProgress();
			}
			music.stop();
			effects.stop();
			nowTime = System.currentTimeMillis();
			changeScreen(1);
			GameEngine.pauseState = 3;
			return;
		}

		switch (CardGame.mode)
		{
			case 0:
			case 1:
			case 2:
				// Beating stageLimits[mode][1] sets bit mode in unlockedMask the first time. Later
				// wins go straight back to the campaign through -35.
				if (CardGame.points > stageLimits[CardGame.mode][1])
				{
					if ((unlockedMask & (1 << CardGame.mode)) == 0)
					{
						unlockedMask |= (1 << CardGame.mode);
						int i = 0;
						// The message is built in textBuf from text 72, the mode name 63+mode and
						// text 73. Each copy but the last drops its trailing 0 (size() - 1) so the
						// pieces join. Screen 42 then shows textBuf through content type 4, and
						// its left key runs -35.
						System.arraycopy(ImageCache.texts[72].data, 0, textBuf, 0, ImageCache.texts[72].size() - 1);
						i += ImageCache.texts[72].size() - 1;
						System.arraycopy(ImageCache.texts[63 + CardGame.mode].data, 0, textBuf, i, ImageCache.texts[63 + CardGame.mode].size() - 1);
						i += ImageCache.texts[63 + CardGame.mode].size() - 1;
						System.arraycopy(ImageCache.texts[73].data, 0, textBuf, i, ImageCache.texts[73].size());
						changeScreen(42);
					}
					else
						runAction(-35);
					// The campaign score grows by the limit itself, not by the points scored.
					score += stageLimits[CardGame.mode][1];
					saveProgress();
					return;
				}
				// A round below the limit still continues the campaign, with no score added.
				runAction(-35);
				return;
			case 3:
				// showScoreList points the left key at -47 (back to the menu) and hides the right
				// key before entering the list.
				showScoreList(16);

				// Progress is saved only when the points entered the list. Otherwise the switch
				// ends without saving.
				if (insertHighScore(slotRows[1]))
				{
					saveProgress();
					return;
				}
				break;

			case 4:
				showScoreList(17);

				if (insertHighScore(slotRows[2]))
				{
					saveProgress();
					return;
				}
				break;
			case 5:
				showScoreList(18);

				if (insertHighScore(slotRows[3]))
				{
					saveProgress();
					return;
				}
				break;
			case 8:
				// Lane 0 holding 30 cards counts as a cleared level. Any other size ends the
				// campaign in the else branch.
				if (game.lanes[0].size == 30)
				{
					level++;

					score += CardGame.points;
					CardGame.saveState(false);

					// award cards not found yet and list them
					if (countBits(foundCardsMask) < level * cardsPerLevel.length)
					{
						// cardsPerLevel.length cards are awarded per level while fewer than level
						// * that many are found. For example, with 3 per level, reaching level 2
						// with 4 cards found awards 3 more, for 7.
						int i = 0;

						// textBuf gets text 75, then each awarded card name followed by '|', so
						// layoutText puts each name on its own line on screen 47.
						System.arraycopy(ImageCache.texts[75].data, 0, textBuf, 0, ImageCache.texts[75].size() - 1);
						i += ImageCache.texts[75].size() - 1;

						for (int n = 0; n < cardsPerLevel.length; n++)
						{
							int value;
							// This retries until it finds a card not found yet. It cannot end if
							// all 30 bits are already set.
							while (!isCardNotFound(value = Math.abs(GameEngine.random.nextInt() % 30)))
							{
							}

							// The bit is set before the next draw, so one batch never awards the
							// same card twice.
							foundCardsMask |= 1 << value;
							System.arraycopy(ImageCache.texts[98 + value].data, 0, textBuf, i, ImageCache.texts[98 + value].size() - 1);
							i += ImageCache.texts[98 + value].size() - 1;
							textBuf[i++] = (byte) '|';
						}
						textBuf[i] = 0;

						changeScreen(47);
					}

					// After the final level the total score is ranked and the game restarts. Every
					// stageLimits.length levels one of the games 0..2 is played, after its help
					// screen 41.
					if (level == levelInfo.length)
					{
						// The campaign total is ranked through CardGame.points, because
						// insertHighScore reads the score from there.
						CardGame.points = score;
						if (insertHighScore(slotRows[0]))
							savedCursors[findScreenIndex(15)] = (byte) cursor;
						level = 0;

						// When the award screen 47 is up, its left key is redirected so the
						// follow-on step (score list, help screen 41 or next level) runs after the
						// player dismisses it.
						if (currentScreenId() == 47)
							setLeftAction(47, 2, -46);
						else
							showScoreList(15);
					}
					else if (level % stageLimits.length == 0)
					{
						// For example, with three limits, level 3 starts game 0 and level 6 starts
						// game 1. The round is started here, and screen 41 only shows its help
						// first.
						int mode = level / stageLimits.length - 1;
						CardGame.startRound(mode, 1, stageLimits[mode][0]);
						if (currentScreenId() == 47)
							setLeftAction(47, 2, 41);
						else
							changeScreen(41);
					}
					else
					{
						if (currentScreenId() == 47)
							setLeftAction(47, 2, -35);
						else
							runAction(-35);
					}
				}
				else
				{
					// A failed level saves the round state, ranks the accumulated score, and then
					// resets score and level for a new campaign.
					CardGame.saveState(false);
					showScoreList(15);
					CardGame.points = score;
					insertHighScore(slotRows[0]);

					score = 0;
					level = 0;
				}
				saveProgress();
				return;
			// Modes 6, 7 and any others return straight to the main menu.
			default:
				changeScreen(1);
				break;
		}
	}

	/**
	 * The slots are kept in descending score order. The first slot with a strictly lower score
	 * takes the new entry, using the last Slot object (the lowest, which drops out). Each later
	 * slot moves down one place through prev. For example, 50,40,30 with 45 becomes 50,45,40, with
	 * cursor set to 1. An equal score ranks below the existing one, and false means nothing
	 * changed.
	 */
	private static boolean insertHighScore(Slot[] slots)
	{
		Slot prev = null;
		boolean ret = false;
		for (int i = 0; i < slots.length; i++)
		{
			if (prev != null)
			{
				Slot tmp = slots[i];
				slots[i] = prev;
				prev = tmp;
			}
			else if (CardGame.points > slots[i].score)
			{
				// the last slot is reused for the new entry
				slots[slots.length - 1].assign(playerNames[0], 0, CardGame.points);
				prev = slots[i];
				slots[i] = slots[slots.length - 1];
				cursor = i;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Configures a score list row (left key -47, right key hidden) and enters it at once, without
	 * a slide.
	 */
	private static void showScoreList(int screen)
	{
		setLeftAction(screen, 2, -47);
		setRightAction(screen, -1, 0);
		changeScreen(screen);
	}

	/**
	 * Redraws only when some code has set GameEngine.dirty. The order matters: the title board and
	 * soft key icons in paintOverlay go over the ring and the content.
	 */
	public static void paint(Graphics g)
	{
		if (GameEngine.dirty)
		{
			GameEngine.dirty = false;
			graphics = g;
			paintBackdrop();
			paintRing();
			paintContent();
			paintOverlay();
		}
	}

	/**
	 * Content type 10 (the card view) draws the title and centres the board at y 49 instead of the
	 * normal background.
	 */
	private static void paintBackdrop()
	{
		if (screenTable[screenIndex][7] == 10)
		{
			drawTitle(graphics);
			graphics.drawImage(boardImage, centerX, 49, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		drawBackground(graphics);
		// Flags 0x1 or 0x10 turn on the backdrop of expanding circles, and update animates it under
		// the same mask.
		if ((screenTable[screenIndex][1] & 0x11) != 0)
			menuBackdrop.paint(graphics);
	}

	/**
	 * Draws the title on the board at the top. On content type 7 rows the text's last byte, its
	 * terminator, becomes '?'. Screen 40 appends level + 1 after a space. Screen 41 shows the mode
	 * name, with modes 3 to 5 mapped to 0 to 2.
	 */
	private static void paintOverlay()
	{
		int msgIdx = screenTable[screenIndex][2];
		int contentType;
		if ((contentType = screenTable[screenIndex][7]) == 10)
		{
			textPanel.align = 1;
			textPanel.drawTextById(graphics, centerX, 49 - (textPanel.lineHeight / 2), 98 + cursor);
		}
		else if (msgIdx != 0)
		{
			graphics.drawImage(boardImage, centerX, 2, Graphics.TOP | Graphics.HCENTER);
			textPanel.align = 1;
			int currentId = currentScreenId();
			int titleY = 2 + boardHeight / 2 - (textPanel.lineHeight / 2);
			if (contentType == 7)
			{
				int i = ImageCache.texts[msgIdx].size();
				System.arraycopy(ImageCache.texts[msgIdx].data, 0, textBuf, 0, i);
				// textBuf[i] gets a new terminator because the old one at i - 1 was overwritten.
				textBuf[i - 1] = (byte) '?';
				textBuf[i] = 0;
				textPanel.drawText(graphics, centerX, titleY, textBuf);
			}
			else if (currentId == 40)
			{
				int i = ImageCache.texts[msgIdx].size();
				System.arraycopy(ImageCache.texts[msgIdx].data, 0, textBuf, 0, i);
				textBuf[i - 1] = (byte) ' ';
				writeDecimalAt(textBuf, level + 1, i);
				textPanel.drawText(graphics, centerX, titleY, textBuf);
			}
			else if (currentId == 41)
			{
				int mode;
				if ((mode = CardGame.mode) >= 3)
					mode -= 3;
				textPanel.drawTextById(graphics, centerX, titleY, 63 + mode);
			}
			else
			{
				textPanel.drawTextById(graphics, centerX, titleY, msgIdx);
			}
		}
		textPanel.align = 0;
		int y;
		if (contentType == 10)
			y = CardGame.buttonRowY();
		else
			y = getFooterY();
		int leftIconIdx;
		if ((leftIconIdx = screenTable[screenIndex][3]) != -1 && contentType != 5)
		{
			int x;
			if (contentType == 10)
				x = CardGame.leftButtonX();
			else
				x = getLeftX();
			// Each soft key icon is one iconSize cell of the sprite sheet, cut out by the clip.
			// The full-screen clip is restored at the end.
			graphics.setClip(x, y, iconSize, iconSize);
			graphics.drawImage(spriteSheet, x - leftIconIdx * iconSize, y, Graphics.TOP | Graphics.LEFT);
		}
		int rightIconIdx;
		if ((rightIconIdx = screenTable[screenIndex][5]) != -1)
		{
			int x;
			if (contentType == 10)
				x = CardGame.rightButtonX();
			else
				x = getRightX();
			graphics.setClip(x, y, iconSize, iconSize);
			graphics.drawImage(spriteSheet, x - rightIconIdx * iconSize, y, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the items around the cursor on a wheel, 40 degrees apart, for offsets -2 to 2. The
	 * ring style in row [9] picks the labels: 1 plain, 4 with locks for modes missing from
	 * unlockedMask, 2 with on/off values for the first three items, 3 score rows, 5 all 30 cards
	 * with locks on cards not found.
	 */
	private static void paintRing()
	{
		int[] currentScreen = screenTable[screenIndex];

		int i, angle;

		switch (currentScreen[9])
		{
			case 1:
			case 4:
				textPanel.align = 0;
				// Only angles within 80 degrees of the centre are drawn. At rest, i = -2 gives 80
				// and i = 2 gives 280, so three items show. With ringAngle 40, i = 2 gives 320 and
				// appears as well.
				for (i = -2; i < 3; i++)
				{
					if ((angle = ringAngle - i * 40) < 0) angle += 360;
					if (angle < 80 || angle > 280)
					{
						// spread the items while the ring slides in
						if (scrollX != 0 && (angle = ringAngle - i * 40 * (scrollX + 162) / 162) < 0)
						{
							angle += 360;
						}
						// The index wraps once around the item count, which covers the offsets -2
						// to 2 for every ring row in the table.
						int index = cursor + i;
						if (index < 0)
							index = currentScreen[8] + index;
						else if (index >= currentScreen[8])
							index -= currentScreen[8];

						// Style 4 marks item index locked while bit index of unlockedMask is
						// clear.
						drawEntryFlagged(ImageCache.texts[currentScreen[11 + 2 * index]].data, angle, (currentScreen[9] == 4 && (unlockedMask & (1 << index)) == 0) ? (byte) 1 : (byte) 0);
					}
				}
				drawOverlay(graphics);
				return;
			case 2:
				for (i = -2; i < 3; i++)
				{
					if ((angle = ringAngle - i * 40) < 0) angle += 360;
					if (angle < 80 || angle > 280)
					{
						// While sliding, the spacing is scaled by (scrollX + 162) / 162. At -162
						// all items sit on one angle, and at 0 they have their full 40 degrees.
						if (scrollX != 0 && (angle = ringAngle - i * 40 * (scrollX + 162) / 162) < 0)
						{
							angle += 360;
						}
						int index = cursor + i;
						if (index < 0)
							index = currentScreen[8] + index;
						else if (index >= currentScreen[8])
							index -= currentScreen[8];

						if (index < 3)
						{
							// soundFlags entries hold 0 or -1, so the value text is 42 for 0 and
							// 41 for -1.
							buildLabel(textBuf, index, currentScreen[11 + 2 * index], 42 + soundFlags[index]);
							drawEntry(textBuf, angle);
						}
						else
							drawEntry(ImageCache.texts[currentScreen[11 + 2 * index]].data, angle);
					}
				}
				drawOverlay(graphics);
				return;
			case 3:
				textPanel.align = 0;
				for (i = -2; i < 3; i++)
				{
					if ((angle = ringAngle - i * 40) < 0) angle += 360;
					if (angle < 80 || angle > 280)
					{
						if (scrollX != 0 && (angle = ringAngle - i * 40 * (scrollX + 162) / 162) < 0)
						{
							angle += 360;
						}
						int index = cursor + i;
						if (index < 0)
							index = currentScreen[8] + index;
						else if (index >= currentScreen[8])
							index -= currentScreen[8];

						switch (currentScreenId())
						{
							case 15:
								// Each score row is formatted into textBuf with a 1-based rank.
								slotRows[0][index].format(textBuf, index + 1, 0);
								break;
							case 16:
								slotRows[1][index].format(textBuf, index + 1, 0);
								break;
							case 17:
								slotRows[2][index].format(textBuf, index + 1, 0);
								break;
							case 18:
								slotRows[3][index].format(textBuf, index + 1, 0);
								break;
							default:
								break;
						}
						drawEntry(textBuf, angle);
					}
				}
				drawOverlay(graphics);
				break;
			case 5:
				for (i = -2; i < 3; i++)
				{
					if ((angle = ringAngle - i * 40) < 0) angle += 360;
					if (angle < 80 || angle > 280)
					{
						if (scrollX != 0 && (angle = ringAngle - i * 40 * (scrollX + 162) / 162) < 0)
						{
							angle += 360;
						}
						// Style 5 ignores the row's item count and wraps over the 30 cards
						// instead.
						int idx = cursor + i;
						if (idx < 0)
							idx = 30 + idx;
						else if (idx >= 30)
							idx -= 30;

						drawEntryFlagged(ImageCache.texts[98 + idx].data, angle, isCardNotFound(idx) ? (byte) 1 : (byte) 0);
					}
				}
				drawOverlay(graphics);
				return;
			default:
				break;
		}
	}

	/**
	 * A card counts as found when its bit in foundCardsMask is set.
	 */
	private static boolean isCardNotFound(int idx)
	{
		return (foundCardsMask & (1 << idx)) == 0;
	}

	private static void drawEntry(byte[] data, int angle)
	{
		drawEntryFlagged(data, angle, (byte) 0);
	}

	/**
	 * Places an item on a circle of radius 122 and draws its pin right-aligned at x + 162, using
	 * the active pin only at angle 0. A locked item adds the lock image 29 px left of that edge.
	 * Text up to 120 px wide without '|' is one vertically centred line. Longer text wraps to 120
	 * px starting one line higher, and items other than the selected one get 5 px more indent.
	 */
	private static void drawEntryFlagged(byte[] data, int angle, byte locked)
	{
		int c, s, radius, cx, x, y;
		radius = 122;
		c = Trig.cos(angle);
		s = Trig.sin(angle);
		cx = -52;
		cx += Trig.scale(c * radius);
		y = -Trig.scale(s * radius) + 160;
		x = cx + scrollX;
		if (angle == 0)
			graphics.drawImage(pinActive, x + 162, y, Graphics.RIGHT | Graphics.VCENTER);
		else
			graphics.drawImage(pinIdle, x + 162, y, Graphics.RIGHT | Graphics.VCENTER);
		if (locked == 1)
			graphics.drawImage(lockImage, x + 162 - 29, y, Graphics.HCENTER | Graphics.VCENTER);
		x += 5;
		if (textPanel.textWidth(data) <= 120 && !containsBreak(data))
		{
			y -= (textPanel.lineHeight / 2);
			textPanel.drawText(graphics, x, y, data);
		}
		else
		{
			y -= textPanel.lineHeight;
			int val;
			if (angle == 0)
				val = 0;
			else
				val = 5;
			x += val;
			layoutText(x, y, data, 120);
		}
	}

	/**
	 * Uses the same circle as drawEntryFlagged, but without pins and without scrollX. The text is
	 * shifted right by offset, which the name editor uses to put the letter wheel under the edited
	 * letter.
	 */
	private static void drawEntryAt(byte[] data, int angle, int offset)
	{
		int c, s, radius, cx, x, y;
		radius = 122;
		c = Trig.cos(angle);
		s = Trig.sin(angle);
		cx = -52;
		cx += Trig.scale(c * radius);
		y = -Trig.scale(s * radius) + 160;
		x = cx;
		x += 5 + offset;
		if (textPanel.textWidth(data) <= 120 && !containsBreak(data))
		{
			y -= (textPanel.lineHeight / 2);
			textPanel.drawText(graphics, x, y, data);
		}
		else
		{
			y -= textPanel.lineHeight;
			layoutText(x, y, data, 120);
		}
	}

	/**
	 * Scans up to the 0 terminator, so data must contain one.
	 */
	private static boolean containsBreak(byte[] data)
	{
		boolean ret = false;
		for (int i = 0; data[i] != 0 && !ret; i++)
			if (data[i] == '|') ret = true;
		return ret;
	}

	/**
	 * Builds "label|value" so the value wraps onto its own line, and puts "< " and " >" around the
	 * value of the selected item. For a label "AB" (3 bytes with its 0) and a value "C", the
	 * result is "AB|< C >" followed by 0. The value's copied terminator at i - 1 becomes the space
	 * before '>'.
	 */
	private static void buildLabel(byte[] data, int index, int labelText, int valueText)
	{
		int i = ImageCache.texts[labelText].size();
		System.arraycopy(ImageCache.texts[labelText].data, 0, data, 0, i);
		data[i - 1] = ((byte) '|');
		if (index == cursor)
		{
			data[i++] = (byte) '<';
			data[i++] = (byte) ' ';
		}
		i += ImageCache.texts[valueText].size();
		System.arraycopy(ImageCache.texts[valueText].data, 0, data, i - ImageCache.texts[valueText].size(), ImageCache.texts[valueText].size());
		if (index == cursor)
		{
			data[i - 1] = (byte) ' ';
			data[i++] = (byte) '>';
		}
		data[i] = 0;
	}

	/**
	 * Draws the middle area chosen by row [7]: 1 name entry, 2 level intro, 3 mode help, 4 the
	 * text in textBuf, 6 the text named by item [11], 9 power choice, 10 card details, 11 the
	 * level's power.
	 */
	private static void paintContent()
	{
		int baseY = 4 + boardHeight;
		switch (screenTable[screenIndex][7])
		{
			case 1:
			{
				textPanel.align = 0;
				// Writing 0 at the cursor for a moment makes textWidth measure only the letters
				// before it. The saved byte is put back before the name is drawn.
				byte saved = playerNames[playerIndex][cursor];
				playerNames[playerIndex][cursor] = 0;
				int offsetX = textPanel.textWidth(playerNames[playerIndex]);
				playerNames[playerIndex][cursor] = saved;
				drawEntry(playerNames[playerIndex], 0);
				setRenderMode(0);

				// neighbouring letters around the edited one
				textPanel.align = 0;
				for (int i = -4; i < 5; i++)
				{
					if (i != 0)
					{
						byte letter;
						// The wheel has 27 symbols, so it wraps by 27. For example, 'B' (code 2)
						// at i = -4 gives -2, then 25, which is 'Y'.
						if ((letter = (byte) (decodeChar(saved) + i)) < 0)
							letter = (byte) (letter + 26 + 1);
						else if (letter > 26)
							letter = (byte) (letter - 26 - 1);
						textBuf[0] = (encodeChar(letter));
						textBuf[1] = 0;

						int angle;
						if ((angle = -i * 20) < 0) angle += 360;
						drawEntryAt(textBuf, angle, offsetX);
					}
				}

				// Builds '#' followed by text 29 (including its terminator) and draws it
				// right-aligned, two lines above the text baseline.
				System.arraycopy(ImageCache.texts[29].data, 0, textBuf, 1, ImageCache.texts[29].size());
				textBuf[0] = (byte) '#';
				textPanel.align = 2;

				int y = getTextY() - 2 * textPanel.lineHeight;
				textPanel.drawText(graphics, 232, y, textBuf);

				drawOverlay(graphics);
				setRenderMode(1);
				return;
			}

			case 2:
			{
				setRenderMode(0);
				// Moves the card to halfway between the board's bottom edge and the five-line text
				// block.
				baseY += (getTextY() - 5 * textPanel.lineHeight - baseY) / 2;
				int y = getTextY() - 5 * textPanel.lineHeight;
				drawCardCentred(centerX, baseY, levelInfo[level][0]);
				drawMarker(graphics, centerX, baseY, 0);
				int levelText, opponentText, cardText, shown;
				// After the 5000 ms reveal set by changeScreen(40), the level, opponent and card
				// lines are drawn whole and right-aligned.
				if (deadline < nowTime)
				{
					textPanel.align = 2;
					textPanel.drawTextById(graphics, screenWidth - 1, y, 78 + level);
					y += textPanel.lineHeight;
					textPanel.drawTextById(graphics, screenWidth - 1, y, 88 + level);
					y += textPanel.lineHeight;
					textPanel.drawTextById(graphics, screenWidth - 1, y, 98 + levelInfo[level][0]);
				}
				else
				{
					// reveal the three lines letter by letter until the deadline
					levelText = (78 + level);
					opponentText = (88 + level);
					cardText = (98 + levelInfo[level][0]);

					int levelLen = (ImageCache.texts[levelText].size() - 1);
					int opponentLen = (ImageCache.texts[opponentText].size() - 1);
					int cardLen = (ImageCache.texts[cardText].size() - 1);
					shown = levelLen + opponentLen + cardLen;
					// The characters shown grow linearly over the 5 s. For example, with lengths
					// 10, 12 and 8 and 2500 ms left, 30 - 15 = 15 characters show: the first line
					// whole and 5 letters of the second.
					shown -= (int) (shown * (deadline - nowTime) / 5000L);

					textPanel.align = 2;
					if (shown > levelLen)
					{
						textPanel.drawTextById(graphics, screenWidth - 1, y, levelText);

						y += textPanel.lineHeight;
						if ((shown -= levelLen) > opponentLen)
						{
							textPanel.drawTextById(graphics, screenWidth - 1, y, opponentText);
							y += textPanel.lineHeight;
							if ((shown -= opponentLen) > cardLen)
							{
								textPanel.drawTextById(graphics, screenWidth - 1, y, cardText);
							}
							else
							{
								// The shared text is cut at shown for a moment and drawn
								// left-aligned from where the whole line would start, so letters
								// keep their place as they appear. The width is measured before
								// the cut, and the byte is restored afterwards.
								byte b = ImageCache.texts[cardText].data[shown];
								int width = textPanel.textWidth(ImageCache.texts[cardText].data);
								ImageCache.texts[cardText].data[shown] = 0;

								textPanel.align = 0;

								textPanel.drawTextById(graphics, screenWidth - 1 - width, y, cardText);
								ImageCache.texts[cardText].data[shown] = b;
							}
						}
						else
						{
							byte b = ImageCache.texts[opponentText].data[shown];
							int width = textPanel.textWidth(ImageCache.texts[opponentText].data);
							ImageCache.texts[opponentText].data[shown] = 0;

							textPanel.align = 0;

							textPanel.drawTextById(graphics, screenWidth - 1 - width, y, opponentText);
							ImageCache.texts[opponentText].data[shown] = b;
						}
					}
					else
					{
						byte b = ImageCache.texts[levelText].data[shown];
						int width = textPanel.textWidth(ImageCache.texts[levelText].data);
						ImageCache.texts[levelText].data[shown] = 0;

						textPanel.align = 0;

						textPanel.drawTextById(graphics, screenWidth - 1 - width, y, levelText);
						ImageCache.texts[levelText].data[shown] = b;
					}
				}
				setRenderMode(1);
				return;
			}

			case 3:
			{
				setRenderMode(0);
				textPanel.align = 1;
				int listBottom = getFooterY();
				int mode;
				// While a challenge mode is still locked, three lines above the footer show text
				// 69, the points needed and text 70, wrapped to 176 px. writeDecimalAt returns the
				// position after the digits, where text 70 is joined.
				if ((mode = CardGame.mode) < 3 && (unlockedMask & (1 << mode)) == 0)
				{
					listBottom -= textPanel.lineHeight * 3;
					int i = ImageCache.texts[69].size() - 1;
					System.arraycopy(ImageCache.texts[69].data, 0, textBuf, 0, i);
					int j = writeDecimalAt(textBuf, stageLimits[mode][1], i);

					i = ImageCache.texts[70].size();
					System.arraycopy(ImageCache.texts[70].data, 0, textBuf, j, i);
					layoutText(centerX, listBottom + textPanel.lineHeight, textBuf, 176);
				}
				else if (mode >= 3)
					mode -= 3;
				// The help text is 66 + mode, with modes 3 to 5 mapped back to 0 to 2.
				drawScrollList(ImageCache.texts[66 + mode].data, baseY, listBottom);
				setRenderMode(1);
				return;
			}

			case 4:
				setRenderMode(0);
				textPanel.align = 1;
				drawScrollList(textBuf, baseY, getFooterY());
				setRenderMode(1);
				break;

			case 6:
				setRenderMode(0);
				textPanel.align = 1;
				drawScrollList(ImageCache.texts[screenTable[screenIndex][11]].data, baseY, getFooterY() + 5);
				setRenderMode(1);
				return;

			case 9:
			{
				setRenderMode(0);
				textPanel.align = 1;
				// The sprite strip is placed so the power under the cursor sits at the centre.
				// Arrows show while there are powers to the left (power > 0) or right (power < 8).
				int power = cursorPower();
				int stripX = centerX - (power * spriteSize);
				int chosenY = screenHeight - spriteSize;
				textPanel.drawTextById(graphics, centerX, baseY, 61);
				int stripY = baseY + textPanel.lineHeight;
				graphics.drawImage(imgSprites, stripX - (spriteSize / 2), stripY, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xffffff);
				if (power > 0)
					drawArrow(5, stripY + spriteSize + (textPanel.lineHeight / 2), 2);
				if (power < 8)
					drawArrow(screenWidth - 5, stripY + spriteSize + (textPanel.lineHeight / 2), 3);
				textPanel.drawTextById(graphics, centerX, stripY + spriteSize, 135 + power);
				drawScrollList(ImageCache.texts[144 + power].data, stripY + spriteSize + textPanel.lineHeight + 2, chosenY);

				// chosen powers are shown in a row at the bottom
				int chosenX = centerX - game.lanes[playerIndex].count * spriteSize / 2;
				for (int i = 0; i < 9; i++)
				{
					if (game.lanes[playerIndex].hasFlag(i))
					{
						graphics.drawImage(imgFrame, stripX - (spriteSize / 2) + i * spriteSize, stripY, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(chosenX, chosenY, spriteSize, spriteSize);
						graphics.drawImage(imgSprites, chosenX - i * spriteSize, chosenY, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						chosenX += spriteSize;
					}
					else if (CardGame.isNormalMode() && !Sequencer.isNotZeroOrFour(i))
					{
						graphics.drawImage(lockImage, stripX - (spriteSize / 2) + i * spriteSize, stripY, Graphics.TOP | Graphics.LEFT);
					}
				}
				setRenderMode(1);
				return;
			}

			case 10:
			{
				// Shows the card under the cursor and, for each codec, its label 128 + i on the
				// left and its formatted value right-aligned.
				drawCardCentred(121, 117, cursor);
				int y = 164;
				for (int i = 0; i < game.codecs.length; i++)
				{
					textPanel.align = 0;
					textPanel.drawTextById(graphics, 56, y, 128 + i);
					textPanel.align = 2;
					int length = game.codecs[i].writeDecimal(textBuf, game.deck.cards[cursor].values[i]);
					textBuf[length] = 0;
					textPanel.drawText(graphics, screenWidth - 56, y, textBuf);
					y += textPanel.lineHeight + 1;
				}
				drawButton(graphics, 0, centerY - (backHeight / 2), 2, nowTime);
				drawButton(graphics, screenWidth - backWidth, centerY - (backHeight / 2), 3, nowTime);
				return;
			}

			case 11:
			{
				setRenderMode(0);
				// The level's power comes from levelInfo[level][2] and is clipped as one cell from
				// the sprite strip.
				int power = levelInfo[level][2];

				graphics.setClip(centerX - spriteSize / 2, baseY, spriteSize, spriteSize);
				graphics.drawImage(imgSprites, centerX - power * spriteSize - spriteSize / 2, baseY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);

				textPanel.align = 1;

				textPanel.drawTextById(graphics, centerX, baseY + spriteSize, 135 + power);
				drawScrollList(ImageCache.texts[144 + power].data, baseY + spriteSize + textPanel.lineHeight + 5 + 2, screenHeight - spriteSize);
				setRenderMode(1);
				return;
			}
			default:
				break;
		}
	}

	private static int cursorPower()
	{
		// Row [11] is the first power and [12] the step, so cursor * step + first gives the power
		// shown.
		return cursor * screenTable[screenIndex][12] + screenTable[screenIndex][11];
	}

	/**
	 * Turns the centre point into the card's top-left corner using cellSize.
	 */
	private static void drawCardCentred(int x, int y, int card)
	{
		x -= cellSize / 2;
		y -= cellSize / 2;
		drawCardFace(graphics, x, y, card, 0);
	}

	// direction: 0 up, 1 down, 2 left, 3 right
	private static void drawArrow(int x, int y, int direction)
	{
		// Each arrow is five lines, each one pixel longer on both sides than the last, with its
		// tip at (x, y).
		switch (direction)
		{
			case 0:
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + i, y + i, x - i, y + i);
				return;
			case 1:
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + i, y - i, x - i, y - i);
				return;
			case 2:
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x + i, y - i, x + i, y + i);
				return;
			case 3:
				for (int i = 0; i < 5; i++)
					graphics.drawLine(x - i, y - i, x - i, y + i);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws wrapped text 230 px wide in the band between top and bottom, inset by 7 px, starting
	 * at line scrollPos. It then sets the scroll flags and draws arrows at the band edges where
	 * more text lies beyond. Callers set measuredLength to 0 when the text changes, so it is
	 * measured again.
	 */
	private static void drawScrollList(byte[] data, int top, int bottom)
	{
		int yStart = top + 5 + 2;
		int yEnd = bottom - 5 - 2;

		graphics.setClip(0, yStart, screenWidth, yEnd - yStart);
		// count the lines once per text to know how far it can scroll
		if (measuredLength != data.length)
		{
			measuredLength = data.length;
			maxScroll = layoutTextMode(centerX, 0, data, 230, (byte) 1);
			// maxScroll becomes the number of lines that don't fit in the visible band. It is the
			// largest scrollPos. For example, 12 lines with room for 8 gives 4, and it goes
			// negative when everything fits.
			maxScroll -= (yEnd - yStart) / (textPanel.lineHeight + 1);
		}
		// Mode 2 starts at lineStarts[scrollPos], so mode 1 must have filled lineStarts for this
		// text first.
		layoutTextMode(centerX, yStart, data, 230, (byte) 2);
		graphics.setClip(0, 0, screenWidth, screenHeight);

		graphics.setColor(0xffffff);

		if (scrollPos < maxScroll)
		{
			canScrollDown = true;
			drawArrow(centerX, bottom, 1);
		}
		else
			canScrollDown = false;
		if (scrollPos > 0)
		{
			canScrollUp = true;
			drawArrow(centerX, top, 0);
		}
		else
			canScrollUp = false;
	}

	/**
	 * Runs once per frame. A slide or ring rotation in progress takes priority: it sets dirty and
	 * returns before any keys are read, so a press waits until the animation ends.
	 */
	public static void update()
	{
		int[] currentScreen = screenTable[screenIndex];
		nowTime = System.currentTimeMillis();
		if ((currentScreen[1] & 0x11) != 0)
			animateBackdrop();
		// slide the ring in or out, then switch to the pending screen
		if (scrollX != 0)
		{
			if (pendingScreen != 0)
			{
				if (deadline < nowTime)
				{
					// The slide-out has finished, so the pending screen is entered. It starts its
					// own slide-in if it is a ring screen.
					changeScreen(pendingScreen);
					pendingScreen = 0;
				}
				else
					scrollX = -162 + Trig.scale(1327 * (int) (deadline - nowTime));
			}
			else if (deadline < nowTime)
				scrollX = 0;
			else
				scrollX = -Trig.scale(1327 * (int) (deadline - nowTime));
			GameEngine.dirty = true;
			return;
		}
		// rotate the ring after a cursor move
		if (ringAngle != 0)
		{
			if (deadline < nowTime)
				ringAngle = 0;
			else if (ringAngle < 0)
				ringAngle = -Trig.scale(327 * (int) (deadline - nowTime));
			else
				ringAngle = Trig.scale(327 * (int) (deadline - nowTime));
			GameEngine.dirty = true;
			return;
		}
		// Flag 1 forces a repaint every frame, which keeps the animated backdrop moving.
		if ((currentScreen[1] & 1) != 0)
			GameEngine.dirty = true;
		// Screen-specific keys are handled first. When handleKeys returns true it has handled the
		// press, and the generic navigation below is skipped.
		if ((currentScreen[1] & 8) != 0 && handleKeys())
			return;
		// Scrolling reads the raw key code (2 down, 1 up) without needing a fresh press, and
		// clamps scrollPos to the range 0 to maxScroll.
		if (GameEngine.keys == 2 && canScrollDown && ++scrollPos > maxScroll)
			scrollPos = maxScroll;
		if (GameEngine.keys == 1 && canScrollUp && --scrollPos < 0)
			scrollPos = 0;
		// anyKey == 1 marks a fresh press. It is cleared at the end, so one press moves the cursor
		// or runs an action once.
		if (GameEngine.anyKey == 1)
		{
			// Input mode 2 (row [10]) disables cursor movement and fire. It is used by the power
			// choice (29) and card view (46) screens, which handle keys in handleKeys.
			boolean canMove = currentScreen[10] != 2;
			if (GameEngine.keys == 1 && canMove)
			{
				// Key 1 moves back with a wrap to the last item. Ring rows also play the click and
				// start a 500 ms rotation.
				if (--cursor < 0)
					cursor = currentScreen[8] - 1;
				if (currentScreen[9] != 0)
				{
					try
					{
						if (soundFlags[1] != 0) music.play(3);
					}
					catch (Exception e)
					{
					}
					// A positive ringAngle rotates the ring back from the previous item, and the
					// 500 ms deadline is shared with update's rotation.
					ringAngle = 40;
					deadline = System.currentTimeMillis() + 500L;
				}
			}
			else if (GameEngine.keys == 2 && canMove)
			{
				if (++cursor == currentScreen[8])
					cursor = 0;
				if (currentScreen[9] != 0)
				{
					try
					{
						if (soundFlags[1] != 0) music.play(3);
					}
					catch (Exception e)
					{
					}
					ringAngle = -40;
					deadline = System.currentTimeMillis() + 500L;
				}
			}
			else if ((GameEngine.keys & 0x10) != 0 && canMove && currentScreen[9] != 3)
			{
				// Fire runs the selected item's action at [12 + 2 * cursor], or the left action
				// when the row has no items. Ring style 3 (the score lists) is skipped here,
				// because handleKeys treats fire there.
				if (currentScreen[8] != 0)
					runAction(currentScreen[12 + cursor * 2]);
				else if (currentScreen[4] != 0)
					runAction(currentScreen[4]);
			}
			else if ((GameEngine.keys & 0x100) != 0)
			{
				// The left soft key works only while its icon is shown. It prefers the row's left
				// action and falls back to the selected item's action.
				if (currentScreen[3] != -1)
				{
					if (currentScreen[4] != 0)
						runAction(currentScreen[4]);
					else
						runAction(currentScreen[12 + cursor * 2]);
				}
			}
			else if ((GameEngine.keys & 0x200) != 0 && currentScreen[5] != -1 && currentScreen[6] != 0)
			{
				// The right soft key needs both a visible icon and a non-zero action.
				runAction(currentScreen[6]);
			}
			GameEngine.anyKey = 0;
		}
	}

	/**
	 * Moves the backdrop by its velocity and picks a new random velocity when it stops or heads
	 * further out past a quarter of the screen from the centre. Its colour steps toward
	 * colorTable[colorIndex] by blend, and the target flips once blend returns the colour
	 * unchanged.
	 */
	private static void animateBackdrop()
	{
		menuBackdrop.update();
		Point position;
		(position = menuBackdrop.position).translate(backdropVelocity);
		// pick a new random direction when stopped or drifting too far from the centre
		if (backdropVelocity.x == 0 && backdropVelocity.y == 0
				|| position.x > centerX + centerX / 2 && backdropVelocity.x > 0
				|| position.x < centerX / 2 && backdropVelocity.x < 0
				|| position.y > centerY + centerY / 2 && backdropVelocity.y > 0
				|| position.y < centerY / 2 && backdropVelocity.y < 0)
		{
			backdropVelocity.x = GameEngine.random.nextInt() % 3;
			backdropVelocity.y = GameEngine.random.nextInt() % 3;
		}
		int color;
		if ((color = blend(Explosion.baseColor, TableData.colorTable[colorIndex], 8)) == Explosion.baseColor)
			colorIndex = colorIndex == 1 ? 0 : 1;
		Explosion.baseColor = color;
	}

	/**
	 * These edit the table row in place, so the change stays for later visits. This is why callers
	 * set the keys again before each entry.
	 */
	private static void setLeftAction(int screen, int icon, int action)
	{
		int row = findScreenIndex(screen);
		screenTable[row][3] = icon;
		screenTable[row][4] = action;
	}

	private static void setRightAction(int screen, int icon, int action)
	{
		int row = findScreenIndex(screen);
		screenTable[row][5] = icon;
		screenTable[row][6] = action;
	}

	/**
	 * Handles screen-specific keys before the generic navigation in update. It returns true once
	 * the press is fully handled. For screen 3 it only removes the fire and left soft key bits, so
	 * update still handles the cursor moves.
	 */
	private static boolean handleKeys()
	{
		int item;

		if (GameEngine.keys == 0 || GameEngine.anyKey != 1) return false;

		switch (currentScreenId())
		{
			case 3:
				// locked modes ignore fire and the left soft key
				if ((unlockedMask & (1 << cursor)) == 0)
				{
					GameEngine.keys &= 0xffef;
					GameEngine.keys &= 0xfeff;
				}
				break;
			case 7:
				// Item 2 of screen 7 runs -25 on left (4), right (8), fire or the left soft key,
				// and ignores other keys.
				if ((item = cursor) == 2)
				{
					if (GameEngine.keys != 4 && GameEngine.keys != 8 && (GameEngine.keys & 0x100) == 0 && (GameEngine.keys & 0x10) == 0)
						break;
					runAction(-25);
					GameEngine.anyKey = 0;
					return true;
				}
				if (item < 3)
				{
					// Items 0 and 1 exclude each other. Toggling one clears the other before the
					// click plays.
					int otherItem = item == 0 ? 1 : 0;
					// Items 0 and 1 toggle between 0 and -1 on the same keys. anyKey is cleared
					// only when a toggle happened, which the next check relies on.
					if (GameEngine.keys == 4 || GameEngine.keys == 8 || (GameEngine.keys & 0x100) != 0 || (GameEngine.keys & 0x10) != 0)
					{
						soundFlags[item] = soundFlags[item] != 0 ? ((byte) 0) : ((byte) -1);
						GameEngine.anyKey = 0;
					}
					if (GameEngine.anyKey == 0)
					{
						soundFlags[otherItem] = 0;
						music.stop();
						try
						{
							// The click music restarts only when item 1 is now set, and the new
							// flags are saved at once.
							if (soundFlags[1] != 0) music.play(1);
						}
						catch (Exception e)
						{
						}

						saveProgress();
						return true;
					}
				}
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				// On score lists, fire runs the row's left action, set by showScoreList or by
				// actions -18 to -15.
				if ((GameEngine.keys & 0x10) != 0 && screenTable[screenIndex][4] != 0)
				{
					runAction(screenTable[screenIndex][4]);
					return true;
				}
				break;
			case 30:
				// Name entry: up and down cycle the letter through 27 codes with wrap-around, left
				// moves back one position, and right or fire move forward. Key 0x80 deletes the
				// letter under the cursor.
				letterIndex = decodeChar(playerNames[playerIndex][cursor]);
				if (GameEngine.keys == 1)
				{
					if (--letterIndex < 0) letterIndex = 26;
					playerNames[playerIndex][cursor] = encodeChar(letterIndex);
				}
				else if (GameEngine.keys == 2)
				{
					if (++letterIndex > 26) letterIndex = 0;
					playerNames[playerIndex][cursor] = encodeChar(letterIndex);
				}
				else if (GameEngine.keys == 4)
				{
					if (cursor != 0)
					{
						cursor--;
						letterIndex = decodeChar(playerNames[playerIndex][cursor]);
					}
				}
				else if (GameEngine.keys != 8 && (GameEngine.keys & 0x10) == 0)
				{
					if ((GameEngine.keys & 0x80) != 128)
						break;
					// delete the letter under the cursor
					if (playerNames[playerIndex][1] != 0)
					{
						// Copies the name without the cursor's letter. For example, "ABC" with
						// cursor 1: i = 0 copies 'A', i = 1 sets removed and steps back, and the
						// next passes copy 'C' and then the terminator, giving "AC". The check on
						// position 1 keeps at least one letter.
						byte[] newName = new byte[5];
						boolean removed = false;

						for (int i = 0; i < newName.length && playerNames[playerIndex][i] != 0; i++)
						{
							if (removed)
								newName[i] = playerNames[playerIndex][i + 1];
							else
							{
								if (i == cursor)
								{
									removed = true;
									i--;
								}
								else
									newName[i] = playerNames[playerIndex][i];
							}
						}
						playerNames[playerIndex] = newName;
						if (cursor != 0) cursor--;
					}
				}
				else if (playerNames[playerIndex][cursor] != 0 && cursor < 3)
				{
					// The cursor stops at position 3, so names have at most four letters. A new
					// empty position starts at 'A' (code 1).
					cursor++;
					if (playerNames[playerIndex][cursor] == 0)
					{
						letterIndex = 1;
						playerNames[playerIndex][cursor] = encodeChar(letterIndex);
					}
					else
						letterIndex = decodeChar(playerNames[playerIndex][cursor]);
				}

				GameEngine.anyKey = 0;
				return true;

			// Screen 45 has no item count of its own, so cursor moves over the 30 cards are
			// handled here, with the same 500 ms rotation that update uses.
			case 45:
				if (GameEngine.keys == 1)
				{
					if (--cursor < 0)
						cursor = 29;
					ringAngle = 40;
					deadline = System.currentTimeMillis() + 500L;
					return true;
				}
				else if (GameEngine.keys == 2)
				{
					if (++cursor > 29)
						cursor = 0;
					ringAngle = -40;
					deadline = System.currentTimeMillis() + 500L;
					return true;
				}
				break;
			case 46:
				if (GameEngine.keys == 4)
				{
					// Left and right skip cards not found, so this only ends if at least one card
					// is found. Screen 46 is entered only when the cursor card is found (-45).
					do
					{
						if (--cursor < 0)
							cursor = 29;
					}
					while (isCardNotFound(cursor));
					GameMain.resetInput();
				}
				else if (GameEngine.keys == 8)
				{
					do
					{
						cursor = (cursor + 1) % 30;
					}
					while (isCardNotFound(cursor));
					GameMain.resetInput();
				}
				break;
			default:
				break;
		}

		// On the power screen (content type 9), left and right move the cursor between the first
		// and last item without wrapping. They also reset the scroll and force a new measurement,
		// because the description text changes.
		if (screenTable[screenIndex][7] == 9)
		{
			if (GameEngine.keys == 4)
			{
				if (cursor > 0)
				{
					cursor--;
					scrollPos = 0;
					measuredLength = 0;
				}
				GameMain.resetInput();
			}
			else if (GameEngine.keys == 8)
			{
				if (cursor < screenTable[screenIndex][8] - 1)
				{
					cursor++;
					scrollPos = 0;
					measuredLength = 0;
				}
				GameMain.resetInput();
			}
			else if ((GameEngine.keys & 0x10) == 16)
			{
				int power = cursorPower();
				// In normal mode only powers allowed by Sequencer can be picked. At most three are
				// chosen, and the left action to confirm appears only with exactly three.
				if ((!CardGame.isNormalMode()) || (Sequencer.isNotZeroOrFour(power)))
				{
					// A power is toggled in the lane's flags, but a new one is added only while
					// fewer than three are chosen.
					Lane p = game.lanes[playerIndex];
					if (p.hasFlag(power))
						p.clearFlag(power);
					else if (p.count < 3)
						p.setFlag(power);
					if (p.count == 3)
						setLeftAction(29, 2, -21);
					else
						setLeftAction(29, -1, 0);
				}
				GameMain.resetInput();
			}
		}
		// Returns true when this call or resetInput has cleared anyKey, so update skips its
		// generic handling for that press.
		if (GameEngine.anyKey == 0)
			return true;
		return false;
	}

	/**
	 * Rows without a ring switch at once.
	 */
	private static void scheduleScreen(int to)
	{
		// Leaving a ring screen first plays the slide-out. The target is stored in pendingScreen
		// and entered by update when the deadline passes.
		if (screenTable[screenIndex][9] != 0)
		{
			deadline = nowTime + 500L;
			scrollX = -1;
			pendingScreen = to;
		}
		else
			changeScreen(to);
	}

	/**
	 * Saves the cursor of the row being left and restores the new row's saved cursor, or uses 0
	 * when the row's flag 4 is set. Ring rows start a 500 ms slide-in from -162. Screen 40 starts
	 * the 5000 ms text reveal. The scroll state is reset in every case.
	 */
	private static void changeScreen(int to)
	{
		savedCursors[screenIndex] = (byte) cursor;

		screenIndex = findScreenIndex(to);
		if ((screenTable[screenIndex][1] & 4) == 0)
			cursor = savedCursors[screenIndex];
		else cursor = 0;
		if ((screenTable[screenIndex][1] & 0x11) != 0)
			menuBackdrop.setActive(false);

		if (screenTable[screenIndex][9] != 0)
		{
			deadline = nowTime + 500L;
			scrollX = -162;
		}
		else if (to == 40)
		{
			scrollX = 0;
			deadline = nowTime + 5000L;
		}

		scrollPos = 0;
		canScrollUp = false;
		canScrollDown = false;
		GameEngine.dirty = true;
	}

	/**
	 * Positive actions are screen ids to go to. Zero and negative values are commands handled
	 * below, and unknown negatives only play the click music.
	 */
	private static void runAction(int action)
	{
		// Every action ends with the click music when soundFlags[1] is set, including branches
		// that stopped the music just before.
		if (action > 0)
		{
			scheduleScreen(action);
		}
		else
		{
			switch (action)
			{
				case -47:
					scheduleScreen(1);
					break;
				case -46:
					showScoreList(15);
					// Row 15 resets its cursor on entry (flag 4), so the row saved by endGame is
					// put back after showScoreList.
					cursor = savedCursors[findScreenIndex(15)];
					break;
				case -45:
					// Only found cards open the card view. The cursor is stored in row 46's slot,
					// and changeScreen restores it there because row 46 lacks flag 4.
					if (!isCardNotFound(cursor))
					{
						savedCursors[findScreenIndex(46)] = (byte) cursor;
						scheduleScreen(46);
					}
					break;
				case -38:
					// Left action of screen 40: if lane 0 has cards, screen 43 first shows the
					// level's power; otherwise play starts directly.
					if (game.lanes[0].count != 0)
					{
						changeScreen(43);
						break;
					}
					music.stop();
					measuredLength = 0;
					GameMain.setState(9);
					break;
				case -37:
					level = 0;
					score = 0;
					CardGame.saveState(false);
					runAction(-35);
					break;
				case -36:
					// With nothing to continue, a fresh campaign starts at once. Otherwise screen
					// 11 offers to continue or to start over with confirmation.
					if (level == 0 && !CardGame.hasSavedState())
					{
						level = 0;
						score = 0;
						runAction(-35);
						break;
					}
					scheduleScreen(11);
					break;
				case -35:
					playerIndex = 0;
					// The round is started before loadState, so a saved campaign is restored into
					// the new round.
					CardGame.startRound(8, 0, level);
					if (level == 0 && !CardGame.hasSavedState())
					{
						// A fresh campaign asks for a name first, and the right key of screen 30
						// goes back to screen 2. A continued one reuses the stored initialName.
						setRightAction(30, 0, 2);
						scheduleScreen(30);
					}
					else
					{
						System.arraycopy(initialName, 0, playerNames[0], 0, 5);
						scheduleScreen(40);
						CardGame.loadState();
					}
					measuredLength = 0;
					break;
				case -30:
					navigator.openUrl(GameEngine.infoUrl);
					break;
				case -28:
					// Screen 12 items map to cursor + 2 players, so the first item means two.
					playerCount = cursor + 2;
					scheduleScreen(28);
					break;
				case -26:
					resetData();
					scheduleScreen(7);
					break;
				case -25:
					if (effects.isAvailable())
					{
						soundFlags[2] = (byte) (soundFlags[2] == 0 ? -1 : 0);
						if (soundFlags[2] != 0)
							effects.play(VIBRATION_TEST_MS);
						else
							effects.stop();
						saveProgress();
					}
					break;
				case -21:
					// Left action of the power screen once three powers are chosen. It steps back
					// to the previous player and starts play after player 0.
					if (--playerIndex < 0)
					{
						music.stop();
						saveProgress();
						GameMain.setState(9);
						break;
					}
					scheduleScreen(30);
					break;
				case -20:
					// Left action of name entry 30. The next step depends on the mode: score modes
					// show help 41, mode 6 picks powers on 29, and the campaign stores the name
					// and shows level intro 40.
					switch (CardGame.mode)
					{
						case 3:
						case 4:
						case 5:
							scheduleScreen(41);
							break;
						case 6:
							scheduleScreen(29);
							setLeftAction(29, -1, 0);
							break;
						case 8:
							System.arraycopy(playerNames[0], 0, initialName, 0, 5);
							saveProgress();
							scheduleScreen(40);
							break;
						default:
							cursor = 0;
							if (playerIndex == 1)
							{
								// The name typed for player 1 is kept in savedName, and actions
								// -10 and -9 copy it back for the next game.
								System.arraycopy(playerNames[1], 0, savedName, 0, 4);
							}
							if (--playerIndex < 0)
							{
								music.stop();
								saveProgress();
								GameMain.setState(9);
							}
							break;
					}
					break;
				case -18:
				case -17:
				case -16:
				case -15:
					// The score list id is the negated action. Its left key is hidden and its
					// right key returns to screen 4.
					setLeftAction(-action, -1, 0);
					setRightAction(-action, 0, 4);
					scheduleScreen(-action);
					break;
				case -13:
					// Mode 5 gets 2 or 0 as its third argument depending on whether the first item
					// of screen 14 was picked. Each of these three actions then sends name entry's
					// right key back to its own menu.
					CardGame.startRound(5, 0, cursor != 0 ? 2 : 0);
					playerIndex = 0;
					setRightAction(30, 0, 14);
					scheduleScreen(30);
					break;
				case -12:
					CardGame.startRound(4, 0, 0);
					playerIndex = 0;
					setRightAction(30, 0, 3);
					scheduleScreen(30);
					break;
				case -11:
					CardGame.startRound(3, 0, pairCounts[cursor]);
					setRightAction(30, 0, 13);
					playerIndex = 0;
					scheduleScreen(30);
					break;
				case -10:
				case -9:
					if (action == -9)
					{
						CardGame.startRound(7, playerCount, 0);
					}
					else
					{
						CardGame.startRound(6, playerCount, 0);
						setLeftAction(29, -1, 0);
						setRightAction(29, 0, 28);
					}
					System.arraycopy(savedName, 0, playerNames[1], 0, 4);
					setRightAction(30, 0, 28);
					// playerCount is cursor + 2 from screen 12, so playerIndex starts at the last
					// player slot and -21 counts down through each player.
					playerIndex = playerCount - 1;
					scheduleScreen(30);
					break;
				case -8:
				case -7:
					// Action -7 starts mode 7 for one player directly. Action -8 starts mode 6
					// with the power choice, whose right key goes back to screen 10.
					if (action == -7)
					{
						music.stop();
						CardGame.startRound(7, 1, 0);
						GameMain.setState(9);
						break;
					}
					CardGame.startRound(6, 1, 0);
					playerIndex = 0;
					scheduleScreen(29);
					setLeftAction(29, -1, 0);
					setRightAction(29, 0, 10);
					break;
				case -5:
					GameMain.setState(10);
					break;
				case -4:
					music.stop();
					measuredLength = 0;
					GameMain.setState(9);
					break;
				case -1:
					navigator.quitGame();
					break;
				default:
					break;
			}
		}
		if (soundFlags[1] != 0)
			music.play(1);
	}

	private static int currentScreenId()
	{
		return screenTable[screenIndex][0];
	}

	/**
	 * Linear search by the id in column 0. An unknown id returns screenTable.length, one past the
	 * last row.
	 */
	private static int findScreenIndex(int screenId)
	{
		int i = 0;
		for (; i < screenTable.length; i++)
		{
			if (screenTable[i][0] == screenId)
				break;
		}
		return i;
	}

	public static int getTextLeftX()
	{
		return 1;
	}

	public static int rightAlignX(int textId)
	{
		return screenWidth - textPanel.textWidth(ImageCache.texts[textId]) - 1;
	}

	public static int getLeftX()
	{
		return 5;
	}

	private static int getRightX()
	{
		return screenWidth - iconSize - 5;
	}

	public static int getTextY()
	{
		return screenHeight - 2 - textPanel.lineHeight;
	}

	/**
	 * The top edge of the soft key icons, one iconSize above the bottom of the screen.
	 */
	public static int getFooterY()
	{
		return screenHeight - iconSize;
	}

	private static int getMarginX()
	{
		return 1;
	}

	private static int measureRightX(Graphics g, String txt)
	{
		return screenWidth - g.getFont().stringWidth(txt) - 1;
	}

	private static int layoutText(int x, int y, byte[] data, int w)
	{
		return layoutTextMode(x, y, data, w, (byte) 0);
	}

	/**
	 * Draws through the Graphics stored by paint, with the bitmap text panel.
	 */
	public static int layoutTextMode(int x, int y, byte[] data, int w, byte mode)
	{
		return layoutTextOn(graphics, x, y, data, w, mode, textPanel);
	}

	// mode 0 draws, 1 only counts lines and records line starts, 2 draws from the scroll position, 3 only counts
	private static int layoutTextOn(Graphics g, int x, int y, byte[] data, int w, byte mode, TextPanel panel)
	{
		int lineCount = 0;

		// Drawing stops once a line starts below the clip, except in mode 1, which must count
		// every line.
		int clipBottom = g.getClipY() + g.getClipHeight();
		int i = 0, j = 0, lineY = y, total = 0;

		while (data[j++] != 0) total++;

		// Mode 2 resumes at the line start recorded for scrollPos, but still draws that line at y.
		if (mode == 2) i = lineStarts[scrollPos];
		while (i < total && (mode == 1 || lineY < clipBottom))
		{
			int breakAt = 0;
			int lineWidth = 0;
			int k = i;
			// Greedy line fill: breakAt remembers the last break point seen (before a space or '|',
			// or just after a '-'), and the line ends at breakAt once the width reaches w.
			while (lineWidth < w)
			{
				if (k >= total)
				{
					breakAt = k;
					break;
				}
				byte c;
				if ((c = data[k]) == '|')
				{
					breakAt = k;
					break;
				}
				if (c == ' ')
				{
					breakAt = k;
					lineWidth += panel.charWidth((byte) ' ');
				}
				else
				{
					if (c == '-')
					{
						breakAt = k + 1;
					}
					lineWidth += panel.charWidth(c) + panel.spacing;
				}
				k++;
			}
			// A line without any break point is cut at k + 1, just past the character that reached
			// w.
			if (breakAt == 0) breakAt = k + 1;
			int n = 0;
			for (int m = i; m < breakAt; m++)
			{
				if (m < total && data[m] != '|')
				{
					lineBuffer[n] = data[m];
					n++;
				}
			}
			if (mode == 1)
				lineStarts[lineCount] = (short) i;
			lineBuffer[n] = 0;
			i = breakAt;
			// The space or '|' that ended the line is skipped, so the next line does not start
			// with it.
			if (breakAt < total && (data[breakAt] == ' ' || data[breakAt] == '|')) i++;

			if (mode != 1 && mode != 3)
			{
				// Lines are fontHeight + 1 apart, measured from y by their count, and the clip
				// test uses the previous line's y. The count returned is the number of lines laid
				// out, which in mode 2 are only those from scrollPos on.
				lineY = y + (panel.fontHeight() + 1) * lineCount;
				panel.drawText(g, x, lineY, lineBuffer);
			}

			lineCount++;
		}
		return lineCount;
	}

	/**
	 * 0 becomes a space and 1 to 26 become 'A' to 'Z'. decodeChar below maps back, giving 0 for
	 * any byte at or below '@', such as a space or 0.
	 */
	private static byte encodeChar(byte index)
	{
		byte ret = (byte) ' ';
		if (index > 0) ret = (byte) (index + 'A' - 1);
		return ret;
	}

	private static byte decodeChar(byte c)
	{
		byte ret = 0;
		if (c > ('A' - 1)) ret = (byte) (c - 'A' + 1);
		return ret;
	}

	/**
	 * Draws and runs the language list with the system font, showing only languages whose bit is
	 * set in enabledMask, with the selected one in a three-layer rounded box. It returns -1 while
	 * open, 0 for the right soft key (0x200), and 1 for fire or the left soft key after storing
	 * languageIndex in the resources.
	 */
	public static final int runMenu(Graphics g, int enabledMask, int input)
	{
		int y, ret = -1;
		int startIdx = ByteUtil.lowestBitIndex(enabledMask);
		int endIdx = ByteUtil.highestBitIndex(enabledMask);

		if (GameEngine.dirty)
		{
			GameEngine.dirty = false;
			final int lineH = fontHolder.fontHeight();

			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			final int listRight = screenWidth - 2;
			y = centerY - 48;
			g.setFont(fontHolder.font);

			for (int i = startIdx; i <= endIdx; i++)
			{
				if (!ByteUtil.isBitSet(enabledMask, i)) continue;

				final int textW = g.getFont().stringWidth(languages[i]);
				if (languageIndex == i)
				{
					final int boxTop = y - 3;
					g.setColor(0x505050);
					g.fillRoundRect(1, boxTop, listRight, lineH + 6, 0x10, 0x10);
					g.setColor(0xffffff);
					g.fillRoundRect(2, boxTop + 1, listRight - 2, lineH + 4, 0x10, 0x10);
					g.setColor(0xbb0000);
					g.fillRoundRect(3, boxTop + 2, listRight - 4, lineH + 2, 0x10, 0x10);
					g.setColor(0xffffff);
				}
				else
				{
					g.setColor(0xD0D0D0);
				}
				g.drawString(languages[i], (screenWidth - textW) >> 1, y, 0);

				y += lineH + 4;
			}

			y = screenHeight - lineH - 2;
			g.setColor(0xD0D0D0);
			g.drawString(selectLabels[languageIndex], getMarginX(), y, 0);
			g.drawString(exitLabels[languageIndex], measureRightX(g, exitLabels[languageIndex]), y, 0);
		}

		if (GameEngine.anyKey == 1)
		{
			if (input == 1)
			{
				GameEngine.anyKey = 0;
				// Moves to the previous enabled entry. startIdx is the lowest enabled one, so the
				// search stops there at the latest.
				if (languageIndex > startIdx)
					while (!ByteUtil.isBitSet(enabledMask, --languageIndex))
						;
			}
			else if (input == 2)
			{
				GameEngine.anyKey = 0;
				if (languageIndex < endIdx)
				{
					// endIdx is the highest enabled entry, so this search also stops there at the
					// latest.
					while (!ByteUtil.isBitSet(enabledMask, ++languageIndex))
						;
				}
			}
		}

		if ((input & 0x10) == 0 && (input & 0x100) == 0)
		{
			if ((input & 0x200) == 512)
			{
				GameEngine.keys = 0;
				GameEngine.anyKey = 0;
				ret = 0;
			}
		}
		else
		{
			GameEngine.keys = 0;
			GameEngine.anyKey = 0;
			GameEngine.resources.langIndex = languageIndex;
			ret = 1;
		}

		return ret;
	}

	/**
	 * Shows the audio question with a drawn speaker icon. It returns 1 for fire or the left soft
	 * key, 0 for the right soft key and -1 otherwise. The yes and no captions are hidden on touch
	 * devices.
	 */
	public static final int runPrompt(Graphics g, int input)
	{
		int y, ret = -1;
		if (GameEngine.dirty)
		{
			GameEngine.dirty = false;
			final int lineH = fontHolder.fontHeight();
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// speaker icon: shadow first, then the white shape offset by two pixels
			int x = centerX - 32;
			int y1 = centerY - 48;

			g.setColor(0x505050);
			g.fillRoundRect(x - 1, y1 - 1, 66, 66, 16, 16);
			g.setColor(0xffffff);
			g.fillRoundRect(x, y1, 64, 64, 16, 16);
			g.setColor(0xbb0000);
			g.fillRoundRect(x + 2, y1 + 2, 60, 60, 16, 16);
			g.setColor(0x505050);
			y1 += 2;
			g.fillArc(x + 12, y1 + 36, 16, 16, 0, 360);
			g.fillArc(x + 36, y1 + 32, 16, 16, 0, 360);
			g.fillRect(x + 24, y1 + 12, 4, 34);
			g.fillRect(x + 24, y1 + 12, 24, 4);
			g.fillRect(x + 48, y1 + 12, 4, 26);
			g.setColor(0xffffff);

			x -= 2;
			y1 -= 2;

			g.fillArc(x + 12, y1 + 36, 16, 16, 0, 360);
			g.fillArc(x + 36, y1 + 32, 16, 16, 0, 360);
			g.fillRect(x + 24, y1 + 12, 4, 34);
			g.fillRect(x + 24, y1 + 12, 24, 4);
			g.fillRect(x + 48, y1 + 12, 4, 26);

			y = y1 + 72;
			g.setFont(fontHolder.font);
			g.setColor(0xD0D0D0);

			int textW = fontHolder.font.stringWidth(audioQuestions[languageIndex]);
			g.drawString(audioQuestions[languageIndex], centerX - (textW / 2), y, 0);

			if (!GameEngine.hasTouch())
			{
				y = screenHeight - lineH - 2;
				g.setColor(0xD0D0D0);
				g.drawString(yesLabels[languageIndex], getMarginX(), y, 0);
				g.drawString(noLabels[languageIndex], measureRightX(g, noLabels[languageIndex]), y, 0);
			}
		}

		if ((input & 16) == 0 && (input & 256) == 0)
		{
			if ((input & 512) != 0)
			{
				GameEngine.keys = 0;
				GameEngine.anyKey = 0;
				ret = 0;
			}
		}
		else
		{
			GameEngine.keys = 0;
			GameEngine.anyKey = 0;
			ret = 1;
		}

		return ret;
	}

	/**
	 * Black screen with the loading label centred at the bottom, drawn only when dirty.
	 */
	public static void paintLoading(Graphics g)
	{
		if (GameEngine.dirty)
		{
			GameEngine.dirty = false;
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			int y = screenHeight - 2;
			g.setColor(0xD0D0D0);
			g.drawString(loadingLabels[languageIndex], centerX, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Mode 3 first counts the wrapped lines without drawing, so the block can be centred
	 * vertically. Mode 0 then draws it at that height.
	 */
	public static void paintCredits(Graphics g)
	{
		if (GameEngine.dirty)
		{
			GameEngine.dirty = false;

			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			final byte[] text = (new ByteString("Doctor Who logo (tm) & (c) Northwind Media 2004. Tardis, Dalek and Cyberman (tm) Northwind Media. Northwind Media logo (tm) & (c) Northwind Media 1996. Licensed by Northwind Media Holdings.")).data;
			int rows = layoutTextOn(g, centerX + 10, 2, text, screenWidth,
					(byte) 3, fontHolder);
			int y = centerY - (fontHolder.fontHeight() * rows >> 1);

			g.setColor(0xD0D0D0);
			layoutTextOn(g, centerX, y, text, screenWidth, (byte) 0, fontHolder);
		}
	}
}
