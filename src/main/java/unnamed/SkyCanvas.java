/*
 * Runs a chain-collecting arcade game as a full-screen canvas, driven by one game thread and a
 * byte state code. Each tick, run() advances the logic of the current state, applies any held move
 * through processInput, repaints synchronously through flushFrame, and then sleeps for the rest of
 * frameDelay. paint() draws the screen that matches the same state code. keyPressee switches
 * states or records a move command, and handleMove turns that command into motion or into a fire
 * that feeds processTrail. Items pass between the enemies, flying, trail and fadingItems vectors,
 * so reset() must build those vectors and the sheets before any play state runs.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import src.SkyMain;

/**
 * Holds all game, menu and screen data in public fields shared by the game thread and the paint
 * and key methods. The state codes used are: 20 logo, 21 title menu, 22 in-game menu, 23 exit, 31
 * play, 32 to 35 timed effects, 36 removing all free items, 37 high scores, 38 name entry, 39
 * level pause, 40 loading, 41 to 43 help text, 44 exit prompt, 45 game over pause, and 46 the
 * player dropping off screen.
 */
public final class SkyCanvas extends FullCanvas implements Runnable
{
	/**
	 * keyPressee builds this panel for states 41 to 43. currentPage then runs from 1 to pageCount
	 * and wraps back to 1. Both start at -1 until a help screen is opened.
	 */
	public TextPanel textPanel;
	public int pageCount = -1;
	public byte currentPage = -1;

	/**
	 * Ticks between spawns: an item is spawned when frameCounter is a multiple of this. It starts
	 * at 40 and drops by 3 per level while above 15, so the sequence 40, 37, ..., 16 ends at 13.
	 */
	public int spawnInterval;
	/**
	 * Target tick length in milliseconds. run() sleeps only for whatever part of it the tick has
	 * not already used.
	 */
	public int frameDelay;
	/**
	 * Free items move only on ticks whose frameCounter is a multiple of this. It is 1 normally and
	 * 3 while the slow effect runs, which gives a third of the motion.
	 */
	public int moveInterval;
	/**
	 * Copied into each new item's speed field by spawnEnemy, and written back into all items when
	 * a slow effect is undone.
	 */
	public int itemSpeed;
	/**
	 * Pixels per player step, mirrored in player.step. The speed effect adds 2 and keeps the old
	 * value in savedSpeed.
	 */
	public int playerSpeed;
	/**
	 * Upper bounds on the 0..99 roll in spawnEnemy that choose left or right entry. Both grow per
	 * level until leftSpawnRate reaches 25.
	 */
	public byte leftSpawnRate;
	public byte rightSpawnRate;
	/**
	 * Rank shown on the level pause. stageMajor from 1 to 8 picks the label rows in
	 * stageLabelMetrics, and stageMinor from 0 to 2 shows one to three stars. encodeName appends
	 * both to a saved name.
	 */
	public byte stageMajor;
	public byte stageMinor;

	/**
	 * run() loops while running and ticks only while visible. State 23 clears both, which ends the
	 * thread and leads to notifyDestroyed.
	 */
	public boolean running = true;
	public boolean visible = true;
	/**
	 * Incremented once per tick. Spawning, movement, effect timers, blinking and the title
	 * animation all test it with modulo or compare it with movementTimeout.
	 */
	public long frameCounter;

	/**
	 * Main sprite sheet. The player, its extra frames, the rank stars, the title decorations, the
	 * exit pointer and all coloured items are clipped out of it.
	 */
	public Image items;
	public Image spriteImageAlt;
	/**
	 * Created only when the platform does not double buffer. paint() then draws into it and copies
	 * it to the screen in one step at the end.
	 */
	public Image backBuffer;

	public ClippedSprite player;
	/**
	 * Holds the item that spawnEnemy is building. Only spawnEnemy reads it.
	 */
	public Enemy newEnemy;

	/**
	 * Free items that move and can be chained. An item can also sit in trail, flying or
	 * fadingItems, and processTrail, updateFlying and spawnTargets move items between these lists.
	 */
	public Vector enemies;
	/**
	 * The chain being built. drawTrail joins these items to each other and to the player, and
	 * processTrail scores the chain once it holds targetCount items.
	 */
	public Vector trail;
	/**
	 * Star markers placed by spawnTargets or by loadSavedStage. A flying item refers to one of
	 * them by its targetIndex.
	 */
	public Vector targets;
	/**
	 * Items with a countdown. When an item's flyTimer reaches zero, updateFlying frees its target
	 * and returns the item to enemies. If flying ever holds targetCount items, processTrail awards
	 * a level bonus.
	 */
	public Vector flying;

	public Thread gameThread;
	/**
	 * Shared by every randomInt call.
	 */
	public static final Random random = new Random();

	/**
	 * moving is set by a key press and cleared on key release, show or hide. While it is set,
	 * every tick repeats handleMove with moveCommand (the game action) and movePending (the raw
	 * key code).
	 */
	public boolean moving;
	public int moveCommand;
	public int movePending;
	/**
	 * Set after the first fire of a held fire key, so holding the key does not fire again every
	 * tick. keyReleasee clears it.
	 */
	public boolean fired;

	/**
	 * baseLives is the starting count used in the life formula, lives is the current count, and
	 * maxLives is the level's ceiling that lives is refilled to after a level.
	 */
	public short baseLives;
	public short lives;
	public short maxLives;
	/**
	 * Number of stars placed and the chain length that processTrail waits for. It grows from 3 to
	 * 8 on the odd levels from 3 to 11, so it never exceeds the eight areas in spawnTargets.
	 */
	public byte targetCount;
	/**
	 * Chains still needed in this level. processTrail decrements it per scored chain and advances
	 * the level once it goes below zero.
	 */
	public byte chainsLeft;
	public int score;
	public short level;
	/**
	 * Per-colour tally of coloured items in the chain being scored, indexed by colour minus 1. It
	 * is cleared after every chain.
	 */
	public byte[] comboCount;
	/**
	 * Extra points per chained item, set to (level - 1) * 5. At level 3 that is 10.
	 */
	public int comboBonus;
	/**
	 * Lets at most one special item per chain choose an effect state, and blocks the colour-count
	 * effects when a special item was chained.
	 */
	public boolean effectTriggered;
	/**
	 * Highlighted entry. It runs 0 to 6 on the title menu and 0 to 2 on the in-game menu, and it
	 * also tells state 40 whether to start a new game or load the saved one.
	 */
	public int selectedMenu;
	public byte state;
	/**
	 * Screen height. A coloured item whose posY reaches this costs a life and is removed.
	 */
	public int bottomY;
	/**
	 * frameCounter value at which the running timed state ends. That state is an effect, the level
	 * pause or the game-over pause.
	 */
	public long movementTimeout;

	/**
	 * Each flag stays true until its state starts. The first tick in a state sets movementTimeout
	 * and clears that state's flag. Every other play state sets the flag back to true, so entering
	 * the state again restarts its timer.
	 */
	public boolean risePending;
	public boolean freezePending;
	public boolean slowPending;
	public boolean speedPending;
	public boolean levelPausePending;
	/**
	 * Values saved while the slow or speed effect runs. -1 means there is nothing to restore.
	 */
	public int savedItemSpeed;
	public int savedSpeed;
	/**
	 * frameStart is the tick's start time and frameElapsed its measured length. run() uses them to
	 * size the sleep.
	 */
	public long frameStart;
	public long frameElapsed;

	/**
	 * Fade-out animations for scored items, one per colour and size. drawFadingItems draws them
	 * using each item's fadeFrame.
	 */
	public SpriteSheet yellowPlant;
	public SpriteSheet yellowSmall;
	public SpriteSheet bluePlant;
	public SpriteSheet blueSmall;
	public SpriteSheet greenPlant;
	public SpriteSheet greenSmall;
	public SpriteSheet redPlant;
	public SpriteSheet redSmall;
	public SpriteSheet yellowBig;
	public SpriteSheet blueBig;
	public SpriteSheet greenBig;
	public SpriteSheet redBig;

	public Vector fadingItems;
	public SkyMain midlet;
	/**
	 * Flipped between 0 and 1 on every drawPlayer call, which alternates the two extra frames
	 * drawn beside the player.
	 */
	public byte blinkPhase;
	/**
	 * Holds the score and stage records. Readers walk its record enumerations and reset them
	 * afterwards, so the next read starts at the first record.
	 */
	public SaveStore saveStore;

	/**
	 * The game thread fills this in state 20 and sets it to null after the logo pause. paint()
	 * checks for that null before drawing.
	 */
	public Image[] logoFrames = new Image[4];
	public int logoIndex;

	/**
	 * Name entry data. letterGrid is 4 by 7 and holds indices 0 to 27 in row order, and only
	 * indices below 26 are drawn. typedName has three slots, with -1 meaning empty. cursorRow and
	 * cursorCol select a grid cell, and nameLength is the slot the next letter goes to.
	 */
	public byte[][] letterGrid;
	public byte[] typedName;
	public byte cursorRow;
	public byte cursorCol;
	public byte nameLength;
	/**
	 * 0 selects No and 1 selects Yes in the exit prompt.
	 */
	public byte exitChoice = 0;

	/**
	 * Player position taken when lives run out. In state 46, deathY moves up 4 per tick while the
	 * player falls.
	 */
	public int deathX;
	public int deathY;

	public Image menuTitleImg;
	public Image cloudAnimImg;
	public Image sunAnimImg;
	public Image menuFrame;
	public Image menuArrow;
	public Image backgroundImage;
	public Image labelImage;
	public Image logoImage;
	public Image letterFont;
	public Image stageImage;
	public Image stageLabelImage;
	public Image digitFont;
	public Image starImage;
	public Image dotImage;
	public Image constellationImage;
	public Image stripImage;
	public Image iconQuad1;
	public Image iconQuad2;
	public Image iconQuad3;
	public Image iconQuad4;

	/**
	 * Tables read by loadSpriteTable, with one row of four shorts per frame. Draw code clips to
	 * width [2] and height [3] and offsets the image by [0] and [1], so those two are the frame's
	 * position inside its image.
	 */
	public short[][] stageLabelMetrics;
	public short[][] dotMetrics;
	/**
	 * Filled at construction and again by loadImagesAndMetrics, so name entry can index it at any
	 * time.
	 */
	public short[][] letterMetrics = loadSpriteTable(17);
	public short[][] digitMetrics;
	public short[][] menuMetrics;
	/**
	 * One row per blinking dot on the high-score screen: a dotMetrics frame index, then x, then y.
	 */
	public short[][] dotLights;

	/**
	 * Set when a game is left through the exit prompt. paint() skips the title while menuReady is
	 * false, until the game thread has reloaded the title images.
	 */
	public boolean reloadPending;
	public boolean menuReady = true;
	public boolean loaded;
	/**
	 * startPending makes state 40 load only once per entry. keyPressee ignores confirm in state 40
	 * until loaded is true. deathPending does the same for the game-over timer.
	 */
	public boolean startPending = true;
	public boolean deathPending = false;

	private static final int STATE_EXIT = 23;
	private static final int STATE_GAME = 31;

	private static final int STATE_SPEED = 32;
	private static final int STATE_SLOW = 33;
	private static final int STATE_FREEZE = 34;
	private static final int STATE_RISE = 35;

	private static final int STATE_LEVELPAUSE = 39;
	private static final int STATE_LOADING = 40;
	private static final int STATE_HELP1 = 41;
	private static final int STATE_HELP2 = 42;
	private static final int STATE_HELP3 = 43;
	private static final int STATE_EXITCONFIRM = 44;
	private static final int STATE_DEATH = 45;


	/**
	 * Creates the back buffer if needed, queues images with ResourceLoader, opens the save store
	 * and starts the game thread in logo state 20. The thread starts before the constructor
	 * returns, so any field set after this point may already be read by run().
	 */
	public SkyCanvas(SkyMain midlet)
	{
		this.midlet = midlet;

		if (!isDoubleBuffered()) {this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());}

		// These files are only queued here. reset() later calls ResourceLoader.finishLoading, and
		// releaseResources calls unload.
		ResourceLoader.addImage("/res/b2.png");
		ResourceLoader.addImage("/res/b3.png");
		ResourceLoader.addImage("/res/g2.png");
		ResourceLoader.addImage("/res/g3.png");
		ResourceLoader.addImage("/res/r2.png");
		ResourceLoader.addImage("/res/r3.png");
		ResourceLoader.addImage("/res/y2.png");
		ResourceLoader.addImage("/res/y3.png");
		
		ResourceLoader.addImage("/res/b1.png");
		ResourceLoader.addImage("/res/g1.png");
		ResourceLoader.addImage("/res/r1.png");
		ResourceLoader.addImage("/res/y1.png");
		
