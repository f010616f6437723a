/*
 * Runs four card games from shared static state: a pair-matching board (modes 0 and 3),
 * higher-or-lower guesses against the next card (1 and 4), a three-card quiz answered with digit
 * keys (2 and 5), and a multi-lane card battle (6 and 7, with 8 as a campaign level against the
 * computer). startRound resets the stats, timers and tally counters and hands off to a per-mode
 * start routine. It then pauses the clock, so the first update shifts every deadline by the time
 * spent before play. Each frame, update resumes the clock, refreshes now and steps the mode's
 * state machine; paint draws from the same state. Every mode ends in state 3, where advanceTallies
 * turns stats into points row by row, and update returns true once counting is done and a confirm
 * key is pressed. loadAssets must run before any round because it allocates stats, the board and
 * the deck.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CardGame extends Globals implements TableData {
	private static final int LEFT_SOFT_KEY = 0x100; // left soft key bit; also opens the power selection

	/**
	 * mode is the value last passed to startRound; update and paint dispatch on it in the pairs
	 * 0/3, 1/4 and 2/5 and the group 6..8. points is the sum advanceTallies books, each row's
	 * counted units times that row's weight.
	 */
	public static int
		mode, // the current game mode
		points; // points collected in the tally screen

	/**
	 * stats holds four counters whose meaning depends on the mode. The memory game keeps seconds
	 * left, pairs found and attempts. Higher-lower and the quiz keep best streak, hits, misses and
	 * seconds left. The battle keeps level+1, turns played and powers used. Tally row i always
	 * reads stats[i]. lastStats[i] is how much of stats[i] is already in points. state codes are
	 * per mode; prevState is kept so the power screen can return to where it was opened.
	 */
	private static int
		tallyRow, // current row of the tally screen
		stats[], // stats that are collected while playing the game
		lastStats[], // the values in stats as of the last tally step
		state, // the game state
		prevState; // the previous game state

	/**
	 * Set at the top of paint, so the draw helpers can use it without a parameter; it is only
	 * meaningful during a paint call.
	 */
	private static Graphics graphics; // graphics of the current paint call
	/**
	 * Flips on each unpaused paint; the quiz uses it to blink the chosen card's cursor.
	 */
	private static boolean blinkOn;

	/**
	 * All values are absolute milliseconds from System.currentTimeMillis. stateDeadline ends short
	 * per-state animations. roundDeadline is the time limit in the solo modes (300 s memory, 60 s
	 * higher-lower and quiz); in the battle it marks an extra wait that suppresses the transition
	 * drawing. timeout bounds the battle's 2400 ms turn transition and the higher-lower flash
	 * delay. resumeClock shifts all three.
	 */
	private static long
		stateDeadline, // time of the next state transition
		roundDeadline, // time at which the game timer expires
		now, // current timestamp
		pauseStart, // when the current pause began
		timeout;

	/**
	 * True between pauseClock and the next resumeClock; while set, paint stops blinking and the
	 * quiz hides its cards.
	 */
	private static boolean clockPaused;

	/**
	 * Each tally row is {label text id, points per unit, units counted per frame, format}, where
	 * format 0 prints the value as m:ss and anything else as a plain number. For example, campaign
	 * level index 2 sets stats[0] to 3, so the first row books 3 x 10000 = 30000 points.
	 */
	private static final int[][] campaignTally = new int[][] {
			{ 10, 10000, 1, 1 },
			{ 11, -100, 1, 1 },
			{ 12, -1000, 1, 1 }
	};

	/**
	 * Lane whose current card is on screen; the value game.lanes.length selects the turn results
	 * page instead of a lane.
	 */
	public static int shownLane;

	/**
	 * eliminatedLane is the lane announced in state 8 as having lost its last card. frozenTimeLeft
	 * is the transition time left when state 8 began; it is reapplied every frame so the
	 * transition stays frozen. powerIndex is the power slot (0..8) selected in state 19.
	 * lastShownLane is the lane shown before the latest switch, used by the rotating name bubbles.
	 */
	private static int
		eliminatedLane,
		frozenTimeLeft,
		powerIndex,
		lastShownLane;

	/**
	 * Set by setupRound when only one human plays; the computer then plays lane 1.
	 */
	public static boolean vsComputer;
	/**
	 * In campaign mode this level's name text replaces playerNames[1] in the bubbles and the
	 * winner message.
	 */
	public static byte[] opponentName;

	/**
	 * candidates collects up to five categories the computer may pick. choices holds the lanes
	 * that won the last comparison, padded with -1 for isWinner. During turn resolution it is
	 * reused to snapshot lane sizes before the turn.
	 */
	private static int[] candidates, choices;

	/**
	 * powerUnused marks a campaign power that was granted but not yet spent; saveState stores it.
	 * waiting is true while state -12 runs its extra 3 s wait for flag 1.
	 */
	private static boolean powerUnused, waiting;

	private static Image imgDial, imgDialHand;
	private static int handWidth;

	/**
	 * Memory rows count seconds left (shown as time, five per frame), pairs found and attempts.
	 * For example, 42 s left, 15 pairs and 20 attempts gives 4200 + 15000 - 2000 = 17200 points.
	 */
	private static final int[][] memoryTally = new int[][] {
			{ 15, 100, 5, 0 },
			{ 16, 1000, 1, 1 },
			{ 17, -100, 1, 1 }
	};

	/**
	 * Rows count best streak, hits and misses, so a best streak of 4 with 10 hits and 3 misses
	 * books 20000 + 10000 - 3000 = 27000.
	 */
	private static final int[][] higherLowerTally = new int[][] {
			{ 22, 5000, 1, 1 },
			{ 18, 1000, 1, 1 },
			{ 19, -1000, 1, 1 }
	};

	/**
	 * imgBar is drawn one half at a time at the two screen edges. halfBarWidth and barHeight size
	 * the clip for each half.
	 */
	private static Image imgBar;
	private static int halfBarWidth, barHeight;

	/**
	 * Used when the quiz difficulty is 0. The hard table doubles the streak and hit weights and
	 * keeps the same miss penalty.
	 */
	private static final int[][] quizTallyEasy = new int[][] {
			{ 22, 2500, 1, 1 },
			{ 18, 500, 1, 1 },
			{ 19, -1000, 1, 1 }
	};

	private static final int[][] quizTallyHard = new int[][] {
			{ 22, 5000, 1, 1 },
			{ 18, 1000, 1, 1 },
			{ 19, -1000, 1, 1 }
	};

	// default key codes of the quiz options ('4', '5', '6')
	private static final int[] defaultOptionKeys = new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6 };

	/**
	 * Key code that answers each of the three quiz cards: the fixed '4','5','6' at difficulty 0,
	 * otherwise three distinct random digit keys drawn for each question.
	 */
	private static int[] options;

	/**
	 * Stage index given to startQuiz; any nonzero value turns on random answer keys and the
	 * penalty for stray digits.
	 */
	private static int difficulty;

	/**
	 * Loads every image and the deck once, before any round. The memory lines printed around the
	 * card sheet are diagnostic output. cellSize, spriteSize and the image widths are derived here
	 * and used by all draw code. The tail call order sets up the trigonometry tables, the deck and
	 * the fixed buffers.
	 */
	public static void loadAssets() throws IOException {
		Runtime runtime = Runtime.getRuntime();
		System.out.println(runtime.freeMemory());
		cardImage = Image.createImage("/res/card.JPG");
		cellSize = cardImage.getWidth() / 6; // the card faces stand six in a row
		System.out.println(runtime.freeMemory());
		cardBack = GameEngine.resources.getImage(199187950125626L);
		imgMark = GameEngine.resources.getImage(348924321461615L);
		imgCursor = GameEngine.resources.getImage(352817813775271L);
		imgSprites = GameEngine.resources.getImage(163112481437568L);
		// The sprite sheet holds nine icons in one row, one per power or game flag index 0..8;
		// drawing shifts the sheet left by index times spriteSize inside a one-icon clip.
		spriteSize = imgSprites.getWidth() / 9;
		imgDigits = GameEngine.resources.getImage(189563845471843L);
		imgFrame = GameEngine.resources.getImage(191226659793823L);

		digitImages = new Image[6];
		digitImages[0] = GameEngine.resources.getImage(232077775457069L);
		digitImages[1] = GameEngine.resources.getImage(235486658856633L);
		digitImages[2] = GameEngine.resources.getImage(238865214086825L);
		// drawHighlightBar draws image style together with image style+3, so entries 0..2 and 3..5
		// form three pairs; digitWidth and digitWidthB position the second image of a pair.
		digitWidth = digitImages[0].getWidth();
		digitImages[3] = GameEngine.resources.getImage(234456234566516L);
		digitImages[4] = GameEngine.resources.getImage(237836474034248L);
		digitImages[5] = GameEngine.resources.getImage(241244125008333L);
		digitWidthB = digitImages[3].getWidth();

		imgDial = GameEngine.resources.getImage(219364077554307L);
		imgDialHand = GameEngine.resources.getImage(225697405234193L);
		handWidth = imgDialHand.getWidth();

		imgPips = GameEngine.resources.getImage(195773475024208L);
		imgBar = GameEngine.resources.getImage(242278109167022L);
		halfBarWidth = imgBar.getWidth() >> 1;
		barHeight = imgBar.getHeight();
		imgPlayer = GameEngine.resources.getImage(244474738451917L);
		imgCounter = GameEngine.resources.getImage(247429469727036L);
		stats = new int[4];
		lastStats = new int[4];

		// The backdrop is updated by the memory and quiz update loops and painted behind their
		// boards.
		backdrop = new SpriteGroup(300, new Point(screenWidth, screenHeight), 0, 0);
		backdrop.setType((byte) 1);

		Trig.init();
		loadDeck();
		initArrays();
		initBoard();
	}

	/**
	 * Records the start only on the first call, so repeated pauses before a resume do not lose the
	 * earlier start time.
	 */
	public static void pauseClock() {
		if (!clockPaused) {
			pauseStart = System.currentTimeMillis();
			clockPaused = true;
		}
	}

	/**
	 * Moves every deadline later by the paused span. For example, paused at 10000 ms and resumed
	 * at 12500 ms, a state due at 10400 becomes due at 12900, keeping its 400 ms. It runs at the
	 * start of each update and when the power screen closes.
	 */
	private static void resumeClock() {
		if (clockPaused) {
			long time = System.currentTimeMillis() - pauseStart;
			stateDeadline += time;
			roundDeadline += time;
			timeout += time;

			clockPaused = false;
		}
	}

	/**
	 * Encodes the battle into saveData: 8 header bytes, then one byte per card id. Removing each
	 * head to read it leaves lane 0, lane 1 and the tie pile empty, so the saved game is only
	 * continued through loadState.
	 */
	public static void saveState(boolean keepGame) {
		// write the game state and the cards of both players and of the tie pile
		if (keepGame) {
			// Layout: [0] current player, [1..4] stats[1], [5] unused-power flag, [6]/[7] lane
			// counts, then card ids of lane 0, lane 1 and the tie pile.
			saveData[0] = (byte) game.cursor;
			// Four big-endian bytes at offsets 1..4, read back by ByteUtil.readIntBE in loadState.
			writeIntBE(saveData, 1, stats[1]);
			saveData[5] = (byte) (powerUnused ? 1 : 0);
			saveData[6] = (byte) game.lanes[0].size;
			saveData[7] = (byte) game.lanes[1].size;
			int i = 8;

			while (game.lanes[0].size != 0) {
				saveData[i++] = (byte) game.lanes[0].removeHead().value;
			}
			while (game.lanes[1].size != 0) {
				saveData[i++] = (byte) game.lanes[1].removeHead().value;
			}
			while (game.pending.size != 0) { // tie pile
				saveData[i++] = (byte) game.pending.removeHead().value;
			}
			return;
		}
		// signal that no state is saved
		saveData[0] = -1;
	}

	/**
	 * Rebuilds a saved battle into the already loaded sequencer. Each stored byte indexes
	 * game.deck.cards, and card ids are read in the order saveState wrote them.
	 */
	public static void loadState() {
		// restore the state of a saved game
		if (saveData[0] == -1)
			return;

		game.lanes[0].reset();
		game.lanes[1].reset();

		int lane0Count, lane1Count, i;
		int k = 8;
		lane0Count = saveData[6];
		lane1Count = saveData[7];

		// A count of 30 means one side held the whole deck when saved, so the game had ended: only
		// lane 0's size is set, no cards are appended, and the end screen (state 3) is entered
		// directly.
		if (lane0Count == 30 || lane1Count == 30) {
			game.lanes[0].size = lane0Count;
			setBattleState(3);
		} else {
			for (i = 0; i < lane0Count; i++) {
				game.lanes[0].append(game.deck.cards[saveData[k++]]);
			}
			for (i = 0; i < lane1Count; i++) {
				game.lanes[1].append(game.deck.cards[saveData[k++]]);
			}
			// The tie pile gets whatever the two lanes do not hold out of 30 cards.
			for (i = 0; i < 30 - lane0Count - lane1Count; i++) { // tie pile
				game.pending.append(game.deck.cards[saveData[k++]]);
			}
		}
		// When the level grants a power (levelInfo[level][2] != -1), an unused one is put back
		// into lane 0. A spent one sets stats[2] to 1 so the campaign tally still charges for it.
		powerUnused = false;

		if (levelInfo[level][2] != -1) {
			if (saveData[5] != 0) {
				powerUnused = true;
				game.lanes[0].setFlag(levelInfo[level][2]);
			} else stats[2] = 1;
		}
		stats[1] = ByteUtil.readIntBE(saveData, 1);
		// game.cursor is the player to move, and the display starts on that player's lane.
		shownLane = game.cursor = saveData[0];
		// now holds the time of the last update or startRound, so the first transition falls 1.5 s
		// after that.
		stateDeadline = now + 1500L;
	}

	public static boolean hasSavedState() {
		return saveData[0] != -1;
	}

	/**
	 * Builds the sequencer and reads the deck through five codecs, one per card category. Any
	 * exception makes the method return with whatever game.load had read. The finally block always
	 * removes the resource entry afterwards.
	 */
	private static void loadDeck() {
		game = new Sequencer();
		DecimalCodec[] codecs = new DecimalCodec[5]; // codecs for reading the card data
		codecs[0] = new VersionNumberWriter();
		codecs[1] = new DecimalCodec();
		codecs[2] = new DecimalCodec();
		codecs[3] = new TallyCodec();
		codecs[4] = new ScoreCodec();

		// read the card data
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;
		try {
			Bitmap entry = GameEngine.resources.getData(362848031733318L);
			bytes = new ByteArrayInputStream(entry.data, entry.offset, entry.length);
			in = new DataInputStream(bytes);
			game.load(codecs, in);
		} catch (Exception err) {
			return;
		} finally {
			// The streams stay null if getData fails, so close can throw and is silently ignored
			// here.
			try {
				bytes.close();
				in.close();
			} catch (Exception err) {
			}
			GameEngine.resources.remove(362848031733318L);
		}
	}

	/**
	 * stageIndex is the pair count in the memory game, the difficulty in the quiz and the level
	 * index in the campaign; playerCount is used only by the battle. now is read before the
	 * dispatch because every start routine computes its deadlines from it. The final pauseClock
	 * makes the first update push those deadlines back by the time the caller took before
	 * updating.
	 */
	public static void startRound(int mode, int playerCount, int stageIndex) {
		CardGame.mode = mode;
		clockPaused = false;
		points = 0;
		tallyRow = 0;
		for (int i = 0; i < 4; i++) {
			stats[i] = 0;
			lastStats[i] = 0;
		}
		flipWidth = cellSize;
		stateDeadline = 0L;
		roundDeadline = 0L;
		timeout = 0L;

		now = System.currentTimeMillis();

		switch (CardGame.mode) {
		case 0:
		case 3:
			startMemory(stageIndex);
			break;

		case 1:
		case 4:
			startHigherLower();
			break;

		case 2:
		case 5:
			startQuiz(stageIndex);
			break;

		case 6:
		case 7:
			setupRound(playerCount);
			break;

		case 8:
			startCampaignLevel(stageIndex);
			break;

		default:
			break;
		}
		pauseClock();
	}

	/**
	 * Returns true only from a mode's state 3, after every tally row is counted and a confirm or
	 * left soft key is held; all other frames return false.
	 */
	public static boolean update() {
		boolean retval = false;

		if (clockPaused)
			resumeClock();
		now = System.currentTimeMillis();

		switch (mode) {
		case 0:
		case 3:
			retval = updateMemory();
			break;

		case 1:
		case 4:
			retval = updateHigherLower();
			break;

		case 2:
		case 5:
			retval = updateQuiz();
			break;

		case 6:
		case 7:
		case 8:
			retval = updateBattle();
			break;

		default:
			break;
		}
		return retval;
	}

	/**
	 * Stores g for the helpers and draws the current mode. Nothing is drawn for a mode outside
	 * 0..8.
	 */
	public static void paint(Graphics g) {
		graphics = g;

		// blinkOn toggles on each paint call unless a pause began since the last update.
		if (!clockPaused) blinkOn = !blinkOn;

		switch (mode) {
		case 0:
		case 3:
			drawMemory();
			return;

		case 1:
		case 4:
			drawHigherLower();
			return;

		case 2:
		case 5:
			drawQuiz();
			break;

		case 6:
		case 7:
		case 8:
			drawBattle();
			return;

		default:
			break;
		}
	}

	/**
	 * The soft-key icons are centred 27 px in from each side and 282 px down; subtracting half an
	 * icon gives the top-left corner, e.g. iconSize 24 gives y 270 and a left x of 15.
	 */
	public static int buttonRowY() {
		return 282 - iconSize / 2;
	}

	public static int rightButtonX() {
		return screenWidth - 27 - iconSize / 2;
	}

	public static int leftButtonX() {
		return 27 - iconSize / 2;
	}

	/**
	 * soundFlags[2] gates vibration, in the same way soundFlags[1] gates each music.play call in
	 * this class.
	 */
	private static void vibrate(int ms) {
		if (soundFlags[2] != 0) // vibrate only if vibration is turned on
			effects.play(ms);
	}

	public static boolean isNormalMode() {
		return !vsComputer;
	}

	/**
	 * With one human, the computer takes lane 1 and the player count becomes 2. In campaign mode
	 * the opponent is named from the first four bytes of the level's text, taking the fifth byte
	 * instead of a trailing space. The human starts against the computer; otherwise a random
	 * player starts. With four lanes, any lane dealt 8 cards drops one, which is why four-lane
	 * games count to 28 cards instead of 30.
	 */
	private static void setupRound(int playerCount) {
		int i;

		if (playerCount == 1) {
			vsComputer = true;
			playerCount++;

			if (mode == 8) {
				System.arraycopy(ImageCache.texts[98 + levelInfo[level][0]].data, 0, playerNames[1], 0, 4);

				if (playerNames[1][3] == ' ') playerNames[1][3] = ImageCache.texts[98 + levelInfo[level][0]].data[4];

			} else System.arraycopy(ImageCache.texts[33].data, 0, playerNames[1], 0, ImageCache.texts[33].size());
			game.initialize(playerCount, 0);
		} else {
			vsComputer = false;
			game.initialize(playerCount, Math.abs(GameEngine.random.nextInt()) % playerCount);
		}
		game.reseed(GameEngine.random);
		anim = 100;
		if (game.lanes.length == 4) {
			for (i = 0; i < game.lanes.length; i++) {
				if (game.lanes[i].size == 8) game.lanes[i].removeHead();
			}
		}
		cursor = 0;
		pendingCursor = -1;
		shownLane = game.cursor;
		setBattleState(0);
	}

	/**
	 * Fixed buffers: choices has one slot per possible lane (four), and candidates one per
	 * category (five).
	 */
	private static void initArrays() {
		choices = new int[4];
		candidates = new int[5];
	}

	/**
	 * Runs the entry work for a battle state, then records the old state in prevState. States -2
	 * and 1 open a 2400 ms window in timeout: updateBattle acts once less than 1700 ms remain, and
	 * drawBattle animates across the whole window. On a computer turn, state 0 sets a pick
	 * deadline 3550 ms ahead.
	 */
	private static void setBattleState(int newState) {
		int i, j;
		switch (newState) {
		case -2:
			lastShownLane = shownLane;
			timeout = now + 2400L;
			break;
		case 0:
			// The deadline is set only on a computer turn, the same condition updateBattle uses for
			// the automatic pick.
			if (!vsComputer || !game.hasFlag(4) && game.cursor != 1) break;

			stateDeadline = now + 1500L + 2050L;
			break;
		case 1:
			waiting = false;
			lastShownLane = shownLane;
			timeout = now + 2400L;
			break;

		case 2:
			// try the cursor index first, then the pending one
			j = 1;

			// Flag 8 makes the forced lane the only winner without comparing cards.
			if (game.hasFlag(8)) {
				choices[0] = game.forcedLane;
			} else if (game.hasFlag(2)) {
				// j is the number of entries pick wrote into choices; the rest are set
				// to -1 below.
				j = game.pick(choices, cursor);
				boolean b = isWinner(game.cursor);

				if (!b || j > 1) {
					j = game.pick(choices, pendingCursor);
					b = isWinner(game.cursor);

					if (b) { // swap the two indices
						i = cursor;
						cursor = pendingCursor;
						pendingCursor = i;
					} else j = game.pick(choices, cursor);
				}
			} else j = game.pick(choices, cursor);
			// Unused slots hold -1 so isWinner never matches them against a lane index.
			for (i = j; i < choices.length; i++) choices[i] = -1;

			// Against the computer, track 5 plays when the human is not among the winners and
			// track 7 when the human wins alone; a tie plays neither.
			if (vsComputer) {
				if (!isWinner(0)) {
					try {
						if (soundFlags[1] != 0) music.play(5);
					} catch (Exception f) {
					}
				} else if (!isWinner(1)) {
					try {
						if (soundFlags[1] != 0) music.play(7);
					} catch (Exception f) {
					}
				}
			}
			shownLane = game.lanes.length;

			break;
		// Game over. stats[0] becomes level+1 so the first campaign tally row scores the level
		// reached; the panel row is filled only when the human won a campaign level.
		case 3:
			if (mode == 8 && game.cursor == 0) setPanelRow();

			if (vsComputer && game.cursor == 0) {
				try {
					if (soundFlags[1] != 0) music.play(2);
				} catch (Exception f) {
				}
			}

			stats[0] = level + 1;
			break;

		case 8:
			setPanelRow();
			try {
				if (soundFlags[1] != 0) music.play(5);
			} catch (Exception f) {
			}
			break;
		// Power screen. The selection starts at the lowest slot flagged in the acting lane, and
		// the clock is paused so choosing a power does not use up turn time.
		case 19:
			setPanelRow();
			Lane lane = game.lanes[vsComputer ? 0 : shownLane];
			powerIndex = 0;
			while (!lane.hasFlag(powerIndex))
				powerIndex++;
			pauseClock();

			break;
		default:
			break;
		}
		prevState = state;
		state = newState;
	}

	/**
	 * Powers are offered outside mode 7 when the acting lane holds at least one. Against the
	 * computer that is lane 0, otherwise the lane on screen. They are refused while flag 4 is set
	 * and player 0 is to move, because the computer picks in that case.
	 */
	private static boolean canUsePower() {
		return mode != 7 && game.lanes[vsComputer ? 0 : shownLane].count > 0 && (!vsComputer || !game.hasFlag(4) || game.cursor != 0);
	}

	/**
	 * Steps the battle. The usual cycle is 0 (choose a category), 1 and -12 (show each lane's card
	 * in turn), 2 (results page), then -2 (resolve the turn) back to 0. State 8 announces
	 * eliminations, 19 is the power screen and 3 is the end. Returns true only when the end screen
	 * is confirmed.
	 */
	private static boolean updateBattle() {
		int i, j;

		switch (state) {
		case -12:
			// After each lane's card is shown, flag 1 adds one 3 s wait. Setting roundDeadline
			// ahead hides the transition drawing during that wait. The state then returns to 1 by
			// direct assignment, so prevState stays unchanged.
			if (timeout < now) {
				if (!waiting && game.hasFlag(1)) {
					timeout += 3000L;
					roundDeadline = now + 3000L;
					waiting = true;
					break;
				}
				waiting = false;
				timeout = now + 2400L;
				state = 1;
			}
			break;

		case -2:
			// Resolves the turn 700 ms into the window and counts it in stats[1].
			if (timeout - now < 1700L) {
				stats[1]++;
				if (mode == 8 && game.lanes[0].count == 0) powerUnused = false;
				j = 0;

				// With more than two lanes, choices stores each lane's size before runTurn and j
				// counts the lanes that still had cards. After the turn, a lane whose stored size
				// is nonzero but whose size is now zero has just been eliminated.
				if (game.lanes.length > 2) {
					for (i = 0; i < game.lanes.length; i++) {
						if ((choices[i] = game.lanes[i].size) > 0) j++;
					}
				}

				// The game goes on while runTurn returns false, unless one of four lanes has
				// reached all 28 cards; otherwise the results page and end state follow.
				if (!game.runTurn(cursor) && (game.lanes.length != 4 || game.lanes[game.cursor].size != 28)) {
					pendingCursor = -1;
					shownLane = game.cursor;

					if (j > 2) {
						// look for a player who has just lost all cards
						eliminatedLane = -1;
						for (i = 0; i < game.lanes.length; i++) {
							if (choices[i] != 0 && game.lanes[i].size == 0) {
								eliminatedLane = i;
								break;
							}
						}
						if (eliminatedLane != -1) {
							// State 8 re-applies this remainder every frame, so the transition
							// stays frozen while the elimination message is shown.
							frozenTimeLeft = (int) (timeout - now);
							setBattleState(8);
						} else setBattleState(0);
					} else setBattleState(0);
				} else {
					// the game has finished
					shownLane = game.lanes.length;
					setBattleState(3);
				}
				GameMain.resetInput();
			}
			break;

		case 0:
			if (game.hasFlag(8)) {
				setBattleState(1);
				break;
			}
			if ((GameEngine.keys & LEFT_SOFT_KEY) != 0 && canUsePower()) {
				setBattleState(19);
				GameMain.resetInput();
				break;
			}
			if (shownLane == game.cursor && timeout < now) {
				if (vsComputer && (game.hasFlag(4) || game.cursor == 1)) {
					// The computer picks once stateDeadline passes; earlier, during the last 1500
					// ms before the pick, it only moves its cursor.
					if (stateDeadline < now) { // computer selects a value
						i = 0;

						for (int x = 0; x < 5; x++) {
							// Skips the other pending choice and any value below the average of
							// that column over 30 cards.
							if (x == pendingCursor || DecimalCodec.compare(game.lanes[shownLane].head.values[x],
									game.codecs[x].total / 30) == 0)
								continue;
							candidates[i++] = x;
						}
						// Without candidates, or under flag 4, the pick is uniformly random among
						// the five categories other than the pending one.
						if (i == 0 || game.hasFlag(4)) {
							do { // select a random type
								cursor = Math.abs(GameEngine.random.nextInt()) % 5;
							} while (cursor == pendingCursor);
						} else cursor = candidates[Math.abs(GameEngine.random.nextInt()) % i];

						if (game.hasFlag(2) && pendingCursor == -1) {
							// the first of two selections does not end the turn
							pendingCursor = cursor;
							cursor = 0;
							try {
								if (soundFlags[1] != 0) music.play(1);
							} catch (Exception e) {
							}
							break;
						}
						setBattleState(1);
						try {
							if (soundFlags[1] != 0) music.play(1);
						} catch (Exception e) {
						}
						break;
					}
					// nextInt() % 2 is -1, 0 or 1, so the cursor steps up, stays or steps down;
					// e.g. from 0 a step of -1 gives -1, which wraps to the last category.
					if (stateDeadline < now + 1500L
							&& (cursor = (cursor + GameEngine.random.nextInt() % 2) % game.codecs.length) < 0) // randomly move cursor up or down
						cursor = game.codecs.length - 1;
					break;
				}
				// Direction keys are compared with == so only a lone press moves the cursor; each
				// mask clears just the bit that was handled.
				if (GameEngine.keys == 2) { // down
					cursor = (cursor + 1) % game.codecs.length;
					GameEngine.keys &= 65533;
					try {
						if (soundFlags[1] != 0) music.play(3);
					} catch (Exception e) {
					}
				} else if (GameEngine.keys == 1) { // up
					if (--cursor < 0) cursor = game.codecs.length - 1;
					try {
						if (soundFlags[1] != 0) music.play(3);
					} catch (Exception e) {
					}
					GameEngine.keys &= 65534;
				} else if ((GameEngine.keys & 0x10) != 0 && cursor != pendingCursor) {
					if (game.hasFlag(2) && pendingCursor == -1) {
						// the first of two selections does not end the turn
						pendingCursor = cursor;
						cursor = 0;
						try {
							if (soundFlags[1] != 0) music.play(1);
						} catch (Exception e) {
						}
					} else {
						setBattleState(1);
						if (soundFlags[1] != 0) music.play(1);
					}
					GameEngine.keys &= 65519;
				}
				GameMain.resetInput();
			}
			break;

		case 1:
			// move on to the next player that still has cards
			if (timeout - now < 1700L) {
				lastShownLane = shownLane;

				do {
					shownLane = (shownLane + 1) % game.lanes.length;
				} while (!game.lanes[shownLane].hasEntries());

				if (shownLane == game.cursor) {
					if (game.hasFlag(1)) {
						game.clearFlag(1);
						setBattleState(0);
						break;
					}
					setBattleState(2);
					break;
				}
				setBattleState(-12);
			}
			break;

		case 2:
			// Left and right page through every lane plus the results page (lanes.length + 1
			// pages); confirm or the left soft key resolves the turn.
			if (timeout < now) {
				if (GameEngine.keys == 8) { // cursor right
					shownLane = (shownLane + 1) % (game.lanes.length + 1);
				} else if (GameEngine.keys == 4) { // cursor left
					if (--shownLane < 0) shownLane = game.lanes.length;
				} else if ((GameEngine.keys & 0x10) != 0 || (GameEngine.keys & LEFT_SOFT_KEY) != 0) {
					setBattleState(-2);
					try {
						if (soundFlags[1] != 0) music.play(1);
					} catch (Exception e) {
					}
				}
				GameMain.resetInput();
			}
			break;

		case 3:
			// A won campaign level first counts its tally rows before the confirm key can end the
			// game.
			if (mode == 8 && game.cursor == 0 && tallyRow != campaignTally.length) {
				advanceTallies(campaignTally);
				break;
			}
			if ((GameEngine.keys & LEFT_SOFT_KEY) == 0 && (GameEngine.keys & 0x10) == 0) break;
			return true;

		case 4:
			if (stateDeadline < now) {
				setBattleState(1);
				GameMain.resetInput();
			}
			break;

		case 8:
			// Holds the transition frozen. On confirm it looks for a later lane that also went
			// empty this turn and announces it; when there is none, play returns to selection.
			timeout = now + frozenTimeLeft;
			if ((GameEngine.keys & 0x10) == 0 && (GameEngine.keys & LEFT_SOFT_KEY) == 0) break;
			j = 0;
			for (i = eliminatedLane + 1; i < game.lanes.length && j == 0; i++) {
				if (choices[i] != 0 && game.lanes[i].size == 0) {
					eliminatedLane = i;
					j = 1;
				}
			}
			if (j == 0) setBattleState(0);
			GameMain.resetInput();
			break;

		case 19: {
			Lane lane = game.lanes[vsComputer ? 0 : shownLane];
			// Right and left move to the next or previous power the lane holds, wrapping across
			// the nine slots.
			if ((GameEngine.keys & 8) == 8) {
				// Nine power slots wrap around; the search loops forever if the lane holds none.
				powerIndex = (powerIndex + 1) % 9;
				while (!lane.hasFlag(powerIndex)) {
					powerIndex = (powerIndex + 1) % 9;
				}
			} else if ((GameEngine.keys & 4) == 4) {
				// Java's % keeps the sign, so -1 % 9 is -1, hence the explicit wrap to 8.
				powerIndex = (powerIndex - 1) % 9;
				if (powerIndex < 0) powerIndex = 8;
				while (!lane.hasFlag(powerIndex)) {
					powerIndex = (powerIndex - 1) % 9;
					if (powerIndex < 0) powerIndex = 8;
				}
			} else if ((GameEngine.keys & LEFT_SOFT_KEY) == 0) {
				// Confirm applies the selected power only if canApplyPower allows it, counts it in
				// stats[2] and leaves the screen. Under flag 1 play goes straight to showing the
				// cards; otherwise it returns to the state the screen was opened from.
				if ((GameEngine.keys & 0x10) == 16 && canApplyPower(powerIndex, lane)) {
					if (game.applyOperation(powerIndex, vsComputer ? 0 : shownLane) && mode == 8) powerUnused = false;
					vibrate(VIBRATION_MS);
					stats[2]++;
					if (game.hasFlag(1)) setBattleState(1);
					else setBattleState(prevState);
					resumeClock();
				}
			} else {
				setBattleState(prevState);
				resumeClock();
			}
			GameMain.resetInput();
			break;
		}
		default:
			break;
		}

		return false;
	}

	/**
	 * Starts the 1 s higher-lower flash: updateHigherLower raises anim from 80 to 100 over this
	 * delay.
	 */
	private static void setShortDelay() {
		anim = 80;
		timeout = now + 1000L;
	}

	private static void resetAnim() { anim = 100; }

	/**
	 * A power is usable only if it is not already active in the game, the lane holds it and the
	 * sequencer allows it for that lane. It must also have been opened from selection (state 0)
	 * unless it is power 8.
	 */
	private static boolean canApplyPower(int power, Lane lane) {
		if (game.hasFlag(power) || !lane.hasFlag(power) || !game.isAllowed(power, lane)) return false;
		else return prevState == 0 || power == 8;
	}

	/**
	 * Draws the battle screen. During the middle of a turn transition (1700 to 700 ms left,
	 * outside the extra wait) only the rotating name bubbles are drawn and the method returns
	 * early. Otherwise the state's page is drawn, then the left soft-key icon, then the opening
	 * and closing wipe around the selected category row.
	 */
	private static void drawBattle() {
		int n, w;

		if (timeout > now && roundDeadline < now && (n = (int) (timeout - now)) <= 1700 && n >= 700) {
			// the bubbles of the previous and the current player rotate
			drawBackground(graphics);
			textPanel.align = 0;
			// n now runs from 1000 down to 0 over the bubble phase; the angle advances with it
			// from the selected category's base angle.
			n -= 700;

			if ((w = Trig.scale(TableData.angles[cursor] + 368 * n) - 90) < 0) w += 360;
			// The second bubble sits 90 further round. Each is drawn only while its angle is below
			// 80 or above 280. The results page shows label text 25, and the campaign opponent
			// shows opponentName.
			if (w < 80 || w > 280) drawBubble(lastShownLane == game.lanes.length ? ImageCache.texts[25].data
					: mode == 8 && lastShownLane == 1 ? opponentName
					: playerNames[lastShownLane], w, 0);
			w += 90;
			if (w > 360) w -= 360;
			if (w < 80 || w > 280) drawBubble(shownLane == game.lanes.length ? ImageCache.texts[25].data
					: mode == 8 && shownLane == 1 ? opponentName
					: playerNames[shownLane], w, 0);
			drawOverlay(graphics);

			if (state == 8) {
				setRenderMode(0);
				int h = 2 * textPanel.lineHeight;
				int y = centerY - h / 2;
				GameMain.fillRows(graphics, y - 4, y + h + 4);
				textPanel.align = 1;
				textPanel.drawText(graphics, centerX, y, playerNames[eliminatedLane]);
				y += textPanel.lineHeight;
				textPanel.drawTextById(graphics, centerX, y, 36);
				graphics.setClip(leftButtonX(), buttonRowY(), iconSize, iconSize);
				graphics.drawImage(spriteSheet, leftButtonX() - 2 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
				setRenderMode(1);
			}
			graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}

		drawTitle(graphics);
		graphics.setColor(0xFFFFFF); // most of the game text is white

		switch (state) {
		case -2:
		// The arrows mark results paging. The results page breaks out here, while a lane page
		// falls through to the ordinary card view below.
		case 2:
			drawButton(graphics, 0, 170, 2, now);
			drawButton(graphics, screenWidth - backWidth, 170, 3, now);
			if (shownLane == game.lanes.length) {
				drawTurnResults();
				break;
			}
		case -12:
		case 0:
		case 1:
		case 4: {
			if (game.lanes[shownLane].size > 0 && game.lanes[shownLane].hasEntries())
				drawCardInfo(game.lanes[shownLane].head);
			else {
				graphics.drawImage(boardImage, centerX, 49, Graphics.VCENTER | Graphics.HCENTER);
				drawCell(centerX, 117, 0, 0);
			}
			// n is the total card count, 28 with four lanes and 30 otherwise, used for the dial
			// and the "size/total" label.
			n = game.lanes.length == 4 ? 28 : 30;
			w = handWidth >> 1;
			int left = 197 - w;
			int top = 117 - w;
			graphics.drawImage(imgDial, left, top, Graphics.TOP | Graphics.LEFT);

			// draw the dial hand quarter by quarter
			int ang = 90 - game.lanes[shownLane].size * 360 / n;
			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipWidth = graphics.getClipWidth();
			int oldClipHeight = graphics.getClipHeight();
			int x = Trig.scale(Trig.cos(ang + 360) * handWidth >> 1);
			int y = Trig.scale(Trig.sin(ang + 360) * handWidth >> 1);
			if (ang >= 0) {
				if (ang > 45)
					graphics.clipRect(197, top, x, w);
				else
					graphics.clipRect(197, top, w + 1, w - y);
				graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
			} else if (ang <= -90) {
				graphics.clipRect(197, top, w + 1, handWidth);
				graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				if (ang <= -180) {
					graphics.clipRect(left, 117, w, w + 1);
					graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
					if (ang < -225)
						graphics.clipRect(left, top, w + x, w);
					else graphics.clipRect(left, 117 - y, w, w);
					graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
				} else {
					if (ang > -135)
						graphics.clipRect(197 + x, 117, w, w + 1);
					else graphics.clipRect(left, 117 - y, w, w + 1);
					graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				graphics.clipRect(197, top, w, w);
				graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				if (ang < -45)
					graphics.clipRect(197 + x, 117, w, w + 1);
				else graphics.clipRect(197, 117, w, -y);
				graphics.drawImage(imgDialHand, left, top, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			textPanel.align = 1;

			int j = writeDecimalAt(textBuf, game.lanes[shownLane].size, 0);
			textBuf[j++] = '/';
			writeDecimalAt(textBuf, n, j);
			textPanel.drawText(graphics, 197, 117 - textPanel.lineHeight / 2, textBuf);
			textPanel.drawText(graphics, 32, 92 - textPanel.lineHeight / 2, playerNames[shownLane]);

			// Active game flags appear as a centred row of icons along the bottom; countBits gives
			// the icon count used for centring, and icon j is column j of the sprite sheet.
			if ((j = countBits(game.flags)) > 0) {
				x = centerX - j * spriteSize / 2; // X and Y of the leftmost icon
				y = screenHeight - spriteSize;

				for (j = 0; j < 9; j++) {
					if (game.hasFlag(j)) {
						graphics.setClip(x, y, spriteSize, spriteSize);
						graphics.drawImage(imgSprites, x - j * spriteSize, y, Graphics.TOP | Graphics.LEFT);
						x += spriteSize;
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			break;
		}
		// End screen: turn and power counts, or the campaign tally when the human won a campaign
		// level.
		case 3: {
			graphics.drawImage(boardImage, centerX, 49, Graphics.VCENTER | Graphics.HCENTER);
			drawCell(centerX, 117, 0, 0);
			textPanel.align = 1;

			if (mode == 8 && game.cursor == 0) {
				textPanel.drawTextById(graphics, centerX, 49 - textPanel.lineHeight / 2, 37);
				drawTallyMenu(campaignTally, 24, points + score);
				break;
			}
			textPanel.drawTextById(graphics, centerX, 49 - textPanel.lineHeight / 2, 36);
			textPanel.align = 0;
			textPanel.drawTextById(graphics, 56, 164, 11);
			textPanel.drawTextById(graphics, 56, 164 + (textPanel.lineHeight + 1), 12);
			textPanel.align = 2;
			writeDecimalAt(textBuf, stats[1], 0);
			textPanel.drawText(graphics, screenWidth - 56, 164, textBuf);
			writeDecimalAt(textBuf, stats[2], 0);
			textPanel.drawText(graphics, screenWidth - 56, 164 + (textPanel.lineHeight + 1), textBuf);

			// compose the winner message
			int len = ImageCache.texts[13].size() - 1;
			System.arraycopy(ImageCache.texts[13].data, 0, textBuf, 0, len);
			int pos = len;
			int nameLen = 4;
			if (mode != 8 || game.cursor != 1) {
				for (int i = 0; i < 4; i++) {
					if (playerNames[game.cursor][i] == 0) {
						nameLen = i;
						break;
					}
				}
				System.arraycopy(playerNames[game.cursor], 0, textBuf, pos, nameLen);
			} else {
				nameLen = opponentName.length - 1;
				System.arraycopy(opponentName, 0, textBuf, pos, nameLen);
			}
			pos += nameLen;
			len = ImageCache.texts[14].size() - 1;
			System.arraycopy(ImageCache.texts[14].data, 0, textBuf, pos, len);
			textBuf[pos + len] = 0;
			textPanel.align = 1;
			drawWrappedText(centerX, 164 + (textPanel.lineHeight + 1) * 3, textBuf, screenWidth - 112);
			break;
		}
		// Lists the acting lane's powers centred on screen. Powers that cannot be used now get a
		// frame over them, and the selected one shows its name (text 135 + slot) below.
		case 19: {
			drawCardInfo(game.lanes[shownLane].head);
			setRenderMode(0);
			GameMain.fillRows(graphics, centerY - spriteSize, centerY + spriteSize + textPanel.lineHeight);
			textPanel.align = 1;
			Lane lane = game.lanes[vsComputer ? 0 : shownLane];
			int x = centerX - spriteSize / 2 * (lane.count - 1);
			for (int i = 0; i < 9; i++) {
				if (lane.hasFlag(i)) {
					graphics.setClip(x - spriteSize / 2, centerY - spriteSize / 2, spriteSize, spriteSize);
					graphics.drawImage(imgSprites, x - spriteSize / 2 - i * spriteSize, centerY, Graphics.VCENTER | Graphics.LEFT);
					if (!canApplyPower(i, lane)) {
						graphics.drawImage(imgFrame, x, centerY, Graphics.VCENTER | Graphics.HCENTER);
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (powerIndex == i) {
						textPanel.drawTextById(graphics, x, centerY + spriteSize / 2, 135 + i);
					}
					x += spriteSize;
				}
			}
			setRenderMode(1);
			break;
		}
		default:
			break;
		}

		// Left soft-key icon: 5 when a power can be opened from selection, 0 on the power screen,
		// 2 on the results and end pages, none otherwise.
		int leftIcon = -1;

		if (state != 2 && state != 3) {
			if (state == 0 && canUsePower()) leftIcon = 5;
			else if (state == 19) leftIcon = 0;
		} else leftIcon = 2;
		if (leftIcon != -1) {
			graphics.setClip(leftButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, leftButtonX() - leftIcon * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

		// The wipe runs on the same 2400 ms window. In the first and last 350 ms, n moves the
		// meter between 0 and -70. Between 2050 and 1700 ms the background closes from the top and
		// bottom onto the selected category row. Between 700 and 350 ms it opens again; e.g. at
		// 525 ms left the top band ends at half the row's y.
		if (timeout > now && roundDeadline < now) {
			int msLeft = (int) (timeout - now);
			n = 0;

			if (msLeft > 2050) {
				msLeft -= 2050;
				n = -(msLeft * 70) / 350;
			} else if (msLeft < 350) {
				n = -((350 - msLeft) * 70) / 350;
			} else {
				int top = 0;
				int bottom = screenHeight;
				if (msLeft > 1700) {
					msLeft -= 1700;
					int rowY = 164 + textPanel.lineHeight * cursor + textPanel.lineHeight / 2;
					top = rowY - msLeft * rowY / 350;
					bottom = rowY + msLeft * (screenHeight - rowY) / 350;
				} else if (msLeft < 700) {
					msLeft -= 350;
					int rowY = 164 + textPanel.lineHeight * cursor + textPanel.lineHeight / 2;
					top = msLeft * rowY / 350;
					int shrink = msLeft * (screenHeight - rowY) / 350;
					bottom = rowY + (screenHeight - rowY) - shrink;
				}

				graphics.setClip(0, 0, screenWidth, top);
				drawBackground(graphics);
				drawBubble(null, Trig.scale(TableData.angles[cursor]), 0);
				graphics.setClip(0, bottom, screenWidth, screenHeight - bottom);
				drawBackground(graphics);
				drawBubble(null, Trig.scale(TableData.angles[cursor]), 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			drawMeter(graphics, n);
		}
		graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
		graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Places the bubble on a circle of radius 122 around the board. Text wider than 120 px wraps
	 * inside 120 px, starting one line higher.
	 */
	private static void drawBubble(byte[] text, int angle, int offX) {
		int x = -52 + Trig.scale(Trig.cos(angle) * 122) + offX,
		y = -Trig.scale(Trig.sin(angle) * 122) + 160;

		graphics.drawImage(pinIdle, x + 162, y, Graphics.VCENTER | Graphics.RIGHT);

		if (text != null) {
			x += 5;
			if (textPanel.textWidth(text) > 120) {
				drawWrappedText(x + 5, y - textPanel.lineHeight, text, 120);
				return;
			}
			textPanel.drawText(graphics, x, y - textPanel.lineHeight / 2, text);
		}
	}

	private static void drawCardInfo(CircularNode card) { drawCardInfoAt(card, 0); }

	/**
	 * Shows a card's name (text 98 + card id), its picture and one row per category at y = 164 +
	 * i*(lineHeight + 1). The cursor and pending rows are highlighted in the given style unless
	 * flag 8 makes choosing irrelevant.
	 */
	private static void drawCardInfoAt(CircularNode card, int style) {
		textPanel.align = 1;
		graphics.drawImage(boardImage, centerX, 49, Graphics.VCENTER | Graphics.HCENTER);
		textPanel.drawTextById(graphics, centerX, 49 - textPanel.lineHeight / 2, 98 + card.value);
		// OR-ing 0x80 marks the cell face up so drawCell draws the face instead of the back.
		drawCell(121, 117, card.value | 0x80, 0);

		// render the category names and the card's values, row by row
		int y = 164, end;

		for (int i = 0; i < game.codecs.length; i++) {
			if (!game.hasFlag(8)) {
				if (cursor == i)
					drawHighlightBar(y + textPanel.lineHeight / 2, style);
				else if (pendingCursor == i) drawHighlightBar(y + textPanel.lineHeight / 2, style);
			}
			textPanel.align = 0;
			textPanel.drawTextById(graphics, 56, y, 128 + i);
			textPanel.align = 2;
			end = game.codecs[i].writeDecimal(textBuf, card.values[i]);
			textBuf[end] = 0;
			textPanel.drawText(graphics, screenWidth - 56, y, textBuf);
			y += textPanel.lineHeight + 1;
		}
	}

	/**
	 * Results page: the tie pile count as "xN", then one row per lane starting one row down.
	 * Winners are highlighted, and each row shows the chosen category's value, or text 133 when
	 * the lane has no card or flag 8 is set.
	 */
	private static void drawTurnResults() {
		int end, y;
		textPanel.align = 1;
		graphics.drawImage(boardImage, centerX, 49, Graphics.VCENTER | Graphics.HCENTER);
		textPanel.drawTextById(graphics, centerX, 49 - textPanel.lineHeight / 2, 25);
		drawCell(121, 117, 0, 0);

		if (game.pending.size != 0) { // display the tie pile
			textBuf[0] = 'x';
			writeDecimalAt(textBuf, game.pending.size, 1);
			textPanel.drawText(graphics, 197, 117 - textPanel.lineHeight / 2, textBuf);
		}

		y = 164 + (textPanel.lineHeight + 1);

		for (int pl = 0; pl < game.lanes.length; pl++) {
			if (isWinner(pl)) drawHighlightBar(y + textPanel.lineHeight / 2, 0);
			textPanel.align = 0;
			textPanel.drawText(graphics, 56, y, playerNames[pl]);
			textPanel.align = 2;

			if (game.lanes[pl].hasEntries() && !game.hasFlag(8)) {
				end = game.codecs[cursor].writeDecimal(textBuf, game.lanes[pl].head.values[cursor]);
				textBuf[end] = 0;
				textPanel.drawText(graphics, screenWidth - 56, y, textBuf);
			} else textPanel.drawTextById(graphics, screenWidth - 56, y, 133);
			y += textPanel.lineHeight + 1;
		}
	}

	private static boolean isWinner(int lane) {
		// checks if lane is part of the current selection
		for (int i = 0; i < choices.length; i++) if (choices[i] == lane) return true;

		return false;
	}

	/**
	 * Starts a campaign level as a one-human battle with the human moving first. Cards then move
	 * between the two lanes until lane 0 holds the level's count. With an even 15/15 deal, a count
	 * of 18 moves three cards from the computer to the player, and 12 moves three the other way.
	 */
	private static void startCampaignLevel(int levelIndex) {
		setupRound(1);
		game.cursor = 0;
		opponentName = ImageCache.texts[98 + levelInfo[level][0]].data;
		int i = levelInfo[levelIndex][1];
		// move cards until the player holds the number given by the level
		if (i > 15) {
			for (int k = i; k != 15; k--)
				game.lanes[0].append(game.lanes[1].removeHead());
		} else if (i < 15) {
			for (int k = i; k != 15; k++)
				game.lanes[1].append(game.lanes[0].removeHead());
		}
		// A level power (not -1) is put into lane 0 and marked unused for the save data and tally.
		i = levelInfo[levelIndex][2];
		if (i != -1) {
			powerUnused = true;
			game.lanes[0].setFlag(i);
		}
	}

	/**
	 * Lays out pairCount distinct cards twice each on the most square grid with rows <= cols. For
	 * example, 6 pairs need 12 cells: rows goes 6, 5, 4 and stops at 3, giving a 3x4 grid.
	 */
	private static void startMemory(int pairCount) {
		rows = pairCount;
		cols = (pairCount << 1) / rows;

		// Lowers the row count one at a time until rows*cols is exactly twice the card count with
		// rows <= cols; e.g. 15 gives 30 cells as 5x6. rows reaching zero would divide by zero, so
		// the doubled pair count must factor.
		while (rows > cols || (rows * cols != pairCount << 1)) {
			rows--;
			cols = (pairCount << 1) / rows;
		}

		// The cursor starts in the middle cell. pairIndex -1 means no first card is turned, and
		// cursorPos is the pixel point the camera centres on.
		cursorCell.x = cols / 2;
		cursorCell.y = rows / 2;
		hoverIndex = cellIndexOf(cursorCell);
		pairIndex = -1;
		indexPosition(cursorPos, hoverIndex);
		roundDeadline = now + 300000L;

		for (int i = 0; i < rows * cols; i++) cells[i] = -1;

		int free = 0x3FFFFFFF; // one bit for each card that is still unused

		// Card ids 0..29 are drawn until an unused one is found, so no id appears in more than one
		// pair. Cells keep the id in the low six bits, with 0x80 meaning face up and 0x40 meaning
		// matched.
		for (byte i = 0; i < pairCount; ++i) { // choose two random locations for each card
			int r;
			do {
				r = Math.abs(GameEngine.random.nextInt() % 30);
			} while ((free & 1 << r) == 0);

			free &= ~(1 << r);

			for (int pass = 0; pass < 2; pass++) {
				int l;

				do {
					// Each card value is placed in two free cells; this only ends because the
					// board holds exactly 2*pairCount cells.
					l = Math.abs(GameEngine.random.nextInt()) % (rows * cols);
				} while (cells[l] != -1);
				cells[l] = (byte) r;
			}
		}
		setMemoryState(0);
	}

	/**
	 * Thirty cells fit the largest board; the quiz reuses the first three.
	 */
	private static void initBoard() {
		cells = new byte[30];
		cursorPos = new Point(0, 0);
		cursorCell = new Point(0, 0);
		cursorFrom = new Point(0, 0);
		cursorDelta = new Point(0, 0);
	}

	/**
	 * Runs the entry work for a memory state. State 4 animates the camera to the new cell over 500
	 * ms. States 5/6 and 9/10 are the 250 ms closing and opening halves of a flip. State 7 is a
	 * match that vanishes over 1 s from a random edge. State 8 is a miss held for 500 ms.
	 */
	private static void setMemoryState(int n) {
		switch (n) {
		case 0:
			indexToCell(cursorCell, hoverIndex);
			break;
		// At the end every card still face down is turned up, so the whole board is revealed.
		case 3:
			setPanelRow();
			flipWidth = cellSize;
			// reveal all remaining items
			for (int i = 0; i < rows * cols; i++) if (!isFaceUpAt(i)) flip(i);
			break;
		case 4: // animate camera
			hoverIndex = cellIndexOf(cursorCell);
			cellPosition(cursorFrom, cursorCell);
			// The delta is taken before cursorFrom is overwritten with the current camera
			// position; state 4 interpolates from there.
			cursorDelta.setDelta(cursorFrom, cursorPos);
			cursorFrom.x = cursorPos.x;
			cursorFrom.y = cursorPos.y;
			stateDeadline = now + 500L;
			try {
				if (soundFlags[1] != 0) music.play(3);
			} catch (Exception e) {
			}
			break;
		case 5:
		case 6:
		case 9:
		case 10:
			stateDeadline = now + 250L;
			break;
		case 7:
			// A match counts both as a found pair and as an attempt, so stats[2] counts every pair
			// attempt.
			stats[1]++;
			stats[2]++;
			stateDeadline = now + 1000L;

			effectDir = Math.abs(GameEngine.random.nextInt() % 4);
			try {
				if (soundFlags[1] != 0) music.play(4);
			} catch (Exception e) {
			}
			break;
		case 8:
			stats[2]++;
			stateDeadline = now + 500L;
			vibrate(VIBRATION_MS);
			break;
		default:
			break;
		}
		state = n;
	}

	/**
	 * Steps the memory game. A selection goes 0 (choose) → 5 (close) → 6 (open). That returns to 0
	 * after the first card, or goes to 7 (match) or 8 (miss) after the second. A miss flips both
	 * cards back through 9 and 10. Running out of time jumps to the tally.
	 */
	private static boolean updateMemory() {
		if (state != 3) {
			if (roundDeadline < now) {
				setMemoryState(3);
			}
			// Whole seconds left, truncated; e.g. 299500 ms left shows 299.
			stats[0] = (int) ((roundDeadline - now) / 1000L);
		}

		backdrop.update();

		switch (state) {
		case 0:
			if (GameEngine.keys == 1) { // up
				if (cursorCell.y != 0) {
					cursorCell.y--;
					setMemoryState(4);
				}
			} else if (GameEngine.keys == 2) { // down
				if (cursorCell.y != rows - 1) {
					cursorCell.y++;
					setMemoryState(4);
				}
			} else if (GameEngine.keys == 4) { // left
				if (cursorCell.x != 0) {
					cursorCell.x--;
					setMemoryState(4);
				}
			} else if (GameEngine.keys == 8) { // right
				if (cursorCell.x != cols - 1) {
					cursorCell.x++;
					setMemoryState(4);
				}
			} else if (((GameEngine.keys & 0x10) != 0 || (GameEngine.keys & LEFT_SOFT_KEY) != 0) && !isFaceUpAt(hoverIndex)) {
				setMemoryState(5);
				if (pairIndex == -1) pairIndex = hoverIndex;
				try {
					if (soundFlags[1] != 0) music.play(1);
				} catch (Exception e) {
				}
			}
			break;
		case 3:
			if (tallyRow != memoryTally.length) {
				advanceTallies(memoryTally);
				break;
			}
			if ((GameEngine.keys & LEFT_SOFT_KEY) == 0 && (GameEngine.keys & 0x10) == 0) break;
			return true;

		case 4:
			if (stateDeadline < now) {
				indexPosition(cursorPos, hoverIndex);
				setMemoryState(0);
			} else {
				// n is the elapsed part of the 500 ms move, so the camera moves linearly from
				// cursorFrom by cursorDelta.
				int n = 500 - (int) (stateDeadline - now);
				cursorPos.x = cursorFrom.x + cursorDelta.x * n / 500;
				cursorPos.y = cursorFrom.y + cursorDelta.y * n / 500;
			}
			break;
		case 5:
		case 9:
			if (stateDeadline < now) {
				flipWidth = 0;
				flip(hoverIndex);

				// State 9 flips back the unmatched pair: both cards turn face down and the game
				// returns to selection via state 10.
				if (state == 9) { // also flip the other card back
					flip(pairIndex);
					setMemoryState(10);
				} else {
					setMemoryState(6);
				}
			} else {
				// The visible width shrinks from a full cell to 0 over 250 ms; state 6 grows it
				// back after the flip.
				flipWidth = cellSize * (int) (stateDeadline - now) / 250;
			}
			break;
		case 6:
		case 10:
			if (stateDeadline < now) {
				flipWidth = cellSize;

				if (state == 10) {
					pairIndex = -1;
					setMemoryState(0);
				} else if (pairIndex == hoverIndex) {
					setMemoryState(0);
				}
				// check if the two values are equal
				else if (cellValue(pairIndex) == cellValue(hoverIndex))
					setMemoryState(7);
				else setMemoryState(8);
			} else {
				flipWidth = cellSize * (250 - (int) (stateDeadline - now)) / 250;
			}
			break;
		case 7:
			if (stateDeadline < now) { // mark both cards matched
				setMatched(pairIndex);
				setMatched(hoverIndex);
				pairIndex = -1;

				// check for end of game or return to selection mode
				if (stats[1] < rows * cols >> 1)
					setMemoryState(0);
				else
					setMemoryState(3);
			}
			break;
		case 8:
			if (stateDeadline < now)
				setMemoryState(9);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Draws the board shifted so the camera point sits at the screen centre. Odd columns sit half
	 * a cell lower, matching cellPosition and indexPosition, and cells fully off screen are
	 * skipped.
	 */
	private static void drawMemory() {
		int x, y, cx, cy, size;
		int offX = centerX - cellSize / 2 - cursorPos.x, offY = centerY - cellSize / 2 - cursorPos.y, i;

		drawBackground(graphics);
		backdrop.paint(graphics);

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				i = cellIndex(c, r);
				y = r * (13 + cellSize) + offY;
				x = c * (4 + cellSize) + offX;

				if (c % 2 == 1) y += (cellSize + 13) / 2;

				if (x < screenWidth && y < screenHeight && x + cellSize > 0 && y + cellSize > 0) {
					cx = x + cellSize / 2;
					cy = y + cellSize / 2;
					if (state == 7 && (i == hoverIndex || i == pairIndex)) {
						// A matched pair shrinks over the 1000 ms of state 7 toward the edge
						// chosen by effectDir.
						size = (int) (stateDeadline - now) * cellSize / 1000;

						switch (effectDir) {
						case 0:
							graphics.setClip(x, y, cellSize, size);
							break;
						case 1:
							graphics.setClip(x, y + cellSize - size, cellSize, size);
							break;
						case 2:
							graphics.setClip(x, y, size, cellSize);
							break;
						case 3:
							graphics.setClip(x + cellSize - size, y, size, cellSize);
							break;
						default:
							break;
						}
						drawCell(cx, cy, cells[i], 0);
						graphics.setClip(0, 0, screenWidth, screenHeight);

					} else if (!isMatched(i)) {
						if (hoverIndex != i && ((state != 9 && state != 10) || pairIndex != i)) drawCell(cx, cy, cells[i], 0);
						else {
							// A flipping card is clipped to flipWidth around its centre, which
							// makes the turn look like a card rotating edge-on.
							graphics.setClip(cx - flipWidth / 2, y, flipWidth, cellSize);
							drawCell(cx, cy, cells[i], 0);
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
					}

					drawMarker(graphics, cx, cy, 0);
				}
			}
		}
		// Because the camera follows the cursor, the hover marker is always drawn at the screen
		// centre.
		if (state == 0 && !isMatched(hoverIndex)) drawMarker(graphics, centerX, centerY, 1);

		// render the HUD
		graphics.drawImage(imgCounter, 52, 1, Graphics.TOP | Graphics.HCENTER);

		textPanel.align = 1;
		size = writeDecimalAt(textBuf, stats[1], 0);
		textBuf[size++] = '/';
		writeDecimalAt(textBuf, stats[2], size);
		textPanel.drawText(graphics, 27, 27 - textPanel.lineHeight / 2, textBuf);

		// time
		formatTime(textBuf, stats[0], 0);
		textPanel.drawText(graphics, 76, 42 - textPanel.lineHeight / 2, textBuf);

		// scroll indicators
		if (state == 0) {
			if (cursorCell.x != 0) drawButton(graphics, 0, centerY - backHeight / 2, 2, now);
			if (cursorCell.x != cols - 1)
				drawButton(graphics, screenWidth - backWidth, centerY - backHeight / 2, 3, now);
			if (cursorCell.y != 0) drawButton(graphics, centerX - backHeight / 2, 0, 0, now);
			if (cursorCell.y != rows - 1)
				drawButton(graphics, centerX - backHeight / 2, screenHeight - backWidth, 1, now);

			if (!isFaceUpAt(hoverIndex)) {
				graphics.setClip(leftButtonX(), buttonRowY(), iconSize, iconSize);
				graphics.drawImage(spriteSheet, leftButtonX() - 1 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			}
		} else if (state == 3) {
			// Mode 3 offers a high-score message. Otherwise, points beyond the stage limit show
			// the extra lines with score plus that limit.
			if (mode == 3) drawTallyMenu(memoryTally, isHighScore(slotRows[1]) ? 26 : 0, 0);
			else if (points > stageLimits[mode][1])
				drawTallyMenu(memoryTally, 24, score + stageLimits[mode][1]);
			else drawTallyMenu(memoryTally, 0, 0);

			graphics.setClip(leftButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, leftButtonX() - 2 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
		graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Worked case with the memory time row (step 5, weight 100) and 42 seconds: eight frames add
	 * 500 each, and 2 seconds then remain. The ninth frame adds the last 200 and moves to the next
	 * row, 4200 in all.
	 */
	private static void advanceTallies(int[][] table) {
		int x;
		// Counts one row up by table[tallyRow][2] units per frame until the remainder fits in one
		// increment or a confirm key is held, then books the rest at once and moves to the next
		// row.
		if ((x = (stats[tallyRow] - lastStats[tallyRow])) > table[tallyRow][2] && (GameEngine.keys & LEFT_SOFT_KEY) == 0 && (GameEngine.keys & 0x10) == 0) {
			points += table[tallyRow][2] * table[tallyRow][1];
			lastStats[tallyRow] += table[tallyRow][2];
		} else {
			points += x * table[tallyRow][1];
			// Reads stats[tallyRow], so a table may have at most as many rows as stats has entries
			// (four).
			lastStats[tallyRow] = stats[tallyRow]; // add remaining points and move to the next row
			tallyRow++;
			GameMain.resetInput();
		}
	}

	/**
	 * Pixels from 4 to screenWidth-4 get alpha 0xC0 and the rest alpha 0, in the same colour.
	 */
	private static void setPanelRow() {
		resetAnim();
		for (int x = 0; x < screenWidth; x++) {
			if (x >= 4 && x <= screenWidth - 8 + 4) GameEngine.rowPixels[x] = 0xC08C7CA5;
			else GameEngine.rowPixels[x] = 0x8C7CA5;
		}
	}

	/**
	 * Draws a box of table.length + 5 lines centred vertically. A first pass prints each weight
	 * right-aligned at the edge and records the widest. A second pass prints the labels and the
	 * counted values as "n x" right-aligned just left of the weights. With extraTextId 24 it shows
	 * points and the given total; otherwise it shows points, plus text 26 when asked. Returns the
	 * y below the last line.
	 */
	private static int drawTallyMenu(int[][] table, int extraTextId, int totalScore) {
		int i = table.length + 4 + 1, x, width, y = centerY - i * textPanel.lineHeight / 2;

		GameMain.fillRows(graphics, y - 4, y + i * textPanel.lineHeight + 4);
		setRenderMode(0);
		textPanel.align = 1;
		textPanel.drawTextById(graphics, centerX, y, 25);
		y += 2 * textPanel.lineHeight;
		textPanel.align = 2;
		width = 0;
		// calculate space needed for the points
		textBuf[0] = ' ';

		for (i = 0; i < table.length; i++) {
			writeDecimalAt(textBuf, table[i][1], 1);
			if ((x = textPanel.textWidth(textBuf)) > width) width = x;

			textPanel.drawText(graphics, screenWidth - 8, y, textBuf);
			y += textPanel.lineHeight;
		}
		// draw the labels and the counted values
		y = y - table.length * textPanel.lineHeight;
		for (i = 0; i < table.length; i++) {
			textPanel.align = 0;
			textPanel.drawTextById(graphics, 8, y, table[i][0]);

			textPanel.align = 2;
			if (table[i][3] == 0) x = formatTime(textBuf, lastStats[i], 0);
			else x = writeDecimalAt(textBuf, lastStats[i], 0);

			textBuf[x++] = ' ';
			textBuf[x++] = 'x';
			textBuf[x] = 0;
			textPanel.drawText(graphics, screenWidth - 8 - width, y, textBuf);
			y += textPanel.lineHeight;
		}
		y += textPanel.lineHeight;

		if (extraTextId == 24) {
			textPanel.align = 0;
			textPanel.drawTextById(graphics, 8, y, 24);
			writeDecimalAt(textBuf, points, 0);
			textPanel.align = 2;
			textPanel.drawText(graphics, screenWidth - 8, y, textBuf);
			y += textPanel.lineHeight;
			textPanel.align = 0;
			textPanel.drawTextById(graphics, 8, y, 23);
			writeDecimalAt(textBuf, totalScore, 0);
			textPanel.align = 2;
			textPanel.drawText(graphics, screenWidth - 8, y, textBuf);
		} else {
			textPanel.align = 0;
			textPanel.drawTextById(graphics, 8, y, 23);
			writeDecimalAt(textBuf, points, 0);
			textPanel.align = 2;
			textPanel.drawText(graphics, screenWidth - 8, y, textBuf);

			if (extraTextId == 26) {
				y += textPanel.lineHeight;
				textPanel.align = 1;
				textPanel.drawTextById(graphics, centerX, y, extraTextId);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		setRenderMode(1);
		System.gc();
		return y + textPanel.lineHeight;
	}

	/**
	 * Writes m:ss with a single minute digit and a 0 terminator, and returns the terminator's
	 * offset; e.g. 125 gives "2:05" and returns 4.
	 */
	private static int formatTime(byte[] buf, int time, int offset) {
		buf[offset++] = (byte) ((time / 60) + '0');
		buf[offset++] = ':';
		buf[offset++] = (byte) (((time % 60) / 10) + '0');
		buf[offset++] = (byte) (((time % 60) % 10) + '0');
		buf[offset] = 0;
		return offset;
	}

	/**
	 * pixel position of the cell at column/row cell
	 */
	private static void cellPosition(Point out, Point cell) {
		// Uses the same spacing as drawMemory: 4 px between columns, 13 px between rows, odd
		// columns half a row lower.
		out.x = cell.x * (cellSize + 4);
		out.y = cell.y * (cellSize + 13);

		if (cell.x % 2 == 1) out.y += (cellSize + 13) / 2;
	}

	/**
	 * pixel position of the cell at index
	 */
	private static void indexPosition(Point out, int index) {
		out.x = index % cols * (cellSize + 4);
		out.y = index / cols * (cellSize + 13);

		if (index % cols % 2 == 1) out.y += (cellSize + 13) / 2;
	}

	private static void indexToCell(Point out, int index) {
		out.x = index % cols;
		out.y = index / cols;
	}

	private static int cellIndexOf(Point cell) { return cellIndex(cell.x, cell.y); }

	private static int cellIndex(int x, int y) { return y * cols + x; }

	/**
	 * Toggles the face-up bit and leaves the id and the matched bit unchanged.
	 */
	private static void flip(int index) {
		if (isFaceUpAt(index)) cells[index] &= 0x7F;
		else cells[index] |= 0x80;
	}

	private static boolean isFaceUpAt(int index) {
		return (cells[index] & 0x80) != 0;
	}

	private static void setMatched(int index) {
		cells[index] |= 0x40;
	}

	private static boolean isMatched(int index) {
		return (cells[index] & 0x40) != 0;
	}

	private static int cellValue(int pos) { return cells[pos] & 0x3F; }

	/**
	 * Board size in cells; rows * cols equals twice the pair count.
	 */
	private static int rows, cols;

	/**
	 * cursorPos is the camera point in board pixels and cursorCell the selected grid cell;
	 * cursorFrom and cursorDelta hold the start and distance of the current camera move.
	 */
	private static Point cursorPos, cursorCell, cursorDelta, cursorFrom;

	/**
	 * hoverIndex is the cell under the cursor (in the quiz, the card answered, -1 for none, -2 for
	 * a stray digit). pairIndex is the first card turned (in the quiz, the correct card).
	 * effectDir picks the vanish edge.
	 */
	private static int hoverIndex, pairIndex, effectDir;

	private static byte[] cells;

	/**
	 * flipWidth is the visible width of a flipping card; anim drives the higher-lower flash.
	 */
	private static int flipWidth, anim;

	/**
	 * cursor is the selected category in the battle and higher-lower; pendingCursor holds the
	 * first of two battle choices or -1; streak is the current run of correct answers.
	 */
	private static int
		cursor,
		pendingCursor,
		streak;

	/**
	 * Picks the result style of the revealed card: 2 after a hit, 1 after a miss.
	 */
	private static boolean
		lastHit;

	/**
	 * One lane holds the shuffled deck, and each question compares the head card with the one
	 * after it in a category; the round lasts 60 s.
	 */
	private static void startHigherLower() {
		cursor = -1;
		pendingCursor = -1;

		streak = 0;
		lastHit = false;
		game.initialize(1, 0);
		game.reseed(GameEngine.random);
		roundDeadline = now + 60000L;
		setHigherLowerState(0);
	}

	/**
	 * -13 and -12 delay the answer by the flash before 13 and 12 evaluate it. 13 is a hit when the
	 * comparison gives 1, and 12 when it gives 0. A hit raises the streak and the best streak; a
	 * miss resets the streak and vibrates.
	 */
	private static void setHigherLowerState(int n) {
		switch (n) {
		case -13:
		case -12:
			setShortDelay();
			break;
		case 0:
			stateDeadline = now + 1000L;
			break;
		case 3:
			setPanelRow();
			cursor = -1;
			break;
		case 12:
		case 13: {
			// compare the value with the one of the next card
			int comparison;

			if ((comparison = DecimalCodec.compare(game.lanes[0].head.values[cursor],
					game.lanes[0].head.next.values[cursor])) == 1 && n == 13
					|| comparison == 0 && n == 12) {
				stats[1]++;
				try {
					if (soundFlags[1] != 0) music.play(7);
				} catch (Exception e) {
				}
				streak++;

				if (streak > stats[0]) stats[0] = streak; // new best streak

				lastHit = true;
			} else {
				stats[2]++;
				try {
					if (soundFlags[1] != 0) music.play(6);
				} catch (Exception e) {
				}
				vibrate(VIBRATION_MS);

				streak = 0;
				lastHit = false;
			}

			stateDeadline = now + 1000L;
			break;
		}
		default:
			break;
		}
		state = n;
	}

	/**
	 * Steps higher-lower. During the flash, anim rises from 80 to 100 and the overlay alpha
	 * 247*(10 - |anim - 90|)/10 peaks mid-flash; e.g. anim 85 gives alpha 123, and 0 at either end
	 * leaves the row untouched.
	 */
	private static boolean updateHigherLower() {
		if (state != 3) {
			if (timeout > now) {
				// fade the screen overlay while the delay runs
				anim = 100 - (int) (20L * (timeout - now) / 1000L);
				int color;
				if ((color = 0xFFFFFF | 247 * (10 - Math.abs(anim - 80 - 10)) / 10 << 24) != 0xFFFFFF)
					for (int x = 0; x < screenWidth; x++) GameEngine.rowPixels[x] = color;
			}

			if (roundDeadline < now) setHigherLowerState(3);

			stats[3] = (int) ((roundDeadline - now) / 1000L);
		}

		switch (state) {
		case -13:
			// The answer is evaluated once the flash passes its peak or the delay ends, so the
			// result appears under the brightest overlay.
			if (anim <= 90 && timeout >= now) break;
			setHigherLowerState(13);
			break;
		case -12:
			if (anim <= 90 && timeout >= now) break;
			setHigherLowerState(12);
			break;
		case 0:
			// For one second the cursor cycles through the categories every frame. It then settles
			// on a random category whose two values do not compare as 2, which the comparison
			// returns for the only case never scored.
			if (stateDeadline < now) {
				do {
					cursor = Math.abs(GameEngine.random.nextInt()) % game.codecs.length;
				} while (DecimalCodec.compare(game.lanes[0].head.values[cursor],
						game.lanes[0].head.next.values[cursor]) == 2);
				setHigherLowerState(11);
				GameMain.resetInput();
			} else cursor = (cursor + 1) % game.codecs.length;
			break;
		case 3:
			if (tallyRow != higherLowerTally.length) {
				advanceTallies(higherLowerTally);
				break;
			}
			if ((GameEngine.keys & LEFT_SOFT_KEY) == 0 && (GameEngine.keys & 0x10) == 0) break;
			return true;
		case 11:
			if (GameEngine.keys == 2) setHigherLowerState(-13);
			else if (GameEngine.keys == 1) setHigherLowerState(-12);
			break;
		case 12:
		case 13:
			// The result stays until a confirm key or 1 s, then the old card is dropped; with
			// fewer than two cards left there is nothing to compare and the tally starts.
			if ((GameEngine.keys & LEFT_SOFT_KEY) == 0 && (GameEngine.keys & 0x10) == 0 && stateDeadline >= now) break;
			// check for end of level
			game.lanes[0].removeHead();

			if (game.lanes[0].size < 2) setHigherLowerState(3);
			else setHigherLowerState(0);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Draws the current card with a "hits/total" counter and the time. While waiting for the
	 * guess, bar halves sit at both edges of the chosen row. After the guess, the next card is
	 * shown in the result style with the old value on the side guessed, left for 13 and right for
	 * 12.
	 */
	private static void drawHigherLower() {
		int j, x;

		drawTitle(graphics);

		switch (state) {
		case -13:
		case -12:
		case 0:
		case 11:
			graphics.setColor(0xFFFFFF);
			drawCardInfo(game.lanes[0].head);
			textPanel.align = 1;
			j = writeDecimalAt(textBuf, stats[1], 0);
			textBuf[j++] = '/';
			writeDecimalAt(textBuf, stats[1] + stats[2], j);
			textPanel.drawText(graphics, 197, 117 - textPanel.lineHeight / 2, textBuf);
			formatTime(textBuf, stats[3], 0);
			textPanel.drawText(graphics, 32, 92 - textPanel.lineHeight / 2, textBuf);

			if (state == 11) {
				j = 164 + cursor * (textPanel.lineHeight + 1) + textPanel.lineHeight / 2 - barHeight / 2;
				drawBarHalf(0, j, 1);
				drawBarHalf(screenWidth - halfBarWidth, j, 0);
			}

			graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;

		case 3:
			drawCardInfo(game.lanes[0].head);

			if (mode == 4) drawTallyMenu(higherLowerTally, isHighScore(slotRows[2]) ? 26 : 0, 0);
			else if (points > stageLimits[mode][1])
				drawTallyMenu(higherLowerTally, 24, score + stageLimits[mode][1]);
			else drawTallyMenu(higherLowerTally, 0, 0);

			graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(leftButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, leftButtonX() - 2 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;

		case 12:
		case 13:
			if (lastHit) drawCardInfoAt(game.lanes[0].head.next, 2);
			else drawCardInfoAt(game.lanes[0].head.next, 1);
			textPanel.align = 1;
			j = writeDecimalAt(textBuf, stats[1], 0);
			textBuf[j++] = '/';
			writeDecimalAt(textBuf, stats[1] + stats[2], j);
			textPanel.drawText(graphics, 197, 117 - textPanel.lineHeight / 2, textBuf);
			formatTime(textBuf, stats[3], 0);
			textPanel.drawText(graphics, 32, 92 - textPanel.lineHeight / 2, textBuf);
			j = 164 + cursor * (textPanel.lineHeight + 1) + textPanel.lineHeight / 2 - barHeight / 2;
			if (state != 12) {
				x = halfBarWidth / 2;
				drawBarHalf(0, j, 1);
			} else {
				drawBarHalf(screenWidth - halfBarWidth, j, 0);
				x = screenWidth - halfBarWidth / 2;
			}
			textPanel.align = 1;
			j = game.codecs[cursor].writeDecimal(textBuf, game.lanes[0].head.values[cursor]);
			textBuf[j] = 0;
			textPanel.drawText(graphics, x, 164 + cursor * (textPanel.lineHeight + 1), textBuf);

			graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;

		default:
			break;
		}
		// Lays the flash overlay over everything while the delay runs.
		if (timeout > now)
			GameMain.fillRows(graphics, 0, screenHeight);
	}

	/**
	 * A rightHalf of 1 shifts the image left by half its width, so the clip at x shows the bar's
	 * right half; otherwise the left half shows.
	 */
	private static void drawBarHalf(int x, int y, int rightHalf) {
		int drawX = x;
		if (rightHalf == 1) drawX -= halfBarWidth;
		graphics.setClip(x, y, halfBarWidth, barHeight);
		graphics.drawImage(imgBar, drawX, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clearing the first three cells leaves them face down, so the first state 9 deals new cards.
	 * The quiz opens in state 17 before its 60 s timer starts.
	 */
	private static void startQuiz(int difficulty) {
		CardGame.difficulty = difficulty;
		if (difficulty == 0) options = defaultOptionKeys;
		else options = new int[3];

		for (int i = 0; i < 3; i++) cells[i] = 0;
		stats[3] = 60000;
		hoverIndex = -1;
		streak = 0;

		setQuizState(17);
	}

	/**
	 * Runs the entry work for a quiz state. State 9 closes the cards and, if they are face down,
	 * first deals three distinct cards, picks the correct one and, above difficulty 0, three
	 * distinct answer keys. State 10 reopens them. States 14 and 15 score a right or wrong answer
	 * for 1 s. State 17 is the intro.
	 */
	private static void setQuizState(int s) {
		boolean again;
		int x;
		switch (s) {
		case 3:
			setPanelRow();
			hoverIndex = -1;
			break;
		case 9:
			if (!isFaceUp(cells[0])) {
				// choose three different cards
				for (x = 0; x < 3; x++) {
					again = true;

					while (again) {
						again = false;
						cells[x] = (byte) (Math.abs(GameEngine.random.nextInt()) % 30);

						for (int y = x - 1; y >= 0; y--) {
							if (cells[x] == cells[y]) {
								again = true;
								break;
							}
						}
					}
				}
				pairIndex = Math.abs(GameEngine.random.nextInt() % 3);

				if (difficulty != 0) {
					// choose three different digit keys
					for (x = 0; x < 3; x++) {
						again = true;
						while (again) {
							again = false;
							// Above the first level each card gets its own random digit key
							// '0'..'9', all three different.
							options[x] = Canvas.KEY_NUM0 + Math.abs(GameEngine.random.nextInt()) % 10;

							for (int y = x - 1; y >= 0; y--) {
								if (options[x] == options[y]) {
									again = true;
									break;
								}
							}
						}
					}
				}
			}
			stateDeadline = now + 250L;
			hoverIndex = -1;
			break;
		case 10:
			stateDeadline = now + 250L;
			hoverIndex = -1;
			break;
		case 14:
			try {
				if (soundFlags[1] != 0) music.play(7);
			} catch (Exception e) {
			}
			stats[1]++;
			streak++;

			if (streak > stats[0]) stats[0] = streak;

			stateDeadline = now + 1000L;
			break;
		case 15:
			try {
				if (soundFlags[1] != 0) music.play(6);
			} catch (Exception e) {
			}
			vibrate(VIBRATION_MS);
			stats[2]++;
			streak = 0;
			stateDeadline = now + 1000L;
			break;
		case 17:
			stateDeadline = now + 1000L;
			break;
		default:
			break;
		}
		state = s;
	}

	private static boolean updateQuiz() {
		if (state != 3 && state != 17) {
			if (roundDeadline < now) setQuizState(3);

			stats[3] = (int) ((roundDeadline - now) / 1000L);
		}

		backdrop.update();

		switch (state) {
		case 3:
			if (tallyRow != quizTallyEasy.length) {
				advanceTallies(difficulty == 0 ? quizTallyEasy : quizTallyHard);
				break;
			}
			if ((GameEngine.keys & LEFT_SOFT_KEY) == 0 && (GameEngine.keys & 0x10) == 0) break;
			return true;

		// After an answer, the face-up cards close and open face down (9, 10). Then they close
		// again, are dealt and open face up (9, 10) before the answer state 18.
		case 9:
			if (stateDeadline < now) {
				flipWidth = 0;
				for (byte i = 0; i < 3; i++) flip(i);
				setQuizState(10);
			} else {
				flipWidth = cellSize * (int) (stateDeadline - now) / 250;
			}
			break;

		case 10:
			if (stateDeadline < now) {
				flipWidth = cellSize;
				if (isFaceUp(cells[0])) setQuizState(18);
				else setQuizState(9);
			} else {
				flipWidth = cellSize * (250 - (int) (stateDeadline - now)) / 250;
			}
			break;

		case 14:
		case 15:
			if (stateDeadline < now) {
				setQuizState(9);
				GameMain.resetInput();
			}
			break;

		case 17:
			// The intro ends on any key or after 1 s, and only then is the 60 s limit set.
			if (GameEngine.anyKey == 0 && stateDeadline >= now) break;

			setQuizState(9);
			roundDeadline = now + 60000L;
			GameMain.resetInput();
			break;

		case 18:
			// An answer key picks its card: the right card scores, another card costs a miss.
			// Above difficulty 0 any other digit also counts as wrong, with hoverIndex -2. Input
			// is reset every frame, so one press answers at most once.
			for (int x = 0; x < 3; x++) { // check for matching key
				if (GameEngine.lastKey == options[x]) {
					hoverIndex = x;
					break;
				}
			}

			if (hoverIndex != -1) {
				if (pairIndex == hoverIndex)
					setQuizState(14);
				else setQuizState(15);
			} else if (difficulty != 0 && GameEngine.lastKey >= '0' && GameEngine.lastKey <= '9') {
				hoverIndex = -2;
				setQuizState(15);
			}
			GameMain.resetInput();
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * The header names the correct card (text 98 + its id), with a right or wrong banner in states
	 * 14 and 15. The three cards are hidden while the clock is paused. Each card's answer key
	 * shows beneath it in state 18, and afterwards the answered card blinks.
	 */
	private static void drawQuiz() {
		drawBackground(graphics);
		backdrop.paint(graphics);

		graphics.drawImage(boardImage, centerX, 22, Graphics.VCENTER | Graphics.HCENTER);
		textPanel.align = 1;
		if (state != 17) {
			textPanel.drawTextById(graphics, centerX, 22 - textPanel.lineHeight / 2, 98 + decodeCell(cells[pairIndex]));

			if (state == 14) {
				drawHighlightBar(60, 2);
				textPanel.drawTextById(graphics, centerX, 60 - textPanel.lineHeight / 2, 20);
			} else if (state == 15) {
				drawHighlightBar(60, 1);
				textPanel.drawTextById(graphics, centerX, 60 - textPanel.lineHeight / 2, 21);
			}
		}

		drawImageRegion(imgPips, centerX - digitWidth / 2, 60, Graphics.VCENTER | Graphics.RIGHT, Sprite.TRANS_NONE);
		drawImageRegion(imgPips, centerX + digitWidth / 2, 60, Graphics.VCENTER | Graphics.LEFT, Sprite.TRANS_MIRROR);

		int x, y = centerY;

		if (!clockPaused) {
			// draw the three cards
			for (int c = 0; c < 3; ++c) {
				x = TableData.columnX[c];

				if (flipWidth != cellSize) {
					graphics.setClip(x - flipWidth / 2, y - cellSize / 2, flipWidth, cellSize);
					drawCell(x, y, cells[c], c);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				} else drawCell(x, y, cells[c], c);

				drawMarker(graphics, x, y, 0);
				graphics.drawImage(imgPlayer, x, 218, Graphics.VCENTER | Graphics.HCENTER);

				if (state == 18) {
					byte v = (byte) options[c];
					textPanel.drawText(graphics, x - textPanel.charWidth(v) / 2, 218 - textPanel.lineHeight / 2, v);
				} else if (hoverIndex == c && blinkOn) {
					drawMarker(graphics, x, y, 1);
					graphics.drawImage(imgCursor, x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}

		graphics.drawImage(imgCounter, 120, 248, Graphics.TOP | Graphics.HCENTER);
		y = writeDecimalAt(textBuf, stats[1], 0);
		textBuf[y++] = '/';
		writeDecimalAt(textBuf, stats[1] + stats[2], y);
		textPanel.drawText(graphics, 95, 274 - textPanel.lineHeight / 2, textBuf);

		// display remaining time
		formatTime(textBuf, stats[3], 0);
		textPanel.drawText(graphics, 144, 289 - textPanel.lineHeight / 2, textBuf);

		if (state == 3) {
			if (mode == 5) drawTallyMenu(difficulty == 0 ? quizTallyEasy : quizTallyHard, isHighScore(slotRows[3]) ? 26 : 0, 0);
			else if (points > stageLimits[mode][1])
				drawTallyMenu(difficulty == 0 ? quizTallyEasy : quizTallyHard, 24, score + stageLimits[mode][1]);
			else drawTallyMenu(difficulty == 0 ? quizTallyEasy : quizTallyHard, 0, 0);

			graphics.setClip(leftButtonX(), buttonRowY(), iconSize, iconSize);
			graphics.drawImage(spriteSheet, leftButtonX() - 2 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(rightButtonX(), buttonRowY(), iconSize, iconSize);
		graphics.drawImage(spriteSheet, rightButtonX() - 4 * iconSize, buttonRowY(), Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Same low six bits as cellValue, applied to a raw cell byte instead of an index.
	 */
	private static int decodeCell(int rawValue) {
		return rawValue & 0x3F;
	}

	private static boolean isFaceUp(int rawValue) {
		return (rawValue & 0x80) != 0;
	}

	/**
	 * Draws the cell centred on (x, y), showing the back unless the face-up bit is set.
	 */
	private static void drawCell(int x, int y, int rawValue, int style) {
		int half = cellSize >> 1;
		x -= half;
		y -= half;

		if (!isFaceUp(rawValue)) {
			graphics.drawImage(cardBack, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		drawCardFace(graphics, x, y, decodeCell(rawValue), style);
	}

	private static void drawImageRegion(Image img, int x, int y, int align, int transform) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, align);
	}

	/**
	 * A fixed bar plus a second image that scrolls one pixel every 5 ms, wrapping at screenWidth
	 * and clipped to a 150 px band around the centre.
	 */
	private static void drawHighlightBar(int y, int style) {
		graphics.drawImage(digitImages[style], centerX, y, Graphics.VCENTER | Graphics.HCENTER);
		int offset = (int) (now / 5L % screenWidth);
		graphics.setClip(centerX - 75, 0, 150, screenHeight);
		graphics.drawImage(digitImages[style + 3], offset + centerX - digitWidth / 2 - digitWidthB, y, Graphics.VCENTER | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Compares with the ninth entry, so the points must beat the lowest of nine slots strictly.
	 */
	private static boolean isHighScore(Slot[] table) {
		// true if the points beat the last entry of the table
		if (table[8].score < points) return true;
		return false;
	}

	private static int drawWrappedText(int x, int y, byte[] text, int width) {
		return GameScreen.layoutTextMode(x, y, text, width, (byte) 0);
	}
}
