/*
 * Drives a side-scrolling fighting game from one shared canvas instance. start launches a thread
 * whose run calls init once. After that, each frame calls handler, which dispatches on the scene
 * field to a step method, and paintOffScreen repaints by dispatching on the same field to a paint
 * method. During play, processEvent consumes the level script from a StringBuffer to spawn
 * figures, move the scroll limits and end the level. stepFigures advances the player plus the
 * enemies, pickups and player projectiles kept in separate Vectors. Progress, unlocked heroes,
 * sound and high scores go through the rmsGet and rmsSet helpers, and paid actions call sendSMS
 * first and go ahead only when it reports success.
 */
import com.pelrabex.common.PortCanvas;
import com.pelrabex.mmapi.AudioPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends PortCanvas {

	private static final int FPS = 15;
	/**
	 * Integer division gives 66 ms per frame. run sleeps for whatever part of it the step and
	 * repaint left over, but never less than 1 ms.
	 */
	private static final int FRAME_TIME = 1000 / FPS;

	/**
	 * Action codes held in Figure.action. lastPhase and figureIndex map each one to the race's
	 * animation string of the same kind. There is no code 2, so those switches have no case for
	 * it.
	 */
	private final int AC_STAND = 0;
	private final int AC_WALK = 1;
	private final int AC_ATTACK = 3;
	private final int AC_SUFFER = 4;
	private final int AC_FALL = 5;
	private final int AC_RUN = 6;
	private final int AC_SPECIAL = 7;

	/**
	 * Scene codes compared with the scene field by handler and paintOffScreen. The win screen uses
	 * the literal -100, and stepGameBuy leaves with the literal -1.
	 */
	private final int SCENE_SELECT = -4;
	private final int SCENE_PAUSE = -6;
	private final int SCENE_TEXT = -7;
	private final int SCENE_DIED = -9;

	private final int SCENE_WAKEUP = -10;
	private final int SCENE_GAMEOVER = -11;
	private final int SCENE_GAMEBUY = -200;

	// starts on the splash screen
	private int scene = SCENE_SPLASH;

	private final int SCENE_STORY = -12;
	private final int SCENE_HIGHSCORE = -13;
	private final int SCENE_CONGRATULATION = -14;

	/**
	 * Always true, so softPressed(LEFT_SOFT_OK) answers for the left soft key and
	 * softPressed(!LEFT_SOFT_OK) for the right one. The conditional anchors in the painters follow
	 * the same flag.
	 */
	private final boolean LEFT_SOFT_OK = true;

	/**
	 * EDGE is the margin atAllowedPosition keeps from every level border and the inset of the HUD
	 * bars. PUSH is how far from a screen side stepFigures aims to keep the player while
	 * scrolling.
	 */
	private final int EDGE = 10;
	private final int PUSH = 80;

	private final int FONT_HEIGHT = FONT.getHeight();
	private final int SOFT = FONT_HEIGHT + 2;
	private final int MENU_ITEM_HEIGHT = FONT_HEIGHT;
	private final int MENU_WIDTH = FONT.charWidth('M') * 10;
	private final int MENU_BORDER = 4;
	private final int MENU_TOP = 15;
	private final int STAT_TITLE = 30;
	private final int STAT_ITEM_HEIGHT = FONT_HEIGHT;
	/**
	 * Top of the stat rows on the selection screen: three rows one STAT_ITEM_HEIGHT apart, stacked
	 * just above the soft-key bar.
	 */
	private final int STAT_LINES = SH - SOFT - 3 * STAT_ITEM_HEIGHT;
	private final int STAT_WIDTH = 141;
	private final int TEXT_WIDTH = 132;
	private final int TEXT_HEIGHT = SH - SOFT * 3;
	private final int LIFEWIDTH = 58;
	private final int LIFEHEIGHT = 6;
	private final int LIFEGAP = 10;

	// ///////////////////////////////////////////////////////////////////////////
	// //////////////////////// RESOURCE TEXT INDICES ////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	private final int T_OK = 0;
	private final int T_QUIT = 1;
	private final int T_BACK = 2;
	private final int T_START = 3;
	private final int T_OPTIONS = 4;
	private final int T_SOUND_ON = 5;
	private final int T_SOUND_OFF = 6;
	private final int T_ABOUT = 7;
	private final int T_HELP = 8;
	private final int T_MAIN = 9;
	private final int T_EASY = 10;
	private final int T_MEDIUM = 11;
	private final int T_HARD = 12;
	private final int T_HELPTEXT = 13;
	private final int T_COMPLETE = 14;
	private final int T_FAILED = 15;
	private final int T_STRENGTH = 16;
	private final int T_SPEED = 17;
	private final int T_EXTRA = 18;
	private final int T_KNIGHT = 19;
	private final int T_AMAZON = 20;
	private final int T_WIZARD = 21;
	private final int T_ABOUTTEXT = 22;
	private final int T_DIED = 23;
	private final int T_SCORE = 24;
	private final int T_CONTINUE = 25;
	private final int T_COST = 26;
	private final int T_YES = 27;
	private final int T_NO = 28;
	private final int T_GAME_OVER = 29;
	private final int T_HIGH_SCORE = 30;
	private final int T_RACE_ORC = 31;
	private final int T_RACE_GNOME = 32;
	private final int T_RACE_GHOUL = 33;
	private final int T_CONTINUE_GAME = 34;
	private final int T_START_NEW = 35;
	private final int T_CONGRATULATION = 36;
	private final int T_UNLOCKED = 37;
	private final int T_PRESS_ANY_KEY = 38;

	private final int COST = 5000;

	private final int PH_SHOOT = 4;

	/**
	 * Offsets indexed like a numeric keypad, matching the DI_ codes: 4 is (-1, 0), 6 is (1, 0), 7
	 * is (-1, -1), 3 is (1, 1), and 0 and 5 are (0, 0). Scaled by a race's ds_place, they give the
	 * slot around the player that an enemy holding that index walks to.
	 */
	private final int[] DX_PLACE = { 0, -1, 0, 1, -1, 0, 1, -1, 0, 1 };
	private final int[] DY_PLACE = { 0, 1, 1, 1, 0, 0, 0, -1, -1, -1 };

	private final int DI_RIGHT = 6;

	private final int DI_LEFT = 4;

	private final int DI_UP = 8;

	private final int DI_DOWN = 2;

	/**
	 * paintActors and paintPlayerScreen subtract MP_0 from the current frame character to index
	 * race.map. They then split the stored value q into row q / MP_MOD and column q % MP_MOD for
	 * paintFigure, so 203 gives row 2, column 3. MP_MOD also serves as the full ability value of
	 * 100 that unlocks the special attack.
	 */
	private final char MP_0 = '0';

	private final int MP_MOD = 100;

	/**
	 * Gesture states set by keyPressed and keyReleased. GS_WALK follows a side key going down,
	 * GS_STOP a quick release of it, and GS_RUN a quick second press of the same side. GS_FIRE
	 * lasts while fire or 5 is held, and GS_START covers everything else.
	 */
	private final int GS_START = 0;

	private final int GS_WALK = 2;

	private final int GS_STOP = 3;

	private final int GS_RUN = 4;

	private final int GS_FIRE = 5;

	/**
	 * gesture_phase grows by 2 after each stepGame. A release or re-press therefore counts as
	 * quick only while the phase is at most 4, within two steps. The special needs fire held until
	 * the phase reaches 10, five steps.
	 */
	private final int GP_WALK = 4;

	private final int GP_SPECIAL = 10;

	/**
	 * The 'G' event sets gophase to 12, and it drops by one per step. paintGame draws the go image
	 * while gophase % 4 is 2 or 3, which gives three blinks. A sign ends once signphase reaches
	 * GO_PERIOD * 3 + 3 = 15.
	 */
	private final int GO_PERIOD = 4;

	/**
	 * Results of doPlayerStrike: nothing hit, only wounds, wounds and kills in the same swing, or
	 * only kills.
	 */
	private final int SR_MISS = 0, SR_SUFFER = 1, SR_SUFFER_FALL = 2,
			SR_FALL = 3;

	private final int P_STRENGTH = 200;
	private final int P_SPEED = 100;
	private final int P_SPECIAL = 100;

	private final int DF_EASY = 1;
	private final int DF_MEDIUM = 2;

	private final int DF_HARD = 3;

	private final int CO_RED = 0xFF0000;
	private final int CO_GREEN = 0xFF00;
	private final int CO_BLACK = 0x000000;
	private final int CO_WHITE = 0xFFFFFF;
	private final int CO_MENU_LIGHT = 0xb0c17e;

	/**
	 * Menus are arrays of text indices. softsForMenu tells them apart by identity, and the first
	 * entry of ME_OPTIONS and ME_PAUSE is rewritten in place to show the current sound label.
	 */
	private final int[] ME_MAIN = { T_START, T_OPTIONS, T_HELP, T_HIGH_SCORE };
	private final int[] ME_OPTIONS = { T_SOUND_ON, T_ABOUT, T_BACK };
	private final int[] ME_PAUSE = { T_SOUND_ON, T_HELP, T_MAIN, T_BACK };
	private final int[] ME_DIFF = { T_EASY, T_MEDIUM, T_HARD };
	private final int[] ME_CONTINUE = { T_CONTINUE_GAME, T_START_NEW };

	/**
	 * Text index pairs for the left and right soft labels. paintSoft draws nothing for -1.
	 */
	private final int[] SF_OKQUIT = { T_OK, T_QUIT };
	private final int[] SF_OKBACK = { T_OK, T_BACK };
	private final int[] SF_OK = { T_OK, -1 };
	private final int[] SF_YESNO = { T_YES, T_NO };

	private final int N_MAX_VECT = 30;

	/**
	 * Levels are numbered as chapter times ten plus a stage from 1 to 3, so the first is chapter
	 * 1, stage 1. nextLevel and loadLevelScript both rely on this scheme.
	 */
	private final int FIRST_LEVEL = 11;

	/**
	 * Values of the MIDP Graphics anchor constants: 20 is TOP|LEFT, 24 is TOP|RIGHT, 17 is
	 * TOP|HCENTER and 3 is HCENTER|VCENTER.
	 */
	protected final int TOPLEFT = 20;
	protected final int TOPRIGHT = 24;
	private final int TOPCENTER = 17;
	private final int CENTER = 3;

	private Figure tile;
	private int position;
	private int position_min;

	private int position_max;
	private int levelwidth;
	private int levelVerticalOffset;
	/**
	 * Tile codes of the current level, one array per row. atAllowedPosition, getFreeYPosition and
	 * processEvent read it.
	 */
	private byte[][] levelmap;
	private Race[] levelraces;

	private Race[] leveltraps;
	/**
	 * The rest of the level script's event text. processEvent removes each event from the front
	 * once it completes.
	 */
	private StringBuffer levelevents;

	private Figure player;
	
	/**
	 * enemies also holds enemy projectiles and bosses, friends holds the player's projectiles,
	 * miscs holds pickups, and points holds floating score labels as {x, y, value}. startGame
	 * empties the first four lists of this group.
	 */
	private final Vector/* <Figure> */enemies = new Vector(N_MAX_VECT);
	private final Vector/* <Figure> */friends = new Vector(N_MAX_VECT);
	private final Vector/* <Figure> */miscs = new Vector(N_MAX_VECT);
	private final Vector/* <int []> */points = new Vector(N_MAX_VECT);

	private final Vector/* <Figure> */actors = new Vector(N_MAX_VECT);
	private Figure boss;
	/**
	 * Slot holders indexed 1 to 9 like DX_PLACE, so each position around the player is claimed by
	 * at most one band enemy. Index 0 is never filled.
	 */
	private final Figure[] places = new Figure[10];
	private Image i_splash;
	private Image i_torn_world;

	private Image i_corner;

	private Image i_flare_small;
	private Image i_flare_large;
	private Image i_shadow_small;
	private Image i_shadow_thin;

	private Image i_go;
	private Sprite softSprite;

	private Image i_shadow;
	private char[] t_tiles;

	private Race r_tiles, r_knight, r_amazon, r_wizard;
	private Race r_archer, r_gnome, r_orc, r_wolf, r_ghoul, r_gargoyle,
			r_beholder, r_bat, r_powerBat, r_spider;
	private Race r_arrow, r_amazon_arrow, r_shock, r_rock, r_rock_fall,
			r_fireball;

	private Race r_demon, r_demon_fireball, r_octopus, r_mantis, r_ghost;
	protected Race r_dragon;

	private Race r_barrel, r_potion, r_gold, r_daimond;

	private Race r_unlocked_orc, r_unlocked_gnome, r_unlocked_ghoul;
	private int gesture_action, gesture_phase;

	private boolean gesture_left;

	/**
	 * Also used by stepSelect as the counter of the hero slide animation.
	 */
	private int bossphase;

	private int bossaction;

	private int bossdir;

	/**
	 * Figure whose life bar paintPoints draws at the top right. When it is null, paintPoints picks
	 * the first monster in enemies.
	 */
	private Figure scoreenemy;

	/**
	 * Monsters removed since the last 'k' event was satisfied. That event subtracts the number it
	 * consumes.
	 */
	private int enemiesbeaten;
	private int score;
	private int menuindex;
	private int[] activemenu;
	private int[] activesoft;
	private byte[][] menulevel;
	private byte[][] selectlevel;
	/**
	 * textposition is the first visible line of scrolled text. textnumlines is the line count
	 * taken from szoveg_sorszam, minus one.
	 */
	private int textindex;
	private int textposition;
	private int textnumlines;
	/**
	 * Horizontal offset of the scrolling menu background and its step, which flips sign at either
	 * end.
	 */
	private int menubgposition;
	private int menubgspeed = 1;

	/**
	 * Selectable heroes. The three base heroes added by init come first and unlocked ones follow,
	 * which saveUnlockedRaces relies on when it skips the first three.
	 */
	private final Vector playerraces = new Vector();
	private int level;
	private int gophase;
	private int signphase;
	private int signindex;
	private int difficulty;
	private boolean sound = true;
	/**
	 * Shared index into Race.FLOATARR, advanced each game step and offset per figure by
	 * floatshift.
	 */
	private int floatphase;
	/**
	 * Set once the knight's special has fired its pair of shocks, so only one pair leaves per
	 * special.
	 */
	private boolean isBulletOnTheAir;
	private int cornerWidth;
	private int cornerHeight;
	private String[] story;

	/**
	 * Special-attack meter from 0 to 100. increaseAbility fills it and starting the special
	 * empties it.
	 */
	private int ability;
	/**
	 * Saved game as {hero name, level, score, difficulty}. null means there is nothing to
	 * continue.
	 */
	private Object[] gameData;
	/**
	 * Score spent to revive from the died scene, set by constDiffRaces.
	 */
	private int cost = COST;
	private String[] gameOverText;
	/**
	 * Created when the class loads. The private constructor only reads the date, and the heavy
	 * loading waits for init on the game thread.
	 */
	private static final GameCanvas instance = new GameCanvas();
	private boolean isInited = false;
	private final String RMS_UNLOCKS = "TW_UNLOCKS";
	private final String RMS_GAME = "TW_GAME";
	/**
	 * Image cache keyed by path. clear() empties it, while fields keep their own references.
	 */
	private final Hashtable images = new Hashtable();

	private int splashIndex;
	private int splashColor = CO_WHITE;
	private static final String MENU_TILE = "castle";
	private int storyIndex;
	private Race unlockedRace;

	private boolean isRunning = false;
	/**
	 * wudi lasts two minutes from wudi_startTime and run turns it off. While it is on, hurtPlayer
	 * deals zero damage.
	 */
	private boolean wudi = false;
	private long wudi_startTime;
	private long wudi_endTime;

	private boolean isPaused = false;

	int buy_itemIndex = 0;
	/**
	 * -1 means the splash timer has not started. keyPressed sets it to 0 so the next stepSplash
	 * sees the 3 seconds as over.
	 */
	private long splashTime = -1;
	private final String RMS_SOUND = "TW_SOUND";
	private long wakeUpTime;
	private long gameOverTime;
	private String[] congratulationText;
	private Vector highScores = new Vector();
	private final String RMS_HIGH_SCORES = "TW_HS";
	/**
	 * Toggled on each use. It makes the player flicker during wake-up and the mantis wings appear
	 * on every other draw.
	 */
	private boolean blink = false;
	private String[] diedText;

	/**
	 * Grey level of the press-any-key text and its step, which paintSplash reverses at 0 and 255.
	 */
	private int shadeColor = 0;
	private int shadeColorBlink = 20;
	private Vector flares = new Vector(5);
	private Sprite[] cornerSprites;

	private final int softLeft = 0;
	private final int softTop = SH;
	private final int softRight = SW;


	/**
	 * Range within which the mantis stops walking toward the player and may start its special
	 * swoop.
	 */
	private static final int MANTIS_DISTANCE = 1000;
	private Image paintFigureShadow;
	private final Hashtable sprites = new Hashtable();
	/**
	 * Cache filled by setTerrain for paintTerrain. terrainX, terrainY and the fields after them
	 * serve as its loop variables.
	 */
	private byte[][] terrain;
	private int terrainWidth; // x size of a tile
	private int terrainHeight; // y size of a tile
	private int terrainXLength; // x tiles number in a map
	private int terrainYLength; // y tiles number in a map
	private Image terrainImage; // image of tiles
	private int terrainNtiles; // number of tiles in the row
	/**
	 * Left offset that centres a map narrower than SW. It is negative when the map is wider.
	 */
	private int terrainCenter;
	private int terrainLeft;
	private int terrainTop;
	private int terrainX;
	private int terrainY;
	private byte terrainTileCode;
	private final StringBuffer tmpBuf = new StringBuffer();

	/**
	 * Last level number. Completing it, or buying a level skip there, leads to the win scene -100
	 * instead of nextLevel.
	 */
	private int endLevel = 53;

	// for showMessage
	private int showBoxW = 150,
			showBoxH = 150,
			showFontH = Font.getDefaultFont().getHeight() + 2,
			showMessageIndex = 0;
	/**
	 * Pages of the open dialog. handler switches between page 0 and page 1 with up and down.
	 */
	private String[][] SMSMessage = null;
	private String leftSoft = "", rightSoft = "";
	private boolean showMessage = false;

	// select hero
	private boolean[] selectSuccess = new boolean[2];
	/**
	 * Results of the last sendSMS for each paid action. selectSuccess is stored with the saved
	 * game, so a hero already paid for stays open.
	 */
	private boolean highScoreSuccess = false;
	private boolean lifeSuccess = false;
	private boolean buySuccess = false;
	private int selectHeroIndex = 2;

	/**
	 * Dialog tables. Element 0 holds the text pages, each a list of lines, and element 1 holds one
	 * pair of soft labels, as setShowMessage reads them.
	 */
	private static final String[][][] HighScoreText = {
			{ { "\u53c2\u770b\u4e00\u4e0b\u9f99\u864e", "\u699c\u5427\uff0c\u770b\u770b\u6709",
					"\u591a\u5c11\u4eba\u7684\u6210\u7ee9", "\u6bd4\u60a8\u66f4\u53d1\u70e7\uff0c",
					"\u8d85\u8d76\u524d\u4eba" },
					{ "\uff0c\u8a93\u593a\u7b2c\u4e00\uff01", "\u73a9\u5bb6\u9f99\u864e\u699c2\u5143." } },
			{ { "\u53c2\u770b\u79ef\u5206", "\u8fd4\u56de" } } };

	private static final String[][][] DiedScoreText = {
			{ { "\u771f\u53ef\u60dc\uff0c\u89d2\u8272", "\u4e0d\u5e78\u9635\u4ea1\uff0c\u4f46",
					"\u6ca1\u5173\u7cfb\u60a8\u53ef\u4ee5", "\u9009\u62e9\u590d\u6d3b\u751f\u547d",
					"\u7ee7\u7eed\u6e38\u620f" },
					{ "\u6216\u53d1\u9001\u60a8\u7684\u6210", "\u7ee9\uff0c\u53c2\u52a0\u6392\u540d",
							"\uff0c\u590d\u6d3b2\u5143,", "\u4e0a\u4f20\u79ef\u52062\u5143." } },
			{ { "\u590d\u6d3b", "\u4e0a\u4f20" } } };

	private static final String[][][] SelectHeroMagicText = {
			{ { "\u8840\u6c60\u4e2d\u8bde\u751f\u7684", "\u9b54\u6cd5\u5e08\uff0c\u62e5\u6709",
					"\u9ec4\u91d1\u6218\u65a7\u548c\u6ee1", "\u5929\u65b0\u661f\u5fc5\u6740",
					"\u9b54\u6cd5\u6280\u80fd\u3002" } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	private static final String[][][] SelectHeroPalText = {
			{ { "\u88ab\u6c38\u4e16\u8bc5\u5492\u7684", "\u5723\u9a91\u58eb\uff0c\u62e5\u6709",
					"\u6700\u5f3a\u5927\u7684\u653b\u51fb", "\u529b\u548c\u53cc\u5411\u5288\u7a7a",
					"\u65a9\u5fc5\u6740\u6280" },
					{ "\u3002\u9009\u62e9\u5723\u9a91\u58eb", "\uff0c2\u5143\u3002" } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	private static final String[][][] SelectHeroAmaText = {
			{ { "\u53c8\u540d\u9ed1\u6697\u7684\u6d41", "\u6d6a\u8005\uff0c\u5979\u62e5\u6709",
					"\u6700\u5feb\u7684\u901f\u5ea6\u548c", "\u593a\u547d\u6d41\u661f\u7bad\u7684",
					"\u5fc5\u6740\u6280\u80fd" },
					{ "\u3002\u9009\u62e9\u4e9a\u9a6c\u900a", "\uff0c2\u5143\u3002" } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	private static final String[][][] BuyHPText = {
			{ { "\u5feb\u901f\u8865\u5145\u4f53\u529b", "\u7684\u7269\u54c1\u3002\u4e00\u4e2a",
					"\u533b\u836f\u5305\u53ef\u4ee5\u8ba9", "\u4f60\u5feb\u901f\u6062\u590d\u5927",
					"\u91cf\u751f\u547d\u3002" },
					{ "\u3002\u88c5\u5907\u4e00\u4e2a\u533b", "\u836f\u5305\u30022\u5143." } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	private static final String[][][] BuyMPText = {
			{ { "\u5feb\u901f\u8865\u5145\u80fd\u91cf", "\u7684\u7269\u54c1\u3002\u4e00\u4e2a",
					"\u9b54\u6cd5\u6c34\u53ef\u4ee5\u8ba9", "\u4f60\u5feb\u901f\u6062\u590d\u5927",
					"\u91cf\u80fd\u91cf\u3002" },
					{ "\u3002\u88c5\u5907\u4e00\u4e2a\u9b54", "\u6cd5\u6c34\u30022\u5143." } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	private static final String[][][] BuyTimeMachineText = {
			{ { "\u65f6\u5149\u673a\u4f1a\u5f00\u542f", "\u4e00\u5ea7\u4f20\u9001\u95e8\uff0c",
					"\u5e2e\u4f60\u76f4\u63a5\u5e26\u5230", "\u4e0b\u4e00\u5173\u5361\u3002" },
					{ "\u5f00\u542f\u65f6\u5149\u673a\u3002", "2\u5143." } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	private static final String[][][] BuyNoDiedText = {
			{ { "\u8d2d\u4e70\u65e0\u654c\u4f1a\u8ba9", "\u4f60\u5728\u4e00\u6bb5\u65f6\u95f4",
					"\u91cc\u589e\u52a0\u79fb\u52a8\u901f", "\u5ea6\u5e76\u81ea\u8eab\u5904\u4e8e",
					"\u65e0\u654c\u72b6\u6001" },
					{ "\u3002\u88c5\u5907\u65e0\u654c\u3002", "2\u5143." } },
			{ { "\u786e\u5b9a", "\u7ee7\u7eed" } } };

	/**
	 * Purchase list. Its order matches the buy_itemIndex cases in stepGameBuy and the dialogs they
	 * open.
	 */
	private static final String[] BuyItem = { "\u533b\u836f\u5305", "\u9b54\u6cd5\u6c34",
			"\u65f6\u5149\u673a", "\u65e0\u654c" };

	/**
	 * Date read once by getCurDate. sendSMS uses it to choose between two pairs of application
	 * properties.
	 */
	private int year;
	private int month;
	private int day;
	Calendar calendar;

	/**
	 * Singleton: Avoid new GameCanvas()
	 * 
	 * @return The instance of the GameCanvas.
	 */
	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * Reads the date once in a fixed GMT+8 zone; nothing else loads until init.
	 */
	private GameCanvas() {
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		getCurDate();
	}

	/**
	 * Entering the main menu drops the torn_world image from the cache, and paintMenuBackground
	 * loads it again when needed.
	 */
	protected void setScene(int scene) {
		this.scene = scene;
		if (scene == SCENE_MENU) {
			i_torn_world = null;
			images.remove("torn_world");
		}

	}

	/**
	 * Called from run on the game thread while isInited is false, and it always returns true. The
	 * order matters. The races must exist before constDiffRaces passes them to the Race factories,
	 * and i_corner must be loaded before its size is read. text must be loaded before
	 * loadUnlockedRaces, because getRace matches saved names against text entries.
	 */
	private boolean init() {
		this.keypressed = new byte[MY_KEY_SZAM];
		for (int i = 0; i < MY_KEY_SZAM; i++)
			this.keypressed[i] = 0;

		loadImagesAndMaps();
		createRaces();
		// Medium applies until the player picks a difficulty or continues a saved game.
		constDiffRaces(DF_MEDIUM);

		menulevel = loadLevelMap("levelmenu");
		selectlevel = loadLevelMap("levelchar");
		this.player = new Figure(r_knight);
		this.tile = new Figure(r_tiles);
		this.text = loadText("/text.txt");
		this.gameOverText = new String[] { text[T_GAME_OVER] };
		this.story = loadText("/story.txt");
		playerraces.addElement(r_knight);
		playerraces.addElement(r_amazon);
		playerraces.addElement(r_wizard);
		loadUnlockedRaces();
		setScene(SCENE_SPLASH);
		initSound();
		cornerWidth = this.i_corner.getWidth();
		cornerHeight = this.i_corner.getHeight();
		this.ability = 0;
		loadHighScores();
		loadGameData();
		this.isInited = true;
		return true;
	}

	/**
	 * Record layout: an int count, then that many hero names in writeUTF form. Names that getRace
	 * does not recognise are skipped. A read error stops loading and keeps the heroes read so far.
	 */
	private void loadUnlockedRaces() {
		byte[] bytes = rmsGet(RMS_UNLOCKS);
		if (bytes == null) {
			return;
		}
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(
				bytes));
		try {
			int n = din.readInt();
			for (int i = 0; i < n; i++) {
				String name = din.readUTF();
				Race race = getRace(name);
				if (race != null)
					playerraces.addElement(race);
			}
			din.close();
		} catch (IOException e) {
			return;
		}
	}

	private void saveUnlockedRaces() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The first three entries are the base heroes added by init, so only unlocked ones are
		// written. With four entries, one name is stored.
		int size = playerraces.size() - 3;
		try {
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeInt(size);
			for (int i = 0; i < size; i++) {
				dos.writeUTF(getName((Race) playerraces.elementAt(i + 3)));
			}
			dos.close();
		} catch (IOException e) {
		}
		rmsSet(RMS_UNLOCKS, bout.toByteArray());
	}

	/**
	 * gamedata Object[] = {characterName, lastLevel, score, difficulty};
	 */

	private void loadGameData() {
		// Layout written by saveGameData: name, level, score, difficulty, then the two
		// selectSuccess flags. gameData is set before the flags are read, so a record that ends
		// early still gives a game to continue.
		byte[] bytes = rmsGet(RMS_GAME);
		if (bytes == null) {
			return;
		}
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(
					bytes));
			String name = din.readUTF();
			Integer level = new Integer(din.readInt());
			Integer score = new Integer(din.readInt());
			Integer difficulty = new Integer(din.readInt());
			this.gameData = new Object[] { name, level, score, difficulty };
			selectSuccess[0] = din.readBoolean();
			selectSuccess[1] = din.readBoolean();
			din.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Passing null deletes the record, which makes T_START go straight to the difficulty menu.
	 */
	private void saveGameData(Object[] gameData) {

		if (gameData == null) {
			rmsDelete(RMS_GAME);
		} else {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				DataOutputStream dos = new DataOutputStream(bout);
				dos.writeUTF((String) gameData[0]);
				dos.writeInt(((Integer) gameData[1]).intValue());
				dos.writeInt(((Integer) gameData[2]).intValue());
				dos.writeInt(((Integer) gameData[3]).intValue());
				dos.writeBoolean(selectSuccess[0]);
				dos.writeBoolean(selectSuccess[1]);
				dos.close();
			} catch (IOException e) {
				return;
			}
			rmsSet(RMS_GAME, bout.toByteArray());
		}
	}

	/**
	 * Builds one Race object per role. Several roles share a constructor string yet stay separate
	 * objects, and the game tells them apart by identity, for example r_arrow and r_amazon_arrow,
	 * or r_gnome and r_unlocked_gnome.
	 */
	void createRaces() {
		r_tiles = new Race(null);

		r_knight = new Race("knight");
		r_amazon = new Race("amazon");
		r_wizard = new Race("wizard");
		// enemies
		r_archer = new Race("archer");
		r_arrow = new Race("arrow");
		r_amazon_arrow = new Race("arrow");

		r_shock = new Race("shock");
		r_rock = new Race("rock");
		r_rock_fall = new Race("rock");

		r_fireball = new Race("fireball");
		r_gnome = new Race("gnome");
		r_orc = new Race("orc");

		r_wolf = new Race("wolf");
		r_ghoul = new Race("ghoul");
		r_gargoyle = new Race("gargoyle");

		r_beholder = new Race("beholder");
		r_bat = new Race("bat");
		r_powerBat = new Race("bat");

		r_spider = new Race("spider");
		r_demon = new Race("demon");
		r_demon_fireball = new Race("fireball");

		r_octopus = new Race("octopus");
		r_mantis = new Race("mantis");
		r_ghost = new Race("ghost");
		r_dragon = new Race("dragon");

		// misc.
		r_barrel = new Race("barrel");
		r_potion = new Race("miscs");
		r_gold = new Race("miscs");
		r_daimond = new Race("miscs");

		r_unlocked_orc = new Race("orc");
		r_unlocked_gnome = new Race("gnome");
		r_unlocked_ghoul = new Race("ghoul");
	}

	/**
	 * Sets difficulty first because raceDiff reads it. Every race then goes through its Race
	 * factory, and every race except the tiles and base heroes also goes through raceDiff. The
	 * revive cost becomes 2500 on easy, 7500 on hard and 5000 otherwise.
	 */
	void constDiffRaces(final int difficulty) {
		this.difficulty = difficulty;
		cost = COST;
		if (difficulty == DF_EASY) {
			cost /= 2;
		} else if (difficulty == DF_HARD) {
			cost = (int) (COST * 1.5);
		}

		// Tiles and the three base heroes skip raceDiff, so their values do not depend on
		// difficulty.
		r_tiles = Race.constRaceTiles(r_tiles);

		r_knight = Race.constRaceKnight(r_knight);
		r_amazon = Race.constRaceAmazon(r_amazon);
		r_wizard = Race.constRaceWizard(r_wizard);
		// enemies
		r_archer = raceDiff(Race.constRaceArcher(r_archer));
		r_arrow = raceDiff(Race.constRaceArrow(r_arrow));
		r_amazon_arrow = raceDiff(Race.constRaceAmazonArrow(r_amazon_arrow));

		r_shock = raceDiff(Race.constRaceShock(r_shock));
		r_rock = raceDiff(Race.constRaceRock(r_rock));
		r_rock_fall = raceDiff(Race.constRaceRockFall(r_rock_fall));

		r_fireball = raceDiff(Race.constRaceFireball(r_fireball));
		r_gnome = raceDiff(Race.constRaceGnome(r_gnome));
		r_orc = raceDiff(Race.constRaceOrc(r_orc));

		r_wolf = raceDiff(Race.constRaceWolf(r_wolf));
		r_ghoul = raceDiff(Race.constRaceGhoul(r_ghoul));
		r_gargoyle = raceDiff(Race.constRaceGargoyle(r_gargoyle));

		r_beholder = raceDiff(Race.constRaceBeholder(r_beholder));
		r_bat = raceDiff(Race.constRaceBat(r_bat));
		r_powerBat = raceDiff(Race.constRacePowerBat(r_powerBat));

		r_spider = raceDiff(Race.constRaceSpider(r_spider));
		r_demon = raceDiff(Race.constRaceDemon(r_demon));
		r_demon_fireball = raceDiff(Race.constRaceDemonFireball(r_demon_fireball));

		r_octopus = raceDiff(Race.constRaceOctopus(r_octopus));
		r_mantis = raceDiff(Race.constRaceMantis(r_mantis));
		r_ghost = raceDiff(Race.constRaceGhost(r_ghost));
		r_dragon = raceDiff(Race.constRaceDragon(r_dragon));

		// misc.
		r_barrel = raceDiff(Race.constRaceBarrel(r_barrel));

		r_potion = raceDiff(Race.constRacePotion(r_potion));
		r_gold = raceDiff(Race.constRaceGold(r_gold));
		r_daimond = raceDiff(Race.constRaceDaimond(r_daimond));

		r_unlocked_orc = raceDiff(Race.constRaceUnlockedOrc(r_unlocked_orc));
		r_unlocked_gnome = raceDiff(Race
				.constRaceUnlockedGnome(r_unlocked_gnome));
		r_unlocked_ghoul = raceDiff(Race
				.constRaceUnlockedGhoul(r_unlocked_ghoul));
	}

	/**
	 * Sound stays on unless the stored string is exactly "false", as setSound writes it. The first
	 * entry of both menus then shows the matching label.
	 */
	private void initSound() {
		sound = true;
		String str = rmsGetString(RMS_SOUND);
		if (str != null && str.equals("false")) {
			sound = false;
		}
		int index = T_SOUND_OFF;
		if (sound) {
			index = T_SOUND_ON;
		}
		ME_OPTIONS[0] = index;
		ME_PAUSE[0] = index;
	}

	/**
	 * Scales a race in place and returns it. Each value is multiplied before it is divided to keep
	 * integer precision. For example, a life of 160 becomes 100 on easy and 224 on hard, and a
	 * score of 30 becomes 15 on easy and 45 on hard.
	 */
	Race raceDiff(final Race race) {
		switch (difficulty) {
		case DF_EASY:
			race.lf_life = race.lf_life * 10 / 16;
			race.lf_strike = race.lf_strike * 10 / 14;
			race.pc_attack = race.pc_attack * 10 / 13;
			race.score /= 2;
			race.ability = race.ability * 10 / 16;
			break;
		case DF_HARD:
			race.lf_life = race.lf_life * 14 / 10;
			race.lf_strike = race.lf_strike * 13 / 10;
			race.pc_attack = race.pc_attack * 11 / 10;
			race.score = race.score * 15 / 10;
			race.ability = race.ability * 10 / 14;
			break;
		default:
			break;
		}
		return race;
	}

	/**
	 * Returns the cached image when there is one. On OutOfMemoryError with a non-empty cache,
	 * clear() empties every cache and the load is retried once; a second failure then finds the
	 * cache empty and returns null. Any other failure, such as a missing file, also returns null.
	 */
	protected Image loadImage(String path) {
		if (this.images.containsKey(path))
			return (Image) this.images.get(path);
		Image img;
		try {
			img = Image.createImage(RESOURCES + path + ".png");
			this.images.put(path, img);
		} catch (OutOfMemoryError e) {
			if (this.images.size() <= 0)
				return null;
			this.clear();
			img = loadImage(path);
		} catch (Throwable t) {
			return null;
		}
		return img;
	}

	/**
	 * Frees what the caches hold: images, sprites, whatever Race.clear releases and the PortCanvas
	 * resource table. It then requests garbage collection. Objects still referenced by fields stay
	 * alive.
	 */
	private void clear() {
		// images
		images.clear();

		// sprites
		sprites.clear();

		// races
		Race.clear();

		PortCanvas.resources.clear();
		System.gc();
	}

	/**
	 * Loads the images kept in fields for the whole run, then clears the cache so only the fields
	 * hold them.
	 */
	void loadImagesAndMaps() {
		splashIndex = 0;
		splashColor = CO_WHITE;
		this.i_splash = loadImage("splash" + splashIndex);
		this.i_corner = loadImage("corner");
		this.i_flare_small = loadImage("flare1");
		this.i_flare_large = loadImage("flare2");
		this.i_go = loadImage("go");
		Image i_soft = loadImage("soft");
		// The frame size equals the whole image, so the soft sprite has a single frame. paintArrow
		// turns it with transforms instead.
		this.softSprite = new Sprite(i_soft, i_soft.getWidth(), i_soft
				.getHeight());

		i_shadow = loadImage("shadow");
		i_shadow_small = loadImage("shadow_small");
		i_shadow_thin = loadImage("shadow_thin");
		clear();
	}

	/**
	 * Centres the map vertically when it is shorter than SH. With SH at 208 and 8 rows of 24, the
	 * offset is 16 / 2 = 8. A taller map keeps the full negative offset and is shifted up.
	 */
	private void setLevelVerticalOffset(final byte[][] levelmap) {
		this.levelVerticalOffset = SH - levelmap.length * r_tiles.sizey;
		if (this.levelVerticalOffset > 0)
			this.levelVerticalOffset /= 2;
	}

	/**
	 * Only entering the main menu from another scene reloads the castle tiles, so moving between
	 * menus does not reload them. The pause menu gets SCENE_PAUSE, which makes paintMenuBackground
	 * skip the scrolling terrain.
	 */
	void startMenu(final int[] menu) {
		setLevelVerticalOffset(menulevel);
		if (ME_MAIN == menu && SCENE_MENU != scene)
			setTile(menulevel, MENU_TILE);
		if (ME_PAUSE == menu) {
			setScene(SCENE_PAUSE);
		} else {
			setScene(SCENE_MENU);
		}
		this.activemenu = menu;
		this.menuindex = 0;
	}

	/**
	 * The tile image must be set before loadTileTypes, which divides its size by the tile size.
	 * loadLevelScript passes a null map because startGame loads the level map afterwards.
	 */
	private void setTile(byte[][] levelmap, final String levelname) {
		this.r_tiles.setImage(loadImage("tile_" + levelname));
		this.t_tiles = loadTileTypes("tile_" + levelname);
		if (levelmap != null) {
			setTerrain(levelmap);
		}
	}

	/**
	 * Draws the text once so that szoveg_sorszam is set, then keeps that count minus one as the
	 * scroll limit. stepText later returns to whichever menu was active.
	 */
	void startText(final int index) {
		setScene(SCENE_TEXT);
		this.textindex = index;
		this.textposition = 0;
		g.setClip(0, 0, SW, SH);
		setFont2(FONT);
		drawString2(text[this.textindex], 0, 0, TEXT_WIDTH, TEXT_HEIGHT, -1,
				false, TOPLEFT);
		textnumlines = szoveg_sorszam - 1;
	}

	private void startStory(int index) {
		setScene(SCENE_STORY);
		storyIndex = index;
		this.textposition = 0;
		// A zero-sized clip keeps this measuring draw off the screen.
		g.setClip(0, 0, 0, 0);
		setFont2(FONT);
		drawString2(this.story[index], 0, 0, TEXT_WIDTH, TEXT_HEIGHT, -1,
				false, TOPLEFT);
		textnumlines = szoveg_sorszam - 1;
	}

	/**
	 * Uses the selection map as terrain and places the current hero four tiles right of the
	 * centred map's left edge.
	 */
	void startPlayerScreen() {
		setTerrain(selectlevel);
		setLevelVerticalOffset(selectlevel);
		setScene(SCENE_SELECT);
		this.menuindex = selectHeroIndex;
		this.player.race = (Race) (this.playerraces.elementAt(this.menuindex));
		this.player.startAction(AC_STAND);
		this.player.setScreenX(terrainCenter + r_tiles.sizex * 4);
		this.player.setScreenY(110 - levelVerticalOffset);

	}

	/**
	 * A signphase of 1 starts stepSign's count, and paintGame shows the text while it is positive.
	 */
	void startSign(final int index) {
		this.signindex = index;
		this.signphase = 1;
	}

	Figure getEnemy(final int index) {
		return (Figure) this.enemies.elementAt(index);
	}

	/*
	 * ----------------------- starting new game
	 * -----------------------------------
	 */

	public void startGame(int level, int score, int difficulty) {
		// Caches are emptied first so the previous level's images can be freed before the new tile
		// set loads.
		clear();
		this.level = level;
		this.score = score;
		this.difficulty = difficulty;
		// Fails past the last level, where nextLevel returned -1, or when the script has no block
		// for this level. The hero's unlocked race is then added and saved, the last story page is
		// shown and the save is deleted. stepStory sees level -1 and moves on to the
		// congratulation screen.
		if (!loadLevelScript(level)) {
			this.activemenu = ME_MAIN;
			this.menuindex = 0;

			Race race = getUnlockedRace(player.race);
			unlockedRace = race;
			if (race != null) {

				if (!playerraces.contains(race)) {
					playerraces.addElement(race);
				}
				saveUnlockedRaces();
			}
			startStory(story.length - 1);
			gameData = null;
			saveGameData(gameData);

			return;
		}
		this.levelmap = loadLevelMap("level" + level);
		setTerrain(levelmap);
		setLevelVerticalOffset(levelmap);
		// Saved at the start of each level, so continuing restarts this level with the score held
		// on entry.
		this.gameData = new Object[] { getName(player.race),
				new Integer(level), new Integer(score),
				new Integer(difficulty) };
		saveGameData(gameData);
		position = 0;
		// The scroll window starts as the whole level, and 'l' and 'r' events narrow it.
		this.levelwidth = r_tiles.sizex * this.levelmap[0].length;
		this.position_min = 0;
		this.position_max = this.levelwidth;
		this.player.setScreenX(r_tiles.sizex * 2);
		this.player.setScreenY(r_tiles.sizey * 6);
		this.player.life = this.player.race.lf_life;
		this.player.left = false;
		this.player.startAction(AC_STAND);

		this.enemies.removeAllElements();
		this.miscs.removeAllElements();
		this.friends.removeAllElements();
		this.points.removeAllElements();
		this.enemiesbeaten = 0;

		setScene(SCENE_GAME);
		this.scoreenemy = null;
		this.ability = 0;
		// True for the first stage of each chapter. Level 21 shows story page 1 over the new
		// level, and stepStory then returns to SCENE_GAME.
		if (!(level == 0 || level % 10 != 1)) {
			startStory(level / 10 - 1);
		}
		this.signphase = 0;

	}

	/**
	 * Each base hero unlocks one race when the campaign is finished. Any other hero unlocks
	 * nothing and gets null.
	 */
	private Race getUnlockedRace(Race race) {
		unlockedRace = null;
		if (race == r_knight) {
			unlockedRace = r_unlocked_orc;
		} else if (race == r_amazon) {
			unlockedRace = r_unlocked_gnome;
		} else if (race == r_wizard) {
			unlockedRace = r_unlocked_ghoul;
		}
		return unlockedRace;
	}

	/**
	 * Returns the first monster in spawn order, ignoring pickups and projectiles.
	 */
	private Figure getScoreEnemy() {
		int size = enemies.size();
		for (int i = 0; i < size; i++) {
			Figure enemy = (Figure) enemies.elementAt(i);
			if (isMonster(enemy.race))
				return enemy;
		}
		return null;
	}

	/*
	 * --------------------------- game ------------------------------
	 */

	void stepPlayer() {
		// A fresh fire press starts an attack at any time except while falling or during the
		// special.
		if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
				&& this.player.life > 0) {
			if (this.player.action != AC_FALL
					&& this.player.action != AC_SPECIAL) {
				this.player.startAction(AC_ATTACK);
			}
		}
		switch (this.player.action) {
		case AC_STAND:
		case AC_WALK:
			// After switching to running, stepPlayer calls itself so the run step happens in this
			// same frame.
			if (GS_RUN == this.gesture_action) {
				player.left = gesture_left;
				this.player.startAction(AC_RUN);
				stepPlayer();
				return;
			}
			// The special needs a full meter and fire held long enough. The meter and gesture are
			// reset before recursing into the AC_SPECIAL case.
			if (GS_FIRE == gesture_action && GP_SPECIAL <= gesture_phase
					&& this.ability == MP_MOD) {
				isBulletOnTheAir = false;
				this.ability = 0;
				player.startAction(AC_SPECIAL);
				gesture_action = GS_START;
				gesture_phase = 0;
				stepPlayer();
				return;
			}
			// Each held direction overwrites stand, so when several keys are held, the last one
			// checked decides whether the player stands.
			boolean stand = true;
			if (this.keypressed[MY_KEY_UP] > this.key_is__pressed) {
				stand = !stepWalker(player, DI_UP);
			}
			if (this.keypressed[MY_KEY_DOWN] > this.key_is__pressed) {
				stand = !stepWalker(player, DI_DOWN);
			}
			if (this.keypressed[MY_KEY_RIGHT] > this.key_is__pressed) {
				stand = !stepWalker(player, DI_RIGHT);
			}
			if (this.keypressed[MY_KEY_LEFT] > this.key_is__pressed) {
				stand = !stepWalker(player, DI_LEFT);
			}
			if (stand)
				this.player.startAction(AC_STAND);
			break;
		case AC_ATTACK:
			doPlayerStrike(false);
			if (isLastPhase(player)) {
				this.player.startAction(AC_STAND);
			}
			break;
		case AC_SUFFER:
			if (isLastPhase(player)) {
				this.player.startAction(AC_STAND);
			}
			break;
		case AC_FALL:
			if (isLastPhase(player)) {
				this.player.phase--;// stay on the last frame
				startGameOver();
			} else
				stepFaller(this.player);
			break;
		case AC_RUN:
			if (GS_RUN == gesture_action) {
				// Running covers twice the walk speed per step. It stops at walls because
				// tryMoveBy undoes blocked moves.
				tryMoveBy(player, (player.left ? -1 : 1) * 2 * player.race.dx_walk,
						0);
			} else {
				this.player.startAction(AC_STAND);
			}
			break;
		case AC_SPECIAL:
			doPlayerStrike(false);
			// The knight turns around at phases 3, 6, 9 and 12. One pair of shocks leaves per
			// special, one on each side, each flying away from the player.
			if (player.race == r_knight) {
				int phase = player.phase;
				if (3 == phase || 6 == phase || 9 == phase || 12 == phase) {
					player.left = !player.left;
				}
				if (!isBulletOnTheAir) {
					isBulletOnTheAir = true;
					Figure magic = createEnemy(player.getScreenX() + player.race.sizex
							/ 2 * (player.left ? -1 : 1), player.getScreenY(),
							r_shock);
					magic.left = player.x > magic.x;
					friends.addElement(magic);
					magic = createEnemy(player.getScreenX() + player.race.sizex
							/ 2 * (player.left ? 1 : -1), player.getScreenY(),
							r_shock);
					magic.left = player.x > magic.x;
					friends.addElement(magic);
				}
			} else if (player.race == r_amazon) {
				Figure magic = createEnemy(player.getScreenX() + player.race.sizex / 2
						* (player.left ? -1 : 1), player.getScreenY() - 10 + rand(5)
						* 4, r_amazon_arrow);
				magic.left = player.x > magic.x;
				friends.addElement(magic);
			} else if (player.race == r_wizard) {
				// wizard
				int phase = player.phase;
				if (3 == phase || 6 == phase || 9 == phase || 12 == phase) {
					player.left = !player.left;
				}
				// Each wizard special frame adds one fireball near the player, with a random
				// offset and z.
				Figure magic = createEnemy(
								player.getScreenX()
										+ rand(56 + 2)
										* (rand(2) == 0 ? 1
												: -1), player.getScreenY()
										- rand(55), r_fireball);
				magic.z = player.z - 220 - rand(220);
				magic.left = player.x > magic.x;
				friends.addElement(magic);
			}

			if (isLastPhase(player)) {
				this.player.startAction(AC_STAND);
			}

			break;
		}

		if (this.isCheat) {
			startGame(nextLevel(level), score, difficulty);
			isCheat = false;
		}

		if (this.player.race.isfloating)
			stepFloater(this.player);
	}

	/**
	 * The order of checks matters: projectiles and pickups are recognised by race before the
	 * archer and the general band logic.
	 */
	void stepEnemy(final Figure enemy) {
		if (isBullet(enemy.race)) {
			stepEnemyBullet(enemy);
		} else if (isMisc(enemy.race)) {
			stepMisc(enemy);
		} else if (enemy.race == r_archer) {
			stepEnemyArcher(enemy);
		} else
			stepEnemyBand(enemy);
		if (enemy.race.isfloating)
			stepFloater(enemy);
	}

	boolean isBullet(final Race race) {
		return (race == r_arrow || race == r_amazon_arrow || race == r_barrel
				|| race == r_rock || race == r_rock_fall
				|| race == r_fireball || race == r_demon_fireball || race == r_shock);
	}

	boolean isMisc(final Race race) {
		return race == r_potion || race == r_gold || race == r_daimond;
	}

	/**
	 * Enemy projectiles move in a straight line each step. Hitting the player hurts them and plays
	 * the projectile's attack animation before removal. Entering blocked ground starts its fall,
	 * and leaving the view removes it without score.
	 */
	void stepEnemyBullet(final Figure enemy) {
		switch (enemy.action) {
		case AC_STAND:
			enemy.startAction(AC_WALK);
			break;
		case AC_WALK:
			enemy.x += enemy.race.dx_walk * (enemy.left ? -1 : 1);
			enemy.y += enemy.race.dy_walk;
			// Falling rocks also add dz_walk to z and switch to the fall action once z drops below
			// zero.
			if (enemy.race == r_rock_fall) {
				enemy.z += enemy.race.dz_walk;
				if (enemy.z < 0) {
					enemy.startAction(AC_FALL);
					enemy.z = 0;
				}
			}
			if (hitFigure(enemy, player)) {
				hurtPlayer(enemy.race.lf_strike, true, enemy);
				enemy.startAction(AC_ATTACK);
			} else if (!atAllowedPosition(enemy))
				enemy.startAction(AC_FALL);
			else if (enemy.left && enemy.getScreenX() < position
					|| !enemy.left
					&& enemy.getScreenX() > position + SW) {
				// -- drop when it leaves the screen
				dropEnemy(enemy);
			}
			break;
		case AC_ATTACK:
			if (isLastPhase(enemy)) {
				dropEnemy(enemy);
			}
			break;
		default:
			stepEnemyDefault(enemy);
			break;
		}

	}

	void stepFriendBullet(final Figure friend) {
		// Player projectiles strike every step, whatever their action, before they move.
		doFriendStrike(friend);
		switch (friend.action) {
		case AC_STAND:
			friend.startAction(AC_WALK);
			break;
		case AC_WALK:
			friend.x += friend.race.dx_walk * (friend.left ? -1 : 1);
			// Amazon arrows move 20 vertically per step. The sign depends on their y relative to
			// the player's.
			if (friend.race == r_amazon_arrow) {
				int speed = 20;
				if (friend.y < player.y - player.race.sizey / 2)
					speed *= -1;
				friend.y += speed;
			} else {
				friend.y += friend.race.dy_walk;
			}
			// Only shocks and amazon arrows keep flying through blocked tiles; other projectiles
			// start falling.
			if (!atAllowedPosition(friend)) {
				// shocks and amazon arrows pass through walls
				if (friend.race == r_shock) {

				} else if (friend.race == r_amazon_arrow) {

				} else
					friend.startAction(AC_FALL);
			} else if (friend.left && friend.getScreenX() < position
					|| !friend.left
					&& friend.getScreenX() > position + SW) {
				// -- drop when it leaves the screen
				dropFriend(friend);
			}
			break;
		case AC_ATTACK:
			friend.startAction(AC_WALK);
			break;
		default:
			stepFriendDefault(friend);
			break;
		}

	}

	void stepEnemyDefault(final Figure enemy) {
		switch (enemy.action) {
		case AC_ATTACK:
			stepAttacker(enemy);
			doEnemyStrike(enemy);
			break;
		case AC_SUFFER:
			// A wounded enemy is pushed away from the player while it is not near the right screen
			// edge. stepWalker sets AC_WALK, so the action is restored afterwards, and the enemy
			// keeps facing the player.
			if (enemy.getScreenX() - position < SW - enemy.race.sizex / 2) {
				stepWalker(enemy, enemy.x > player.x ? DI_RIGHT : DI_LEFT);
				enemy.left = enemy.x > player.x;
				enemy.action = AC_SUFFER;
			}
			if (isLastPhase(enemy))
				enemy.startAction(AC_STAND);
			break;
		case AC_FALL:
			// At the end of its fall a pickup is collected instead of dropped. A potion heals by
			// its race score, fully on easy, capped at the race maximum. Gold or diamonds add
			// their score and a floating label.
			if (isLastPhase(enemy)) {
				if (isMisc(enemy.race)) {
					final Figure misc = enemy;
					miscs.removeElement(misc);
					if (misc.race == r_potion) {
						if (difficulty == DF_EASY)
							player.life = player.race.lf_life;
						else
							player.life += misc.race.score;
						if (player.life > player.race.lf_life)
							player.life = player.race.lf_life;
					} else {
						score += misc.race.score;
						points.addElement(new int[] {
								misc.getScreenX(),
								misc.getScreenY() - misc.race.sizey
										- misc.getScreenZ() + levelVerticalOffset,
								misc.race.score });
					}
				} else {
					dropEnemy(enemy);
				}
			} else
				stepFaller(enemy);
			break;
		}
	}

	/**
	 * Shocks and amazon arrows go back to walking after a fall or hit, so they last until they
	 * leave the screen.
	 */
	void stepFriendDefault(final Figure friend) {
		switch (friend.action) {
		case AC_ATTACK:
			stepAttacker(friend);
			doFriendStrike(friend);
			break;
		case AC_FALL:
			if (isLastPhase(friend)) {
				if (friend.race == r_shock || friend.race == r_amazon_arrow) {
					friend.startAction(AC_WALK);
				} else
					dropFriend(friend);
			} else
				stepFaller(friend);
			break;
		case AC_SUFFER:
			if (isLastPhase(friend)) {
				if (friend.race == r_shock || friend.race == r_amazon_arrow)
					friend.startAction(AC_WALK);
				else
					friend.startAction(AC_STAND);
			}
			break;
		}

	}

	/**
	 * Floating applies only while walking or standing. z becomes altitude plus five times the
	 * table value, and floatshift staggers figures along the table.
	 */
	void stepFloater(final Figure floater) {
		if (AC_WALK == floater.action || AC_STAND == floater.action) {
			final int length = Race.FLOATARR.length;
			final int y = Race.FLOATARR[(this.floatphase + floater.floatshift)
					% length];
			floater.z = floater.race.altitude + y * 5;
		}
	}

	/**
	 * Pickups change z by dz_walk times dz, and dz flips sign beyond 0 or 100. A pickup starts
	 * falling once the player comes within 88, and stepEnemyDefault finishes the collection.
	 */
	void stepMisc(final Figure misc) {
		if (misc.action != AC_WALK && misc.action != AC_STAND)
			stepEnemyDefault(misc);
		else {
			misc.z += misc.race.dz_walk * misc.dz;
			if (misc.z > 100 || misc.z < 0) {
				misc.dz *= -1;
			}

			if (misc.distFrom(player.x, player.y) < 88)
				misc.startAction(AC_FALL);
		}
	}

	/**
	 * Band enemies claim a slot around the player through findPlace. Within attack range, only
	 * enemies on the side slots may attack, with a pc_attack percent chance per step; the others
	 * drift. Outside the range they walk toward their slot.
	 */
	void stepEnemyBand(final Figure enemy) {
		switch (enemy.action) {
		case AC_STAND:
		case AC_WALK:
			final int i = findPlace(enemy);
			// With no boss present, a side enemy that the player faces becomes the one whose life
			// bar is shown.
			if (null == boss
					&& (DI_LEFT == i && player.left || DI_RIGHT == i
							&& !player.left)) {
				this.scoreenemy = enemy;
			}
			if (enemy.race.ds_attack > enemy.distFrom(player.x, player.y)) {
				if (DI_LEFT == i || DI_RIGHT == i) {
					if (rand(100) < enemy.race.pc_attack) {
						enemy.startAction(AC_ATTACK);
						// Stepping again lets the attack's first step happen in this frame.
						stepEnemy(enemy);
					} else if (AC_WALK == enemy.action)
						stepRandom(enemy, i);

				} else {
					if (AC_WALK == enemy.action)
						stepRandom(enemy, i);
				}
			} else
			{
				// -- moving towards allowed positions
				final int y = player.y + DY_PLACE[i] * enemy.race.ds_place;
				// A slot index of 0 points at the player's own position.
				final int x = player.x + DX_PLACE[i] * enemy.race.ds_place;
				stepWalkTowards(enemy, x, y);
			}
			break;
		default:
			stepEnemyDefault(enemy);
		}
		enemy.left = player.x < enemy.x;
	}

	/**
	 * With a mobility percent chance, the enemy steps toward its slot's y and an x near its own;
	 * otherwise it stands.
	 */
	private void stepRandom(final Figure enemy, final int i) {
		if (rand(100) < enemy.race.mobility) {
			final int y = player.y + DY_PLACE[i] * enemy.race.ds_place;
			stepWalkTowards(enemy,
					enemy.x + enemy.race.dx_walk + (player.x < enemy.x ? 1 : -1), y);
		} else
			enemy.startAction(AC_STAND);
	}

	/**
	 * Archers first line up within their own height of the player's y, then close horizontally to
	 * ds_attack, and only then may attack.
	 */
	void stepEnemyArcher(final Figure enemy) {
		switch (enemy.action) {
		case AC_STAND:
		case AC_WALK:
			if (Math.abs(enemy.y - player.y) > enemy.race.sizey) {
				stepWalker(enemy, enemy.y < player.y ? DI_DOWN : DI_UP);
			} else if (Math.abs(enemy.x - player.x) > enemy.race.ds_attack) {
				stepWalker(enemy, enemy.x < player.x ? DI_RIGHT : DI_LEFT);
			} else if (rand(100) < enemy.race.pc_attack) {
				enemy.left = player.x < enemy.x;
				enemy.startAction(AC_ATTACK);
			} else {
				enemy.startAction(AC_STAND);
			}
			break;
		case AC_ATTACK:
			if (isLastPhase(enemy))
				enemy.startAction(AC_STAND);
			// The arrow is added on phase PH_SHOOT of the attack, starting half a body ahead of
			// the archer.
			if (PH_SHOOT == enemy.phase) {
				// -- add arrow
				final Figure arrow = createEnemy(
						enemy.getScreenX() + enemy.race.sizex / 2 * (enemy.left ? -1 : 1),
						enemy.getScreenY(), r_arrow);
				arrow.left = player.x < arrow.x;
				enemies.addElement(arrow);
			}
			break;
		default:
			stepEnemyDefault(enemy);
			break;
		}
		enemy.left = player.x < enemy.x;
	}

	/**
	 * Contact damage lands whenever the player is in range, except while the player is already
	 * suffering or in the special. That leaves those frames untouched.
	 */
	void doEnemyStrike(final Figure enemy) {
		if (enemy.race.ds_attack >= enemy.distFrom(player.x, player.y)) {
			if (player.action == AC_SUFFER || player.action == AC_SPECIAL)
				return;
			hurtPlayer(enemy.race.lf_strike, true, enemy);
		}
	}

	/**
	 * Hits each enemy ahead of the projectile and within its range. Suffering or falling enemies
	 * are skipped, so one projectile cannot hit the same enemy again until it recovers. In the XOR
	 * check, flying right with the enemy at a larger x gives true XOR false, which counts as a
	 * hit. Bosses take half damage.
	 */
	void doFriendStrike(final Figure friend) {
		for (int i = 0; i < enemies.size(); i++) {
			final Figure enemy = (Figure) enemies.elementAt(i);
			if (enemy.action == AC_SUFFER)
				continue;
			if (enemy.action == AC_FALL)
				continue;
			if (friend.race.ds_attack >= friend.distFrom(enemy.x, enemy.y)) {
				if (AC_SUFFER == enemy.action)
					continue;
				// only hit enemies in the flying direction
				if (!(friend.x <= enemy.x ^ friend.left))
					continue;
				int strike = friend.race.lf_strike;
				if (enemy == boss)
					strike /= 2;
				hurtFigure(enemy, strike, true);
			}
		}
	}

	/**
	 * Ignored during wake-up and while the player is falling. wudi sets the damage to zero, but
	 * the hit still plays. A fatal hit shows the failed sign; otherwise the player is pushed 50
	 * away from the attacker if the ground allows.
	 */
	void hurtPlayer(final int strike, final boolean jump, final Figure figure) {
		if (this.scene == SCENE_WAKEUP || player.action == AC_FALL)
			return;
		int strike2 = strike;
		if (wudi) {
			strike2 = 0;
		}
		if (hurtFigure(this.player, strike2, jump)) {
			startSign(T_FAILED);
		} else if (figure != null) {
			final int dx = 50 * (player.x > figure.x ? 1 : -1);
			tryMoveBy(player, dx, 0);
		}

	}

	/**
	 * Returns true when life reaches zero or below and the figure starts falling. A non-fatal hit
	 * plays the suffer animation only when jump is set.
	 */
	boolean hurtFigure(final Figure figure, final int strike, final boolean jump) {
		figure.life -= strike;
		if (0 < figure.life) {
			if (jump) {
				figure.startAction(AC_SUFFER);
			}
			return false;
		}
		figure.startAction(AC_FALL);
		return true;
	}

	int distPlace(final Figure enemy, final int i) {
		return enemy.distFrom(player.x + DX_PLACE[i] * enemy.race.ds_place,
				player.y + DY_PLACE[i] * enemy.race.ds_place);
	}

	/**
	 * Claims slot i unless another figure holds it and is nearer the slot's point. Returns i on
	 * success and 0 on refusal. The figure is first cleared from any other slot it held, so a
	 * refused figure holds none.
	 */
	int tryPlace(final Figure enemy, final int i) {
		final Figure other = places[i];
		if (other != enemy) {
			clearFromPlaces(enemy);
			if (other != null) {
				if (distPlace(other, i) < distPlace(enemy, i)) {
					return 0;
				}
				places[i] = enemy;
			}
		}
		places[i] = enemy;
		return i;
	}

	void clearFromPlaces(final Figure enemy) {
		for (int i = 1; i <= 9; i++) {
			if (places[i] == enemy) {
				places[i] = null;
			}
		}
	}

	/**
	 * Tries the slot on the enemy's own side first. A refusal means someone holds that slot, so
	 * the lookup below is not null. The enemy then takes a diagonal above or below that holder: on
	 * its own side if the opposite side slot is taken, otherwise on the opposite side.
	 */
	int findPlace(final Figure enemy) {
		final boolean left = enemy.x < player.x;
		int q = tryPlace(enemy, left ? DI_LEFT : DI_RIGHT);
		if (0 < q) {
			return q;
		}
		final boolean above = enemy.y < places[left ? DI_LEFT : DI_RIGHT].y;
		if (places[left ? DI_RIGHT : DI_LEFT] != null) {
			return tryPlace(enemy, left ? (above ? 7 : 1)
					: (above ? 9 : 3));
		}
		return tryPlace(enemy, left ? (above ? 9 : 3)
				: (above ? 7 : 1));
	}

	boolean isMonster(final Race race) {
		return !(isMisc(race) || isBullet(race));
	}

	/**
	 * Removes an enemy, replaces the shown life bar if it was this enemy's, and clears the boss.
	 * Only monsters free their slot, count for 'k' events, add score and spawn a label above their
	 * head.
	 */
	void dropEnemy(final Figure enemy) {
		enemies.removeElement(enemy);
		if (scoreenemy == enemy) {
			scoreenemy = null;
			this.scoreenemy = getScoreEnemy();
		}
		if (boss == enemy)
			boss = null;
		if (isMonster(enemy.race)) {
			clearFromPlaces(enemy);
			this.enemiesbeaten++;
			this.score += enemy.race.score;
			this.points
					.addElement(new int[] {
							enemy.getScreenX(),
							enemy.getScreenY() + levelVerticalOffset
									- enemy.race.sizey - enemy.getScreenZ(),
							enemy.race.score });
		}
	}

	void dropFriend(final Figure friend) {
		friends.removeElement(friend);
	}

	/**
	 * The left soft key opens the shop and the right one pauses. Otherwise events run until one
	 * must wait, the figures step, and the gesture, go, float and sign counters advance.
	 */
	void stepGame() {
		if (softPressed(LEFT_SOFT_OK)) {
			setScene(SCENE_GAMEBUY);
		} else if (softPressed(!LEFT_SOFT_OK)) {
			startMenu(ME_PAUSE);
		} else {
			while (processEvent()) {
			}
			stepFigures();
			this.gesture_phase += 2;
			if (0 < this.gophase)
				this.gophase--;
			this.floatphase = (this.floatphase + 1) % Race.FLOATARR.length;
			stepSign();
		}
	}

	/**
	 * The player steps first so enemies react to its new position. The lists are walked backwards
	 * because stepping may remove the current entry.
	 */
	void stepFigures() {
		stepPlayer();

		phaseActor(this.player);

		final int x = this.player.getScreenX();
		// Two easing moves, each closing a fifth of the gap: first toward the view that puts the
		// player PUSH from the right side, then toward PUSH from the left. If SW were 176, with
		// position 0 and the player at 300, the first adds 204 / 5 = 40 and the second (220 - 40)
		// / 5 = 36, giving 76.
		this.position += (x + PUSH - SW - this.position) / 5;
		this.position += (x - PUSH - this.position) / 5;
		// Clamped to the level, then to the script's window. between swaps bounds that are given
		// in reverse.
		this.position = between(this.position, 0, this.levelwidth - SW);
		this.position = between(this.position, this.position_min,
				this.position_max - SW);
		if (this.position < 0)
			this.position = 0;
		// Bosses, and any octopus, are stepped through stepBoss.
		for (int i = enemies.size() - 1; 0 <= i; i--) {
			final Figure enemy = getEnemy(i);
			if (boss == enemy || enemy.race == r_octopus)
				stepBoss(enemy);
			else
				stepEnemy(enemy);
			phaseActor(enemy);
		}

		for (int i = miscs.size() - 1; 0 <= i; i--) {
			final Figure misc = (Figure) miscs.elementAt(i);
			stepMisc(misc);
			phaseActor(misc);
		}

		// Only projectile friends are stepped; the others just float and animate.
		for (int i = friends.size() - 1; 0 <= i; i--) {
			final Figure friend = (Figure) friends.elementAt(i);
			if (isBullet(friend.race))
				stepFriendBullet(friend);
			if (friend.race.isfloating)
				stepFloater(friend);
			phaseActor(friend);
		}
	}

	/**
	 * Counts up each step from 1 until GO_PERIOD * 3 + 3 = 15, then ends the sign. Only the
	 * completion sign, and only during play, leads anywhere: to the next level, or to the win
	 * scene after endLevel.
	 */
	void stepSign() {
		if (0 == this.signphase)
			return;
		if (++this.signphase >= GO_PERIOD * 3 + 3) {
			this.signphase = 0;
			if (this.scene == SCENE_GAME) {
				switch (this.signindex) {
				case T_COMPLETE:
					if (this.level < endLevel)
						startGame(nextLevel(level), score, difficulty);
					else {
						setScene(-100);
					}
				}
			}
		}

	}

	/* -------------------------- game loop --------------------------- */

	public void start() {
		new Thread(this).start();
	}

	/**
	 * Initialises once, then loops one frame at a time until stop clears isRunning or the sleep is
	 * interrupted.
	 */
	public void run() {
		if (!isInited && !init())
			return;

		isRunning = true;
		long time = System.currentTimeMillis();
		while (isRunning) {
			time = System.currentTimeMillis();
			handler();
			repaint();
			serviceRepaints();
			if (wudi) {
				wudi_endTime = System.currentTimeMillis();
				if (wudi_endTime - wudi_startTime >= 2 * 60 * 1000) {
					wudi = false;
				}
			}
			// Sleeps the rest of the 66 ms frame. A frame that took 20 ms sleeps 46, and an
			// overrun still sleeps 1.
			long delay = FRAME_TIME - (System.currentTimeMillis() - time);
			if (delay < 1)
				delay = 1;
			try {
				Thread.sleep(delay);
			} catch (InterruptedException ie) {
				break;
			}
		}
		this.stop();
	}

	public void stop() {
		isRunning = false;
		AudioPlayer.getInstance().stop();
	}

	protected void showNotify() {
		this.isPaused = false;

	}

	/**
	 * Being hidden mid-game opens the pause menu and silences audio, and handler keeps the music
	 * off while isPaused is set.
	 */
	protected void hideNotify() {
		this.isPaused = true;
		if (this.scene == SCENE_GAME) {
			startMenu(ME_PAUSE);
		}
		AudioPlayer.getInstance().stop();
	}

	/**
	 * One frame of input and logic. Press bits are latched, the dialog page is chosen and the
	 * scene's step method runs. Then the latches are cleared and the scene's music is started or
	 * stopped.
	 */
	private void handler() {
		// latch the pressed bit into bit 2
		for (int i = 0; i < MY_KEY_SZAM; i++)
			this.keypressed[i] += (this.keypressed[i] & 1) << 2;

		System.out.println("scene = " + scene);
		// Up shows page 0 of the open dialog, and down shows page 1 when there is one.
		if (showMessage) {
			if (this.keypressed[MY_KEY_UP] > this.key_was_pressed) {
				showMessageIndex = 0;
			}
			if (this.keypressed[MY_KEY_DOWN] > this.key_was_pressed) {
				showMessageIndex = SMSMessage.length == 1 ? 0 : 1;
			}
		}

		if (scene == -100) {
			stepGameWin();
		} else if (scene == SCENE_GAME) {
			this.stepGame();
		} else if (SCENE_MENU != this.scene && SCENE_PAUSE != this.scene) {
			if (SCENE_TEXT == scene) {
				stepText();
			} else if (SCENE_SELECT == scene) {
				stepSelect();
			} else if (scene == SCENE_DIED) {
				stepDied();
			} else if (scene == SCENE_WAKEUP) {
				stepWakeUp();
			} else if (scene == SCENE_GAMEOVER) {
				stepGameOver();
			} else if (scene == SCENE_STORY) {
				stepStory();
			} else if (scene == SCENE_HIGHSCORE) {
				stepHighScore();
			} else if (scene == SCENE_CONGRATULATION) {
				stepCongratulation();
			} else if (SCENE_SPLASH == this.scene) {
				stepSplash();
			} else if (SCENE_GAMEBUY == this.scene) {
				stepGameBuy();
			}
		} else {
			this.stepMenu();
		}

		// clear the latched presses
		for (int i = 0; i < MY_KEY_SZAM; i++) {
			// Values above 3 keep only bit 1, and the others keep bits 0 and 1. So a value of 1 is
			// 5 during the step and 0 afterwards, and a value of 3 is 7 during the step and 2
			// afterwards.
			if (this.keypressed[i] > 3)
				this.keypressed[i] &= 2;
			else
				this.keypressed[i] &= 3;
		}
		// Game music while playing, win music on the congratulation screen and menu music
		// otherwise. There is no music on the splash, while hidden, or with sound off.
		if (sound && SCENE_SPLASH != scene && !isPaused) {
			if (SCENE_GAME == this.scene) {
				AudioPlayer.getInstance().start(AudioPlayer.SOUND_GAME);
			} else if (SCENE_CONGRATULATION == scene) {
				AudioPlayer.getInstance().start(AudioPlayer.SOUND_WIN);
			} else {
				AudioPlayer.getInstance().start(AudioPlayer.SOUND_MENU);
			}
		} else {
			AudioPlayer.getInstance().stop();
		}
	}

	/**
	 * Works in two stages. Without a dialog, key slots 0 and 1 move through the list with
	 * wrap-around, and slot 4 or the left soft key opens that item's dialog. With a dialog,
	 * confirming calls sendSMS and applies the item only on success; the right soft key leaves.
	 */
	private void stepGameBuy() {
		if (showMessage) {
			if (this.keypressed[4] > this.key_was_pressed
					|| softPressed(LEFT_SOFT_OK)) {
				buySuccess = sendSMS();
				if (buySuccess) {
					switch (buy_itemIndex) {
					case 0:
						// 医药包
						player.life = player.race.lf_life;
						break;
					case 1:
						// 魔法水
						ability = 100;
						break;
					case 2:
						// 时光机
						if (this.level < endLevel) {
							startGame(nextLevel(level), score, difficulty);
						} else {
							setScene(-100);
						}
						break;
					case 3:
						wudi = true;
						wudi_startTime = System.currentTimeMillis();
						// 无敌
						break;
					}
					setScene(-1);
				}
			} else if (softPressed(!LEFT_SOFT_OK)) {
				showMessage = false;
				setScene(-1);
			}
		} else {
			if (this.keypressed[0] > this.key_was_pressed) {
				// Adding the length before subtracting keeps the index non-negative, so from 0 it
				// wraps to 3.
				buy_itemIndex = (buy_itemIndex + BuyItem.length - 1)
						% BuyItem.length;
			} else if (this.keypressed[1] > this.key_was_pressed) {
				buy_itemIndex = (buy_itemIndex + 1) % BuyItem.length;
			} else if (this.keypressed[4] > this.key_was_pressed
					|| softPressed(LEFT_SOFT_OK)) {
				switch (buy_itemIndex) {
				case 0:
					setShowMessage(BuyHPText);
					break;
				case 1:
					setShowMessage(BuyMPText);
					break;
				case 2:
					setShowMessage(BuyTimeMachineText);
					break;
				case 3:
					setShowMessage(BuyNoDiedText);
					break;
				}
			} else if (softPressed(!LEFT_SOFT_OK)) {
				setScene(-1);
			}
		}
	}

	/**
	 * Shows each splash image for 3 seconds, or less after a key press. Later images get a black
	 * background, and the first missing image ends the sequence.
	 */
	private void stepSplash() {
		if (splashTime == -1)
			splashTime = System.currentTimeMillis();
		if (System.currentTimeMillis() - splashTime > 3000) {
			splashTime = System.currentTimeMillis();
			splashIndex++;
			splashColor = CO_BLACK;
			i_splash = loadImage("splash" + splashIndex);
			if (i_splash == null)
				startMenu(ME_MAIN);
		}
	}

	private void stepHighScore() {
		if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
				|| softPressed(LEFT_SOFT_OK) || softPressed(!LEFT_SOFT_OK))
			startMenu(ME_MAIN);
	}

	/**
	 * The game keeps running during wake-up, and normal play resumes after 3 seconds. hurtPlayer
	 * ignores hits in this scene.
	 */
	private void stepWakeUp() {
		stepGame();
		if (System.currentTimeMillis() - wakeUpTime > 3000)
			scene = SCENE_GAME;
	}

	/**
	 * Up and down wrap around. When a dialog is open, the right soft key only closes it. Otherwise
	 * it runs the menu's right soft item: quit on the main menu, back elsewhere.
	 */
	void stepMenu() {
		final int menunum = this.activemenu.length;
		if (this.keypressed[MY_KEY_UP] > this.key_was_pressed)
			this.menuindex = (this.menuindex + menunum - 1) % menunum;
		if (this.keypressed[MY_KEY_DOWN] > this.key_was_pressed)
			this.menuindex = (this.menuindex + 1) % menunum;
		if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
				|| softPressed(LEFT_SOFT_OK)) {
			handleMenuItem(this.activemenu[this.menuindex]);
		}
		if (showMessage) {
			if (softPressed(!LEFT_SOFT_OK)) {
				showMessage = false;
			}
		} else {
			if (softPressed(!LEFT_SOFT_OK)) {
				handleMenuItem(softsForMenu(this.activemenu)[1]);
			}
		}
	}

	/**
	 * Reads the latched soft-key presses. With LEFT_SOFT_OK true, the left key answers for left
	 * and the right key for not-left.
	 */
	boolean softPressed(final boolean left) {
		if (this.keypressed[MY_KEY_LSOFT] > this.key_was_pressed
				&& left ^ !LEFT_SOFT_OK) {
			return true;
		}
		if (this.keypressed[MY_KEY_RSOFT] > this.key_was_pressed
				&& !left) {
			return true;
		}
		return false;
	}

	void handleMenuItem(final int item) {
		switch (item) {
		case T_QUIT:
			AudioPlayer.getInstance().stop();
			Main.getInstance().destroyApp(false);
			break;
		case T_BACK:
			if (SCENE_PAUSE == this.scene)
				setScene(SCENE_GAME);
			else
				startMenu(ME_MAIN);
			break;
		case T_START:
			// A saved game offers continue or new; otherwise the player goes straight to
			// difficulty.
			if (gameData != null)
				startMenu(ME_CONTINUE);
			else
				startMenu(ME_DIFF);
			break;
		case T_OPTIONS:
			startMenu(ME_OPTIONS);
			break;
		// The label shows the current state, so choosing it switches to the opposite and stores
		// the choice.
		case T_SOUND_ON:
			setSound(false);
			ME_OPTIONS[0] = T_SOUND_OFF;
			ME_PAUSE[0] = T_SOUND_OFF;
			break;
		case T_SOUND_OFF:
			setSound(true);
			ME_OPTIONS[0] = T_SOUND_ON;
			ME_PAUSE[0] = T_SOUND_ON;
			break;
		case T_ABOUT:
			startText(T_ABOUTTEXT);
			break;
		case T_HELP:
			startText(T_HELPTEXT);
			break;
		case T_MAIN:
			startMenu(ME_MAIN);
			break;
		// Picking a difficulty rescales all races before the hero is chosen.
		case T_EASY:
			this.constDiffRaces(DF_EASY);
			startPlayerScreen();
			break;
		case T_MEDIUM:
			this.constDiffRaces(DF_MEDIUM);
			startPlayerScreen();
			break;
		case T_HARD:
			this.constDiffRaces(DF_HARD);
			startPlayerScreen();
			break;
		// The first choice opens the dialog. Choosing again while it is open sends the message,
		// and only success shows the table and resets the flag.
		case T_HIGH_SCORE:
			if (showMessage)
				highScoreSuccess = sendSMS();
			if (!highScoreSuccess) {
				setShowMessage(HighScoreText);
			} else {
				startHighScore();
				highScoreSuccess = false;
			}
			break;
		// Restores hero, difficulty and level from the save. constDiffRaces must run before
		// startGame so the level spawns with scaled races.
		case T_CONTINUE_GAME:
			String name = (String) gameData[0];
			player.race = getRace(name);
			int level = ((Integer) gameData[1]).intValue();
			int score = ((Integer) gameData[2]).intValue();
			int difficulty = ((Integer) gameData[3]).intValue();
			constDiffRaces(difficulty);
			startGame(level, score, difficulty);
			break;
		case T_START_NEW:
			startMenu(ME_DIFF);
			break;
		}
	}

	/**
	 * Stored as "true" or "false", the form initSound reads.
	 */
	private void setSound(boolean sound) {
		this.sound = sound;
		rmsSetString(RMS_SOUND, this.sound + "");
	}

	/**
	 * Scrolling down stops nine lines before the end. Leaving goes to the congratulation screen
	 * after the campaign, where level is -1, and back to play otherwise.
	 */
	private void stepStory() {
		if (this.keypressed[MY_KEY_UP] > this.key_was_pressed) {
			this.textposition = this
					.between(this.textposition - 1, 0, textnumlines);
		}
		if (this.keypressed[MY_KEY_DOWN] > this.key_was_pressed) {
			this.textposition = this.between(this.textposition + 1, 0,
					textnumlines - 9);
		}
		if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
				|| softPressed(LEFT_SOFT_OK) || softPressed(!LEFT_SOFT_OK)) {
			if (level == -1)
				startCongratulation();
			else
				setScene(SCENE_GAME);
		}
	}

	void stepText() {
		if (this.keypressed[MY_KEY_UP] > this.key_was_pressed) {
			this.textposition = this
					.between(this.textposition - 1, 0, textnumlines);
		}
		if (this.keypressed[MY_KEY_DOWN] > this.key_was_pressed) {
			// A page holds TEXT_HEIGHT / (FONT_HEIGHT + 3) lines, so scrolling down stops once the
			// last line is on screen.
			this.textposition = this
					.between(this.textposition + 1, 0, textnumlines
							- TEXT_HEIGHT / (FONT_HEIGHT + 3));
		}
		if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
				|| softPressed(LEFT_SOFT_OK) || softPressed(!LEFT_SOFT_OK))
			startMenu(this.activemenu);
	}

	void stepSelect() {
		if (AC_WALK == this.player.action) {
			final int dir = (this.player.left ? -1 : 1);
			final int part = 40;
			// A walk press slides the hero off in 40-unit steps. When bossphase passes all, the
			// next or previous hero appears on the other side and slides back until bossphase
			// returns to 0. With 24-wide tiles, all is 12: thirteen steps out and twelve in.
			final int all = 10 * r_tiles.sizex * 2 / part;
			this.player.moveBy(dir * part, 0);
			this.bossphase++;
			if (all < this.bossphase) {
				this.menuindex = (this.menuindex + playerraces.size() + dir)
						% playerraces.size();
				this.player.race = (Race) playerraces.elementAt(this.menuindex);
				this.player
						.setScreenX(terrainCenter + r_tiles.sizex * 4 - dir * r_tiles.sizex
								* 2);
				this.bossphase = -all;
			} else if (0 == this.bossphase) {
				this.player.startAction(AC_STAND);
			}
		} else if (AC_STAND == this.player.action) {
			if (this.keypressed[MY_KEY_LEFT] > this.key_is__pressed) {
				this.player.left = true;
				this.player.startAction(AC_WALK);
			} else if (this.keypressed[MY_KEY_RIGHT] > this.key_is__pressed) {
				this.player.left = false;
				this.player.startAction(AC_WALK);
			} else if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
					|| softPressed(LEFT_SOFT_OK)) {
				// While a dialog is open, confirming sends the message for the first two heroes
				// and starts the game for the third. On success, sendSMS also closes the dialog.
				if (showMessage) {
					if (menuindex == 0) {
						selectSuccess[0] = sendSMS();
					} else if (menuindex == 1) {
						selectSuccess[1] = sendSMS();
					} else if (menuindex == 2) {
						showMessage = false;
						startGame(FIRST_LEVEL, 0, difficulty);
					}
				} else {
					// The first two heroes need one successful message, kept in selectSuccess. The
					// third always shows its dialog first, and unlocked heroes start at once.
					if (menuindex == 0 && selectSuccess[0] == false) {
						setShowMessage(SelectHeroPalText);
					} else if (menuindex == 1 && selectSuccess[1] == false) {
						setShowMessage(SelectHeroAmaText);
					} else if (menuindex == 2) {
						setShowMessage(SelectHeroMagicText);
					} else {
						startGame(FIRST_LEVEL, 0, difficulty);
					}
				}
			} else if (softPressed(!LEFT_SOFT_OK)) {
				if (showMessage) {
					showMessage = false;
				} else {
					startMenu(ME_MAIN);
				}
			}
		}

		phaseActor(this.player);
	}

	/**
	 * The left soft key revives at full life for cost points; the right soft key gives up.
	 */
	private void stepDied() {
		stepSign();
		if (this.keypressed[MY_KEY_LSOFT] > this.key_was_pressed) {
			player.life = player.race.lf_life;
			player.startAction(AC_STAND);
			scene = SCENE_WAKEUP;
			score -= cost;
			wakeUpTime = System.currentTimeMillis();
		} else if (this.keypressed[MY_KEY_RSOFT] > this.key_was_pressed) {
			startGameOver();
		}
	}

	/**
	 * Losing deletes the save, so the run cannot be continued.
	 */
	private void startGameOver() {
		gameData = null;
		saveGameData(gameData);
		gameOverTime = System.currentTimeMillis();
		setScene(SCENE_GAMEOVER);
	}

	/**
	 * The game-over dialog opens after 2 seconds. Key slot 5 sends the revive message and, on
	 * success, returns to play through wake-up with no score cost. Slot 6 sends the upload message
	 * and, on success, records the score.
	 */
	private void stepGameOver() {
		if (showMessage) {
			if (this.keypressed[5] > this.key_was_pressed) {
				lifeSuccess = sendSMS();
				if (lifeSuccess) {
					player.life = player.race.lf_life;
					player.startAction(AC_STAND);
					scene = SCENE_WAKEUP;
					wakeUpTime = System.currentTimeMillis();
				}
			}
			else if (this.keypressed[6] > this.key_was_pressed)  {
				highScoreSuccess = sendSMS();
				if (highScoreSuccess) {
					startHighScore(getName(player.race), new Integer(this.score));
				}
			}
		 }
		else if (System.currentTimeMillis() - gameOverTime > 2000L)
			setShowMessage(DiedScoreText);
	}

	private void startCongratulation() {
		congratulationText = getCongratulationText(unlockedRace);
		scene = SCENE_CONGRATULATION;
	}

	private void stepCongratulation() {
		if (this.keypressed[MY_KEY_FIRE] > this.key_was_pressed
				|| softPressed(LEFT_SOFT_OK) || softPressed(!LEFT_SOFT_OK)) {
			startHighScore(getName(player.race), new Integer(this.score));
		}
	}

	private void startHighScore() {
		setTile(menulevel, MENU_TILE);
		scene = SCENE_HIGHSCORE;
	}

	/**
	 * Keeps one record per name with its best score, then sorts, saves and shows the table. A name
	 * scoring 900 replaces its stored 700; a lower score changes nothing.
	 */
	private void startHighScore(final String name, final Integer score) {
		int i;
		for (i = 0; i < highScores.size(); i++)
			if (((String) ((Object[]) highScores.elementAt(i))[0]).equals(name))
				break;
		if (i < highScores.size()) {
			Object[] rec = (Object[]) highScores.elementAt(i);
			Integer s = (Integer) rec[1];
			if (score.intValue() > s.intValue())
				rec[1] = score;
		} else {
			Object[] rec = new Object[] { name, score };
			highScores.addElement(rec);
		}
		sortHighScores();
		saveHighScores();
		setTile(menulevel, MENU_TILE);
		scene = SCENE_HIGHSCORE;
	}

	/**
	 * Insertion sort into a new Vector, highest first. The break needs a strictly greater score,
	 * so equal scores keep their earlier order.
	 */
	private void sortHighScores() {
		Vector tmp = new Vector();
		int i, j;
		for (i = 0; i < highScores.size(); i++) {
			Object[] rec1 = (Object[]) highScores.elementAt(i);
			Integer s1 = (Integer) rec1[1];
			for (j = 0; j < tmp.size(); j++) {
				Object[] rec2 = (Object[]) tmp.elementAt(j);
				Integer s2 = (Integer) rec2[1];
				if (s1.intValue() > s2.intValue())
					break;
			}
			if (j < tmp.size())
				tmp.insertElementAt(rec1, j);
			else
				tmp.addElement(rec1);
		}
		highScores = tmp;
	}

	/**
	 * Layout: an int count, then a name and score per record, as loadHighScores reads it.
	 */
	private void saveHighScores() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			DataOutputStream dout = new DataOutputStream(bo);
			int size = highScores.size();
			dout.writeInt(size);
			for (int i = 0; i < size; i++) {
				Object[] rec = (Object[]) highScores.elementAt(i);
				dout.writeUTF((String) rec[0]);
				dout.writeInt(((Integer) rec[1]).intValue());
			}
			dout.close();
		} catch (IOException e) {
		}
		rmsSet(RMS_HIGH_SCORES, bo.toByteArray());
	}

	/**
	 * Appends to the current list. A read error keeps the records read so far.
	 */
	private void loadHighScores() {
		byte[] bytes = rmsGet(RMS_HIGH_SCORES);
		if (bytes != null) {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			DataInputStream din = new DataInputStream(bi);
			try {
				int size = din.readInt();
				for (int i = 0; i < size; i++) {
					String name = din.readUTF();
					Integer score = new Integer(din.readInt());
					Object[] rec = new Object[] { name, score };
					highScores.addElement(rec);
				}
			} catch (IOException e) {
			}
		}
	}

	public void paint(final Graphics g) {
		paintOffScreen(g);
	}

	/**
	 * Before init, only a loading text is drawn. An open dialog replaces every scene, and the shop
	 * list is drawn inline here.
	 */
	private void paintOffScreen(final Graphics g) {
		this.g = g;
		if (!isInited) {
			paintRect(0, 0, SW, SH, CO_WHITE, true);
			g.setColor(CO_BLACK);
			g.setFont(FONT);
			g.drawString("l o a d i n g . . .", 88, 88 - FONT_HEIGHT,
					TOPCENTER);
			return;
		}
		paintRect(0, 0, SW, SH, CO_BLACK, true);
		if (showMessage) {
			paintMessage(g);
			return;
		}
		if (scene == SCENE_GAMEBUY) {
			for (int i = 0; i < BuyItem.length; i++) {
				if (i == buy_itemIndex)
					g.setColor(CO_RED);
				else
					g.setColor(CO_WHITE);
				g.drawString(BuyItem[i], 88, 20 + i * (FONT_HEIGHT + 10),
						TOPCENTER);
			}
			g.setColor(CO_WHITE);
			g.drawString("确定", 2, SH - 2, LEFT_SOFT_OK ? Graphics.LEFT | Graphics.BOTTOM
					: Graphics.RIGHT | Graphics.BOTTOM);
			g.drawString("返回", SW - 2, SH - 2, LEFT_SOFT_OK ? Graphics.RIGHT | Graphics.BOTTOM
					: Graphics.LEFT | Graphics.BOTTOM);
		} else if (-100 == scene) {
			paintGameWin();
		} else if (this.scene == SCENE_GAME) {
			paintGame();
		} else if (SCENE_MENU != this.scene && SCENE_PAUSE != this.scene) {
			if (SCENE_TEXT == this.scene) {
				paintText(text[this.textindex]);
			} else if (SCENE_SELECT == this.scene) {
				paintPlayerScreen();
			} else if (scene == SCENE_DIED) {
				paintDiedScreen();
			} else if (scene == SCENE_WAKEUP) {
				paintGame();
			} else if (scene == SCENE_GAMEOVER) {
				paintGameOverScreen();
			} else if (scene == SCENE_STORY) {
				paintStory();
			} else if (scene == SCENE_HIGHSCORE) {
				paintHighScore();
			} else if (scene == SCENE_CONGRATULATION) {
				paintCongratulationScreen();
			} else if (SCENE_SPLASH == this.scene) {
				paintSplash();
			}
		} else
			this.paintMenu(this.activemenu, this.menuindex);
	}

	void paintGame() {
		// Tiles are drawn in two passes with the figures between them, so tiles marked 'o' cover
		// figures.
		this.paintTerrain(this.position, false, 0);

		this.paintActors();

		this.paintTerrain(this.position, true, 0);
		this.paintPoints();

		if (2 <= gophase % GO_PERIOD)
			this.g.drawImage(this.i_go, SW - this.i_go.getWidth() - 10, 36,
					TOPLEFT);
		if (signphase > 0) {
			this.g.setColor(CO_WHITE);
			this.g.drawString(text[signindex], 88, 110, TOPCENTER);
		}

		softSprite.setFrame(0);
		softSprite.setRefPixelPosition(softRight - 20, softTop - 10);
		softSprite.setTransform(Sprite.TRANS_NONE);
		softSprite.paint(this.g);
		this.g.setClip(0, 0, SW, SH);
		g.drawString("武器库", 2, 210,
				LEFT_SOFT_OK ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void paintGameOverScreen() {
		this.paintGame();

		paintTextBox(gameOverText);
		this.paintSoft(SF_OK);
	}

	private void paintCongratulationScreen() {
		paintGame();
		this.paintTextBox(congratulationText);
		if (unlockedRace != null) {
			this.g.setClip(0, 0, SW, SH);
			Sprite sprite = getSprite(unlockedRace);
			sprite.setFrame(0);
			sprite.setTransform(Sprite.TRANS_NONE);
			// Places the unlocked hero at the top of the first empty row of getCongratulationText,
			// the fifth row of the box.
			sprite.setRefPixelPosition((SW - unlockedRace.sizex) / 2,
					(SH - congratulationText.length * MENU_ITEM_HEIGHT) / 2 + 4
							* MENU_ITEM_HEIGHT + MENU_TOP);

			sprite.paint(this.g);
		}
		this.paintSoft(SF_OK);
	}

	/**
	 * Two rows without an unlock and seven with one. The three empty rows reserve space for the
	 * hero sprite.
	 */
	private String[] getCongratulationText(Race race) {
		if (race == null) {
			return new String[] { text[T_CONGRATULATION],
					text[T_SCORE] + ' ' + Integer.toString(score) };
		}
		return new String[] { text[T_CONGRATULATION],
				text[T_SCORE] + ' ' + Integer.toString(score), text[T_UNLOCKED],
				getName(race), "", "", "" };
	}

	private void paintHighScore() {
		int n = highScores.size();
		// At most three records plus the title row.
		if (n > 3)
			n = 3;
		n++;
		paintMenuBackground(n);
		g.setFont(FONT);
		setMenuClip(n, 0);
		paintMenuItem(text[T_HIGH_SCORE], false);
		for (int i = 0; i < n - 1; i++) {
			setMenuClip(n, i + 1);
			Object[] rec = (Object[]) highScores.elementAt(i);
			paintMenuItem(rec[0] + ": " + rec[1], false);
		}
		paintSoft(SF_OK);
	}

	private void paintDiedScreen() {
		paintGame();
		paintTextBox(diedText);
		this.paintSoft(SF_YESNO);
	}

	private void paintTextBox(final String[] text) {
		paintMenuBox(text.length);
		for (int i = 0; i < text.length; i++) {
			setMenuClip(text.length, i);
			paintMenuItem(text[i], false);
		}
	}

	/**
	 * Collects every figure and sorts them so later entries are drawn on top. Each is then drawn
	 * with the frame its action and phase select.
	 */
	void paintActors() {
		this.actors.removeAllElements();
		this.actors.addElement(player);

		final int es = this.enemies.size();
		for (int n = 0; n < es; n++) {
			this.actors.addElement(this.enemies.elementAt(n));
		}

		final int ms = this.miscs.size();
		for (int n = 0; n < ms; n++) {
			this.actors.addElement(this.miscs.elementAt(n));
		}

		final int fs = this.friends.size();
		for (int n = 0; n < fs; n++) {
			this.actors.addElement(this.friends.elementAt(n));
		}

		// bounded gnome sort by depth
		final int c = 100;
		// Bounded gnome sort. A pair is swapped unless the second isBefore the first, and the
		// index steps back one after a swap. At most 101 comparisons run per frame, so a long list
		// may stay partly unsorted for that frame.
		for (int i = 0, j = 0; i < this.actors.size() - 1 && j++ <= c;)
			if (((Figure) this.actors.elementAt(i + 1))
					.isBefore((Figure) this.actors.elementAt(i)))
				i++;
			else {
				final Object figure = this.actors.elementAt(i);
				this.actors.setElementAt(this.actors.elementAt(i + 1), i);
				this.actors.setElementAt(figure, i + 1);
				i += i > 0 ? -1 : 1;
			}

		for (int i = 0; i < this.actors.size(); i++) {
			final Figure figure = (Figure) this.actors.elementAt(i);
			int q = figure.race.map[figureIndex(figure) - MP_0];
			paintFigure(figure, this.position, q / MP_MOD, q % MP_MOD);
		}
	}

	/**
	 * Clamps i into the range, swapping bounds given in reverse: between(-3, 0, 10) is 0 and
	 * between(5, 10, 0) is 5.
	 */
	int between(final int i, int min, int max) {
		if (min > max) {
			final int dum = min;
			min = max;
			max = dum;
		}
		if (i < min)
			return min;
		if (i > max)
			return max;
		return i;
	}

	void paintSplash() {
		this.paintRect(0, 0, SW, SH, this.splashColor, true);
		g.drawImage(i_splash, 88, 110, CENTER);

		// Steps the grey by 20 and reverses at the ends: 240 goes to 260, is held at 255, and the
		// step turns to -20.
		shadeColor += shadeColorBlink;
		if (shadeColor > 255) {
			shadeColor = 255;
			shadeColorBlink *= -1;
		} else if (shadeColor < 0) {
			shadeColor = 0;
			shadeColorBlink *= -1;
		}
		g.setColor(shadeColor, shadeColor, shadeColor);
		g.setFont(FONT);
		int y = SH - FONT.getHeight() - 2;
		g.drawString(text[T_PRESS_ANY_KEY], 88, y, TOPCENTER);
	}

	void paintMenu(final int[] menu, final int menuindex) {
		paintMenuBackground(menu.length);

		g.setFont(FONT);

		for (int i = 0; i < menu.length; i++) {
			setMenuClip(menu.length, i);
			paintMenuItem(text[menu[i]], i == menuindex);
		}

		paintSoft(softsForMenu(menu));
	}

	int[] softsForMenu(final int[] menu) {
		if (ME_MAIN == menu) {
			return SF_OKQUIT;
		} else
			return SF_OKBACK;
	}

	/**
	 * The background moves one unit per frame between 0 and the map width minus SW, reversing at
	 * each end. The pause menu skips it and shows only the box.
	 */
	void paintMenuBackground(int rows) {
		if (SCENE_PAUSE != scene) {
			menubgposition += menubgspeed;
			if (menubgposition >= menulevel[0].length * r_tiles.sizex - SW
					|| menubgposition <= 0)
				menubgspeed = -menubgspeed;
			paintTerrain(menubgposition, false, 0);
		}
		g.setClip(0, 0, SW, SH);

		if (i_torn_world == null)
			i_torn_world = loadImage("torn_world");
		this.g.drawImage(i_torn_world, (SW - i_torn_world.getWidth()) / 2, 20,
				TOPLEFT);

		paintFlares();
		paintMenuBox(rows);
		paintCorners();
	}

	/**
	 * Sizes the box from the clip of row 0, plus the border on each side.
	 */
	private void paintMenuBox(int rows) {
		setMenuClip(rows, 0);
		final int x = g.getClipX() - MENU_BORDER;
		final int y = g.getClipY() - MENU_BORDER;
		final int w = g.getClipWidth() + 2 * MENU_BORDER;
		final int h = rows * MENU_ITEM_HEIGHT + 2 * MENU_BORDER;

		paintRect(x, y, w, h, CO_BLACK, true);
		paintRect(x, y, w, h, CO_MENU_LIGHT, false);
		paintRect(x + 2, y + 2, w - 4, h - 4, 0x333b1d, false);
	}

	/**
	 * Adds a flare now and then, up to five at once. Each lives for seven draws, counted in f[2]:
	 * it is small for counts 0 to 3, large for 4 to 6, and then removed.
	 */
	void paintFlares() {
		if (flares.size() < 5 && rand(3) == 0) {
			int[] f = new int[] { rand(SW), MENU_TOP + rand(65), 0 };
			flares.addElement(f);
		}
		for (int i = 0; i < flares.size(); i++) {
			int[] f = (int[]) flares.elementAt(i);
			final int x = f[0];
			final int y = f[1];
			Image img = f[2] > 3 ? i_flare_large : i_flare_small;
			g.drawImage(img, x, y, CENTER);
			f[2]++;
			if (f[2] > 6) {
				flares.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Mirrors and rotates one corner image into all four corners. The bottom pair sits above the
	 * soft-key bar.
	 */
	private void initCornerSprites() {
		cornerSprites = new Sprite[4];
		for (int i = 0; i < cornerSprites.length; i++)
			cornerSprites[i] = new Sprite(i_corner);
		// topleft
		cornerSprites[0].setRefPixelPosition(0, 0);
		cornerSprites[0].setTransform(Sprite.TRANS_NONE);
		// topright
		cornerSprites[1].setRefPixelPosition(SW, 0);
		cornerSprites[1].setTransform(Sprite.TRANS_MIRROR);
		// bottomright
		cornerSprites[2].setRefPixelPosition(SW, SH - SOFT);
		cornerSprites[2].setTransform(Sprite.TRANS_ROT180);
		// bottomleft
		cornerSprites[3].setRefPixelPosition(0, SH - SOFT);
		cornerSprites[3].setTransform(Sprite.TRANS_MIRROR_ROT180);
	}

	void paintCorners() {
		this.g.setClip(0, 0, SW, SH);

		if (cornerSprites == null)
			initCornerSprites();
		for (int i = 0; i < cornerSprites.length; i++)
			cornerSprites[i].paint(g);
	}

	void paintSoft(final int[] soft) {
		paintRect(softLeft, softTop - SOFT, softRight, SOFT, CO_BLACK, true);
		g.setColor(CO_MENU_LIGHT);

		int rs = soft[1];
		int ls = soft[0];

		if (ls >= 0)
			g.drawString(text[ls], 0, SH, Graphics.LEFT | Graphics.BOTTOM);
		if (rs >= 0)
			g.drawString(text[rs], SW, SH, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Clip of one row in a block of rows centred vertically and moved down by MENU_TOP.
	 */
	void setMenuClip(final int rows, final int row) {
		g.setClip((SW - MENU_WIDTH) / 2, (SH - rows * MENU_ITEM_HEIGHT) / 2
				+ row * MENU_ITEM_HEIGHT + MENU_TOP, MENU_WIDTH,
				MENU_ITEM_HEIGHT);
	}

	void paintMenuItem(final String text, final boolean selected) {
		final int y = g.getClipY()
				+ (MENU_ITEM_HEIGHT - g.getFont().getHeight()) / 2;
		final int x = g.getClipX() + g.getClipWidth() / 2;

		g.setColor(selected ? CO_RED : CO_MENU_LIGHT);
		g.drawString(text, x, y, TOPCENTER);
	}

	/**
	 * An up arrow appears when the text is scrolled, and a down arrow when drawString2 returns a
	 * negative value.
	 */
	void paintText(final String str) {
		g.setColor(CO_MENU_LIGHT);
		this.setFont2(PortCanvas.FONT);
		final int top = SOFT;
		final int pos = drawString2(str, EDGE * 2 + 2, top, TEXT_WIDTH,
				TEXT_HEIGHT, this.textposition, false, TOPLEFT);
		this.g.setClip(0, 0, SW, SH);
		paintSoft(SF_OK);

		int startx = 88;
		int starty = top - 7;
		if (0 < this.textposition)
			paintArrow(startx, starty, DI_UP);

		startx = 88;
		starty = top + TEXT_HEIGHT + 5;
		if (pos < 0)
			paintArrow(startx, starty, DI_DOWN);
		paintCorners();
	}

	void paintStory() {
		paintText(story[storyIndex]);
	}

	/**
	 * Reuses the single soft sprite with a rotation per direction; down needs none. The reference
	 * pixel is set on every call.
	 */
	void paintArrow(final int x, final int y, final int dir) {
		int frame = 0;
		Sprite sprite = softSprite;
		if (DI_UP == dir)
			frame = Sprite.TRANS_ROT180;
		else if (DI_LEFT == dir)
			frame = Sprite.TRANS_ROT90;
		else if (DI_RIGHT == dir)
			frame = Sprite.TRANS_ROT270;
		sprite.defineReferencePixel(7, 5);
		g.setClip(0, 0, SW, SH);
		sprite.setTransform(frame);
		sprite.setRefPixelPosition(x, y);
		sprite.paint(g);
	}

	/*
	 * -------------------------------- figure holders
	 * -----------------------------------------------
	 */
	boolean tryMoveBy(final Figure figure, final int x, final int y) {
		// Moves, then undoes the move if the new position is not allowed. Returns whether the
		// figure stayed moved.
		figure.moveBy(x, y);
		if (atAllowedPosition(figure))
			return true;
		figure.moveBy(-x, -y);
		return false;
	}

	/**
	 * Always sets AC_WALK, even when blocked. Horizontal moves also turn the figure toward the
	 * move direction.
	 */
	boolean stepWalker(final Figure figure, final int pred) {
		figure.action = AC_WALK;
		switch (pred) {
		case DI_UP:
		case DI_DOWN:
			final int y = (DI_UP == pred ? -1 : 1) * figure.race.dy_walk;
			return tryMoveBy(figure, 0, y);
		case DI_LEFT:
		case DI_RIGHT:
			final boolean left = DI_LEFT == pred;
			final int x = (figure.left = left) ? -figure.race.dx_walk
					: figure.race.dx_walk;
			return tryMoveBy(figure, x, 0);
		}
		return false;
	}

	void stepWalkTowards(final Figure figure, final int x, final int y) {
		final Race race = figure.race;
		// Each axis moves by the gap clamped to the race speed. With dx_walk 8, a gap of 20 moves
		// 8 and a gap of 3 moves 3. A zero gap leaves the action unchanged.
		int xm = between(x - figure.x, -race.dx_walk, race.dx_walk);
		if (0 != xm) {
			figure.action = AC_WALK;
			tryMoveBy(figure, xm, 0);
		}
		int ym = between(y - figure.y, -race.dy_walk, race.dy_walk);
		if (0 != ym) {
			figure.action = AC_WALK;
			tryMoveBy(figure, 0, ym);
		}
	}

	/**
	 * The fall movement tables are cycled by phase and mirrored by facing. The same scheme drives
	 * stepAttacker and stepSpecial.
	 */
	void stepFaller(final Figure figure) {
		final Race race = figure.race;
		final int x = figure.phase % race.dx_fall.length;
		final int z = figure.phase % race.dz_fall.length;
		final int k = figure.left ? -1 : 1;
		tryMoveBy(figure, k * race.dx_fall[x], 0);
		figure.z += race.dz_fall[z];
	}

	void stepAttacker(final Figure figure) {
		final Race race = figure.race;
		final int x = figure.phase % race.dx_attack.length;
		final int z = figure.phase % race.dz_attack.length;
		final int k = figure.left ? -1 : 1;
		tryMoveBy(figure, k * race.dx_attack[x], 0);
		figure.z += race.dz_attack[z];

		if (isLastPhase(figure)) {
			figure.startAction(AC_STAND);
		}
	}

	void stepSpecial(final Figure figure) {
		final Race race = figure.race;
		final int x = figure.phase % race.dx_special.length;
		final int z = figure.phase % race.dz_special.length;

		final int k = figure.left ? -1 : 1;
		tryMoveBy(figure, k * race.dx_special[x], 0);
		figure.z += race.dz_special[z];
	}

	void stepBoss(final Figure enemy) {
		if (enemy.race == r_demon)
			stepBossDemon(enemy);
		else if (enemy.race == r_dragon) {
			stepBossDragon(enemy);
		} else if (enemy.race == r_ghost) {
			stepBossGhost(enemy);
		} else if (enemy.race == r_mantis) {
			stepBossMantis(enemy);
		} else if (enemy.race == r_octopus) {
			stepBossOctopus(enemy);
		}
	}

	/**
	 * The bounds are strict, so a point on the rectangle's edge counts as outside.
	 */
	private boolean isInSide(final int a, final int b, final int x,
			final int y, final int w, final int h) {
		return a > x && a < x + w && b > y && b < y + h;
	}

	/**
	 * The ghost picks a slot like band enemies but may also dash. With a pc_attack / 10 percent
	 * chance per step, it starts a special that moves ten times its walk speed toward the middle
	 * of the screen. The dash hurts on contact and ends when blocked or near a screen edge.
	 */
	private void stepBossGhost(final Figure enemy) {

		switch (enemy.action) {
		case AC_STAND:
		case AC_WALK:
			final int i = findPlace(enemy);
			if (enemy.race.ds_attack > enemy.distFrom(player.x, player.y)) {
				if (DI_LEFT == i || DI_RIGHT == i) {
					if (rand(100) < enemy.race.pc_attack)
						enemy.startAction(AC_ATTACK);
					else if (AC_WALK == enemy.action)
						stepRandom(enemy, i);
				} else {
					if (AC_WALK == enemy.action)
						stepRandom(enemy, i);

				}
			} 
			if (rand(100) < enemy.race.pc_attack / 10) {
				enemy.dx = (enemy.getScreenX() - position < 88) ? 1 : -1;
				enemy.startAction(AC_SPECIAL);
			} else
			{
				// -- moving towards allowed positions
				final int y = player.y + DY_PLACE[i] * enemy.race.ds_place;
				final int x = player.x + DX_PLACE[i] * enemy.race.ds_place;
				stepWalkTowards(enemy, x, y);
			}
			break;
		case AC_SPECIAL:
			doEnemyStrike(enemy);
			if (!tryMoveBy(enemy, enemy.race.dx_walk * 10 * enemy.dx, 0)
					|| enemy.getScreenX() - position < enemy.race.sizex / 2
					|| enemy.getScreenX() - position > SW - enemy.race.sizex / 2)
				enemy.startAction(AC_STAND);
			break;
		default:
			stepEnemyDefault(enemy);
		}
		enemy.left = player.x < enemy.x;
		
		stepFloater(enemy);
	}

	/**
	 * Its screen y is kept between SH and SH plus its height, with dy flipping at random and at
	 * each bound. At the lower bound it reappears at a random x around the player, or at the
	 * player's x if that would be off screen.
	 */
	private void stepBossOctopus(final Figure enemy) {
		if (rand(100) < 5)// 5% to turn to move back
			enemy.dy *= -1;
		enemy.y += enemy.race.dy_walk * enemy.dy;
		if (enemy.getScreenY() < SH) {
			enemy.setScreenY(SH);
			enemy.dy = 1;
		} else if (enemy.getScreenY() > SH + enemy.race.sizey) {
			enemy.setScreenY(SH + enemy.race.sizey);
			enemy.dy = -1;
			enemy.x = player.x + 500 - rand(1000);
			if(enemy.getScreenX() < 0 || enemy.getScreenX() > SW) {
				enemy.x = player.x;
			}
			enemy.left = rand(2) == 0;
		}
		
		switch (enemy.action) {
		case AC_STAND:
		case AC_WALK:
			// Contact, with the player's screen point inside its rectangle, hurts the player and
			// pushes them 100 further. The player can hit it only while attacking, within
			// ds_attack horizontally and with the player's screen y at or below the rectangle's
			// top. Each hit pushes it 50 back, sets dy to 1 and fills the meter.
			final int y = enemy.getScreenY() - enemy.race.sizey;
			if (AC_SUFFER != player.action) {
				final int x = enemy.getScreenX() - enemy.race.sizex / 2;
				if (isInSide(player.getScreenX(), player.getScreenY(),
						x, y, enemy.race.sizex, enemy.race.sizey)) {
					enemy.startAction(AC_ATTACK);
					hurtPlayer(enemy.race.lf_strike, true, enemy);
					tryMoveBy(player, 100 * (player.x > enemy.x ? 1 : -1), 0);
				}
			}
			final boolean hitAbility = player.action == AC_ATTACK
					|| player.action == AC_SPECIAL;
			if (hitAbility
					&& Math.abs(player.x - enemy.x) < player.race.ds_attack) {
				if (player.getScreenY() >= y) {
					enemy.startAction(AC_SUFFER);
					hurtFigure(enemy, player.race.lf_strike, true);
					enemy.x += 50 * (player.x > enemy.x ? -1 : 1);
					enemy.dy = 1;
					increaseAbility();
				}
			}
			break;
		case AC_ATTACK:
			if (isLastPhase(enemy))
				enemy.startAction(AC_WALK);
			break;
		case AC_SUFFER:
			if (isLastPhase(enemy))
				enemy.startAction(AC_WALK);
			break;
		case AC_FALL:
			if (isLastPhase(enemy))
				dropEnemy(enemy);
			break;
		}
	}

	/**
	 * The dragon crosses the screen and may attack while the player is more than 88 ahead of it in
	 * its flying direction. Each attack frame adds a fireball. After a hit it goes into the
	 * special.
	 */
	private void stepBossDragon(final Figure enemy) {
		walkDragon(enemy);
		switch (enemy.action) {
		case AC_STAND:
		case AC_WALK:
			if (enemy.left) {
				if (enemy.getScreenX() - 88 > player.getScreenX())
					if (rand(100) < enemy.race.pc_attack)
						enemy.startAction(AC_ATTACK);
			} else {
				if (enemy.getScreenX() + 88 < player.getScreenX())
					if (rand(100) < enemy.race.pc_attack)
						enemy.startAction(AC_ATTACK);
			}
			break;
		case AC_ATTACK:
			if (isLastPhase(enemy))
				enemy.startAction(AC_WALK);
			Figure fire = createEnemy(enemy.getScreenX() + enemy.race.sizex / 2
					* (enemy.left ? -1 : 1), enemy.getScreenY() - 10
					- rand(10), r_demon_fireball);
			fire.left = enemy.left;
			enemies.addElement(fire);
			break;
		case AC_SUFFER:
			if (isLastPhase(enemy)) {
				enemy.startAction(AC_SPECIAL);
			}
			break;
		case AC_SPECIAL:
			break;
		default:
			stepEnemyDefault(enemy);
			break;
		}
	}

	/**
	 * On leaving the screen, the dragon turns, moves to a random y near the player and picks its
	 * next pass.
	 */
	private void walkDragon(final Figure enemy) {
		if (enemy.left) {
			if (enemy.getScreenX() + enemy.race.sizex / 2 - position < 0) {
				enemy.left = false;
				enemy.y = player.y + 250 - rand(500);
				startDragonSpecial(enemy);
			} else
				enemy.x -= enemy.race.dx_walk;
		} else {
			if (enemy.getScreenX() - enemy.race.sizex / 2 - position > SW) {
				enemy.left = true;
				enemy.y = player.y + 250 - rand(500);
				startDragonSpecial(enemy);
			} else
				enemy.x += enemy.race.dx_walk;
		}
	}

	/**
	 * 45 percent of passes start the special with a raised z, the only state in which
	 * doPlayerStrike can hit the dragon. Otherwise it keeps its race altitude.
	 */
	private void startDragonSpecial(final Figure enemy) {
		if (rand(100) < 45) {
			// go high
			enemy.startAction(AC_SPECIAL);
			enemy.z = 50 + rand(100);
		} else {
			enemy.startAction(AC_WALK);
			enemy.z = enemy.race.altitude;
		}
	}

	/**
	 * When the demon is in range and on a side slot, a pc_attack chance passes, and a second
	 * pc_attack roll then picks the special over the plain attack. With pc_attack 40, 16 percent
	 * of such steps start a special and 24 percent an attack.
	 */
	private void stepBossDemon(final Figure enemy) {
		switch (enemy.action) {
		case AC_STAND:
			final int i = findPlace(enemy);
			if (null == boss
					&& (DI_LEFT == i && player.left || DI_RIGHT == i
							&& !player.left)) {
				this.scoreenemy = enemy;
			}
			if (enemy.distFrom(player.x, player.y) < enemy.race.ds_attack) {
				if ((DI_LEFT == i || DI_RIGHT == i)
						&& rand(100) < enemy.race.pc_attack) {
					if (rand(100) < enemy.race.pc_attack)
						enemy.startAction(AC_SPECIAL);
					else
						enemy.startAction(AC_ATTACK);
				}
			} else
				enemy.startAction(AC_WALK);
			break;
		case AC_WALK:
			// Walking first lines up vertically. Once within one step, the demon closes
			// horizontally and stands when in range or blocked.
			if (stepWalker(enemy, enemy.y > player.y ? DI_UP : DI_DOWN)
					&& Math.abs(enemy.y - player.y) >= enemy.race.dy_walk)
				break;
			if (enemy.distFrom(player.x, player.y) >= enemy.race.ds_attack) {
				if (!stepWalker(enemy, enemy.x > player.x ? DI_LEFT
						: DI_RIGHT))
					enemy.startAction(AC_STAND);
			} else
				enemy.startAction(AC_STAND);
			break;
		case AC_ATTACK:
			if (isLastPhase(enemy))
				enemy.startAction(AC_STAND);

			// Every attack frame adds a fireball, but contact damage applies only within ds_place.
			if (enemy.distFrom(player.x, player.y) < enemy.race.ds_place) {
				doEnemyStrike(enemy);
			}
			Figure fire = createEnemy(enemy.getScreenX()
					+ enemy.race.sizex / 3 * (enemy.left ? -1 : 1),
					enemy.getScreenY() - enemy.race.sizey / 3 + rand(20),
					r_demon_fireball);
			fire.left = enemy.left;
			enemies.addElement(fire);
			break;
		case AC_SPECIAL:
			if (isLastPhase(enemy))
				enemy.startAction(AC_STAND);
			// Every special frame drops a rock near the player.
			Figure rock = createEnemy(player.getScreenX() + 50 - rand(100),
					player.getScreenY() + 20 - rand(40), r_rock_fall);
			rock.z -= rand(100);
			enemies.addElement(rock);
			break;
		default:
			stepEnemyDefault(enemy);
			break;
		}
		enemy.left = player.x < enemy.x;
	}

	void stepBossMantis(final Figure enemy) {
		switch (enemy.action) {
		case AC_STAND:
			enemy.left = enemy.x > player.x;
			final int i = findPlace(enemy);
			if (null == boss
					&& (DI_LEFT == i && player.left || DI_RIGHT == i
							&& !player.left)) {
				this.scoreenemy = enemy;
			}
			if (enemy.distFrom(player.x, player.y) < MANTIS_DISTANCE) {
				if (DI_LEFT == i || DI_RIGHT == i) {
					if (rand(100) < enemy.race.pc_attack)
						enemy.startAction(AC_SPECIAL);

				} else
					enemy.startAction(AC_WALK);

			} else
				enemy.startAction(AC_WALK);
			break;
		case AC_WALK:
			enemy.left = enemy.x > player.x;
			if (stepWalker(enemy, enemy.y > player.y ? DI_UP : DI_DOWN)
					&& Math.abs(enemy.y - player.y) > enemy.race.dy_walk)
				break;
			if (enemy.distFrom(player.x, player.y) >= MANTIS_DISTANCE) {
				if (!stepWalker(enemy, enemy.x > player.x ? DI_LEFT
						: DI_RIGHT))
					enemy.startAction(AC_STAND);
			} else
				enemy.startAction(AC_STAND);
			break;
		case AC_ATTACK:
			stepAttacker(enemy);
			doEnemyStrike(enemy);
			break;
		case AC_SUFFER:
			if (enemy.getScreenX() - position < SW - enemy.race.sizex / 2) {
				stepWalker(enemy, enemy.x > player.x ? DI_RIGHT : DI_LEFT);
				enemy.left = enemy.x > player.x;
				enemy.action = AC_SUFFER;

			}
			if (isLastPhase(enemy))
				enemy.startAction(AC_ATTACK);
			break;
		case AC_SPECIAL:
			stepSpecial(enemy);
			// Close to the player, the mantis lowers z by dz_walk per step and closes 20
			// vertically each step. z dropping below zero, or the last phase, turns the swoop into
			// an attack.
			if (enemy.distFrom(player.x, player.y) < MANTIS_DISTANCE / 10) {
				enemy.z -= enemy.race.dz_walk;
			}
			enemy.y += 20 * (enemy.y < player.y ? 1 : -1);
			
			if (enemy.z < 0) {
				enemy.startAction(AC_ATTACK);
			} else if (isLastPhase(enemy)) {
				bossdir = enemy.y < player.y ? DI_DOWN : DI_UP;
				bossaction = AC_WALK;
				enemy.startAction(AC_ATTACK);
			}

			break;
		default:
			stepEnemyDefault(enemy);
			break;
		}
	}

	/**
	 * Hits every enemy on the facing side within ds_attack in Manhattan distance, not suffering or
	 * falling, and low enough in z. Projectiles are hit only when mis is false. The dragon can be
	 * hit only during its special, and other enemies never during theirs. Monsters hit outside the
	 * player's special fill the meter.
	 */
	int doPlayerStrike(final boolean mis) {
		int hit = SR_MISS;
		for (int i = 0; i < enemies.size(); i++) {
			final Figure enemy = getEnemy(i);
			if (enemy.race == r_dragon && enemy.action != AC_SPECIAL)
				continue;
			if (enemy.action == AC_SPECIAL && enemy.race != r_dragon)
				continue;
			if (player.race.ds_attack >= Math.abs(player.x - enemy.x)
					+ Math.abs(player.y - enemy.y) && player.x <= enemy.x
					^ player.left && AC_SUFFER != enemy.action
					&& AC_FALL != enemy.action
					&& (isMonster(enemy.race) || isBullet(enemy.race) && !mis)
					&& enemy.getScreenZ() < player.race.sizey * 3 / 2) {
				if (player.action != AC_SPECIAL && isMonster(enemy.race)) {
					increaseAbility();
				}

				enemy.life -= this.player.race.lf_strike;
				if (0 < enemy.life) {
					enemy.startAction(AC_SUFFER);
					// Combines results so that a wound and a kill in the same swing, in either
					// order, give SR_SUFFER_FALL.
					if (SR_MISS == hit || SR_SUFFER == hit)
						hit = SR_SUFFER;
					else
						hit = SR_SUFFER_FALL;
				} else {
					enemy.startAction(AC_FALL);
					if (SR_MISS == hit || SR_FALL == hit)
						hit = SR_FALL;
					else
						hit = SR_SUFFER_FALL;
				}
			}
		}
		return hit;
	}

	private void increaseAbility() {
		ability += player.race.ability;
		if (ability > 100)
			ability = 100;
	}

	/**
	 * Animation length of the current action, or 0 for an unknown action.
	 */
	int lastPhase(final Figure figure) {
		switch (figure.action) {
		case AC_STAND:
			return figure.race.as_stand.length();
		case AC_WALK:
			return figure.race.as_walk.length();
		case AC_ATTACK:
			return figure.race.as_attack.length();
		case AC_SUFFER:
			return figure.race.as_suffer.length();
		case AC_FALL:
			return figure.race.as_fall.length();
		case AC_RUN:
			return figure.race.as_run.length();
		case AC_SPECIAL:
			return figure.race.as_special.length();
		}
		return 0;
	}

	/**
	 * True on the last frame: with a 4-frame walk, phase 3 gives 4 <= 4. A length of 0 always
	 * counts as last.
	 */
	boolean isLastPhase(final Figure figure) {
		return lastPhase(figure) <= figure.phase + 1;
	}

	void phaseActor(final Figure figure) {
		if (isLastPhase(figure)) {
			figure.phase = 0;
		} else
			figure.phase++;
	}

	/**
	 * A race with ds_place -1 never collides. Otherwise, figures closer than 100 collide.
	 */
	boolean hitFigure(final Figure figure1, final Figure figure2) {
		if (figure1 == figure2)
			return false;
		if (-1 == figure1.race.ds_place || -1 == figure2.race.ds_place)
			return false;
		return figure1.distFrom(figure2.x, figure2.y) < 100;
	}

	/**
	 * Rejects positions outside the level margins, outside the scroll window (for the player), or
	 * with a blocking tile under the centre or a quarter width to either side. Other figures may
	 * not overlap the player. For x 100, width 40 and 24-wide tiles, columns 4, 4 and 3 are
	 * checked.
	 */
	boolean atAllowedPosition(final Figure figure) {
		final int x = figure.getScreenX();
		final int y = figure.getScreenY();

		if (x < 0 + EDGE || x > levelwidth - EDGE ||
				y < 0 + EDGE
						|| y > r_tiles.sizey * this.levelmap.length - EDGE)
			return false;
		if (figure == player) {
			// The player's right limit is the window end minus EDGE, but never less than SW.
			int max = this.position_max - EDGE;
			if (max < SW)
				max = SW;
			if (x < this.position_min + EDGE || x > max)
				return false;
		}
		final int tx = x / r_tiles.sizex;
		final int ty = y / r_tiles.sizey;
		if (isBackgroundTile(levelmap[ty][tx])) {
			return false;
		}
		int last = this.levelmap[0].length - 1;
		int ntx = between((x + figure.race.sizex / 4) / r_tiles.sizex, 0, last);
		if (isBackgroundTile(this.levelmap[ty][ntx])) {
			return false;
		}
		ntx = between((x - figure.race.sizex / 4) / r_tiles.sizex, 0, last);
		if (isBackgroundTile(this.levelmap[ty][ntx])) {
			return false;
		}
		if (hitFigure(figure, player))
			return false;
		return true;
	}

	void paintFigure(final Figure figure, final int x, int i, int j) {
		// The player shows on alternate frames during wake-up. Falling figures also vanish on even
		// phases after phase 3.
		if (figure == player && scene == SCENE_WAKEUP) {
			blink = !blink;
			if (blink)
				return;
		}
		// falling figures flicker
		if (AC_FALL == figure.action && 3 < figure.phase && 0 == figure.phase % 2)
			return;
		// cutX and cutY give the sprite's top-left corner, and cutY also subtracts the figure's
		// screen z.
		int width = figure.race.sizex, height = figure.race.sizey;
		final int screenX = figure.getScreenX() - x;
		int y = figure.getScreenY() + levelVerticalOffset;
		final int cutX = screenX - width / 2;
		final int cutY = y - height - figure.getScreenZ();

		g.setClip(0, 0, SW, SH);

		if (figure.race.hasshadow) {
			paintFigureShadow = i_shadow;
			int yy = y - (figure.action == AC_FALL ? 5 : 1);
			// Wide bosses get a row of shadows across their width. Bats, pickups and arrows get
			// the smaller shadow images.
			if (figure.race == r_dragon || figure.race == r_mantis) {
				int w = paintFigureShadow.getWidth();
				int xx = cutX + w / 2;
				int ww = cutX + figure.race.sizex - w / 2;
				while (xx < ww) {
					g.drawImage(paintFigureShadow, xx, yy, CENTER);
					xx += w;
				}
			} else {
				if (figure.race == r_bat || isMisc(figure.race)) {
					paintFigureShadow = i_shadow_small;
				} else if (figure.race == r_arrow
						|| figure.race == r_amazon_arrow) {
					paintFigureShadow = i_shadow_thin;
				}
				g.drawImage(paintFigureShadow, screenX, yy, CENTER);
			}
		}
		Sprite sprite = getSprite(figure.race);
		if (figure.race == r_mantis) {
			// The mantis frame is capped at 1, and frame k + 3 is drawn over it at the same spot.
			// During its special, the wing sprite is drawn on alternate frames.
			int k = j + i * (figure.race.getImageWidth() / width);
			if (k > 1)
				k = 1;
			sprite.setFrame(k);
			sprite.setTransform(figure.left ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
			sprite.setRefPixelPosition(figure.left ? cutX + width : cutX, cutY);
			sprite.paint(g);
			sprite.setFrame(k + 3);
			sprite.paint(g);
			if (figure.action == AC_SPECIAL) {
				blink = !blink;
				if (blink) {
					Sprite wings = (Sprite) sprites.get("mantisWing");
					if (wings == null) {
						wings = new Sprite(figure.race.getImg(), width,
								height / 3);
						wings.setFrame(2);
						sprites.put("mantisWing", wings);
					}
					wings.setRefPixelPosition(figure.left ? cutX + width
							: cutX, cutY + height / 6);
					wings.setTransform(figure.left ? Sprite.TRANS_MIRROR
							: Sprite.TRANS_NONE);
					wings.paint(g);
				}
			}
		} else if (figure.race == r_ghost && figure.action == AC_SPECIAL) {
			// The dashing ghost is drawn three times, a quarter width apart.
			sprite.setFrame(i * (figure.race.getImageWidth() / width) + j);
			sprite.setTransform(figure.left ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
			int xx = figure.left ? cutX + width : cutX;
			final int k = figure.race.sizex / 4;
			sprite.setRefPixelPosition(xx - k, cutY);
			sprite.paint(g);
			sprite.setRefPixelPosition(xx + k, cutY);
			sprite.paint(g);
			sprite.setRefPixelPosition(xx, cutY);
			sprite.paint(g);
		} else {
			// The frame index is the row times the frames per image row, plus the column. With
			// five frames per row, row 2 column 3 is frame 13.
			sprite.setFrame(i * (figure.race.getImageWidth() / width) + j);
			sprite.setTransform(figure.left ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
			sprite.setRefPixelPosition(figure.left ? cutX + width : cutX, cutY);
			sprite.paint(g);
		}
		// The hero's weapon flash is drawn on the later frames of its attack, and for the knight
		// also of its special.
		if (figure == player) {
			final int shockWidth = r_shock.getImageWidth();
			final int k = figure.left ? -shockWidth / 2 : shockWidth / 5;
			int dx = screenX + k;
			if (figure.race == r_knight) {
				if ((figure.action == AC_ATTACK || figure.action == AC_SPECIAL)
						&& figure.phase > 2) {
					this.paintShock(dx, cutY);
				}
			} else if (figure.race == r_amazon) {
				if (figure.action == AC_ATTACK && figure.phase > 1) {
					this.paintShock(dx, cutY);
				}
			} else if (figure.race == r_wizard) {
				if (figure.action == AC_ATTACK && figure.phase > 2) {
					this.paintShock(dx, cutY);
				}
			}
		} else if (isMisc(figure.race)) {
			// Pickups occasionally sparkle at a random offset from their top-left corner.
			if (rand(10) == 0) {
				Image img = null;
				if (rand(2) == 0)
					img = i_flare_small;
				else
					img = i_flare_large;

				g.drawImage(img, cutX + rand(width / 2), cutY
						+ rand(height / 2), TOPLEFT);
			}
		}

	}

	/**
	 * One sprite per race, cut into frames of the race size and reused. Callers set the frame,
	 * transform and position before each paint.
	 */
	private Sprite getSprite(Race race) {
		Sprite s = (Sprite) sprites.get(race);
		if (s == null) {
			s = new Sprite(race.getImg(), race.sizex, race.sizey);
			sprites.put(race, s);
		}
		return s;
	}

	private void paintShock(int x, int y) {

		if (player.left) {
			getSprite(r_shock).setTransform(Sprite.TRANS_MIRROR);
			getSprite(r_shock).setRefPixelPosition(x + r_shock.sizex, y);
		} else {
			getSprite(r_shock).setTransform(Sprite.TRANS_NONE);
			getSprite(r_shock).setRefPixelPosition(x, y);
		}
		getSprite(r_shock).setFrame(rand(3));
		getSprite(r_shock).paint(g);
	}

	/**
	 * Caches the map and tile geometry. terrainNtiles is the number of tiles per image row, needed
	 * to find a tile's source position.
	 */
	private void setTerrain(byte[][] terrain) {
		this.terrain = terrain;
		terrainWidth = r_tiles.sizex; // x size of a tile
		terrainHeight = r_tiles.sizey; // y size of a tile
		terrainXLength = terrain[0].length; // x size
		terrainYLength = terrain.length; // y size
		terrainImage = r_tiles.getImg(); // image of tiles
		terrainNtiles = terrainImage.getWidth() / terrainWidth; // number of
																// tiles in the
																// row
		terrainCenter = (SW - terrain[0].length * r_tiles.sizex) / 2;
	}

	/**
	 * Paints the visible terrain columns. The first pass (reverse false)
	 * paints the background tiles, the second pass the overlay tiles marked
	 * 'o'; point shifts the drawing horizontally.
	 */
	private void paintTerrain(int position, final boolean reverse,
			final int point) {
		final byte[][] matrix = this.terrain;
		// Columns run from the one under the left edge to one beyond the right edge, capped at the
		// last column. With position 100 and 24-wide tiles, the first is column 4.
		int first_i = position / terrainWidth; // offset in columns
		int last_i = first_i + SW / terrainWidth + 1; // number of columns on
														// screen
		if (last_i >= terrainXLength)
			last_i = terrainXLength - 1;
		for (terrainX = first_i; terrainX <= last_i; terrainX++) {

			for (terrainY = 0; terrainY < terrainYLength; terrainY++) {
				terrainTileCode = matrix[terrainY][terrainX % terrainXLength];
				// The XOR selects the pass: reverse false draws tiles not marked 'o', and reverse
				// true draws the marked ones.
				if (((t_tiles[terrainTileCode] == 'o') ^ !reverse)) {
					terrainLeft = terrainX * terrainWidth - position + point;
					terrainTop = terrainY * terrainHeight + levelVerticalOffset;
					this.g.setClip(terrainLeft, terrainTop, terrainWidth,
							terrainHeight);
					// The clip shows one tile while the whole tile image is shifted, so code %
					// terrainNtiles picks the column and code / terrainNtiles the row. Code 13
					// with five tiles per row is column 3, row 2.
					g.drawImage(terrainImage, terrainLeft - terrainTileCode
							% terrainNtiles * terrainWidth, terrainTop
							- (terrainTileCode / terrainNtiles * terrainHeight),
							TOPLEFT);
				}

			}

		}
	}

	/**
	 * Tiles typed 'X' block movement and spawning.
	 */
	boolean isBackgroundTile(final byte q) {
		return t_tiles[q] == 'X';
	}

	/*
	 * ------------------------- interface elements -------------------------------
	 */
	void paintRect(final int x, final int y, final int width, final int height,
			final int color, final boolean fill) {
		// MIDP drawRect covers width + 1 by height + 1 pixels, so the clip is one larger to keep
		// the outline's right and bottom edges.
		this.g.setClip(x, y, width + 1, height + 1);
		this.g.setColor(color);
		if (fill)
			this.g.fillRect(x, y, width, height);
		else
			this.g.drawRect(x, y, width, height);

	}

	void paintPoints() {
		// life and ability bars
		this.paintProgress(EDGE, EDGE / 2, LIFEWIDTH, LIFEHEIGHT,
				player.life * 100 / player.race.lf_life, CO_GREEN, true);
		int mana;
		// Holding fire with a full meter shows it draining. At gesture_phase 4 it shows 100 - 400
		// / 10 = 60, and from 10 on paintProgress clamps it to 0.
		if (ability == MP_MOD)
			mana = GS_FIRE == gesture_action ? MP_MOD - gesture_phase * MP_MOD
					/ GP_SPECIAL : ability;
		else
			mana = ability;
		this.paintProgress(EDGE, EDGE + 7, LIFEWIDTH, LIFEHEIGHT,
				mana, CO_WHITE, true);
		// -- game scoreenemy points
		if (this.scoreenemy != null) {
			// The bar width is the enemy's maximum life, capped at LIFEWIDTH. The guard avoids
			// dividing by a zero maximum.
			int width = Math.min(scoreenemy.race.lf_life, LIFEWIDTH);
			int i = scoreenemy.life * 100;
			if (scoreenemy.race.lf_life != 0) {
				i /= scoreenemy.race.lf_life;
			}
			this.paintProgress(SW - EDGE - width, EDGE / 2, width,
					LIFEHEIGHT, i, CO_GREEN, false);
		} else {
			scoreenemy = getScoreEnemy();
		}
		// score
		this.g.setClip(0, 0, SW, SH);
		this.g.setFont(FONT);
		// The score is drawn in black, then in white one pixel up and left, as a shadow.
		g.setColor(CO_BLACK);
		String scoreStr = Integer.toString(score);
		int x = SW - EDGE;
		int y = EDGE + 7;
		g.drawString(scoreStr, x, y, TOPRIGHT);
		g.setColor(CO_WHITE);
		g.drawString(scoreStr, x - 1, y - 1, TOPRIGHT);
		g.setColor(0xffff00);
		int s = points.size();
		for (int i = 0; i < s; i++) {
			final int[] pts = (int[]) points.elementAt(i);
			this.g.drawString(Integer.toString(pts[2]), pts[0] - position,
					pts[1], TOPLEFT);
			// Labels rise 3 per frame and are removed once above -20.
			pts[1] -= 3;
			if (pts[1] < -20) {
				points.removeElementAt(i);
				i--;
				s = points.size();
			}
		}

	}

	/**
	 * Draws the filled part in the given colour, the rest in red, and a black outline. left puts
	 * the filled part on the left. Width 58 at 75 percent gives 43 filled.
	 */
	void paintProgress(final int x, final int y, final int width,
			final int height, int state, final int color, final boolean left) {
		final int pos = this.between(state * width / 100, 0, width);
		this.paintRect(x + (left ? pos : 0), y, width - pos, height,
				CO_RED, true);
		this.paintRect(x + (left ? 0 : width - pos), y, pos, height, color,
				true);
		this.paintRect(x, y, width, height, CO_BLACK, false);
	}

	/**
	 * Frame character of the current action at the current phase. Past the string's end it falls
	 * back to MP_0, which is map entry 0.
	 */
	char figureIndex(final Figure figure) {
		String as = figure.race.as_stand;
		switch (figure.action) {
		case AC_STAND:
			as = figure.race.as_stand;
			break;
		case AC_WALK:
			as = figure.race.as_walk;
			break;
		case AC_ATTACK:
			as = figure.race.as_attack;
			break;
		case AC_SUFFER:
			as = figure.race.as_suffer;
			break;
		case AC_FALL:
			as = figure.race.as_fall;
			break;
		case AC_RUN:
			as = figure.race.as_run;
			break;
		case AC_SPECIAL:
			as = figure.race.as_special;
			break;
		}
		return figure.phase < as.length() ? as.charAt(figure.phase) : MP_0;
	}

	/**
	 * New figures start standing, with full life, at their race altitude, facing left when at or
	 * right of the player's x. Floating races get a random table offset.
	 */
	Figure createEnemy(final int x, final int yz, final Race race) {
		final Figure enemy = new Figure(race);
		enemy.setScreenX(x);
		enemy.setScreenY(yz);
		enemy.z = race.altitude;
		enemy.life = enemy.race.lf_life;
		enemy.startAction(AC_STAND);
		enemy.left = enemy.x >= this.player.x;
		if (race.isfloating) {
			enemy.floatshift = rand(Race.FLOATARR.length);
		}
		return enemy;
	}

	/**
	 * Arrow keys and the 4 and 6 number keys both count as sides.
	 */
	boolean isSideKey(final int key, final boolean left) {
		if (left)
			return KEY_LEFT == key || KEY_NUM4 == key;
		else
			return KEY_RIGHT == key || KEY_NUM6 == key;
	}

	// gestures: a quick press-release-press of a side key starts running,
	// the fire key arms the special attack
	public void keyPressed(int key) {
		// On the splash, any key sets splashTime to 0 so the next frame moves on.
		super.keyPressed(key);
		if (SCENE_SPLASH == this.scene) {
			splashTime = 0;
			return;
		}
		// From rest, a side key starts a possible run and fire starts arming the special.
		if (GS_START == this.gesture_action) {
			if (isSideKey(key, true)) {
				this.gesture_action = GS_WALK;
				this.gesture_phase = 0;
				gesture_left = true;
				return;
			} else if (isSideKey(key, false)) {
				this.gesture_action = GS_WALK;
				this.gesture_phase = 0;
				gesture_left = false;
				return;
			} else if (KEY_FIRE == key || KEY_NUM5 == key) {
				this.gesture_action = GS_FIRE;
				this.gesture_phase = 0;
				return;
			}
		}

		// A quick second press of the same side after a quick release starts running. Any other
		// key resets the gesture.
		if (GS_STOP == this.gesture_action
				&& GP_WALK >= this.gesture_phase
				&& this.isSideKey(key, this.gesture_left)) {
			this.gesture_action = GS_RUN;
			this.gesture_phase = 0;
			return;
		}
		this.gesture_action = GS_START;
		this.gesture_phase = 0;
	}

	public void keyReleased(int key) {
		super.keyReleased(key);
		// Releasing the starting side key within two steps arms the run. Any other release resets
		// the gesture, so lifting fire cancels the special.
		if (GS_WALK == this.gesture_action
				&& this.isSideKey(key, this.gesture_left)
				&& GP_WALK >= this.gesture_phase) {
			this.gesture_action = GS_STOP;
			this.gesture_phase = 0;
			return;
		}
		this.gesture_action = GS_START;
		this.gesture_phase = 0;
	}

	/*
	 * -------------------------------- file handling methods ----------------------------------
	 */
	char[] loadTileTypes(final String path) {
		// One text line per row of tiles in the tile image, one type character per tile. The row
		// width comes from the image width divided by the tile width.
		StringBuffer str = loadFile(RESOURCES + path + ".txt");

		int xLength = r_tiles.getImg().getWidth() / r_tiles.sizex;
		int yLength = r_tiles.getImg().getHeight() / r_tiles.sizey;
		char types[] = new char[xLength * yLength];
		for (int row = 0; row < yLength; row++) {
			String line = this.readLine(str);
			for (int col = 0; col < xLength; col++) {
				types[row * xLength + col] = line.charAt(col);
			}
		}
		return types;
	}

	/**
	 * Picks the level's block between '#' marks and sets the tile set from its first letter. It
	 * then reads the enemy list up to 'T' and the trap list up to 'E', and leaves the rest as the
	 * event queue.
	 */
	boolean loadLevelScript(final int level) {
		if (level == -1)
			return false;
		StringBuffer content = loadFile(LEVELS + "script.scr");
		if (content == null)
			return false;
		String stri = content.toString();

		// Block index from the level: 11 is 0, 12 is 1, 21 is 3 and 53 is 14.
		int from = (level / 10 - 1) * 3 + level % 10 - 1;
		int pos = 0;
		for (int i = 0; i < from; i++) {
			pos = stri.indexOf('#', pos) + 1;
			if (pos < 1)
				return false;
		}
		int to = stri.indexOf('#', pos);
		if (to < 0)
			return false;
		// The block keeps its closing '#', which processEvent reads as the level-complete event.
		content = new StringBuffer(stri.substring(pos, to + 1));
		char type = readChar(content);
		String name = null;
		if (type == 'f')
			name = "forest";
		else if (type == 'v')
			name = "village";
		else if (type == 's')
			name = "ship";
		else if (type == 'c')
			name = "castle";
		else if (type == 'h')
			name = "hell";
		setTile(null, name);
		loadEnemies(content);
		loadTraps(content);
		this.levelevents = content;

		// levelevents and content are the same buffer, so this removes the 'E' that loadTraps left
		// at its front.
		readChar(content);
		return true;
	}

	/**
	 * Format: a column count byte, a skipped byte, then eight rows of tile codes.
	 */
	byte[][] loadLevelMap(final String level) {
		byte matrix[][]; // in tiles, not pxs
		String path = LEVELS + level + ".map";
		InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
		if (in == null)
			return null;

		DataInputStream f = new DataInputStream(in);
		try {
			try {
				byte xLength = f.readByte();
				// the stored height is skipped, maps always have 8 rows
				f.readByte();
				matrix = new byte[8][xLength];
				for (int i = 0; i < 8; i++)
					f.read(matrix[i]);
			} finally {
				f.close();
			}

		} catch (IOException e) {
			return null;
		}
		return matrix;
	}

	void loadEnemies(final StringBuffer content) {
		// Every character before 'T' is one enemy letter, so 'agT' defines two races, and events
		// refer to them counting from 1. An unknown letter reuses the first race.
		int count = content.toString().indexOf('T');
		this.levelraces = new Race[count];
		for (int i = 0; i < count; i++) {
			char letter = readChar(content);
			if ('a' == letter)
				this.levelraces[i] = r_archer;
			else if ('g' == letter)
				this.levelraces[i] = r_gnome;
			else if ('w' == letter)
				this.levelraces[i] = r_wolf;
			else if ('h' == letter)
				this.levelraces[i] = r_ghoul;
			else if ('y' == letter)
				this.levelraces[i] = r_gargoyle;
			else if ('B' == letter)
				this.levelraces[i] = r_beholder;
			else if ('b' == letter)
				this.levelraces[i] = r_bat;
			else if ('p' == letter)
				this.levelraces[i] = r_powerBat;
			else if ('s' == letter)
				this.levelraces[i] = r_spider;
			else if ('o' == letter)
				this.levelraces[i] = r_orc;
			else if ('d' == letter)
				this.levelraces[i] = r_demon;
			else if ('D' == letter)
				this.levelraces[i] = r_dragon;
			else if ('G' == letter)
				this.levelraces[i] = r_ghost;
			else if ('M' == letter)
				this.levelraces[i] = r_mantis;
			else if ('O' == letter)
				this.levelraces[i] = r_octopus;
			else
				this.levelraces[i] = this.levelraces[0];
			// Creating the sprites now loads their images before play starts.
			getSprite(this.levelraces[i]);
		}
	}

	void loadTraps(final StringBuffer content) {
		// Removes the 'T' left by loadEnemies.
		readChar(content);
		int count = content.toString().indexOf('E');
		this.leveltraps = new Race[count];
		for (int i = 0; i < count; i++) {
			char letter = readChar(content);
			if ('a' == letter)
				this.leveltraps[i] = r_arrow;
			else if ('s' == letter)
				this.leveltraps[i] = r_shock;
			else if ('b' == letter)
				this.leveltraps[i] = r_barrel;
			else if ('r' == letter)
				this.leveltraps[i] = r_rock;
			else if ('f' == letter)
				this.leveltraps[i] = r_fireball;

			else
				this.leveltraps[i] = r_rock;
			getSprite(this.leveltraps[i]);
		}
		getSprite(r_potion);
		getSprite(r_gold);
		getSprite(r_daimond);

	}

	/**
	 * Consumes the leading digits and parses them: "12r3" yields 12 and leaves "r3".
	 */
	private int readInt(StringBuffer content) {
		tmpBuf.setLength(0);
		for (int i = 0, q = content.length(); i < q; i++) {
			char ch = content.charAt(i);
			if (!Character.isDigit(ch))
				break;
			tmpBuf.append(ch);
		}
		content.delete(0, tmpBuf.length());
		return Integer.parseInt(tmpBuf.toString());
	}

	/**
	 * Runs the next event and returns true when it completes. stepGame calls it until one returns
	 * false, so one frame may run several events. An event that must wait is put back intact,
	 * number included, which stops the loop.
	 */
	boolean processEvent() {
		if (0 == levelevents.length())
			return false;
		boolean done = true;
		char type = readChar(levelevents);
		int q;
		// 'r' sets the right scroll limit, in tiles.
		if (type == 'r') {
			q = readInt(levelevents);
			this.position_max = q * r_tiles.sizex;
		} else if (type == 'l') {
			q = readInt(levelevents);
			q = q * r_tiles.sizex;
			if (q > position - SW / 2)
				q = position - SW / 2;
			this.position_min = q;
			for (int i = 0; i < miscs.size(); i++)
				if (((Figure) miscs.elementAt(i)).getScreenX() < q) {
					miscs.removeElementAt(i);
					i--;
				}

		} else if (type == 'G') {
			this.gophase = GO_PERIOD * 3;
		} 

		else if (type == 'w') {
			// 'w' waits until the player reaches the given column.
			q = readInt(levelevents);
			done = player.getScreenX() >= q * r_tiles.sizex;
			if (!done)
				levelevents.insert(0, Integer.toString(q));
		} else if (type == 'p' || type == 'g' || type == 'd') {
			q = readInt(levelevents);
			int y = q * r_tiles.sizey;
			int x = position + (SW / r_tiles.sizex + 1) * r_tiles.sizex;
			if (x >= levelmap[0].length * r_tiles.sizex) {
				x = (levelmap[0].length - 1) * r_tiles.sizex;
			}
			y = getFreeYPosition(type, x, y);
			Race race = r_potion;
			if (type == 'g') {
				race = r_gold;
			} else if (type == 'd') {
				race = r_daimond;
			}
			final Figure enemy = createEnemy(x, y, race);
			enemy.z = rand(100);
			miscs.addElement(enemy);
		}

		else if (type == 'e' || type == 'b' || type == 't') {
			// 'e', 'b' and 't' spawn enemy, boss or trap number n from the level lists. It appears
			// just outside the view on the right for 'r' and on the left otherwise, at the given
			// row. 'b' also makes it the boss with the shown life bar. For example, "e2r5" spawns
			// the second enemy race on the right at row 5.
			Race race;
			if (type == 't') {
				race = leveltraps[readInt(levelevents) - 1];
			} else {
				race = levelraces[readInt(levelevents) - 1];
			}
			char side = readChar(levelevents);
			int y = (readInt(levelevents) * r_tiles.sizey
					+ r_tiles.sizey / 2);
			int x = this.position - r_tiles.sizex / 2;
			if (x < 0)
				x = r_tiles.sizex;
			if ('r' == side) {
				x = this.position + (SW / r_tiles.sizex + 1) * r_tiles.sizex;
				if (x >= (levelmap[0].length - 1) * r_tiles.sizex)
					x = (levelmap[0].length - 2) * r_tiles.sizex;
			}

			y = getFreeYPosition(type, x, y);
			final Figure enemy = createEnemy(x, y, race);
			enemies.addElement(enemy);
			if (1 == enemies.size() && isMisc(race))
				this.scoreenemy = enemy;
			if (type == 'b') {
				boss = enemy;
				this.scoreenemy = boss;
			}
		} else if (type == 'k') {
			// 'k' waits until that many monsters have been removed, then subtracts them from the
			// count.
			q = readInt(levelevents);
			done = q <= enemiesbeaten;
			if (done)
				enemiesbeaten -= q;
			else
				levelevents.insert(0, Integer.toString(q));
		} else if ('#' == type) {
			// '#' ends the level through the completion sign.
			if (sound)
				AudioPlayer.getInstance().start(AudioPlayer.SOUND_WIN);
			startSign(T_COMPLETE);
		} else
			done = false;
		// Unknown letters are put back too, so they stop the queue.
		if (!done)
			levelevents.insert(0, type);
		return done;
	}

	private int getFreeYPosition(char type, int x, int y) {
		int xx = x / r_tiles.sizex;
		int yy = y / r_tiles.sizey;
		// When the target tile is blocking, scans up from the bottom row to the first free tile in
		// that column. The result is the middle of the chosen row.
		if(isBackgroundTile(levelmap[yy][xx])) {
			for(yy = levelmap.length - 1; isBackgroundTile(levelmap[yy][xx]); yy--);
		}
		return yy * r_tiles.sizey + r_tiles.sizey / 2;
	}

	void paintPlayerScreen() {
		System.out.println("menuindex = " + menuindex);
		// The selection map is offset by terrainCenter, and the arrows sit two tiles to either
		// side of the hero.
		paintTerrain(0, false, terrainCenter);
		final int q = player.race.map[figureIndex(player) - MP_0];
		try {
			paintFigure(player, 0, q / MP_MOD, q % MP_MOD);
		} catch (Exception e) {
		}

		paintTerrain(0, true, terrainCenter);

		g.setClip(0, 0, SW, SH);
		int posY = player.getScreenY() - 20 + levelVerticalOffset;
		g.setClip(0, 0, SW, SH);
		final int k = 2 * r_tiles.sizex;
		paintArrow(terrainCenter + r_tiles.sizex * 4 - k, posY, DI_LEFT);
		paintArrow(terrainCenter + r_tiles.sizex * 4 + k, posY, DI_RIGHT);
		int dy = this.levelVerticalOffset;
		if (dy < 0)
			dy = 0;
		paintPlayerStats(dy);
		paintSoft(SF_OKBACK);
	}

	/**
	 * Bar values: life 100 and strike 20 give (100 + 40) * 90 / 200 = 63 percent. Walk speeds 10
	 * and 6 give 16 * 75 / 100 = 12, and ability 10 gives 35.
	 */
	void paintPlayerStats(int dy) {
		this.g.setClip(0, 0, SW, SH);
		g.setColor(CO_WHITE);
		g.setFont(FONT);
		g.drawString(getName(player.race), terrainCenter + r_tiles.sizex
				* 4, STAT_TITLE + dy, TOPCENTER);

		int start = 17;
		int offset = 70;
		int y = STAT_LINES + STAT_ITEM_HEIGHT / 2;
		int h = STAT_ITEM_HEIGHT / 3;
		int x = start;
		int anchor = Graphics.LEFT | Graphics.BASELINE;
		Race race = this.player.race;
		g.drawString(text[T_STRENGTH], x, y, anchor);
		y += STAT_ITEM_HEIGHT;
		g.drawString(text[T_SPEED], x, y, anchor);
		y += STAT_ITEM_HEIGHT;
		g.drawString(text[T_EXTRA], x, y, anchor);
		x += offset;
		y = STAT_LINES + STAT_ITEM_HEIGHT / 2 - h;
		paintProgress(x, y, offset, h, (race.lf_life + race.lf_strike * 2) * 90
				/ (P_STRENGTH), CO_GREEN, true);
		y += STAT_ITEM_HEIGHT;
		paintProgress(x, y, offset, h, (race.dx_walk + race.dy_walk) * 75
				/ (P_SPEED), CO_GREEN, true);
		y += STAT_ITEM_HEIGHT;
		paintProgress(x, y, offset, h, race.ability * 35 * 10
				/ (P_SPECIAL), CO_GREEN, true);
	}

	/**
	 * Display names come from the text table, so saved names depend on it. getRace is the inverse
	 * and returns null for any other name.
	 */
	private String getName(Race race) {
		if (r_knight == race) {
			return text[T_KNIGHT];
		} else if (r_amazon == race) {
			return text[T_AMAZON];
		} else if (r_wizard == race) {
			return text[T_WIZARD];
		} else if (race == r_unlocked_orc) {
			return text[T_RACE_ORC];
		} else if (race == r_unlocked_gnome) {
			return text[T_RACE_GNOME];
		} else if (race == r_unlocked_ghoul) {
			return text[T_RACE_GHOUL];
		} else {
			return "unknown";
		}
	}

	private Race getRace(final String name) {
		if (name.equals(text[T_RACE_ORC]))
			return r_unlocked_orc;
		if (name.equals(text[T_RACE_GNOME]))
			return r_unlocked_gnome;
		if (name.equals(text[T_RACE_GHOUL]))
			return r_unlocked_ghoul;
		if (name.equals(text[T_KNIGHT]))
			return r_knight;
		if (name.equals(text[T_AMAZON]))
			return r_amazon;
		if (name.equals(text[T_WIZARD]))
			return r_wizard;
		return null;
	}

	char readChar(final StringBuffer str) {
		final char ch = str.charAt(0);
		str.deleteCharAt(0);
		return ch;
	}

	/**
	 * Returns the text up to the first line break and removes the run of CR and LF characters that
	 * follows, so blank lines are skipped.
	 */
	String readLine(final StringBuffer str) {
		StringBuffer line = new StringBuffer();
		while (0 < str.length()) {
			char ch = str.charAt(0);
			if ('\r' == ch || '\n' == ch)
				break;
			str.deleteCharAt(0);
			line.append(ch);
		}
		// skip enters
		while (0 < str.length()) {
			char ch = str.charAt(0);
			if ('\r' != ch && '\n' != ch)
				break;
			str.deleteCharAt(0);
		}
		return line.toString();
	}

	/** Loads a resource file as text. */
	protected StringBuffer loadFile(final String path) {
		return new StringBuffer(new String(PortCanvas.loadResource(path)));
	}

	/**
	 * Loads the lines of a little-endian UTF-16 resource, skipping the byte
	 * order mark and resolving the \n and \\ escapes.
	 */
	private String[] loadText(final String path) {
		byte[] bts = PortCanvas.loadResource(path);
		// Two bytes per character, the low byte first. The first pair is skipped.
		int n = bts.length / 2;
		char sb[] = new char[n + 2];
		int br[] = new int[n + 2];
		int idx = 0, b = 0;
		br[b++] = 0;
		for (int i = 2; i < n * 2; i += 2) {
			int code = (0xff & bts[i]) + ((0xff & bts[i + 1]) << 8);
			sb[idx++] = (char) code;
			// A backslash followed by n becomes a newline, and a doubled backslash becomes one. A
			// CR LF pair is removed, and its position is recorded as the start of the next line.
			if (idx > 1) {
				if (sb[idx - 2] == '\\') {
					if (sb[idx - 1] == 'n') {
						sb[idx - 2] = '\n';
						idx--;
					} else if (sb[idx - 1] == '\\') {
						idx--;
					}
				} else if (sb[idx - 2] == '\r' && sb[idx - 1] == '\n') {
					idx -= 2;
					br[b++] = idx;
				}
			}

		}
		br[b] = idx;
		String[] lines = new String[b];
		// Line i spans br[i] up to br[i + 1]. Text A, CR, LF, B gives breaks 0, 1 and 2, and lines
		// A and B.
		for (int i = 0; i < b; i++) {
			lines[i] = "";
			for (int j = br[i]; j < br[i + 1]; j++) {
				lines[i] += "" + sb[j];
			}
		}
		return lines;

	}

	/* -------------------------------------util methods -------------------------------- */
	int nextLevel(final int l) {
		// Stages 1 to 3 advance within a chapter, stage 3 moves on to the next chapter's stage 1,
		// and after chapter 5 the result is -1. So 12 gives 13, 13 gives 21 and 53 gives -1.
		int f = l / 10;
		int h = l % 10;
		if (h < 3)
			h++;
		else {
			if (f >= 5)
				return -1;
			f++;
			h = 1;
		}
		return f * 10 + h;
	}

	/**
	 * The left soft key records the score and returns to the main menu.
	 */
	private void stepGameWin() {
		if (softPressed(LEFT_SOFT_OK)) {
			startHighScore(getName(player.race), new Integer(this.score));
			startMenu(ME_MAIN);
			setScene(SCENE_MENU);
		}
	
	}
	
	private void paintGameWin() {
		g.setColor(CO_WHITE);
		g.drawString("胜利!", 120, 160, TOPCENTER);	
		paintSoft(SF_OK);
	}

	private void paintMessageSoft(Graphics g, String leftSoft,
			String rightSoft) {
		if (leftSoft != null || !leftSoft.equals("")) {
			// Each label is drawn in black one pixel down and right, then in white, at fixed
			// positions.
			g.setColor(0, 0, 0);
			g.drawString(leftSoft, 3, 219, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString(leftSoft, 2, 218, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightSoft != null || !rightSoft.equals("")) {
			g.setColor(0, 0, 0);
			g.drawString(rightSoft, 175, 219,
					Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(255, 255, 255);
			g.drawString(rightSoft, 174, 218,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Centres a fixed-size box with a two-pixel border, then centres the current page's lines
	 * inside it.
	 */
	private void paintMessage(Graphics g) {
		int boxX = (SW - showBoxW) / 2;
		int boxY = (SH - showBoxH) / 2;

		g.setColor(CO_WHITE);
		g.fillRect(boxX, boxY, showBoxW, showBoxH);
		g.setColor(0xffff00);
		g.drawRect(boxX - 1, boxY - 1, showBoxW + 2, showBoxH + 2);
		g.drawRect(boxX - 2, boxY - 2, showBoxW + 4, showBoxH + 4);
		g.setColor(CO_BLACK);
		for (int i = 0; i < SMSMessage[showMessageIndex].length; i++)
			g.drawString(
					SMSMessage[showMessageIndex][i],
					SW / 2,
					boxY
							+ (showBoxH - showFontH
									* SMSMessage[showMessageIndex].length) / 2
							+ i * showFontH, TOPCENTER);
		paintMessageSoft(g, leftSoft, rightSoft);
	}

	private void setShowMessage(String[][][] message) {
		this.SMSMessage = (String[][]) null;
		this.SMSMessage = message[0];
		this.showMessageIndex = 0;
		this.leftSoft = message[1][0][0];
		this.rightSoft = message[1][0][1];
		this.showMessage = true;
	}

	/**
	 * Opens a text-message connection to the number from the application properties and sends the
	 * configured content. Any exception, a failed close, or a connection that never opened gives
	 * false. The dialog stays open after a failure and closes after success.
	 */
	public boolean sendSMS() {
		boolean flag = true;// 是否发送成功
		MessageConnection smsConnection = null;
		Message msg = null;
		String smsMsgNum = null, smsMsgConent = null;
		try {
			// The date read at construction chooses which pair of properties to use.
			if (year > 2007 || (year == 2007 && month >= 11 && day >= 1)) {
				smsMsgNum = ((MIDlet) Main.getInstance()).getAppProperty("SmsNum1");
				smsMsgConent = ((MIDlet) Main.getInstance())
						.getAppProperty("SmsCon1");
			} else {
				smsMsgNum = ((MIDlet) Main.getInstance()).getAppProperty("SmsNum");
				smsMsgConent = ((MIDlet) Main.getInstance())
						.getAppProperty("SmsCon");
			}

			smsMsgNum = "sms://" + smsMsgNum;
			smsConnection = (MessageConnection) Connector.open(smsMsgNum);
			msg = smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(smsMsgNum);
			((TextMessage) msg).setPayloadText(smsMsgConent);
			smsConnection.send(msg);
		} catch (Exception exception) {
			flag = false;
		}
		if (smsConnection != null) {
			try {
				smsConnection.close();
				smsConnection = null;
			} catch (Exception exception) {
				flag = false;
			}
		} else {
			flag = false;
		}

		showMessage = !flag;
		return flag;
	}
	
	private void getCurDate() {
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	
}