		this.saveStore = new SaveStore(this);
		this.state = 20;
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}
	
	// picks one of the twelve constellation pictures and its matching background strip
	public final void loadConstellation()
	{
		// Index 1 to 6 uses the first strip and 7 to 12 the second. For example, 9 loads picture 9
		// and the second strip.
		final int index = randomInt(1, 12);
		// If a file fails to load, the caught IOException leaves any field not yet assigned with
		// its previous value.
		try
		{
			this.constellationImage = Image.createImage("/res/xingzuo/" + Integer.toString(index) + ".png");
			if (index <= 6)
			{
				this.stripImage = Image.createImage("/res/xingzuo/beijing-1.png");
				return;
			}
			this.stripImage = Image.createImage("/res/xingzuo/beijing-2.png");
		}
		catch (IOException ex) {}
	}
	
	/**
	 * Starts a fresh game. It sets the level-1 values, loads the play images, rebuilds all item
	 * lists, places the player and the first stars, and loads the fade sheets and metric tables.
	 * State 40 calls it right after releaseResources, and for a continue loadSavedStage then
	 * overwrites many of these values.
	 */
	public final void reset()
	{
		this.spawnInterval = 40;
		this.frameDelay = 100;
		this.moveInterval = 1;
		this.itemSpeed = 1;
		this.playerSpeed = 4;
		this.leftSpawnRate = 9;
		this.rightSpawnRate = 19;
		this.stageMajor = 1;
		this.stageMinor = 0; 
		this.moving = false;
		this.fired = false;
		this.baseLives = 5;
		this.lives = 5;
		this.maxLives = 5;
		this.targetCount = 3;
		this.chainsLeft = 8;
		this.score = 0;
		this.level = 1;
		this.comboCount = new byte[4];
		this.comboBonus = 0;
		this.effectTriggered = false;
		this.selectedMenu = 0;
		// The effect flags start true, so the first entry into any effect state sets its timer.
		this.risePending = true;
		this.freezePending = true;
		this.slowPending = true;
		this.speedPending = true;
		this.levelPausePending = true;
		this.savedItemSpeed = -1;
		this.savedSpeed = -1;
		
		// Any image that fails here stays as it was, which is null after releaseResources.
		try
		{
			this.items = Image.createImage("/res/sprite_1.png");
			this.spriteImageAlt = Image.createImage("/res/sprite_2.png");
			this.stageImage = Image.createImage("/res/13.png");
			this.stageLabelImage = Image.createImage("/res/14.png");
			this.starImage = Image.createImage("/res/18.png");
			this.iconQuad1 = Image.createImage("/res/aa.png");
			this.iconQuad2 = Image.createImage("/res/bb.png");
			this.iconQuad3 = Image.createImage("/res/cc.png");
			this.iconQuad4 = Image.createImage("/res/dd.png");
		}
		catch (IOException ex) {}
		
		// bottomY is taken from the current screen height on every reset.
		this.bottomY = this.getHeight();
		
		this.enemies = new Vector();
		this.trail = new Vector();
		this.targets = new Vector();
		this.flying = new Vector();
		this.fadingItems = new Vector();
		
		// initPlayer needs items from above. spawnTargets needs starImage and the fresh, empty
		// lists. This order is required.
		this.initPlayer();
		this.spawnTargets();
		
		this.greenSmall = ResourceLoader.loadSheet("/res/green_small.sfb");
		this.greenPlant = ResourceLoader.loadSheet("/res/green_plant.sfb");
		this.blueSmall = ResourceLoader.loadSheet("/res/lan_small.sfb");
		this.bluePlant = ResourceLoader.loadSheet("/res/lan_plant.sfb");
		this.redSmall = ResourceLoader.loadSheet("/res/red_small.sfb");
		this.redPlant = ResourceLoader.loadSheet("/res/red_plant.sfb");
		this.yellowSmall = ResourceLoader.loadSheet("/res/yellow_small.sfb");
		this.yellowPlant = ResourceLoader.loadSheet("/res/yellow_plant.sfb");
		this.greenBig = ResourceLoader.loadSheet("/res/green_big.sfb");
		this.blueBig = ResourceLoader.loadSheet("/res/lan_big.sfb");
		this.redBig = ResourceLoader.loadSheet("/res/red_big.sfb");
		this.yellowBig = ResourceLoader.loadSheet("/res/yellow_big.sfb");
		
		// Called after all addImage calls and sheet loads, so everything queued for this game is
		// covered.
		ResourceLoader.finishLoading();
		
		this.reloadPending = false;

		// The stage label table is reloaded here because releaseResources set it to null.
		this.stageLabelMetrics = this.loadSpriteTable(14); 
		this.loadConstellation();
		this.loadMenuImages();	
		this.loadNameGrid();
		this.loadImagesAndMetrics();
	}
	
	/**
	 * Drops the game lists, the play images, the fade sheets and several tables before reset()
	 * reloads them. items, the player, the icon images, letterMetrics, digitMetrics and dotMetrics
	 * keep their values. Any draw of the game scene between this call and reset() would find null
	 * lists.
	 */
	public final void releaseResources()
	{
		this.enemies = null;
		this.trail = null;
		this.targets = null;
		this.flying = null;
		this.fadingItems = null;
		this.spriteImageAlt = null;
		this.stageImage = null;
		this.stageLabelImage = null;
		this.starImage = null;
		ResourceLoader.unload(); 
		this.greenSmall = null;
		this.greenPlant = null;
		this.blueSmall = null;
		this.bluePlant = null;
		this.redSmall = null;
		this.redPlant = null;
		this.yellowSmall = null;
		this.yellowPlant = null;
		this.greenBig = null;
		this.blueBig = null;
		this.redBig = null;
		this.yellowBig = null;
		this.stageLabelMetrics = null;
		this.stripImage = null;
		this.constellationImage = null;
		this.backgroundImage = null;
		this.dotImage = null;
		this.letterFont = null;
		this.digitFont = null;
		this.menuFrame = null;
		this.menuArrow = null;
		this.menuMetrics = null;
	}
	
	/**
	 * Clearing moving stops a key that was held across a hide from steering the player when the
	 * canvas comes back.
	 */
	public final void showNotify()
	{
		this.moving = false;
		this.visible = true;
	}
	
	public final void hideNotify()
	{
		this.moving = false;
		this.visible = false;
	}
	
	/**
	 * Builds the player from a 12 by 22 region of items at (102, 25) and calls setAnchor(11, 11).
	 * It places the player at half the screen size, copies playerSpeed into step, and starts with
	 * drawMode 0, the mode that left moves set.
	 */
	public final void initPlayer()
	{
		final byte[][] frames = {{102, 25}};
		this.player = new ClippedSprite(this.items, 12, 22, this, frames);
		this.player.setFrames(new int[1]);
		this.player.setAnchor(11, 11);
		this.player.setScreenPosition(this.getWidth() / 2, this.getHeight() / 2);
		this.player.step = this.playerSpeed;
		this.player.drawMode = 0;
	}
	
	/**
	 * Draws every free item in list order, so later items overlap earlier ones.
	 */
	public final void drawEnemies(final Graphics graphics)
	{
		for (int i = 0; i < this.enemies.size(); ++i)
		{
			((Enemy) this.enemies.elementAt(i)).draw(graphics);
		}
	}
	
	public final void drawTargets(final Graphics graphics)
	{
		for (int i = 0; i < this.targets.size(); ++i)
		{
			((Enemy) this.targets.elementAt(i)).draw(graphics);
		}
	}
	
	// places the stars, each in a different one of eight screen areas
	public final void spawnTargets()
	{
		// Each row is xMin, xMax, yMin, yMax for one of eight screen areas. usedAreas records the
		// area indices already taken, with -1 for free slots, so no two stars share an area.
		final int[][] areas = {{30, 50, 30, 50}, {80, 95, 40, 65}, {125, 140, 35, 50}, {35, 55, 90, 115}, {110, 135, 80, 110}, {35, 50, 160, 175}, {85, 100, 125, 150}, {120, 140, 165, 175}};
		final int[] usedAreas = new int[8];
		for (int i = 0; i < usedAreas.length; ++i)
		{
			usedAreas[i] = -1;
		}
		final byte[][] starFrames = {{0, 0}, {16, 0}};
		// Items still flying go back to the free list first, because the stars they refer to by
		// index are about to be replaced.
		for (int j = 0; j < this.flying.size(); ++j)
		{
			this.enemies.addElement(this.flying.elementAt(j));
		}
		this.flying.removeAllElements();
		this.targets.removeAllElements();
		int placed = 0;
		// Each pass rolls an area and scans usedAreas. If the area is already recorded, the scan
		// stops and the roll repeats. Otherwise the scan reaches the first -1 slot, records the
		// area and places a star there. The retry needs targetCount of at most 8.
		nextTarget:
		while (placed < this.targetCount)
		{
			while (true)
			{
				final int area = randomInt(0, 7);
				for (int n = 0; n < usedAreas.length && usedAreas[n] != area; ++n)
				{
					if (usedAreas[n] == -1)
					{
						usedAreas[n] = area;
						final int x = randomInt(areas[area][0], areas[area][1]);
						final int y = randomInt(areas[area][2], areas[area][3]);
						final Enemy star = new Enemy(this.starImage, 16, 16, this, starFrames);
						star.setPosition(x, y);
						star.setFrames(new int[]{1});
						// The collision rectangle is inset 4 pixels on each side, which leaves the
						// 8 by 8 centre of the 16 by 16 star.
						star.setCollisionRect(4, 4, 8, 8);
						this.targets.addElement(star);
						++placed;
						continue nextTarget;
					}
				}
			}
		}
	}
	
	/**
	 * Draws a line from each trail item's centre to the next item's centre, then draws the item,
	 * then joins the last item's centre to the player's centre. The chain therefore stays attached
	 * to the player as it moves.
	 */
	public final void drawTrail(final Graphics graphics)
	{
		graphics.setColor(65280);
		for (int i = 0; i < this.trail.size(); ++i)
		{
			if (i + 1 < this.trail.size())
			{
				// A centre is posX + width / 2 and posY + height / 2. For a 16 by 16 item at (40,
				// 60) that gives (48, 68).
				graphics.drawLine(((Enemy) this.trail.elementAt(i)).posX + ((Enemy) this.trail.elementAt(i)).getWidth() / 2, ((Enemy) this.trail.elementAt(i)).posY + ((Enemy) this.trail.elementAt(i)).getHeight() / 2, ((Enemy) this.trail.elementAt(i + 1)).posX + ((Enemy) this.trail.elementAt(i + 1)).getWidth() / 2, ((Enemy) this.trail.elementAt(i + 1)).posY + ((Enemy) this.trail.elementAt(i + 1)).getHeight() / 2);
			}
			((Enemy) this.trail.elementAt(i)).draw(graphics);
		}
		if (this.trail.size() > 0)
		{
			graphics.drawLine(((Enemy) this.trail.elementAt(this.trail.size() - 1)).posX + ((Enemy) this.trail.elementAt(this.trail.size() - 1)).getWidth() / 2, ((Enemy) this.trail.elementAt(this.trail.size() - 1)).posY + ((Enemy) this.trail.elementAt(this.trail.size() - 1)).getHeight() / 2, this.player.posX + this.player.getWidth() / 2, this.player.posY + this.player.getHeight() / 2);
		}
	}
	
	/**
	 * Four 13 by 13 icons sit in two rows at the left and right edges, each clipped to its own
	 * square. Lives and level are drawn top-left anchored at x 17. The star count and the score
	 * are drawn top-right anchored at width - 17, so they grow leftward.
	 */
	public final void drawHud(final Graphics graphics)
	{
		Font font;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setClip(2, 2, 13, 13);
		graphics.drawImage(this.iconQuad1, 2, 2, 20);
		graphics.setClip(this.getWidth() - 15, 2, 13, 13);
		graphics.drawImage(this.iconQuad2, this.getWidth() - 15, 2, 20);
		graphics.setClip(2, 17, 13, 13);
		graphics.drawImage(this.iconQuad3, 2, 17, 20);
		graphics.setClip(this.getWidth() - 15, 17, 13, 13);
		graphics.drawImage(this.iconQuad4, this.getWidth() - 15, 17, 20);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		
		// the lives counter blinks when three or fewer are left
		if (this.lives <= 3)
		{
			// At three lives or fewer, the count is drawn on one tick in three.
			if (this.frameCounter % 3L == 0L) 
			{
				graphics.drawString(Integer.toString(this.lives), 17, 2, 20);
			}
		}
		else 
		{
			graphics.drawString(Integer.toString(this.lives), 17, 2, 20);
		}
		graphics.drawString(Integer.toString(this.targetCount), this.getWidth() - 17, 2, 24);
		graphics.drawString(Integer.toString(this.level), 17, 17, 20);
		graphics.drawString(Integer.toString(this.score), this.getWidth() - 17, 17, 24);
	}
	
	public final void drawLogo(final Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Anchor 3 centres the frame on the screen, whatever its size.
		graphics.drawImage(this.logoFrames[this.logoIndex], this.getWidth() / 2, this.getHeight() / 2, 3);
	}
	
	// draws an alternating two-frame image from the sprite sheet next to the player, then the player
	public final void drawPlayer(final Graphics graphics, final DirectGraphics directGraphics)
	{
		// Draws one of two extra frames from items just below the player before drawing the
		// player. In state 46 the extra frame is drawn at deathX and deathY instead. The clip
		// rectangle selects a region of the sheet, and the image offset sets which region. With
		// drawMode 1 the whole sheet is mirrored by DirectGraphics, so the offsets differ.
		switch (this.state)
		{
			case 46:
			{
				if (this.player.drawMode == 0 && this.blinkPhase == 0)
				{
					graphics.setClip(this.deathX - 2, this.deathY + 8, 18, 11);
					graphics.drawImage(this.items, this.deathX - 2 - 100, this.deathY + 8, 20);
					this.blinkPhase = 1;
				}
				else if (this.player.drawMode == 0 && this.blinkPhase == 1)
				{
					graphics.setClip(this.deathX - 4, this.deathY + 7, 22, 12);
					graphics.drawImage(this.items, this.deathX - 4 - 98, this.deathY + 8 - 12, 20);
					this.blinkPhase = 0;
				}
				else if (this.player.drawMode == 1 && this.blinkPhase == 0)
				{
					graphics.setClip(this.deathX - 2, this.deathY + 8, 18, 11);
					directGraphics.drawImage(this.items, this.deathX - 2 - 12, this.deathY + 8, 20, DirectGraphics.FLIP_HORIZONTAL);
					this.blinkPhase = 1;
				}
				else if (this.player.drawMode == 1 && this.blinkPhase == 1)
				{
					graphics.setClip(this.deathX - 4, this.deathY + 7, 22, 12);
					directGraphics.drawImage(this.items, this.deathX - 4 - 10, this.deathY + 7 - 12, 20, DirectGraphics.FLIP_HORIZONTAL);
					this.blinkPhase = 0;
				}
				this.player.drawWithDirect(graphics, directGraphics);
				break;
			}
			default:
			{
				// Worked example with the player at (50, 60): the clip is (48, 68, 18, 11) and the
				// sheet is drawn at x -52, so sheet column 100 lands at x 48.
				if (this.player.drawMode == 0 && this.blinkPhase == 0)
				{
					graphics.setClip(this.player.posX - 2, this.player.posY + 8, 18, 11);
					graphics.drawImage(this.items, this.player.posX - 2 - 100, this.player.posY + 8, 20);
					this.blinkPhase = 1;
				}
				else if (this.player.drawMode == 0 && this.blinkPhase == 1)
				{
					graphics.setClip(this.player.posX - 4, this.player.posY + 7, 22, 12);
					graphics.drawImage(this.items, this.player.posX - 4 - 98, this.player.posY + 8 - 12, 20);
					this.blinkPhase = 0;
				}
				else if (this.player.drawMode == 1 && this.blinkPhase == 0)
				{
					graphics.setClip(this.player.posX - 2, this.player.posY + 8, 18, 11);
					directGraphics.drawImage(this.items, this.player.posX - 2 - 12, this.player.posY + 8, 20, DirectGraphics.FLIP_HORIZONTAL);
					this.blinkPhase = 1;
				}
				else if (this.player.drawMode == 1 && this.blinkPhase == 1)
				{
					graphics.setClip(this.player.posX - 4, this.player.posY + 7, 22, 12);
					directGraphics.drawImage(this.items, this.player.posX - 4 - 10, this.player.posY + 7 - 12, 20, DirectGraphics.FLIP_HORIZONTAL);
					this.blinkPhase = 0;
				}
				// The player is drawn after the extra frame, so it overlaps it.
				this.player.drawWithDirect(graphics, directGraphics);
			}
		}
	}
	
	/**
	 * Draws a 16 by 16 checkerboard of 14-pixel squares, shifted 7 pixels up and left. cb flips
	 * for every column, so adjacent columns start with opposite colours.
	 */
	public final void drawNameEntry(final Graphics graphics)
	{		
		graphics.translate(-7, -7);
		int cb = 0;
		for (int n2 = 0; n2 < 16; ++n2)
		{ 
			if (cb == 0)
			{
				graphics.setColor(6473471);
				for (int n3 = 0; n3 < 16; n3 += 2)
				{
					graphics.fillRect(n2 * 14, n3 * 14, 14, 14);
				}
				graphics.setColor(11856895);
				for (int k = 1; k < 16; k += 2)
				{
					graphics.fillRect(n2 * 14, k * 14, 14, 14);
				}
				cb = 1;
			}
			else if (cb == 1) 
			{
				graphics.setColor(11856895);
				for (int l = 0; l < 16; l += 2)
				{
					graphics.fillRect(n2 * 14, l * 14, 14, 14);
				}	
				graphics.setColor(6473471);
				for (int i3 = 1; i3 < 16; i3 += 2)
				{
					graphics.fillRect(n2 * 14, i3 * 14, 14, 14);
				}
				cb = 0;
			}
		}	
		graphics.translate(7, 7);
		graphics.setColor(0);
		graphics.drawString("Score: " + Integer.toString(this.score), this.getWidth() / 2, 0, 17);
		graphics.drawString("Please enter your name:", this.getWidth() / 2, 18, 17);
		// The cell at row i, column j uses metric row i * 7 + j. This equals its letterGrid value,
		// because loadNameGrid numbers cells in the same order. Cells 26 and 27 are not drawn.
		for (int i = 0; i < this.letterGrid.length; ++i)
		{
			for (int j = 0; j < this.letterGrid[i].length; ++j)
			{
				if (this.letterGrid[i][j] < 26)
				{
					graphics.setClip(5 + j * 25, 100 + i * 20, this.letterMetrics[i * 7 + j][2], this.letterMetrics[i * 7 + j][3]);
					graphics.drawImage(this.letterFont, 5 + j * 25 - this.letterMetrics[i * 7 + j][0], 100 + i * 20 - this.letterMetrics[i * 7 + j][1], 20);
				}
			}
		}
		// Typed letters go at x 60 + k * 20 on y 50, and empty slots are skipped.
		for (int k = 0; k < this.typedName.length; ++k)
		{
			if (this.typedName[k] != -1)
			{
				graphics.setClip(60 + k * 20, 50, this.letterMetrics[this.typedName[k]][2], this.letterMetrics[this.typedName[k]][3]);
				graphics.drawImage(this.letterFont, 60 + k * 20 - this.letterMetrics[this.typedName[k]][0], 50 - this.letterMetrics[this.typedName[k]][1], 20);
			}
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		// One box frames the cursor cell using that letter's size. A fixed 17 by 15 box marks the
		// slot the next letter will fill.
		graphics.drawRect(5 + this.cursorCol * 25, 100 + this.cursorRow * 20, this.letterMetrics[this.cursorRow * 7 + this.cursorCol][2], this.letterMetrics[this.cursorRow * 7 + this.cursorCol][3]);
		graphics.drawRect(60 + this.nameLength * 20, 50, 17, 15);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Anchor 40 puts "delete" at bottom right and anchor 36 puts "save" at bottom left. These
		// match the -7 and -6 keys handled in state 38.
		graphics.drawString("delete", this.getWidth(), this.getHeight(), 40);
		graphics.drawString("save", 0, this.getHeight(), 36);
	}
	
	/**
	 * Resets name entry: the cells get 0 to 27 in row order, typedName becomes three -1 slots, and
	 * the cursor and length go to 0.
	 */
	public final void loadNameGrid()
	{
		try 
		{
			this.letterFont = Image.createImage("/res/17.png");
		}
		catch (IOException ex) {}
		this.letterGrid = new byte[4][7];
		this.typedName = new byte[3];
		// The chained assignment sets nameLength, cursorCol and cursorRow all to 0.
		this.cursorCol = (this.cursorRow = (this.cursorCol = (this.nameLength = 0)));
		byte b = 0; 
		for (int i = 0; i < this.letterGrid.length; ++i)
		{
			for (int j = 0; j < this.letterGrid[i].length; ++j)
			{
				this.letterGrid[i][j] = b;
				++b;
			}	
		}
		for (int k = 0; k < this.typedName.length; ++k)
		{
			this.typedName[k] = -1;
		}
	}
	
	/**
	 * Builds a new TextPanel from the text resource with argument 3 every time it paints, then
	 * lays it out 12 pixels narrower than the screen. The footer changes once state 40 has set
	 * loaded.
	 */
	public final void drawLoadingScreen(final Graphics graphics)
	{
		graphics.setColor(16632790);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16537995);
		Font font;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		graphics.setFont(font);
		TextPanel textPanel = new TextPanel(font.getHeight(), 1);
		textPanel.load("/res/word.txt", 3, null);
		textPanel.layout(font, 1, this.getWidth() - 12, this.getHeight() - font.getHeight());
		textPanel.draw(graphics, 1, 6, 0);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)); 
		if (!loaded)
		{
			graphics.drawString("loading...", this.getWidth() / 2, this.getHeight(), 33); 
		}
		else
		{
			graphics.drawString("press confirm key", this.getWidth() / 2, this.getHeight(), 33); 
		}
	}
	
	/**
	 * Draws page currentPage of the panel that keyPressee set up, with a "page/total" counter at
	 * bottom left and "Resume" at bottom right. The two soft keys act on these labels in
	 * keyPressee.
	 */
	public final void drawHelp1(final Graphics graphics)
	{
		graphics.setColor(16632790);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16537995);
		this.textPanel.draw(graphics, this.currentPage, 2, 0);
		graphics.drawString(Integer.toString(this.currentPage) + "/" + Integer.toString(this.pageCount), 0, this.getHeight(), 36);
		graphics.drawString("Resume", this.getWidth(), this.getHeight(), 40);
	}
	
	/**
	 * Same layout as drawHelp1. Only the section loaded into textPanel differs.
	 */
	public final void drawHelp2(final Graphics graphics)
	{
		graphics.setColor(16632790);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16537995);
		this.textPanel.draw(graphics, this.currentPage, 2, 0);
		graphics.drawString(Integer.toString(this.currentPage) + "/" + Integer.toString(this.pageCount), 0, this.getHeight(), 36);
		graphics.drawString("Resume", this.getWidth(), this.getHeight(), 40);
	}
	
	/**
	 * Same layout as drawHelp1, showing the third help section.
	 */
	public final void drawHelp3(final Graphics graphics)
	{
		graphics.setColor(16632790);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16537995);
		this.textPanel.draw(graphics, this.currentPage, 2, 0);
		graphics.drawString(Integer.toString(this.currentPage) + "/" + Integer.toString(this.pageCount), 0, this.getHeight(), 36);
		graphics.drawString("Resume", this.getWidth(), this.getHeight(), 40);
	}
	
	/**
	 * Fills the screen, draws the same checkerboard as name entry, then draws the question and the
	 * two choices around the centre, with the text baseline at y.
	 */
	public final void drawExitConfirm(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.translate(-7, -7);
		int cb = 0;
		for (int n2 = 0; n2 < 16; ++n2)
		{ 
			if (cb == 0)
			{
				graphics.setColor(6473471);
				for (int n3 = 0; n3 < 16; n3 += 2)
				{
					graphics.fillRect(n2 * 14, n3 * 14, 14, 14);
				}
				graphics.setColor(11856895);
				for (int k = 1; k < 16; k += 2)
				{
					graphics.fillRect(n2 * 14, k * 14, 14, 14);
				}
				cb = 1;
			}
			else if (cb == 1) 
			{
				graphics.setColor(11856895);
				for (int l = 0; l < 16; l += 2)
				{
					graphics.fillRect(n2 * 14, l * 14, 14, 14);
				}	
				graphics.setColor(6473471);
				for (int i3 = 1; i3 < 16; i3 += 2)
				{
					graphics.fillRect(n2 * 14, i3 * 14, 14, 14);
				}
				cb = 0;
			}
		}
		graphics.translate(7, 7);
		
		graphics.setColor(0);
		Font font;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		graphics.setFont(font);
		graphics.drawString("Do you want to exit ?", this.getWidth() / 2, this.getHeight() / 2, 65);
		graphics.drawString("No", this.getWidth() / 2 - 20, this.getHeight() / 2 + 20, 65);
		graphics.drawString("Yes", this.getWidth() / 2 + 20, this.getHeight() / 2 + 20, 65);
		switch (this.exitChoice)
		{
			// Both pointer positions show the same 10 by 10 region of items at sheet (30, 114).
			// For example, the clip at x 50 with the image at x 20 gives sheet x 30, and y 115
			// with the image at y 1 gives sheet y 114.
			case 0:
			{
				graphics.setClip(50, 115, 10, 10);
				graphics.drawImage(this.items, 20, 1, 20);
				break;
			}
			case 1:
			{
				graphics.setClip(91, 115, 10, 10);
				graphics.drawImage(this.items, 61, 1, 20);
				break;
			}
		}
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.drawString("Confirm", 0, this.getHeight(), 36);
	}
	
	/**
	 * Draws into backBuffer when one exists and straight to the screen otherwise.
	 */
	public final void paint(Graphics graphics)
	{
		final Graphics graphics2 = graphics;
		if (this.backBuffer != null)
		{
			graphics = this.backBuffer.getGraphics();
		}
		// DirectGraphics is taken from whichever Graphics is in use, so flipped drawing lands on
		// the same target.
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		switch (this.state)
		{
			case 20:
			{
				// The logo is drawn only once all frames have been loaded by the game thread, and
				// no longer once it has released them.
				if (this.logoFrames == null || this.logoFrames[0] == null)
				{
				}
				else if (this.logoFrames[this.logoFrames.length - 1] == null)
				{
				}
				else
				{
					this.drawLogo(graphics);
				}
				break;
			}
			// The title waits for menuReady, so it is not drawn while its images are being
			// reloaded after a game.
			case 21:
			{
				if (this.menuReady)
				{
					this.drawTitle(graphics);
				}
				break;
			}
			// The in-game menu is drawn over a still copy of the play scene, because no play logic
			// runs in state 22.
			case 22:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				this.drawEnemies(graphics);
				this.drawTrail(graphics);
				this.drawPlayer(graphics, directGraphics);
				this.drawFadingItems(graphics);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				this.drawMenuOptions(graphics);
				break;					
			}
			// All play and effect states and the falling-player state draw the same scene plus the
			// HUD.
			case STATE_GAME:
			case STATE_SPEED:
			case STATE_SLOW:
			case STATE_FREEZE:
			case STATE_RISE:
			case 46:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				this.drawEnemies(graphics);
				this.drawTrail(graphics);
				this.drawPlayer(graphics, directGraphics);
				this.drawFadingItems(graphics);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				this.drawHud(graphics);
				break;
			}
			case 37:
			{
				this.drawHighScores(graphics, directGraphics);
				break;
			}
			case 38:
			{
				drawNameEntry(graphics);
				break;
			}
			// The level pause shows only the background, items still fading, and the rank label.
			case STATE_LEVELPAUSE:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.drawBackground(graphics);
				this.drawFadingItems(graphics);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				this.drawStageLabel(graphics);
				break;
			}
			case STATE_LOADING:
			{
				this.drawLoadingScreen(graphics);
				break;
			}
			case STATE_HELP1:
			{
				this.drawHelp1(graphics);
				break;
			}
			case STATE_HELP2:
			{
				this.drawHelp2(graphics);
				break;
			}
			case STATE_HELP3:
			{
				this.drawHelp3(graphics);
				break;
			}
			case STATE_EXITCONFIRM:
			{
				this.drawExitConfirm(graphics);
				break;
			}
			case STATE_DEATH:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.drawBackground(graphics);
				this.drawTargets(graphics);
				this.drawEnemies(graphics);
				this.drawTrail(graphics);
				this.drawPlayer(graphics, directGraphics);
				this.drawFadingItems(graphics);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				// Anchor 65 centres the text horizontally with its baseline at mid-screen.
				graphics.drawString("GAME OVER", this.getWidth() / 2, this.getHeight() / 2, 65);
				this.drawHud(graphics);
				break;
			}
		}
		// The screen Graphics differs from the one drawn on only when backBuffer was used, so the
		// copy happens only then.
		if (graphics != graphics2)
		{
			graphics2.drawImage(this.backBuffer, 0, 0, 20);
		}
	}
	
	/**
	 * Centres the rank label at y 130, using n and the metric widths to compute x. Rank 1 draws
	 * row 0 alone. Ranks 2 to 5 draw row stageMajor - 1 followed by row 6. Ranks 6 and 7 draw row
	 * stageMajor + 1 followed by row 9. Rank 8 draws row 5 followed by row 6. Each pair is centred
	 * on its combined width.
	 */
	public final void drawStageLabel(final Graphics graphics)
	{
		graphics.drawImage(this.stageImage, this.getWidth() / 2, this.getHeight() / 2, 3);
		final short n = 0;
		switch (this.stageMajor)
		{
			case 1:
			{
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor - 1][2]) / 2), 130, this.stageLabelMetrics[this.stageMajor - 1][2], this.stageLabelMetrics[this.stageMajor - 1][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor - 1][2]) / 2) - this.stageLabelMetrics[this.stageMajor - 1][0], 130, 20);
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			{
				// Both pieces share one left edge: the second piece starts where the first one's
				// width ends.
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor - 1][2] - this.stageLabelMetrics[6][2]) / 2), 130, this.stageLabelMetrics[this.stageMajor - 1][2], this.stageLabelMetrics[this.stageMajor - 1][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor - 1][2] - this.stageLabelMetrics[6][2]) / 2) - this.stageLabelMetrics[this.stageMajor - 1][0], 130, 20);
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor - 1][2] - this.stageLabelMetrics[6][2]) / 2) + this.stageLabelMetrics[this.stageMajor - 1][2], 130, this.stageLabelMetrics[6][2], this.stageLabelMetrics[6][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor - 1][2] - this.stageLabelMetrics[6][2]) / 2) + this.stageLabelMetrics[this.stageMajor - 1][2] - this.stageLabelMetrics[6][0], 130, 20);
				break;
			}
			case 6:
			case 7:
			{
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor + 1][2] - this.stageLabelMetrics[9][2]) / 2), 130, this.stageLabelMetrics[this.stageMajor + 1][2], this.stageLabelMetrics[this.stageMajor + 1][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor + 1][2] - this.stageLabelMetrics[9][2]) / 2) - this.stageLabelMetrics[this.stageMajor + 1][0], 130, 20);
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor + 1][2] - this.stageLabelMetrics[9][2]) / 2) + this.stageLabelMetrics[this.stageMajor + 1][2], 130, this.stageLabelMetrics[9][2], this.stageLabelMetrics[9][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[this.stageMajor + 1][2] - this.stageLabelMetrics[9][2]) / 2) + this.stageLabelMetrics[this.stageMajor + 1][2] - this.stageLabelMetrics[9][0], 130, 20);
				break;
			}
			case 8:
			{
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[5][2] - this.stageLabelMetrics[6][2]) / 2), 130, this.stageLabelMetrics[5][2], this.stageLabelMetrics[5][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[5][2] - this.stageLabelMetrics[6][2]) / 2) - this.stageLabelMetrics[5][0], 130, 20);
				graphics.setClip(n + (short)((this.getWidth() - this.stageLabelMetrics[5][2] - this.stageLabelMetrics[6][2]) / 2) + this.stageLabelMetrics[5][2], 130, this.stageLabelMetrics[6][2], this.stageLabelMetrics[6][3]);
				graphics.drawImage(this.stageLabelImage, n + (short)((this.getWidth() - this.stageLabelMetrics[5][2] - this.stageLabelMetrics[6][2]) / 2) + this.stageLabelMetrics[5][2] - this.stageLabelMetrics[6][0], 130, 20);
				break;
			}
		}
		// Stars are 16 pixels apart and centred as a group at y 153, and rank 8 shows none. Each
		// star is the 16 by 16 region of items at (48, 72), because the image is drawn 48 left of
		// the clip and at y 81 against a clip at 153.
		if (stageMajor != 8)
		{
		switch (stageMinor) 
		{
			case 0: //1 star
			{
				graphics.setClip(n + (short)((this.getWidth() - 16) / 2), 153, 16, 16);
				graphics.drawImage(this.items, n + (short)((this.getWidth() - 16) / 2) - 48, 81, 20);
				break;
			}
			case 1: //2 stars
			{
				graphics.setClip(n + (short)((this.getWidth() - 32) / 2), 153, 16, 16);
				graphics.drawImage(this.items, n + (short)((this.getWidth() - 32) / 2) - 48, 81, 20);
				graphics.setClip(n + (short)((this.getWidth() - 32) / 2) + 16, 153, 16, 16);
				graphics.drawImage(this.items, n + (short)((this.getWidth() - 32) / 2) + 16 - 48, 81, 20);
				break;
			}
			case 2: //3 stars
			{
				graphics.setClip(n + (short)((this.getWidth() - 48) / 2), 153, 16, 16);
				graphics.drawImage(this.items, n + (short)((this.getWidth() - 48) / 2) - 48, 81, 20);
				graphics.setClip(n + (short)((this.getWidth() - 48) / 2) + 16, 153, 16, 16);
				graphics.drawImage(this.items, n + (short)((this.getWidth() - 48) / 2) + 16 - 48, 81, 20);
				graphics.setClip(n + (short)((this.getWidth() - 48) / 2) + 32, 153, 16, 16);
				graphics.drawImage(this.items, n + (short)((this.getWidth() - 48) / 2) + 32 - 48, 81, 20);
				break;
			}
		}
		}
	}
	
	/**
	 * Loads the high-score images and the dot, digit and letter tables, then gives every dot a
	 * random frame 0 to 3 and a fixed position. Selecting high scores on the title calls this
	 * again each time.
	 */
	public final void loadImagesAndMetrics()
	{
		try
		{
			this.backgroundImage = Image.createImage("/res/aaa.png");
			this.digitFont = Image.createImage("/res/15.png");
			this.letterFont = Image.createImage("/res/17.png");
			this.dotImage = Image.createImage("/res/08.png");
		}
		catch (IOException ex) {}
		// Each dotLights row holds a frame index 0..3 into dotMetrics, then x, then y. All 44
		// rows get positions from the table below.
		this.dotLights = new short[44][3];
		this.dotMetrics = this.loadSpriteTable(8);
		this.digitMetrics = this.loadSpriteTable(15);
		this.letterMetrics = this.loadSpriteTable(17);
		// Random start frames make neighbouring dots differ before the rotation begins.
		for (int i = 0; i < this.dotLights.length; ++i)
		{
			this.dotLights[i][0] = (short) randomInt(0, 3);
		}
		// positions of the blinking dots around the high score frame
		final short[][] dotPositions = {
				{1, 17}, {2, 0}, {5, 5}, {12, 1}, {21, 3}, {31, 1}, {41, 2}, {51, 2}, {61, 3}, {71, 1},
				{82, 2}, {92, 1}, {102, 3}, {112, 1}, {122, 1}, {132, 2}, {141, 1}, {151, 3}, {162, 1}, {169, 1},
				{167, 5}, {171, 18}, {167, 30}, {170, 33}, {161, 34}, {151, 31}, {142, 34}, {132, 34}, {122, 34}, {111, 34},
				{102, 32}, {91, 34}, {81, 33}, {71, 34}, {62, 32}, {51, 34}, {41, 33}, {31, 34}, {21, 32}, {11, 34},
				{2, 34}, {5, 30}, {2, 11}, {170, 12}};
		for (int j = 0; j < dotPositions.length; ++j)
		{
			this.dotLights[j][1] = dotPositions[j][0];
			this.dotLights[j][2] = dotPositions[j][1];
		}
	}
	
	/**
	 * High-score screen. Each dot's frame index (column 0 of dotLights) is rotated one place every
	 * fourth frame, so the lights seem to run around the frame. Records are drawn at 24 px row
	 * spacing.
	 */
	public final void drawHighScores(final Graphics graphics, final DirectGraphics directGraphics)
	{
		graphics.drawImage(this.backgroundImage, 0, 0, 20);
		for (int i = 0; i < this.dotLights.length; ++i)
		{
			graphics.setClip(this.dotLights[i][1], this.dotLights[i][2], 5, 5);
			graphics.drawImage(this.dotImage, this.dotLights[i][1] - this.dotMetrics[this.dotLights[i][0]][0], this.dotLights[i][2] - this.dotMetrics[this.dotLights[i][0]][1], 20);
		}
		if (frameCounter % 4L == 0L)
		{
			final short n = this.dotLights[0][0];
			for (int j = 0; j < this.dotLights.length - 1; ++j)
			{
				this.dotLights[j][0] = this.dotLights[j + 1][0];
			}
			this.dotLights[this.dotLights.length - 1][0] = n;
		}
		
		// Walks every score record. Each record is a UTF name string then an int score. n2 counts
		// rows, so each record is 24 pixels below the last, starting at y 52.
		int n2 = 0;
		while (this.saveStore.scoreRecords.hasNextElement())
		{
			try
			{	
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.saveStore.scoreRecords.nextRecord()));
				// Only the letters before '+' are drawn, at x 130 with 15 pixels per letter.
				final byte[] decodeName = this.decodeName(dataInputStream.readUTF(), true);
				final int n3 = 52 + n2 * 24;	
				
				for (int k = 0; k < decodeName.length; ++k)
				{
					graphics.setClip(130 + k * 15, n3, this.letterMetrics[decodeName[k]][2], this.letterMetrics[decodeName[k]][3]);
					graphics.drawImage(this.letterFont, 130 + k * 15 - this.letterMetrics[decodeName[k]][0], n3 - this.letterMetrics[decodeName[k]][1], 20);
				}
				final byte[] numberToDigits = this.numberToDigits(dataInputStream.readInt());
				int al = 50; // x of the next digit
				final int n5 = 52 + n2 * 24; 
				for (int l = 0; l < numberToDigits.length; ++l)
				{
					if (numberToDigits[l] != -1)
					{
						// Each digit after the first moves right by the width of the previous
						// digit. Digits 1 to 9 use metric rows 0 to 8 and 0 uses row 9. For 205,
						// '2' sits at x 50, '0' at 50 plus the width of row 1, and '5' further
						// right by the width of row 9.
						if (l != 0)
						{
							if (numberToDigits[l - 1] != 0)
							{	
								al += this.digitMetrics[numberToDigits[l - 1] - 1][2];
							}
							else
							{
								al += this.digitMetrics[9][2];
							}
						}
						if (numberToDigits[l] != 0) 
						{
							graphics.setClip(al, n5, this.digitMetrics[numberToDigits[l] - 1][2], this.digitMetrics[numberToDigits[l] - 1][3]);
							graphics.drawImage(this.digitFont, al - this.digitMetrics[numberToDigits[l] - 1][0], n5, 20);
						}
						else
						{
							graphics.setClip(al, n5, this.digitMetrics[9][2], this.digitMetrics[9][3]);
							graphics.drawImage(this.digitFont, al - this.digitMetrics[9][0], n5, 20); 
						}
					}
				}
	 			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			}
			catch (RecordStoreException ex) {}
			catch (IOException ex2) {}
			// The row advances even when a record fails to read, so later records keep their
			// positions.
			++n2;
		}
		// Without this reset the enumeration would stay at its end, and the next paint would draw
		// no records.
		this.saveStore.scoreRecords.reset();
	}
	
	/**
	 * Loads the title images and items. run() calls it on leaving the logo, when a game ends
	 * without a high score, and when reloadPending asks for it.
	 */
	public final void loadTitleImages()
	{
		try
		{
			menuTitleImg = Image.createImage("/res/01.png");
			cloudAnimImg = Image.createImage("/res/11.png");
			sunAnimImg = Image.createImage("/res/12.png");
			labelImage = Image.createImage("/res/zi.png");
			logoImage = Image.createImage("/res/greatelsoft.png");
			this.items = Image.createImage("/res/sprite_1.png");
		}
		catch (IOException ex) {}
	}
	
	public final void loadMenuImages()
	{
		try
		{
			this.menuFrame = Image.createImage("/res/05.png");
			this.menuArrow = Image.createImage("/res/06.png");
		}
		catch (IOException ex) {}
		this.menuMetrics = this.loadSpriteTable(5);
	}
	
	/**
	 * Draws a 10 by 10 checkerboard of 25-pixel squares shifted 13 left and 26 up, then the title
	 * image, the bottom-centred logo, the animated picture, six decorations and the selected menu
	 * label.
	 */
	public final void drawTitle(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16777215);
		graphics.translate(-13, -26);
		boolean fd = false;
		for (int m1 = 0; m1 < 10; ++ m1)
		{
			if (!fd)
			{
				graphics.setColor(6473471);
				for (int ro = 0; ro < 10; ro += 2)
				{
					graphics.fillRect(m1 * 25, ro * 25, 25, 25);
				}
				graphics.setColor(11856895);
				for (int ro2 = 1; ro2 < 10; ro2 += 2)
				{
					graphics.fillRect(m1 * 25, ro2 * 25, 25, 25);
				}
				fd = true;
			}
			else if (fd)
			{
				graphics.setColor(11856895);
				for (int ro3 = 0; ro3 < 10; ro3 += 2)
				{
					graphics.fillRect(m1 * 25, ro3 * 25, 25, 25);
				}
				graphics.setColor(6473471);
				for (int ro4 = 1; ro4 < 10; ro4 += 2)
				{
					graphics.fillRect(m1 * 25, ro4 * 25, 25, 25);
				}
				fd = false;
			}
		}
		graphics.translate(13, 26);
		graphics.drawImage(menuTitleImg, 0, 35, 20); 
		
		graphics.drawImage(logoImage, this.getWidth() / 2, this.getHeight() - 2, 33);
		
		// The sun image is drawn on ticks divisible by 3, the cloud image on other ticks divisible
		// by 5, and neither otherwise. Tick 15 shows the sun and tick 10 the cloud.
		if (frameCounter % 3L == 0L) 
		{
			graphics.drawImage(sunAnimImg, 20, 55, 20);
		}
		else if (frameCounter % 5L == 0L)
		{
			graphics.drawImage(cloudAnimImg, 20, 55, 20);
		}
	
	// Each decoration is a 16 by 16 clip of items, and the image offset picks its sheet region.
	// The first shows sheet (48, 72).
	graphics.setClip(4, 74, 16, 16);
	graphics.drawImage(this.items, -44, 2, 20);
	graphics.setClip(18, 93, 16, 16);
	graphics.drawImage(this.items, 2, 21, 20);
	graphics.setClip(116, 49, 16, 16);
	graphics.drawImage(this.items, 100, -23, 20);
	graphics.setClip(157, 86, 16, 16);
	graphics.drawImage(this.items, 157, -2, 20);	
	graphics.setClip(40, 148, 16, 16);
	graphics.drawImage(this.items, -8, 76, 20);
	graphics.setClip(117, 148, 16, 16);
	graphics.drawImage(this.items, 69, 76, 20);	

			// the label strip holds one 15 pixel row per menu entry
			graphics.setClip(62, 148, 49, 15);
			
			// The strip is drawn 15 * selectedMenu pixels higher, so row selectedMenu falls inside
			// the clip. Entry 3, for example, draws at y 103.
			switch (selectedMenu)
			{
				case 0:
				{
					graphics.drawImage(labelImage, 62, 148, 20);
					break;
				}
				case 1:
				{
					graphics.drawImage(labelImage, 62, 148 - 15, 20);
					break;
				}
				case 2:
				{
					graphics.drawImage(labelImage, 62, 148 - 30, 20);
					break;
				}
				case 3:
				{
					graphics.drawImage(labelImage, 62, 148 - 45, 20);
					break;
				}
				case 4:
				{
					graphics.drawImage(labelImage, 62, 148 - 60, 20);
					break;
				}
				case 5:
				{
					graphics.drawImage(labelImage, 62, 148 - 75, 20);
					break;
				}
				case 6:
				{
					graphics.drawImage(labelImage, 62, 148 - 90, 20);
					break;
				}
			}
	}
	
	/**
	 * Draws three menu frames 31 pixels apart at x 55, each clipped from menuFrame with its metric
	 * row. The arrow marks the entry selectedMenu picks.
	 */
	public final void drawMenuOptions(final Graphics graphics)
	{
		for (int i = 0; i < 3; ++i)
		{
			graphics.setClip(55, 84 + i * 31, this.menuMetrics[i][2], this.menuMetrics[i][3]); 
			graphics.drawImage(this.menuFrame, 55 - this.menuMetrics[i][0], 84 + i * 31 - this.menuMetrics[i][1], 20);
		}
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16777215);
		// The arrow y values are 88, 120 and 150.
		switch (this.selectedMenu)
		{
			case 0:
			{
				graphics.drawImage(this.menuArrow, 40, 88, 20);
				break;
			}
			case 1:
			{
				graphics.drawImage(this.menuArrow, 40, 88 + 32, 20);
				break;
			}
			case 2:
			{
				graphics.drawImage(this.menuArrow, 40, 88 + 32 + 30, 20);
				break;
			}
		}
	}
	
	public final void drawBackground(final Graphics graphics)
	{
		// Tiles the strip 11 times in 16-pixel steps from x 0 to x 160, then centres the
		// constellation picture over it.
		for (int i = 0; i < 11; ++i)
		{
			graphics.drawImage(this.stripImage, i * 16, 0, 20);
		}
		graphics.drawImage(this.constellationImage, this.getWidth() / 2, this.getHeight() / 2, 3);
	}
	
	/**
	 * Game loop. Each tick while visible, it runs the current state's logic, then processInput,
	 * then a synchronous repaint, then a sleep for the rest of frameDelay. When running is
	 * cleared, the loop ends and the MIDlet is told it is destroyed.
	 */
	public final void run()
	{
		while (this.running)
		{
			while (this.visible)
			{
				this.frameStart = System.currentTimeMillis();
				++this.frameCounter;
				switch (this.state)
				{
					// Loads the four logo frames, paints the third one, and holds it for 3 seconds
					// inside this single tick. It then frees the frames, loads the title images
					// and moves to the title.
					case 20:
					{
						try
						{
							this.logoFrames[0] = Image.createImage("/res/logo_1.png");
							this.logoFrames[1] = Image.createImage("/res/logo_2.png");
							this.logoFrames[2] = Image.createImage("/res/logo_3.png");
							this.logoFrames[3] = Image.createImage("/res/logo_4.png");
						}
						catch (IOException ex)
						{
							System.out.println("fuck");
						}
						this.logoIndex = 2;
						this.flushFrame();
						try
						{
							Thread.sleep(3000L);
						}
						catch (Exception ex) {}
						// Setting logoFrames to null makes later paints in state 20 draw nothing,
						// so no freed frame is drawn.
						this.logoFrames = null;
						this.frameDelay = 100;
						this.loadTitleImages();
						this.state = 21;
						break;
					}
					case 21:
					{
						// Reloads the title images on the game thread after an exit from play,
						// then lets paint() show the title again.
						if (this.reloadPending)
						{
							this.loadTitleImages();
							this.reloadPending = false;
							this.menuReady = true;
						}
						break;
					}
					case STATE_LOADING:
					{
						// selectedMenu 0 starts a new game and 1 continues from the saved stage.
						// startPending makes this run once per entry. After that, confirm in
						// keyPressee moves to play.
						switch (this.selectedMenu)
						{
							case 0:
							{
								if (this.startPending)
								{
									this.releaseResources();
									this.reset();
									this.startPending = false;
									this.loaded = true;
								}
								break;
							}
							case 1:
							{
								if (this.startPending)
								{
									this.releaseResources();
									this.reset();
									this.loadSavedStage();
									this.startPending = false;
									this.loaded = true;
								}
								break;
							}
						}
						break;
					}
					case STATE_GAME:
					{
						// Play undoes a timed effect left early, through the game menu or a level
						// change.
						this.restoreItemSpeed();
						this.restoreSpeed();
						this.risePending = true;
						this.freezePending = true;
						this.slowPending = true;
						this.speedPending = true;
						// At zero lives, the death position is recorded and the game-over pause
						// starts, with deathPending asking for its timer to be set.
						if (this.lives <= 0)
						{
							this.deathX = this.player.posX;
							this.deathY = this.player.posY;
							this.state = STATE_DEATH;
							this.deathPending = true;
						}
						else
						{
							// With spawnInterval 40, an item appears on ticks 40, 80, 120 and so
							// on.
							if (this.frameCounter % this.spawnInterval == 0L)
							{
								this.spawnEnemy();
							}
							if (this.frameCounter % this.moveInterval == 0L)
							{
								for (int i = 0; i < this.enemies.size(); ++i)
								{
									((Enemy) this.enemies.elementAt(i)).move();
									// A colored item reaching the bottom costs a life and leaves
									// at once.
									if (((Enemy) this.enemies.elementAt(i)).posY >= this.bottomY && ((Enemy) this.enemies.elementAt(i)).kind == 8)
									{
										--this.lives;
										// The index steps back after a removal, so the item
										// shifted into slot i is not skipped.
										this.enemies.removeElementAt(i--);
									}
								}
							}
							// Flying countdowns, fades and sprite animation advance every play
							// tick after the movement step.
							this.updateFlying();
							this.updateFadingItems();
							this.updateSprites();
						}
						break;
					}
					case STATE_EXIT:
					{
						this.visible = false;
						this.running = false;
						break;
					}
					// The speed effect saves playerSpeed and adds 2 for 50 ticks. On its first
					// tick only the timer and speed are set, and nothing spawns or moves. When the
					// timer ends, the saved speed returns and play resumes in state 31.
					case STATE_SPEED:
					{
						this.restoreItemSpeed();
						if (this.lives <= 0) 
						{
							this.deathX = this.player.posX;
							this.deathY = this.player.posY;
							this.deathPending = true;
							this.state = STATE_DEATH;
						}
						else
						{
							this.risePending = true;
							this.freezePending = true;
							this.slowPending = true;
							// Entering with speedPending true means the effect is new, so the
							// timer starts at frameCounter + 50.
							if (this.speedPending)
							{
								this.movementTimeout = this.frameCounter + 50L;
								this.speedPending = false;
								this.savedSpeed = this.playerSpeed;
								this.playerSpeed += 2;
								this.player.step = this.playerSpeed;
							}
							else
							{
								if (this.frameCounter % this.spawnInterval == 0L)
								{
									this.spawnEnemy();
								}
								if (this.frameCounter % this.moveInterval == 0L)
								{
									for (int i = 0; i < this.enemies.size(); ++i)
									{
										((Enemy) this.enemies.elementAt(i)).move();
										if (((Enemy) this.enemies.elementAt(i)).posY >= this.bottomY && ((Enemy) this.enemies.elementAt(i)).kind == 8)
										{
											--this.lives;
											this.enemies.removeElementAt(i--);
										}
									}
								}
								if (this.frameCounter >= this.movementTimeout)
								{
									this.playerSpeed = this.savedSpeed;
									this.player.step = this.playerSpeed;
									this.savedSpeed = -1;
									this.speedPending = true;
									this.state = STATE_GAME;
								}
							}
							this.updateFlying();
							this.updateFadingItems();
							this.updateSprites();
						}
						break;
					}
					// Slow effect: items move only every third tick for 50 ticks. savedItemSpeed
					// keeps itemSpeed so the exit can restore the per-item speed.
					case STATE_SLOW:
					{
						// Leaving a speed effect for slow restores the player's speed first.
						this.restoreSpeed();
						if (this.lives <= 0)
						{
							this.deathX = this.player.posX;
							this.deathY = this.player.posY;
							this.state = STATE_DEATH;
							this.deathPending = true;
						}
						else
						{
							this.risePending = true;
							this.freezePending = true;
							this.speedPending = true;
							if (this.slowPending)
							{
								this.movementTimeout = this.frameCounter + 50L;
								this.slowPending = false;
								this.savedItemSpeed = this.itemSpeed;
								this.moveInterval = 3;
							}
							else
							{
								if (this.frameCounter % this.spawnInterval == 0L)
								{
									this.spawnEnemy();
								}
								if (this.frameCounter % this.moveInterval == 0L)
								{
									for (int i = 0; i < this.enemies.size(); ++i)
									{
										((Enemy) this.enemies.elementAt(i)).move();
										if (((Enemy) this.enemies.elementAt(i)).posY >= this.bottomY && ((Enemy) this.enemies.elementAt(i)).kind == 8)
										{
											--this.lives;
											this.enemies.removeElementAt(i--);
										}
									}
								}
								if (this.frameCounter >= this.movementTimeout)
								{
									this.itemSpeed = this.savedItemSpeed;
									this.savedItemSpeed = -1;
									for (int i = 0; i < this.enemies.size(); ++i)
									{
										((Enemy) this.enemies.elementAt(i)).speed = this.itemSpeed;
									}
									this.moveInterval = 1;
									this.slowPending = true;
									this.state = STATE_GAME;
								}
							}
							this.updateFlying();
							this.updateFadingItems();
							this.updateSprites();
						}
						break;
					}
					// Freeze: for 50 ticks nothing spawns, moves or loses a life. Only flying
					// timers, fades and animation advance.
					case STATE_FREEZE:
					{
						this.restoreItemSpeed();
						this.restoreSpeed();
						this.risePending = true;
						this.slowPending = true;
						this.speedPending = true;
						// The first tick sets the end time. A later tick past it returns to play
						// and re-arms the flag.
						if (this.freezePending)
						{
							this.movementTimeout = this.frameCounter + 50L;
							this.freezePending = false;
						}
						else if (this.frameCounter >= this.movementTimeout)
						{
							this.freezePending = true;
							this.state = STATE_GAME;
						}
						this.updateFlying();
						this.updateFadingItems();
						this.updateSprites();
						break;
					}
					// Rise: after the first tick, every free item is shifted up 1 pixel per tick
					// until 50 ticks have passed.
					case STATE_RISE:
					{
						this.restoreItemSpeed();
						this.restoreSpeed();
						this.freezePending = true;
						this.slowPending = true;
						this.speedPending = true;
						if (!this.risePending)
						{
							for (int i = 0; i < this.enemies.size(); ++i)
							{
								((Enemy) this.enemies.elementAt(i)).translate(0, -1);
							}
							if (this.frameCounter >= this.movementTimeout)
							{
								this.risePending = true;
								this.state = STATE_GAME;
							}
						}
						else
						{
							this.movementTimeout = this.frameCounter + 50L;
							this.risePending = false;
						}
						this.updateFlying();
						this.updateFadingItems();
						this.updateSprites();
						break;
					}
					// Undoes any running effect, removes all free items and returns to play within
					// one tick.
					case 36:
					{
						this.restoreItemSpeed();
						this.restoreSpeed();
						this.risePending = true;
						this.freezePending = true;
						this.slowPending = true;
						this.speedPending = true;
						this.enemies.removeAllElements();
						this.state = STATE_GAME;
						this.updateSprites();
						break;
					}
					// Holds the rank screen for 25 ticks, about 2.5 seconds at 100 ms per tick,
					// while earlier scored items finish fading.
					case STATE_LEVELPAUSE:
					{
						if (this.levelPausePending)
						{
							this.movementTimeout = this.frameCounter + 25L;
							this.levelPausePending = false;
						}
						else if (this.frameCounter >= this.movementTimeout)
						{
							this.state = STATE_GAME;
							this.levelPausePending = true;
						}
						this.updateFadingItems();
						break;
					}
					// Game over is shown for 25 ticks before the player starts to fall.
					case STATE_DEATH:
					{
						if (this.deathPending)
						{
							this.movementTimeout = this.frameCounter + 25L;
							this.deathPending = false;
						}
						else if (this.frameCounter >= this.movementTimeout)
						{
							this.state = 46;
							this.deathPending = true;
						}
						break;
					}
					case 46:
					{
						// deathY rises by 4 while the player falls by 4, so the extra frame and
						// the player move apart. Once the player passes the bottom edge, a high
						// score leads to name entry and anything else leads back to the title.
						this.deathY -= 4;
						this.player.translate(0, 4);
						if (this.player.posY > this.getHeight())
						{
							if (this.saveStore.isHighScore(this.score)) 
							{
								this.state = 38;
							}
							else
							{	
								this.loadTitleImages();			
								this.state = 21;
							}
						}
						break;
					}
				}
				try
				{
					this.processInput();
					this.flushFrame();
					this.frameElapsed = System.currentTimeMillis() - this.frameStart;
					// For example, a tick that used 30 ms of a 100 ms frameDelay sleeps 70 ms, and
					// a tick that used 120 ms does not sleep.
					if (this.frameElapsed < this.frameDelay) 
					{
						Thread.sleep(this.frameDelay - this.frameElapsed);
					}
				}
				catch (Exception ex)
				{
					// Any exception during input, painting or sleeping is printed, and the loop
					// carries on with the next tick.
					ex.printStackTrace();
				}
			}
		}
		this.midlet.notifyDestroyed();
	}
	
	public final void restoreSpeed()
	{
		// A savedSpeed of -1 means no speed effect is active, so calling this twice is harmless.
		if (this.savedSpeed != -1)
		{
			this.playerSpeed = this.savedSpeed;
			this.player.step = this.playerSpeed;
			this.savedSpeed = -1;
		}
	}
	
	/**
	 * Undoes a slow effect that is still active by putting the saved itemSpeed back into every
	 * item's speed and moving items on every tick again. savedItemSpeed -1 means none is active.
	 */
	public final void restoreItemSpeed()
	{
		if (this.savedItemSpeed != -1)
		{
			this.moveInterval = 1;
			this.itemSpeed = this.savedItemSpeed;
			for (int i = 0; i < this.enemies.size(); ++i)
			{
				((Enemy) this.enemies.elementAt(i)).speed = this.itemSpeed;
			}
			this.savedItemSpeed = -1;
		}
	}
	
	public final void flushFrame()
	{
		// serviceRepaints blocks until the pending paint has run, so each tick is drawn before the
		// next tick changes the fields.
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * Builds the stored name: 'A' plus each non-empty letter index, then '+', then stageMajor and
	 * stageMinor in decimal. For example, {0, 2, -1} at rank 3 with one star gives "AC+31".
	 */
	public final String encodeName(final byte[] array)
	{
		final StringBuffer name = new StringBuffer();
		for (int i = 0; i < array.length; ++i)
		{
			if (array[i] != -1)
			{
				name.append((char) ('A' + array[i]));
			}
		}
		name.append('+');
		name.append(this.stageMajor);
		name.append(this.stageMinor);
		return name.toString();
	}
	
	/**
	 * With letters true, returns the letter indices before the first '+'. With letters false,
	 * returns the digit values after it. For example, "AB+21" gives {0,1} or {2,1}.
	 */
	public final byte[] decodeName(final String s, final boolean letters)
	{
		final char[] charArray = s.toCharArray();
		final StringBuffer text = new StringBuffer();
		// Letters are copied up to the first '+', or to the end when there is none, and each
		// becomes its offset from 'A'.
		if (letters)
		{
			for (int i = 0; i < charArray.length; ++i)
			{
				if (charArray[i] == '+')
				{
					break;
				}
				text.append(charArray[i]);
			}
			final byte[] array = new byte[text.length()];
			for (int j = 0; j < text.length(); ++j)
			{
				array[j] = (byte) (text.charAt(j) - 'A');
			}
			return array;
		}
		// For digits, the scan starts just after the first '+', and each character becomes its
		// offset from '0'.
		int n = -1;
		for (int k = 0; k < charArray.length; ++k)
		{
			if (charArray[k] == '+')
			{
				n = k + 1;
				break;
			}
		}
		for (int l = n; l < charArray.length; ++l)
		{
			text.append(charArray[l]);
		}
		final byte[] array2 = new byte[text.length()];
		for (int n2 = 0; n2 < text.length(); ++n2)
		{
			array2[n2] = (byte) (text.charAt(n2) - '0');
		}
		return array2;
	}
	
	/**
	 * Handles one key press according to state. Key -6 is the one the screens label at bottom left
	 * (confirm, save, next page) and -7 the one at bottom right (delete, resume). Other keys go
	 * through getGameAction: 1 up, 6 down, 2 left, 5 right and 8 fire, as in the standard Canvas
	 * constants.
	 */
	public final void keyPressee(final int mostRecentKey)
	{
		switch (this.state)
		{
			case 21:
			{
				// On the title, -6 and fire do the same thing for each of the seven entries.
				// Entries 0 and 1 go to loading, 2 to 4 open a help section, 5 shows high scores
				// and 6 exits.
				if (mostRecentKey == -6)
				{
					if (this.selectedMenu == 0)
					{
						this.state = STATE_LOADING;
						this.startPending = true;
						this.loaded = false;
						this.flushFrame();
					}
					else if (this.selectedMenu == 1)
					{
						this.state = STATE_LOADING;
						this.startPending = true;	
						this.loaded = false;
						this.flushFrame();
					}
					else if (this.selectedMenu == 2)
					{
						this.textPanel = new TextPanel(Font.getDefaultFont().getHeight(), 1);
						this.textPanel.load("/res/word.txt", 0, null);
						this.textPanel.layout(Font.getDefaultFont(), 1, this.getWidth() - 4, this.getHeight() - Font.getDefaultFont().getHeight());
						this.currentPage = 1;
						this.pageCount = this.textPanel.pageCount;
						this.state = STATE_HELP1;
					}
					else if (this.selectedMenu == 3)
					{
						this.textPanel = new TextPanel(Font.getDefaultFont().getHeight(), 1);
						this.textPanel.load("/res/word.txt", 1, null);
						this.textPanel.layout(Font.getDefaultFont(), 1, this.getWidth() - 4, this.getHeight() - Font.getDefaultFont().getHeight());
						this.currentPage = 1;
						this.pageCount = this.textPanel.pageCount;
						this.state = STATE_HELP2;
					}
					else if (this.selectedMenu == 4)
					{
						this.textPanel = new TextPanel(Font.getDefaultFont().getHeight(), 1);
						this.textPanel.load("/res/word.txt", 2, null);
						this.textPanel.layout(Font.getDefaultFont(), 1, this.getWidth() - 4, this.getHeight() - Font.getDefaultFont().getHeight());
						this.currentPage = 1;
						this.pageCount = this.textPanel.pageCount;
						this.state = STATE_HELP3;
					}
					else if (this.selectedMenu == 5)
					{
						this.loadImagesAndMetrics();
						this.state = 37;
					}
					else if (this.selectedMenu == 6)
					{
						this.state = STATE_EXIT;
					}
					return;
				}
				// Up and down wrap through entries 0 to 6. Up from 0 goes to 6.
				switch (this.getGameAction(mostRecentKey))
				{
					case 1:
					{
						if (this.selectedMenu == 0)
						{
							this.selectedMenu = 6;
						}
						else this.selectedMenu--;
						break;
					}
					case 6:
					{
						if (this.selectedMenu == 6)
						{
							this.selectedMenu = 0;
						}
						else this.selectedMenu++;
						break;
					}
					case 8:
					{
						if (this.selectedMenu == 0)
						{
							this.state = STATE_LOADING;
							this.startPending = true;
							this.loaded = false;
							this.flushFrame();
						}
						else if (this.selectedMenu == 1)
						{
							this.state = STATE_LOADING;
							this.startPending = true;	
							this.loaded = false;
							this.flushFrame();
						}
						else if (this.selectedMenu == 2)
						{
							this.textPanel = new TextPanel(Font.getDefaultFont().getHeight(), 1);
							this.textPanel.load("/res/word.txt", 0, null);
							this.textPanel.layout(Font.getDefaultFont(), 1, this.getWidth() - 4, this.getHeight() - Font.getDefaultFont().getHeight());
							this.currentPage = 1;
							this.pageCount = this.textPanel.pageCount;
							this.state = STATE_HELP1;
						}
						else if (this.selectedMenu == 3)
						{
							this.textPanel = new TextPanel(Font.getDefaultFont().getHeight(), 1);
							this.textPanel.load("/res/word.txt", 1, null);
							this.textPanel.layout(Font.getDefaultFont(), 1, this.getWidth() - 4, this.getHeight() - Font.getDefaultFont().getHeight());
							this.currentPage = 1;
							this.pageCount = this.textPanel.pageCount;
							this.state = STATE_HELP2;
						}
						else if (this.selectedMenu == 4)
						{
							this.textPanel = new TextPanel(Font.getDefaultFont().getHeight(), 1);
							this.textPanel.load("/res/word.txt", 2, null);
							this.textPanel.layout(Font.getDefaultFont(), 1, this.getWidth() - 4, this.getHeight() - Font.getDefaultFont().getHeight());
							this.currentPage = 1;
							this.pageCount = this.textPanel.pageCount;
							this.state = STATE_HELP3;
						}
						else if (this.selectedMenu == 5)
						{
							this.loadImagesAndMetrics();
							this.state = 37;
						}
						else if (this.selectedMenu == 6)
						{
							this.state = STATE_EXIT;
						}
						break;
					}
				}
				break;
			}
			case 22:
			{
				// In-game menu: 0 resumes, 1 saves then resumes, 2 returns to the title with the
				// title selection reset. Up and down wrap over 0 to 2.
				switch (this.getGameAction(mostRecentKey))
				{
					case 1:
					{
						if (this.selectedMenu == 0)
						{
							this.selectedMenu = 2;
						}
						else this.selectedMenu--;
						break;
					}
					case 6:
					{
						if (this.selectedMenu == 2)
						{
							this.selectedMenu = 0;
						}
						else this.selectedMenu++;
						break;
					}
					case 8:
					{
						if (this.selectedMenu == 0)
						{
							this.state = STATE_GAME;
						}
						else if (this.selectedMenu == 1)
						{
							this.saveGame();
							this.state = STATE_GAME;
						}
						else if (this.selectedMenu == 2)
						{
							this.state = 21;
							this.selectedMenu = 0;
						}
						break;
					}				
				}
				return;
			}
			case STATE_GAME:
			case STATE_SPEED:
			case STATE_SLOW:
			case STATE_FREEZE:
			case STATE_RISE:
			{
				// During play, -6 opens the in-game menu and -7 opens the exit prompt with No
				// preselected. Any other key becomes a held move.
				if (mostRecentKey == -6)
				{
					this.state = 22;
					return;
				}
				else if (mostRecentKey == -7)
				{
					this.exitChoice = 0;
					this.state = STATE_EXITCONFIRM;
					return;
				}
				// Only the command is stored here. The game thread carries out the move through
				// processInput until the key is released.
				this.moveCommand = this.getGameAction(mostRecentKey);
				this.movePending = mostRecentKey;
				this.moving = true;
				return;
			}
			case 37:
			{	
				// Any key leaves the high-score screen.
				this.state = 21;
				break;
			}
			case 38:
			{
				// Delete clears the slot at nameLength and steps nameLength back by one, stopping
				// at 0.
				if (mostRecentKey == -7)
				{
					if (this.nameLength != 0)
					{
						this.typedName[this.nameLength] = -1;
						this.nameLength--;
					}
					else 
					{
						this.typedName[this.nameLength] = -1;
					}
					return;
				}
				else if (mostRecentKey == -6)
				{
					this.saveStore.saveName(encodeName(typedName));
					this.state = 37;
					return;
				}
				switch (this.getGameAction(mostRecentKey))
				{
					case 1:
					{
						// The bottom row has only columns 0 to 4, because cells 26 and 27 are not
						// drawn. Moving up from row 0 in columns 5 or 6 therefore goes to row 2
						// instead of row 3.
						if (this.cursorRow == 0)
						{
							if (this.cursorCol == 6 || this.cursorCol == 5)
							{
								this.cursorRow = 2;
							}
							else 
							{
								this.cursorRow = 3;
							}
						}
						else
						{
							this.cursorRow--;
						}
						break;
					}
					case 5:
					{
						// Moving right wraps to column 0 after column 4 on the bottom row and
						// after column 6 on the others.
						if (this.cursorCol == 4 && this.cursorRow == 3)
						{
							this.cursorCol = 0;
						}
						else if (this.cursorCol == 6)
						{
							this.cursorCol = 0;
						}
						else
						{
							this.cursorCol++;
						}
						break;
					}
					case 2:
					{
						// Moving left from column 0 wraps to the last column of the row: 4 on the
						// bottom row, 6 elsewhere.
						if (this.cursorCol == 0)
						{
							if (this.cursorRow == 3)
							{
								this.cursorCol = 4;
							}
							else 
							{
								this.cursorCol = 6;
							}
						}
						else 
						{
							this.cursorCol--;
						}
						break;
					}
					case 6:
					{
						// Moving down from row 2 in columns 5 or 6 skips the short bottom row and
						// wraps to row 0. Moving down from row 3 always wraps.
						if (this.cursorRow == 2)
						{
							if (this.cursorCol == 5 || this.cursorCol == 6)
							{
								this.cursorRow = 0;
							}
							else
							{
								this.cursorRow++;
							}
						}
						else if (this.cursorRow == 3)
						{
							this.cursorRow = 0;
						}
						else 
						{
							this.cursorRow++;
						}
						break;
					}
					case 8: //select
					{
						// The chosen letter goes into slot nameLength. nameLength stops at 2, so
						// further picks overwrite the third slot.
						if (this.nameLength != 2)
						{
							this.typedName[this.nameLength] = this.letterGrid[this.cursorRow][this.cursorCol];
							this.nameLength++;
						}
						else
						{
							this.typedName[this.nameLength] = this.letterGrid[this.cursorRow][this.cursorCol];
						}
						break;
					}
				}
				
				return;
			}
			case STATE_LOADING:
			{
				switch (this.getGameAction(mostRecentKey))
				{
					case 8:
					{
						// Confirm starts play only after the game thread has finished loading.
						if (this.loaded)
						{
							this.state = STATE_GAME;
							this.loaded = false;
						}
						break;
					}
				}
				break;
			}
			case STATE_HELP1:
			{
				if (mostRecentKey == -7)
				{
					this.currentPage = 1;
					this.state = 21;
				}
				else if (mostRecentKey == -6)
				{
					// -6 turns the page and wraps after the last one. -7 returns to the title and
					// resets the page to 1.
					if (this.currentPage != this.pageCount)
					{
						this.currentPage++;
					}
					else this.currentPage = 1;
				}
				break;
			}
			case STATE_HELP2:
			{
				if (mostRecentKey == -7)
				{
					this.currentPage = 1;
					this.state = 21;
				}
				else if (mostRecentKey == -6)
				{
					if (this.currentPage != this.pageCount)
					{
						this.currentPage++;
					}
					else
					{
						this.currentPage = 1;
					}
				}
				break;
			}
			case STATE_HELP3:
			{
				if (mostRecentKey == -7)
				{
					this.currentPage = 1;
					this.state = 21;
				}
				else if (mostRecentKey == -6)
				{
					if (this.currentPage != this.pageCount)
					{
						this.currentPage++;
					}
					else
					{
						this.currentPage = 1;
					}
				}
				break;
			}
			case STATE_EXITCONFIRM:
			{
				if (mostRecentKey == -6)
				{
					// No resumes play. Yes goes to name entry if the score qualifies, and
					// otherwise to the title with a reload requested from the game thread.
					if (this.exitChoice == 0)
					{
						this.state = STATE_GAME;
					}
					else if (this.exitChoice == 1)
					{
						if (this.saveStore.isHighScore(this.score))
						{
							this.state = 38;
						}
						else
						{
							this.reloadPending = true;
							this.menuReady = false;
							this.state = 21;
						}
					}
					return;
				}
				// Left selects No and right selects Yes.
				switch (this.getGameAction(mostRecentKey))
				{
					case 2:
					{
						if (this.exitChoice != 0) 
						{
							this.exitChoice = 0;
						}
						break;
					}
					case 5:
					{
						if (this.exitChoice != 1)
						{
							this.exitChoice = 1;
						}
						break;
					}
				}
				break;
			}
		}
	}
	
	public final void saveGame()
	{
		this.saveStore.saveState();
	}
	
	/**
	 * Reads the first stage record in a fixed order: level, score, item speed, spawn interval,
	 * lives, star count, chains left, both spawn rates, rank, stars and max lives. Then come a
	 * star total and one x, y pair per star. The field order must match whatever wrote the record,
	 * or every later value shifts.
	 */
	public final void loadSavedStage()
	{
		if (this.saveStore.stageRecords.hasNextElement())
		{
			try
			{
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.saveStore.stageRecords.nextRecord()));
				this.level = dataInputStream.readShort();
				this.score = dataInputStream.readInt();
				this.itemSpeed = dataInputStream.readInt();
				this.spawnInterval = dataInputStream.readInt();
				this.lives = dataInputStream.readShort();
				this.targetCount = dataInputStream.readByte();
				this.chainsLeft = dataInputStream.readByte();
				this.leftSpawnRate = dataInputStream.readByte();
				this.rightSpawnRate = dataInputStream.readByte();
				this.stageMajor = dataInputStream.readByte();
				this.stageMinor = dataInputStream.readByte();
				this.maxLives = dataInputStream.readShort();
				// The stars placed by reset() are replaced by the saved ones, which keep their
				// saved positions.
				this.targets.removeAllElements();
				final byte[][] starFrames = {{0, 0}, {16, 0}};
				for (int readInt = dataInputStream.readInt(), j = 0; j < readInt; ++j)
				{
					final Enemy star = new Enemy(this.starImage, 16, 16, this, starFrames);
					star.setPosition(dataInputStream.readInt(), dataInputStream.readInt());
					star.setFrames(new int[]{1});
					star.setCollisionRect(4, 4, 8, 8);
					this.targets.addElement(star);
				}
			}
			catch (IOException ex) {}
			catch (RecordStoreException ex2) {}
			// The enumeration is reset, so a later continue reads the same first record again.
			this.saveStore.stageRecords.reset();
		}
	}
	
	public final void keyReleasee(final int keyCode)
	{
		// Any release stops the held move and re-arms fire, whichever key was released.
		this.moving = false;
		this.fired = false;
	}
	
	// scores a completed chain and moves on to the next level once enough chains are done
	public final void processTrail()
	{
		// When flying holds targetCount items, all flying, trail and free items move to
		// fadingItems. The player scores level * 200 (400 at level 2), and the lists are emptied
		// before new stars are placed.
		if (this.flying.size() == this.targetCount)
		{
			for (int i = 0; i < this.flying.size(); ++i)
			{
				this.fadingItems.addElement(this.flying.elementAt(i));
			}
			for (int j = 0; j < this.trail.size(); ++j)
			{
				this.fadingItems.addElement(this.trail.elementAt(j));
			}
			for (int k = 0; k < this.enemies.size(); ++k)
			{
				this.fadingItems.addElement(this.enemies.elementAt(k));
			}
			// Only the first fading item is started. updateFadingItems starts each following one
			// in turn.
			if (this.fadingItems.size() > 0)
			{
				((Enemy) this.fadingItems.elementAt(0)).fading = true;
			}
			this.score += this.level * 200;
			this.flying.removeAllElements();
			this.trail.removeAllElements();
			this.enemies.removeAllElements();
			this.spawnTargets();
		}
		// Scores a full chain. The score uses pairs, then per-item size points, then a colour
		// tally. A special item can pick an effect state.
		if (this.trail.size() == this.targetCount)
		{
			this.comboBonus = (this.level - 1) * 5;
			for (int l = 0; l < this.targetCount; ++l)
			{
				// Each adjacent pair of coloured items with the same colour adds 10 points. Three
				// reds in a row add 20.
				if (l + 1 < this.targetCount && ((Enemy) this.trail.elementAt(l)).color == ((Enemy) this.trail.elementAt(l + 1)).color && ((Enemy) this.trail.elementAt(l)).kind == 8 && ((Enemy) this.trail.elementAt(l + 1)).kind == 8)
				{
					this.score += 10;
				}
				// Sizes 5, 6 and 7 score 10, 20 and 30, each plus comboBonus. At level 3 a size-6
				// item gives 20 + 10 = 30.
				if (((Enemy) this.trail.elementAt(l)).kind == 8)
				{
					switch (((Enemy) this.trail.elementAt(l)).size)
					{
						case 5:
						{
							this.score += 10 + this.comboBonus;
							break;
						}
						case 6:
						{
							this.score += 20 + this.comboBonus;
							break;
						}
						case 7:
						{
							this.score += 30 + this.comboBonus;
							break;
						}
					}
					switch (((Enemy) this.trail.elementAt(l)).color)
					{
						case 1:
						{
							++this.comboCount[0];
							break;
						}
						case 2:
						{
							++this.comboCount[1];
							break;
						}
						case 3:
						{
							++this.comboCount[2];
							break;
						}
						case 4:
						{
							++this.comboCount[3];
							break;
						}
					}
					this.fadingItems.addElement(this.trail.elementAt(l));
				}
				else if (!this.effectTriggered)
				{
					// Only the first special item in the chain sets the state. effectTriggered is
					// set even for kinds outside 9 to 13.
					switch (((Enemy) this.trail.elementAt(l)).kind)
					{
						case 9:
						{
							this.state = STATE_SPEED;
							break;
						}
						case 10:
						{
							this.state = STATE_SLOW;
							break;
						}
						case 11:
						{
							this.state = STATE_FREEZE;
							break;
						}
						case 12:
						{
							this.state = STATE_RISE;
							break;
						}
						case 13:
						{
							this.state = 36;
							break;
						}
					}
					this.effectTriggered = true;
				}
			}
			// With no special item chained, a colour count of 4 to 8 chooses the effect. Colours
			// are checked in order, so a later colour's match replaces an earlier one. Five reds
			// in a five-item chain, for example, start the slow effect.
			if (!this.effectTriggered)
			{
				for (int i = 0; i < this.comboCount.length; ++i)
				{
					switch (this.comboCount[i])
					{
						case 4:
						{
							this.state = STATE_SPEED;
							break;
						}
						case 5:
						{
							this.state = STATE_SLOW;
							break;
						}
						case 6:
						{
							this.state = STATE_FREEZE;
							break;
						}
						case 7:
						{
							this.state = STATE_RISE;
							break;
						}
						case 8:
						{
							this.state = 36;
							break;
						}
					}
				}
			}
			// The tallies and effectTriggered are cleared for the next chain.
			for (int i = 0; i < this.comboCount.length; ++i)
			{
				this.comboCount[i] = 0;
			}
			this.effectTriggered = false;
			this.trail.removeAllElements();
			// Starts the fade sequence for the items just added.
			if (this.fadingItems.size() > 0)
			{
				((Enemy) this.fadingItems.elementAt(0)).fading = true;
			}
			// chainsLeft counts the chains left in this level. The level advances when it drops
			// below zero, so starting from 8 it takes nine chains.
			if (--this.chainsLeft < 0)
			{
				++this.level;
				System.gc();
				this.loadConstellation();
				// Spawn thresholds grow by 2 and 4 per level. Once leftSpawnRate reaches 25 both
				// stop growing, so the side-entry percentages stay fixed.
				if (this.leftSpawnRate < 25)
				{
					this.leftSpawnRate += 2;
					this.rightSpawnRate += 4;
				}
				// spawnInterval shrinks by 3 per level while it is above 15.
				if (this.spawnInterval > 15)
				{
					this.spawnInterval -= 3;
				}
				// chainsLeft for the new level is 7 at level 3, 6 at level 5 and 5 otherwise. A
				// level then needs chainsLeft + 1 chains.
				switch (this.level)
				{
					case 3:
					{
						this.chainsLeft = 7;
						break;
					}
					case 5:
					{
						this.chainsLeft = 6;
						break;
					}
					default:
					{
						this.chainsLeft = 5;
						break;
					}
				}
				// The chain length grows by one on each odd level from 3 to 11, reaching 8.
				if (this.level <= 11)
				{
					switch (this.level)
					{
						case 3:
						{
							this.targetCount = 4;
							break;
						}
						case 5:
						{
							this.targetCount = 5;
							break;
						}
						case 7:
						{
							this.targetCount = 6;
							break;
						}
						case 9:
						{
							this.targetCount = 7;
							break;
						}
						case 11:
						{
							this.targetCount = 8;
							break;
						}
					}
				}
				
				// Stars are placed after targetCount changes, so the new level gets the right
				// number of them.
				this.spawnTargets();
				// a level finished with few lives lost earns a star
				if (this.maxLives - this.lives <= this.maxLives / 5)
				{
					// With maxLives 5, 5 / 5 = 1, so losing at most one life earns a star. Three
					// stars raise stageMajor and reset the stars, but rank 8 is not raised
					// further.
					++this.stageMinor;
					if (this.stageMinor == 3)
					{
						if (this.stageMajor != 8)
						{
							++this.stageMajor;
							this.stageMinor = 0;
						}
					}
				}
				// Lives are refilled to maxLives. On odd levels from 3, both become baseLives +
				// (level - 1) / 2 * 5, which is 5 + 2 * 5 = 15 at level 5. Once maxLives reaches
				// 50, both are held at 50.
				this.lives = this.maxLives;
				if (this.lives < 50)
				{
					if ((this.level - 1) % 2 == 0 && this.level >= 3)
					{
						this.lives = (short) (this.baseLives + (this.level - 1) / 2 * 5);
						this.maxLives = this.lives;
					}
				}
				else
				{
					this.lives = 50;
					this.maxLives = this.lives;
				}
				
				// The level pause follows, with all item lists emptied. Only fadingItems keeps
				// items so they can finish fading.
				this.state = STATE_LEVELPAUSE;
				
				this.enemies.removeAllElements();
				this.trail.removeAllElements();
				this.flying.removeAllElements();
			}
		}
	}
	
	/**
	 * Each fading item advances fadeFrame once per tick. At frame 2 it starts the next item, so
	 * items fade one after another two ticks apart. At frame 6 it is removed.
	 */
	public final void updateFadingItems()
	{
		for (int i = 0; i < this.fadingItems.size(); ++i)
		{
			if (((Enemy) this.fadingItems.elementAt(i)).fading)
			{
				++((Enemy) this.fadingItems.elementAt(i)).fadeFrame;
				if (((Enemy) this.fadingItems.elementAt(i)).fadeFrame == 2 && i + 1 < this.fadingItems.size())
				{
					((Enemy) this.fadingItems.elementAt(i + 1)).fading = true;
				}
				if (((Enemy) this.fadingItems.elementAt(i)).fadeFrame == 6)
				{
					this.fadingItems.removeElementAt(i);
				}
			}
		}
	}
	
	/**
	 * Counts down each flying item's flyTimer. At zero, it frees the item's target star, sets that
	 * star's frames back to frame 1, and returns the item to the free list.
	 */
	public final void updateFlying()
	{
		for (int i = 0; i < this.flying.size(); ++i)
		{
			--((Enemy) this.flying.elementAt(i)).flyTimer;
			if (((Enemy) this.flying.elementAt(i)).flyTimer == 0)
			{
				((Enemy) this.targets.elementAt(((Enemy) this.flying.elementAt(i)).targetIndex)).taken = false;
				((Enemy) this.targets.elementAt(((Enemy) this.flying.elementAt(i)).targetIndex)).setFrames(new int[]{1});
				this.enemies.addElement(this.flying.elementAt(i));
				this.flying.removeElementAt(i);
			}
		}
	}
	
	/**
	 * Colours 1 to 4 pick the red, yellow, blue and green sheets, matching spawnEnemy. Sizes 5, 6
	 * and 7 pick the big, plant and small sheets, with offsets (12, 8), (8, 8) and (5, 4) from the
	 * item's position. Any other colour or size draws nothing.
	 */
	public final void drawFadingItems(final Graphics graphics)
	{
		for (int i = 0; i < this.fadingItems.size(); ++i)
		{
			switch (((Enemy) this.fadingItems.elementAt(i)).color)
			{
				case 1:
				{
					switch (((Enemy) this.fadingItems.elementAt(i)).size)
					{
						case 5:
						{
							this.redBig.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 12, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 6:
						{
							this.redPlant.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 8, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 7:
						{
							this.redSmall.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 5, ((Enemy) this.fadingItems.elementAt(i)).posY + 4, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
					}
					break;
				}
				case 2:
				{
					switch (((Enemy) this.fadingItems.elementAt(i)).size)
					{
						case 5:
						{
							this.yellowBig.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 12, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 6:
						{
							this.yellowPlant.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 8, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 7:
						{
							this.yellowSmall.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 5, ((Enemy) this.fadingItems.elementAt(i)).posY + 4, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
					}
					break;
				}
				case 3:
				{
					switch (((Enemy) this.fadingItems.elementAt(i)).size)
					{
						case 5:
						{
							this.blueBig.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 12, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 6:
						{
							this.bluePlant.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 8, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 7:
						{
							this.blueSmall.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 5, ((Enemy) this.fadingItems.elementAt(i)).posY + 4, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
					}
					break;
				}
				case 4:
				{
					switch (((Enemy) this.fadingItems.elementAt(i)).size)
					{
						case 5:
						{
							this.greenBig.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 12, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 6:
						{
							this.greenPlant.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 8, ((Enemy) this.fadingItems.elementAt(i)).posY + 8, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
						case 7:
						{
							this.greenSmall.draw(((Enemy) this.fadingItems.elementAt(i)).posX + 5, ((Enemy) this.fadingItems.elementAt(i)).posY + 4, graphics, 0, ((Enemy) this.fadingItems.elementAt(i)).fadeFrame);
							break;
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Carries out one tick of the held command. Moves only happen while the player is inside the
	 * screen edge on that side. Left moves set drawMode 0 and right moves set 1, which flips the
	 * drawing.
	 */
	public final void handleMove()
	{
		switch (this.moveCommand)
		{
			case 1:
			{
				if (this.player.posY > 0)
				{
					this.player.translate(0, -this.player.step);
				}
				break;
			}
			case 6:
			{
				if (this.player.posY < this.getHeight() - this.player.getHeight())
				{
					this.player.translate(0, this.player.step);
				}
				break;
			}
			case 2:
			{
				this.player.drawMode = 0;
				if (this.player.posX > 0)
				{
					this.player.translate(-this.player.step, 0);
				}
				break;
			}
			case 5:
			{
				this.player.drawMode = 1;
				if (this.player.posX < this.getWidth() - this.player.getWidth())
				{
					this.player.translate(this.player.step, 0);
				}
				break;
			}
			
			case 8:
			{
				// Fire collides the player with the lists through resolveCollisions and then
				// scores whatever the lists hold, at most once per press.
				if (!this.fired)
				{
					this.player.resolveCollisions(this.enemies, this.trail, this.targets, this.flying);
					this.processTrail();
				}
				this.fired = true;
				break;
			}
			
			// keypad keys 1, 3, 7 and 9 move diagonally, 5 fires
			default:
			{
				// up and left
				if (this.movePending == KEY_NUM1)
				{
						this.player.drawMode = 0;
						if (this.player.posY > 0 && this.player.posX > 0)
						{
							this.player.translate(-this.player.step, -this.player.step);
						}
					break;
				}
				// up and right
				else if (this.movePending == KEY_NUM3)
				{
						this.player.drawMode = 1;
						if (this.player.posY > 0 && this.player.posX < this.getWidth() - this.player.getWidth())
						{
							this.player.translate(this.player.step, -this.player.step);
						}
					break;
				}
				// down and left
				else if (this.movePending == KEY_NUM7)
				{
						this.player.drawMode = 0;
						if (this.player.posY < this.getHeight() - this.player.getHeight() && this.player.posX > 0)
						{
							this.player.translate(-this.player.step, this.player.step);
						}
					break;
				}
				// down and right
				else if (this.movePending == KEY_NUM9)
				{
						this.player.drawMode = 1;
						if (this.player.posY < this.getHeight() - this.player.getHeight() && this.player.posX < this.getWidth() - this.player.getWidth())
						{
							this.player.translate(this.player.step, this.player.step);
						}
					break;
				}
				else if (this.movePending == KEY_NUM5)
				{
					this.player.resolveCollisions(this.enemies, this.trail, this.targets, this.flying);
					this.processTrail();
					break;
				}
				break;
			}
	}
	}
	
	/**
	 * Returns a value from n to n2 inclusive. The shift by one clears the sign bit, so the modulo
	 * stays non-negative. randomInt(1, 4) takes a value mod 4, then adds 1.
	 */
	public static final int randomInt(final int n, final int n2)
	{
		return (random.nextInt() >>> 1) % (n2 - n + 1) + n;
	}
	
	public final void processInput()
	{ 
		if (this.moving)
		{
			this.handleMove();
		}
	}
	
	/**
	 * Builds one item and adds it to the free list. Each frame pair is the x, y of a region in the
	 * sheet.
	 */
	public final void spawnEnemy()
	{
		final byte[][] redBigFrames = {{0, 0}, {0, 24}, {0, 48}};
		final byte[][] yellowBigFrames = {{24, 0}, {24, 24}, {24, 48}};
		final byte[][] blueBigFrames = {{48, 0}, {48, 24}, {48, 48}};
		final byte[][] greenBigFrames = {{72, 0}, {72, 24}, {72, 48}};
		final byte[][] speedUpFrames = {{0, 0}, {0, 16}};
		final byte[][] slowDownFrames = {{16, 0}, {16, 16}};
		final byte[][] freezeFrames = {{48, 0}, {48, 16}};
		final byte[][] riseFrames = {{64, 0}, {64, 16}};
		final byte[][] clearFrames = {{32, 0}, {32, 16}};
		final byte[][] redPlantFrames = {{0, 72}, {16, 72}, {32, 72}};
		final byte[][] yellowPlantFrames = {{48, 72}, {64, 72}, {80, 72}};
		final byte[][] greenPlantFrames = {{0, 88}, {16, 88}, {32, 88}};
		final byte[][] bluePlantFrames = {{48, 88}, {64, 88}, {80, 88}};
		final byte[][] redSmallFrames = {{0, 104}, {10, 104}, {20, 104}};
		final byte[][] yellowSmallFrames = {{30, 104}, {40, 104}, {50, 104}};
		final byte[][] greenSmallFrames = {{0, 114}, {10, 114}, {20, 114}};
		final byte[][] blueSmallFrames = {{30, 114}, {40, 114}, {50, 114}};
		// A roll of 0 to 39 gives a plant item of size 6 (40%). A roll of 40 to 64 gives a small
		// item of size 7 (25%), 65 to 95 a big item of size 5 (31%), and 96 to 99 a special item
		// of kind 9 to 13 (4%).
		final int randomInt = randomInt(0, 99);
		if (randomInt <= 39)
		{
			final byte b;
			switch (b = (byte) randomInt(1, 4))
			{
				case 1:
				{
					this.newEnemy = new Enemy(this.items, 16, 16, this, redPlantFrames);
					break;
				}
				case 2:
				{
					this.newEnemy = new Enemy(this.items, 16, 16, this, yellowPlantFrames);
					break;
				}
				case 3:
				{
					this.newEnemy = new Enemy(this.items, 16, 16, this, bluePlantFrames);
					break;
				}
				case 4:
				{
					this.newEnemy = new Enemy(this.items, 16, 16, this, greenPlantFrames);
					break;
				}
			}
			// Colours 1 to 4 match the frame columns chosen above, and drawFadingItems uses the
			// same numbering. Kind 8 marks coloured items.
			this.newEnemy.color = b;
			this.newEnemy.size = 6;
			this.newEnemy.kind = 8;
		}
		else if (randomInt <= 64)
		{
			final byte b2;
			switch (b2 = (byte) randomInt(1, 4))
			{
				case 1:
				{
					this.newEnemy = new Enemy(this.items, 10, 10, this, redSmallFrames);
					break;
				}
				case 2:
				{
					this.newEnemy = new Enemy(this.items, 10, 10, this, yellowSmallFrames);
					break;
				}
				case 3:
				{
					this.newEnemy = new Enemy(this.items, 10, 10, this, blueSmallFrames);
					break;
				}
				case 4:
				{
					this.newEnemy = new Enemy(this.items, 10, 10, this, greenSmallFrames);
					break;
				}
			}
			this.newEnemy.color = b2;
			this.newEnemy.size = 7;
			this.newEnemy.kind = 8;
		}
		else if (randomInt <= 95)
		{
			final byte b3;
			switch (b3 = (byte) randomInt(1, 4))
			{
				case 1:
				{
					this.newEnemy = new Enemy(this.items, 24, 24, this, redBigFrames);
					break;
				}
				case 2:
				{
					this.newEnemy = new Enemy(this.items, 24, 24, this, yellowBigFrames);
					break;
				}
				case 4:
				{
					this.newEnemy = new Enemy(this.items, 24, 24, this, greenBigFrames);
					break;
				}
				case 3:
				{
					this.newEnemy = new Enemy(this.items, 24, 24, this, blueBigFrames);
					break;
				}
			}
			this.newEnemy.color = b3;
			this.newEnemy.size = 5;
			this.newEnemy.kind = 8;
		}
		// special items that trigger one of the states 32 to 36 when chained
		else if (randomInt <= 99)
		{
			final byte b4;
			switch (b4 = (byte) randomInt(9, 13))
			{
				case 9:
				{
					this.newEnemy = new Enemy(this.spriteImageAlt, 16, 16, this, speedUpFrames);
					break;
				}
				case 10:
				{
					this.newEnemy = new Enemy(this.spriteImageAlt, 16, 16, this, slowDownFrames);
					break;
				}
				case 11:
				{
					this.newEnemy = new Enemy(this.spriteImageAlt, 16, 16, this, freezeFrames);
					break;
				}
				case 12:
				{
					this.newEnemy = new Enemy(this.spriteImageAlt, 16, 16, this, riseFrames);
					break;
				}
				case 13:
				{
					this.newEnemy = new Enemy(this.spriteImageAlt, 16, 16, this, clearFrames);
					break;
				}
			}
			this.newEnemy.kind = b4;
		}
		// Every item, special ones included, gets the current item speed.
		this.newEnemy.speed = this.itemSpeed;
		// A second roll picks the entry side. A value up to leftSpawnRate enters from the left, up
		// to rightSpawnRate from the right, and the rest from the top. With the starting values 9
		// and 19 this is 10% left, 10% right and 80% top.
		final int randomInt2 = randomInt(0, 99);
		if (randomInt2 <= this.leftSpawnRate)
		{
			// enter from the left
			this.newEnemy.setPosition(-this.newEnemy.getWidth(), randomInt(0, this.getHeight() / 2));
		}
		else if (randomInt2 <= this.rightSpawnRate)
		{
			// enter from the right
			this.newEnemy.setPosition(this.getWidth(), randomInt(0, this.getHeight() / 2));
		}
		else if (randomInt2 <= 99)
		{
			// Top entry keeps the whole item inside the screen width and starts it one item height
			// above the top edge.
			this.newEnemy.setPosition(randomInt(0, this.getWidth() - this.newEnemy.getWidth()), -this.newEnemy.getHeight());
		} // spawn top
		// The item is activated before it joins the list that run() moves.
		this.newEnemy.activate();
		this.enemies.addElement(this.newEnemy);
	}
	
	/**
	 * Advances the animation frame of the player, every trail item and every free item. Flying and
	 * fading items are not included.
	 */
	public final void updateSprites()
	{
		this.player.nextFrame();
		for (int i = 0; i < this.trail.size(); ++i)
		{
			((Enemy) this.trail.elementAt(i)).nextFrame();
		}
		for (int j = 0; j < this.enemies.size(); ++j)
		{
			((Enemy) this.enemies.elementAt(j)).nextFrame();
		}
	}
	
	/**
	 * Returns nine slots, with unused slots set to -1. 205 gives {2, 0, 5, -1, -1, -1, -1, -1,
	 * -1}. The number's text must be at most nine characters long.
	 */
	public final byte[] numberToDigits(final int n)
	{
		final char[] charArray = Integer.toString(n).toCharArray();
		final byte[] array = new byte[9];
		for (int i = 0; i < array.length; ++i)
		{
			array[i] = -1;
		}
		for (int j = 0; j < charArray.length; ++j)
		{
			array[j] = (byte) (charArray[j] - '0');
		}
		return array;
	}
	
	/**
	 * Reads /res/<n>.sid: a count byte, then for each entry one ignored byte and four
	 * little-endian shorts. Any failure is caught, so the result can be null or only partly
	 * filled.
	 */
	private short[][] loadSpriteTable(final int n)
	{
		short[][] array = null;
		try
		{	
			DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/" + Integer.toString(n) + ".sid"));
			// The count is a signed byte, so the table can hold at most 127 rows.
			final byte count = dataInputStream.readByte();
			array = new short[count][4];
			
			for (int i = 0; i < count; ++i)
			{
				dataInputStream.readByte();
				for (int j = 0; j < 4; ++j)
				{
					array[i][j] = readLittleEndianShort(dataInputStream);
				}
			}
			dataInputStream.close();
		}
		catch (Exception ex) {}
		return array;
	}
	
	/**
	 * Reads two bytes, low byte first. The bytes 0x34 and 0x12 give 0x1234.
	 */
	public static final short readLittleEndianShort(final DataInputStream dataInputStream) throws IOException
	{
		final int read = dataInputStream.read();
		final int read2 = dataInputStream.read(); 
		// read() returns -1 at the end of the stream, which makes the OR negative, so a short read
		// throws EOFException.
		if ((read | read2) < 0)
		{
			throw new EOFException();
		}
		return (short) ((read2 << 8) + read);
	}
}
