/*
 * Runs a tile-based side-scrolling platform game on a Java ME canvas, together with its splash
 * sequence, menus, a local top-ten score table and an HTTP score exchange. loadLevel reads a
 * world's tile properties and graphics and a level's map and object records, then sorts the
 * objects into a column grid of EntityLists. Each play tick, update moves grid objects near the
 * player into activeObjects and drawObjects, calls their checkBounds, drops queued removals and
 * handles level end, bonus drain, falls and game over. paint draws the background, tiles, sprites,
 * messages and HUD at scrollX/scrollY, which centerCamera sets. Before the screen is staged,
 * loadResources or loadSplash must run, because loadLevel needs backgroundSprites. sendRequest
 * fills shared request fields that run reads on its own thread before it calls handleResponse.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * CommandListener handles the OK and delete commands on the name-entry Form, and Runnable is the
 * body of the thread that sendRequest starts for the HTTP exchange.
 */
public class GameMain extends GameScreen implements CommandListener, Runnable {
    public static final int BLOCK_SIZE = 8;
    public static final int BONUS_TIME = 300;
    /**
     * Frame size of the hud_icons sprite, set in loadResources; drawHud uses it to place the bonus
     * counter beside icon 3 and to decide where the score text fits.
     */
    public int hudIconWidth;
    public int hudIconHeight;
    public static final short PANEL_MARGIN = 4;
    public static final short PANEL_GAP = 4;
    public static final short TILE_SIZE_X = 32;
    public static final short SPRITE_STEP = 4;
    public static final short ROW_HEIGHT = 60;
    public static final short BORDER = 4;
    public static final short HUD_X_OFFSET = 96;
    public static final short HUD_PAD = 4;
    public static final short TEXT_BASELINE = 11;
    public static final short TEXT_ANCHOR = 33;
    public static final short LABEL_WIDTH = TILE_SIZE_X;
    public static final short MENU_HEIGHT = ROW_HEIGHT + 2;
    public static final short ICON_SIZE = TILE_SIZE_X;
    public static final short FOOTER_Y = 94;
    public static final short FOOTER_HEIGHT = TILE_SIZE_X;
    public static final short MAX_TILE_ID = 127;
    public static final short DEFAULT_TILE_ID = 32;
    public static final short SPAWN_SIZE = TILE_SIZE_X;
    /**
     * Pixel size of one cellGrid bucket. loadLevel overwrites both, so these starting values only
     * hold until the first level loads.
     */
    public static int cellWidthPx = 150;
    public static int cellHeightPx = 150;
    /**
     * Bucket counts of cellGrid, rounded up so the last partial column or row still gets a bucket.
     */
    public static int gridCols;
    public static int gridRows;
    /**
     * Reach around the player used to activate dormant objects: halfGapX is two screen widths on
     * each side and maxTileCount is one and a half screen heights above and below, e.g. 480 and
     * 480 on a 240×320 screen.
     */
    public int halfGapX;
    public int maxTileCount;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 2;
    public static final byte KIND_5 = 4;
    public static final byte KIND_6 = 0;
    public static final byte KIND_7 = 1;
    public static final byte KIND_8 = 2;
    public static final byte KIND_9 = 3;
    public static final byte KIND_10 = 4;
    public static final byte KIND_11 = 5;
    public static final byte KIND_12 = 6;
    public static final byte KIND_13 = 7;
    public static final byte KIND_14 = 8;
    public static final byte KIND_15 = 9;
    public static final byte KIND_16 = 10;
    public static final byte KIND_17 = 11;
    public static final byte KIND_18 = 12;
    public static final byte KIND_19 = 13;
    public static final byte KIND_20 = 14;
    public static final byte KIND_21 = 15;
    public static final byte KIND_22 = 16;
    public static final byte KIND_23 = 17;
    public static final byte KIND_24 = 18;
    public static final byte KIND_25 = 19;
    public static final byte KIND_26 = 20;
    public static final byte KIND_27 = 21;
    public static final byte KIND_28 = 22;
    public static final byte KIND_29 = 23;
    public static final byte KIND_30 = 24;
    public static final byte KIND_31 = 25;
    public static final byte KIND_32 = 26;
    public static final byte KIND_33 = 27;
    public static final byte KIND_34 = 28;
    public static final byte KIND_35 = 29;
    public static final byte KIND_36 = 30;
    public static final byte KIND_37 = 31;
    public static final byte KIND_38 = 32;
    public static final byte KIND_39 = 33;
    public AnimatedSprite[] tileSets;
    /**
     * AnimatedSprite resource names. loadSprite goes from an object type through spriteTypes to
     * one of these, so several types can share one loaded sprite.
     */
    public static final String[] spriteNames = new String[]{"anime0", "pickups", "axe1", "axe2", "troll0", "troll1", "spider0", "spider1", "spider2", "fish", "shooter0", "shooter1", "npc", "boat", "explosion", "pickupfx", "smoke", "shot", "dragonhead", "dragonneck", "fireball", "axe0", "puff"};
    // Maps an object type to its index in spriteNames
    public static final byte[] spriteTypes = new byte[]{
            0,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            9,
            9,
            10,
            11,
            12,
            12,
            12,
            12,
            13,
            18,
            19,
            14,
            15,
            16,
            17,
            20,
            21,
            22};
    /**
     * Indexed by worldTier, giving object types 32, 8 and 9, which spriteTypes maps to "axe0",
     * "axe1" and "axe2"; loadLevel preloads the one for the current tier.
     */
    public static final byte[] worldSprites = new byte[]{32, 8, 9};
    /**
     * Per-world resource names, indexed by the values in levelWorld; worlds 0 and 1 share the
     * "tiles0" tile set but have their own backgrounds.
     */
    public static final String[] tileSetNames = new String[]{"tiles0", "tiles0", "tiles1"};
    public static final String[] bgNames = new String[]{"bg0", "bg1", "bg2"};
    public static final String[] worldNames = new String[]{Texts.getText(11), Texts.getText(12), Texts.getText(13)};
    /**
     * Sky fill colour per world, drawn by drawBackground above the background image; world 0's
     * colour is also used while no world is loaded.
     */
    public static final int[] bgColors = new int[]{412594, 412594, 8454284};
    public static final int fallbackColor = 3740419;
    /**
     * Two tile frame indices per world. loadLevel builds leftAnimation from them in this order and
     * rightAnimation in reverse order, so the two animators run in opposite phase.
     */
    public static final byte[][] frameIdPairs = new byte[][]{{14, 15}, {14, 15}, {12, 13}};
    /**
     * World of each level, three levels per world. Its length of nine is also the level count:
     * update starts the ending after index 8.
     */
    public static final byte[] levelWorld = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
    /**
     * World whose tile set and background are loaded; -1 means none, so the next loadLevel loads
     * world graphics whatever the level.
     */
    public byte loadedWorld = -1;
    public static final byte MODE_A0 = 0;
    public static final byte MODE_A1 = 1;
    public static final byte MODE_A2 = 2;
    public static final byte MODE_A3 = 3;
    public static final byte MODE_A4 = 4;
    public static final byte MODE_B0 = 0;
    public static final byte MODE_B1 = 1;
    public static final byte MODE_B2 = 2;
    public static final byte MODE_B3 = 3;
    public static final byte MODE_B4 = 4;
    /**
     * Rows are tile ids and columns are properties, read from the world's .prop file plus one
     * column made up in loadLevel; isBlocked looks up a tile's row and takes the column given by
     * its type argument.
     */
    public boolean[][] tileProps;
    /**
     * Answer isBlocked gives for coordinates off the map: only property 3 reports true.
     */
    public static final boolean[] noCollisionTiles = new boolean[]{false, false, false, true, false};
    /**
     * One past the last real tile id, taken from the tile count in the .prop file. Map cells
     * stored as -1 become this id, and the draw loops skip any id at or above it.
     */
    public static byte emptyTile;
    /**
     * Row that loadLevel assigns to the emptyTile id, so an empty cell answers isBlocked the same
     * way as a coordinate off the map.
     */
    public static final boolean[] solidTiles = new boolean[]{false, false, false, true, false};
    public int screenWidth;
    public int screenHeight;
    /**
     * Translation applied to the play area in paint; loadResources subtracts these from the canvas
     * size to get screenWidth and screenHeight.
     */
    public int offsetX;
    public int offsetY;
    public int centerX;
    public int centerY;
    /**
     * Map size in pixels. loadLevel adds one extra cellHeight to worldHeight after building the
     * grid, which lets the camera scroll one cell further down.
     */
    public short worldWidth;
    public short worldHeight;
    /**
     * Camera offset added to world coordinates when drawing; centerCamera keeps it at or below
     * zero so the view never goes past the map's top or left edge.
     */
    public short scrollX;
    public short scrollY;
    /**
     * Pixel size of one map tile; map coordinates times these give world coordinates.
     */
    public short cellWidth = 24;
    public short cellHeight = 24;
    public short numCellsX;
    public short numCellsY;
    /**
     * Tiles needed to cover the screen, rounded up: a 176-pixel width gives 176/24 = 7 remainder
     * 8, so 8 columns.
     */
    public int visibleCellsX;
    public int visibleCellsY;
    private SpriteImage backgroundImage;
    public SpriteImage[] backgroundSprites;
    private int backgroundTileWidth;
    public SpriteImage infoBubbleSprite;
    public SpriteImage topPanelSprite;
    public SpriteImage gameOverSprite;
    public SpriteImage[] tileSprites;
    public SpriteImage[] hudIcons;
    public boolean requestRepaint = true;
    public Random random;
    /**
     * Tile ids indexed [column][row], filled from the level's .data file.
     */
    public byte[][] tileMap;
    /**
     * 0 is play, 1 game over, 2 level finishing with bonus drain, 3 the ending text, 4 the splash
     * sequence; update and paint branch on these values.
     */
    public byte gameState;
    /**
     * Points total shown as scoreText, kept apart from the static score that the HUD shows as two
     * digits.
     */
    private int scoreAccum = 0;
    public int bonusTimer;
    /**
     * Zero-padding template for scoreText. Totals must stay within eight digits for the substring
     * in addScore to have valid bounds.
     */
    public static final String DEFAULT_SCORE = "00000000";
    public String scoreText = new String(DEFAULT_SCORE);
    public long lastScoreTime = 0L;
    public long lastUpdateTime = 0L;
    /**
     * Game clock, advanced by 50 per update call rather than read from the system, so every timing
     * rule here counts update calls: 1000 equals 20 calls.
     */
    public long gameTime = 0L;
    public static int level = 0;
    /**
     * Shown by drawHud as its last two digits; difficulty and worldTier also decide which pickups
     * return when a level is reloaded after a fall.
     */
    public static short score = 0;
    public static byte difficulty = 1;
    public static byte worldTier = 0;
    public static byte hitCount = 10;
    public static byte livesLeft = 3;
    /**
     * Highest unlocked level; saved as the second settings byte, and it limits the level-select
     * list to maxLevelReached + 1 entries.
     */
    public int maxLevelReached;
    public FrameAnimator leftAnimation;
    public FrameAnimator rightAnimation;
    public Player2 player;
    public MovingPlatform movingPlatform;
    public MovingPlatform secondPlatform;
    public EntityList auxList = new EntityList(2);
    /**
     * When set, update only calls its update(0) and skips game logic, and paint draws it last,
     * above every other sprite.
     */
    public MessageBox overlayObject = null;
    public boolean showMessage = false;
    public String[] messageLines = new String[0];
    /**
     * Game-time span a message stays up: 1500 is 30 update calls.
     */
    public int messageDuration = 1500;
    public long messageStartTime;
    /**
     * True while the player walks in on input 8 at the start of a level; update clears the input
     * once the player's tileX reaches 48.
     */
    public boolean atLevelStart = false;
    /**
     * Dormant objects bucketed by cellAt, indexed [column][row]; update moves objects out of here
     * into the active lists but never back.
     */
    public EntityList[][] cellGrid;
    /**
     * Set by a fall that still leaves lives; after 1000 game time the level reloads with respawn
     * set.
     */
    public boolean levelFailPending;
    /**
     * Toggles the splash "press a key" prompt every 5 update calls once the splash image has
     * settled.
     */
    public boolean blinkOn;
    public int blinkTimer;
    /**
     * X offset of the splash image, which starts one image width to the left and eases to 0;
     * splashWait is then counted down before keys are accepted.
     */
    public int splashOffset;
    public int splashWait;
    public static final int SPLASH_X = 0;
    public static final int SPLASH_Y = 0;
    public static final int TEXT_OFFSET = -3;
    public static final int SCALED_SIZE = GameScreen2.scale24(64);
    public SpriteImage splashSprite;
    public SpriteImage placeholderSprite;
    /**
     * Game time when the current brand image appeared; each one stays for 2500, which is 50 update
     * calls.
     */
    public int splashStartTime;
    public int splashState; // 0 = brand image , 1=splash image
    /**
     * Lets loadResources skip the full HUD and metrics load; releaseLevelData clears it.
     */
    public boolean resourcesLoaded;
    /**
     * Set to 5 by loadLevel and counted down once per update call.
     */
    public int startDelay;
    Menu mainMenu;
    public SpriteImage[] brandSprites;
    public int brandCount;
    public int brandIndex;
    public int hudX = 0;
    public int hudY = 288;
    /**
     * Digit strings typed on the play screen while gameState is 0; the first toggles cheatEnabled
     * and the second unlocks every level.
     */
    public static final String[] cheatCodes = {"1234567890", "0987654321"};
    StringBuffer cheatInput = new StringBuffer();
    public boolean cheatEnabled = false;
    /**
     * Gates high-score entry at game over; resetGame sets it and the first cheat code clears it,
     * so a game where that cheat was typed cannot enter the table.
     */
    public static boolean firstRun = true;
    /**
     * Makes the next update call stage the main menu instead of running the game.
     */
    public boolean pendingTransition = false;
    /**
     * activeObjects is kept sorted by kind and drawObjects by spriteIndex, which is the paint
     * order; removedObjects queues objects that update takes out of both lists after the
     * checkBounds pass.
     */
    public EntityList activeObjects = new EntityList(100);
    public EntityList drawObjects = new EntityList(100);
    public EntityList removedObjects = new EntityList(20);
    /**
     * World-space rectangle around the player, recomputed every tick, in which dormant grid
     * objects are activated.
     */
    public int viewLeft;
    public int viewRight;
    public int viewTop;
    public int viewBottom;
    /**
     * Object the camera follows, set to the player by loadLevel; cameraLocked freezes only the
     * horizontal scroll.
     */
    private HomingMissile cameraTarget;
    public boolean cameraLocked = false;
    /**
     * Three water bands for world 2: each offset climbs by 2 up to 180 and wraps to 0, and each
     * amplitude swings between -12 and 12 in the direction flagged.
     */
    public int[] waveOffsets = {0, 70, 140};
    public int[] waveAmplitudes = {0, 0, 0};
    public boolean[] waveDirections = {true, false, true};
    public String[] menuItems = {Texts.getText(15), Texts.getText(16), Texts.getText(17), Texts.getText(19), Texts.getText(20), Texts.getText(21), Texts.getText(22)};
    public String[] visibleMenuItems;
    public Menu optionsMenu;
    public Menu levelSelectScreen;
    public Menu loadingScreen;
    public Menu splashScreen;
    /**
     * Records that an options row was toggled, so that leaving the options menu saves the settings
     * only when something changed.
     */
    public boolean optionsTouched = false;
    public static final byte ACTION_SELECT = 0;
    public static final byte ACTION_BACK = 1;
    public final String defaultSubmitUrl = "http://scores.example/submit";
    public final String gameCodeDefault = "msdidx";
    public final String portalCode = "ExamplePortal";
    /**
     * Defaults for the score request, which loadHighScores replaces with application properties
     * when they are present.
     */
    public String portalCodeValue = portalCode;
    public String gameCodeValue = gameCodeDefault;
    public String submitUrlValue = defaultSubmitUrl;
    public final String hiscoreStoreName = "hiscore";
    public final String emptyScoreText = "- - -";
    public final int itemsToShow = 10;
    /**
     * Read from an application property; 0 removes menuItems[3] from the main menu and skips the
     * submit prompt after a name is entered.
     */
    public static int uploadEnabled = 1;
    /**
     * Indexed [table][rank]: table 0 is the local list saved as a record, table 1 is filled from a
     * server response.
     */
    public String[][] highScoreNames;
    public int[][] highScores;
    private Command okCommand = new Command(Texts.getText(23), Command.OK, 1);
    /**
     * Typed BACK but used to delete the last character of the name field.
     */
    private Command deleteCommand = new Command(Texts.getText(55), Command.BACK, 1);
    public Form highScoreForm;
    /**
     * Rank of the entry most recently inserted by tryHighScore; both request types send the name
     * and score at this rank.
     */
    public int newScoreIndex;
    public TextField nameField;
    public String playerName = "";
    /**
     * Set to 1 when a submission is sent and to 0 when the user declines and sees the local table.
     */
    public byte submitMode;
    public GameScreen returnScreen;
    public Menu menuScreen;
    public Menu submitScreen;
    /**
     * Its bytes are XORed over the request body after the header in run; a null or empty key
     * leaves the body unchanged.
     */
    public static final String encodedKeyString = "YOUR_SCORE_KEY";
    public static final int BIT_0 = 1;
    public static final int BIT_1 = 2;
    public static final int BIT_2 = 4;
    public static final int errorCodeA = 101;
    public static final int errorCodeB = 1001;
    public static final int errorCodeC = 10001;
    public static final int sampleId = 1;
    public static final int SAMPLE_TWO = 2;
    public static final int SAMPLE_THREE = 3;
    public static final int SAMPLE_FOUR = 4;
    public static final int SAMPLE_SIX = 6;
    public static final int errorNoResponse = 1001;
    public static final int errorCodeE = 10001;
    public static final int NO_RESULT = -1;
    /**
     * Request state filled by sendRequest and read by run on the worker thread; a new request
     * before run has read it replaces the pending one.
     */
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestWriter;
    private String submitUrl;
    /**
     * Request type 1 (submit) or 2, passed back to handleResponse to pick the failure screen;
     * requestOffset is the byte length of the header that run leaves unencoded.
     */
    public int pendingRequestCode;
    public int requestOffset;

    public GameMain() throws Exception {
        screenWidth = super.width;
        screenHeight = super.height;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // Computed from the full canvas before any offsets apply; loadResources later recomputes
        // only screenWidth, screenHeight and the centers.
        halfGapX = screenWidth * 2;
        maxTileCount = screenHeight + screenHeight / 2;
        random = new Random();
        // Entities reach the world through this static field, so it must be set before any level
        // objects are built.
        HomingMissile.world = this;
        // loadHighScores also reads the upload flag, so it has to run before the check below that
        // builds the visible menu.
        loadHighScores();
        loadSettings();
        // With upload off, menuItems[3] is left out and six entries remain. menuAction matches
        // by label, so it is not affected.
        if (uploadEnabled == 0) {
            visibleMenuItems = new String[menuItems.length - 1];
            // With seven labels, entries 0 to 2 are copied, then entries 4 to 6 fill positions 3
            // to 5.
            System.arraycopy(menuItems, 0, visibleMenuItems, 0, 3);
            System.arraycopy(menuItems, 4, visibleMenuItems, 3, menuItems.length - 4);
        } else {
            visibleMenuItems = menuItems;
        }
        mainMenu = new Menu();
        mainMenu.showList(null, visibleMenuItems, false);
        optionsMenu = new Menu();
        optionsMenu.showList(Texts.getText(19), GameScreen.game.titles, true);
        optionsMenu.setEnabled((byte) 0, true);
        // Every option row is checkable and starts from GameScreen2.keyEnabled.
        for (int idx = 0; idx < optionsMenu.checked.length; idx++) {
            optionsMenu.checked[idx] = true;
            optionsMenu.checkedValue[idx] = GameScreen2.keyEnabled[idx];
        }
    }

    /**
     * Splash images are dropped first. The first call selects res2.pak, loads the HUD, top panel,
     * bubble and game-over images and computes the screen metrics; later calls only refresh the
     * height. A loadLevel error is printed and not rethrown, so callers still stage the game
     * screen.
     */
    public void loadResources() throws Exception {
        brandSprites = null;
        splashSprite = null;
        placeholderSprite = null;
        System.out.println("Resource initlization is processing.......................~" + resourcesLoaded);
        if (!resourcesLoaded) {
            GameScreen2.loadPak("/res2.pak");
            topPanelSprite = new SpriteImage("toppanel.png");
            AnimatedSprite hud = new AnimatedSprite("hud_icons");
            hudIcons = hud.frames;
            hudIconWidth = hud.getFrameWidth();
            hudIconHeight = hud.getFrameHeight();

            // The play area excludes the offsets that paint translates by.
            screenWidth = super.width - offsetX;
            screenHeight = super.height - offsetY;
            centerY = screenHeight >> 1;
            centerX = screenWidth >> 1;
            System.out.println("o");
            infoBubbleSprite = new SpriteImage("info_bubble.png");
            System.out.println("p");
            gameOverSprite = new SpriteImage("gameover.png", true);
            System.out.println("q");
            // One slot per world, filled lazily by loadLevel; loadLevel indexes this array, so
            // this must happen before the first level loads.
            backgroundSprites = new SpriteImage[bgNames.length];
            GameScreen2.reserved4();
            // The extra tile on a remainder covers the partial tile seen while scrolling.
            visibleCellsX = screenWidth / cellWidth;
            visibleCellsY = screenHeight / cellHeight;
            if (screenWidth % cellWidth != 0) {
                visibleCellsX++;
            }
            if (screenHeight % cellHeight != 0) {
                visibleCellsY++;
            }
            resourcesLoaded = true;
        } else {
            screenHeight = super.height - offsetY;
            centerY = screenHeight >> 1;
        }

        try {
            loadLevel(level, false);
        } catch (Exception e1) {
            System.out.println("load level err:");
            e1.printStackTrace();
        }
        // Starting play state; lastScoreTime is reset so the level-end rule measures its
        // one-second gap from here.
        gameState = 0;
        lastScoreTime = System.currentTimeMillis();
        System.out.println("Resource initlization is ok.......................~");
    }

    /**
     * Releases all level data, enters gameState 4 and loads the splash image and world 0's
     * background. Brand images load only when splashState is 0. Any load error is printed and the
     * method returns normally.
     */
    public void loadSplash() throws Exception {
        try {
            releaseLevelData();
            gameState = 4;
            backgroundImage = null;
            if (splashState == 0) {
                brandIndex = 0;
                brandSprites = new SpriteImage[3];
                // Loads brand images until one is missing or the array is full
                try {
                    while (true) {
                        // Loads brand0.png, brand1.png and so on; a missing file or the end of the
                        // three-slot array raises the exception that ends the loop, and brandCount
                        // keeps the number loaded.
                        brandSprites[brandCount] = new SpriteImage("brand" + brandCount + ".png");
                        brandCount++;
                    }
                } catch (Exception e1) {
                }
            }

            splashSprite = new SpriteImage("splash0.png");
            // The splash image starts fully off the left edge; update eases the offset back to 0.
            splashOffset = -splashSprite.getWidth();
            backgroundImage = new SpriteImage(bgNames[0] + ".png");
            backgroundTileWidth = backgroundImage.getWidth();
            // Forces the next loadLevel to reload world graphics, since the background loaded here
            // is not registered in backgroundSprites.
            loadedWorld = -1;
            screenHeight = super.height;
        } catch (Exception e1) {
            System.out.println("inti splash:err");
            e1.printStackTrace();
        }
    }

    public void resetGame() {
        firstRun = true;
        cheatEnabled = false;
        overlayObject = null;
        level = 0;
        score = 0;
        difficulty = 1;
        worldTier = 0;
        // hitCount starts at 0 here, not at the field's initial 10, and addScore(0) rebuilds
        // scoreText as "00000000".
        hitCount = 0;
        livesLeft = 3;
        scoreAccum = 0;
        addScore(0);
    }

    public void onEnter() {
        requestRepaint = true;
    }

    public void onFocus(boolean focused) {
        // Regaining focus anywhere except the splash sends the player back to the main menu on the
        // next update call.
        if (focused && gameState != 4) {
            pendingTransition = true;
        }
    }

    public void onKeyPressed(int key, int action) {
        // Digit keys typed on the idle screen are matched against the cheat codes
        if (gameState == 0) {
            int flag = 0;
            // key - 48 turns the key codes of '0' to '9' into single digits; other keys append
            // other numbers, which match no code and clear the buffer.
            cheatInput.append(key - 48);
            String s = cheatInput.toString();
            for (int i = 0; i < cheatCodes.length; i++) {
                if (s.equals(cheatCodes[i])) {
                    if (i == 0) {
                        cheatEnabled = !cheatEnabled;
                        firstRun = false;
                    } else if (i == 1) {
                        maxLevelReached = 8;
                    }
                } else if (cheatCodes[i].startsWith(s)) {
                    // The buffer is kept only while it is a prefix of some code; after "12", a "5"
                    // makes "125", which matches nothing, so the buffer restarts and that key is
                    // not reused.
                    flag = 1;
                }
            }
            if (flag == 0) {
                cheatInput = new StringBuffer();
            }
        }
    }

    /**
     * Files obj into the grid list at its position when that differs from obj.list. It does not
     * remove obj from the list it was in, and outside the grid nothing changes.
     */
    public void placeInGrid(HomingMissile obj) {
        EntityList cell = cellAt(obj.getOffsetX(), obj.getOffsetY());
        if (cell != null && obj.list != cell) {
            obj.list = cell;
            cell.add(obj);
        }
    }

    private void insertSorted(EntityList list, HomingMissile obj) {
        // Inserts before the first entry whose kind is at least obj's, so the list stays ascending
        // and a new object goes ahead of existing ones of equal kind; on an empty list or when no
        // entry qualifies it appends.
        int count = list.getCount();
        for (int i = 0; i < count; i++) {
            HomingMissile other = list.get(i);
            if (obj.kind <= other.kind) {
                list.insert(obj, i);
                return;
            }
        }
        list.add(obj);
    }

    /**
     * Same ordering, by spriteIndex.
     */
    private void insertSpriteSorted(HomingMissile obj) {
        // drawObjects is paint order, so lower spriteIndex values are drawn first and end up
        // behind.
        int count = drawObjects.getCount();
        for (int i = 0; i < count; i++) {
            AnimatedSprite other = drawObjects.get(i);
            if (obj.spriteIndex <= other.spriteIndex) {
                drawObjects.insert(obj, i);
                return;
            }
        }
        drawObjects.add(obj);
    }

    public EntityList cellAt(int px, int py) {
        // Java integer division truncates toward zero, so coordinates from -149 to -1 still map to
        // column 0 with the default 150-pixel buckets; only a full bucket to the left or beyond
        // gives null. cellGrid must exist, which loadLevel ensures.
        int col = px / cellWidthPx;
        int row = py / cellHeightPx;
        if (col < 0 || row < 0 || col >= cellGrid.length || row >= cellGrid[0].length) {
            return null;
        }
        return cellGrid[col][row];
    }

    public AnimatedSprite spriteFor(byte type) {
        // Returns null for a type whose sprite was never loaded through loadSprite.
        return tileSets[spriteTypes[type]];
    }

    public void loadSprite(byte type) throws Exception {
        // Loads each sprite name once per world; types that share an index, such as types 1 to 7,
        // reuse one AnimatedSprite.
        byte idx = spriteTypes[type];
        if (tileSets[idx] == null) {
            tileSets[idx] = new AnimatedSprite(spriteNames[idx]);
        }
    }

    // Releases level, world and HUD resources
    public void releaseLevelData() {
        activeObjects.clear();
        drawObjects.clear();
        removedObjects.clear();
        auxList.clear();
        // The grid and the world and HUD graphics go as well, so loadResources must run a full
        // load before play resumes.
        cellGrid = null;
        movingPlatform = null;
        secondPlatform = null;
        tileMap = null;
        player = null;
        cameraTarget = null;
        tileSprites = null;
        backgroundImage = null;
        leftAnimation = null;
        rightAnimation = null;
        backgroundSprites = null;
        tileSets = null;
        topPanelSprite = null;
        hudIcons = null;
        infoBubbleSprite = null;
        gameOverSprite = null;
        resourcesLoaded = false; // force full reload on next entry
    }

    public void loadLevel(int levelIndex, boolean respawn) throws Exception {
        // Sounds are stopped before the old level's objects are cleared and the new one is read.
        SoundPlayer.stopAll();
        System.out.println("freeAllSound~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // Clear current level dynamic resources
        activeObjects.clear();
        drawObjects.clear();
        removedObjects.clear();
        auxList.clear();
        cellGrid = null;
        player = null;
        cameraTarget = null;
        movingPlatform = null;
        secondPlatform = null;
        tileMap = null;

        // The world and map files below are read after selecting res2.pak; the object sprites are
        // loaded after switching to res1.pak further down.
        GameScreen2.loadPak("/res2.pak");
        System.out.println(loadedWorld + "-" + levelWorld[levelIndex]);
        if (loadedWorld != levelWorld[levelIndex]) {
            byte w = levelWorld[levelIndex];
            // Free previous world graphics before loading new world
            tileSprites = null;
            backgroundImage = null;
            leftAnimation = null;
            rightAnimation = null;
            // Only the current world's background is kept in backgroundSprites; the previous
            // world's slot is released.
            if (loadedWorld != -1) {
                backgroundSprites[loadedWorld] = null;
            }
            // Object sprites are dropped only on a world change, so levels within one world reuse
            // the sprites already loaded.
            tileSets = new AnimatedSprite[spriteNames.length];
            if (backgroundSprites[w] == null) {
                System.out.println("w:" + bgNames[w] + ".png");
                backgroundSprites[w] = new SpriteImage(bgNames[w] + ".png");
            }
            backgroundImage = backgroundSprites[w];
            backgroundTileWidth = backgroundImage.getWidth();
            System.out.println(tileSetNames[w] + ".prop");
            InputStream resource = GameScreen2.openResource(tileSetNames[w] + ".prop");
            DataInputStream stream = new DataInputStream(resource);
            // .prop layout is a short tile count, a short property count, then one byte per tile
            // per stored property; numProps adds one made-up column, so a file declaring 4
            // properties gives 5 columns, matching the five-entry rows above.
            short numTiles = stream.readShort();
            System.out.println("numTiles:" + numTiles);
            emptyTile = (byte) numTiles;
            short numProps = (short) (stream.readShort() + 1);
            System.out.println("numProperties:" + numProps);
            tileProps = new boolean[numTiles + 1][numProps];
            for (short t = 0; t < numTiles; t++) {
                for (short p = 0; p < numProps; p++) {
                    if (p == numProps - 1) {
                        // The made-up last property is true only for tile ids 4 and 7; each tile
                        // reads one byte fewer than numProps.
                        if (t == 4 || t == 7) {
                            tileProps[t][p] = true;
                        } else {
                            tileProps[t][p] = false;
                        }
                    } else {
                        tileProps[t][p] = stream.readByte() != 0;
                    }
                }
            }
            stream.close();
            // Rows run to numTiles inclusive, so the empty id has a row to receive solidTiles.
            tileProps[emptyTile] = solidTiles;
            System.out.println("creating title::::::   " + tileSetNames[w]);
            AnimatedSprite tileSprite = new AnimatedSprite(tileSetNames[w]);
            System.out.println("tileSprite.spriteImages:" + tileSprite.frames.length);
            tileSprites = tileSprite.frames;
            SpriteImage[] frames = new SpriteImage[2];
            frames[0] = tileSprites[frameIdPairs[w][0]];
            frames[1] = tileSprites[frameIdPairs[w][1]];
            // leftAnimation shows the pair in order starting from the first id; rightAnimation
            // gets the reversed pair and the second id, with 200 passed to both as the last
            // argument.
            leftAnimation = new FrameAnimator(this, frames, frameIdPairs[w][0], 200);
            SpriteImage[] framesRev = new SpriteImage[2];
            framesRev[0] = tileSprites[frameIdPairs[w][1]];
            framesRev[1] = tileSprites[frameIdPairs[w][0]];
            rightAnimation = new FrameAnimator(this, framesRev, frameIdPairs[w][1], 200);
            loadedWorld = w;
        }

        // .map layout: int width, int height, width*height bytes that are skipped because tiles
        // come from the .data file, then an int count of 4-byte records that are skipped, then the
        // object count and object records.
        DataInputStream in = new DataInputStream(GameScreen2.openResource(levelIndex + ".map"));
        numCellsX = (short) in.readInt();
        System.out.println("numCellsX=" + numCellsX);
        numCellsY = (short) in.readInt();
        System.out.println("numCellsY=" + numCellsY);
        tileMap = new byte[numCellsX][numCellsY];
        in.skip(numCellsX * numCellsY);
        DataInputStream dataStream = new DataInputStream(GameScreen2.openResource("map" + levelIndex + ".data"));
        for (short x = 0; x < numCellsX; x++) {
            for (short y = 0; y < numCellsY; y++) {
                // The .data bytes are column by column, x outer and y inner, matching
                // tileMap[x][y]; a stored -1 marks an empty cell.
                tileMap[x][y] = dataStream.readByte();
                if (tileMap[x][y] == -1) {
                    tileMap[x][y] = emptyTile;
                }
            }
        }
        dataStream.close();
        // For example a 100×10 map gives 2400×240 pixels.
        worldWidth = (short) (numCellsX * cellWidth);
        worldHeight = (short) (numCellsY * cellHeight);
        in.skip(in.readInt() * 4);
        int objectCount = in.readInt();
        // The world is split into columns of about five objects each
        int segments = objectCount / 5 + 1;
        // A bucket as tall as the world leaves gridRows at 1, so the grid only splits
        // horizontally.
        cellHeightPx = worldHeight;
        cellWidthPx = worldWidth / segments;
        gridCols = worldWidth / cellWidthPx;
        if (worldWidth % cellWidthPx != 0) {
            gridCols++;
        }

        gridRows = worldHeight / cellHeightPx;
        if (worldHeight % cellHeightPx != 0) {
            gridRows++;
        }
        cellGrid = new EntityList[gridCols][gridRows];
        for (short cx = 0; cx < gridCols; cx++) {
            for (short cy = 0; cy < gridRows; cy++) {
                cellGrid[cx][cy] = new EntityList(50);
            }
        }
        GameScreen2.loadPak("/res1.pak");
        // Preloads the player (type 0), the tier's axe, and types 27, 28, 1, 30, 29 and 33, which
        // map to explosion, pickupfx, pickups, shot, smoke and puff.
        loadSprite((byte) 0);
        loadSprite(worldSprites[worldTier]);
        loadSprite((byte) 27);
        loadSprite((byte) 28);
        loadSprite((byte) 1);
        loadSprite((byte) 30);
        loadSprite((byte) 29);
        loadSprite((byte) 33);

        for (short o = 0; o < objectCount; o++) {
            // Each record is a byte type and two short coordinates; the types handled below from
            // 10 to 23 and type 25 also carry one short parameter, read inside their case.
            byte objType = in.readByte();
            short objX = in.readShort();
            short objY = in.readShort();
            loadSprite(objType);
            switch (objType) {
                case 1 :
                case 2 :
                case 3 :
                case 4 :
                case 5 :
                case 6 :
                    // The created object is not kept here; this method only constructs it.
                    new Pickup(objType, objX, objY, false, false);
                    break;
                case 7 :
                    // On a reload after a fall, pickup 7 returns only at difficulty 1, pickup 8
                    // only below tier 1 and pickup 9 only below tier 2.
                    if (respawn && difficulty != 1) {
                        break;
                    }
                    new Pickup(objType, objX, objY, false, false);
                    break;
                case 8 :
                    if (respawn && worldTier >= 1) {
                        break;
                    }
                    new Pickup(objType, objX, objY, false, false);
                    break;
                case 9 :
                    if (respawn && worldTier >= 2) {
                        break;
                    }
                    new Pickup(objType, objX, objY, false, false);
                    break;
                case 10 :
                case 11 :
                    // Walkers are placed 6 pixels lower than recorded and message boxes 4 pixels
                    // lower.
                    Enemy.createWalker(objType, objX, objY + 6, 8, in.readShort());
                    break;
                case 12 :
                case 13 :
                case 14 :
                    Enemy.createVertical(objType, objX, objY, 2, in.readShort());
                    break;
                case 15 :
                case 16 :
                case 17 :
                    Enemy.createJumper(objType, objX, objY, in.readShort());
                    break;
                case 18 :
                case 19 :
                    Enemy.createChaser(objType, objX, objY, in.readShort());
                    break;
                case 20 :
                case 21 :
                case 22 :
                case 23 :
                    new MessageBox(objType, objX, objY + 4, in.readShort(), false);
                    break;
                case 25 :
                    // The dragon also needs types 26 and 31, which map to the "dragonneck" and
                    // "fireball" sprites.
                    loadSprite((byte) 26);
                    loadSprite((byte) 31);
                    new BossDragon(objX, objY, in.readShort());
                    break;
                default :
                    break;
            }
        }
        in.close();
        System.out.println("level:" + levelIndex);
        atLevelStart = false;
        // The first level of each world (0, 3, 6) starts the player on a type-24 platform entering
        // from the left edge; the player stands 28 pixels in from the platform's right end with
        // feet 8 pixels into its top, and input 0 is set.
        if (levelIndex % 3 == 0) {
            loadSprite((byte) 24);
            movingPlatform = new MovingPlatform(-spriteFor((byte) 24).getFrameWidth(), (numCellsY - 1) * cellHeight - 8, 0, 1, 1);
            player = new Player2(movingPlatform.getOffsetX() + movingPlatform.getFrameWidth() - 28, movingPlatform.getOffsetY() - spriteFor((byte) 0).getFrameHeight() + 8);
            player.setInput(0);
        } else {
            // Levels 2 and 5 also get a platform five columns before the right edge on the bottom
            // row; level 8 does not.
            if (levelIndex != 8 && levelIndex % 3 == 2) {
                loadSprite((byte) 24);
                secondPlatform = new MovingPlatform((numCellsX - 5) * cellWidth, (numCellsY - 1) * cellHeight - 8, 0, 1, 1);
            }
            // Other levels place the player one pixel short of fully off the left edge, on the
            // bottom row, with input 8 set, and mark atLevelStart.
            player = new Player2(-spriteFor((byte) 0).getFrameWidth() + 1, (numCellsY - 1) * cellHeight - spriteFor((byte) 0).getFrameHeight());
            player.setInput(8);
            atLevelStart = true;
        }
        showMessage(levelTitle(levelIndex));
        cameraTarget = player;
        GameScreen2.reserved4();
        // The grid was sized before this, so the extra cell only widens the camera's lower clamp;
        // the fall check subtracts it again.
        worldHeight += cellHeight;
        cameraLocked = false;
        centerOnPlayer();
        bonusTimer = BONUS_TIME;
        startDelay = 5;
    }

    public String levelTitle(int levelIndex) {
        // For example level 3 shows world 1's name alone and level 4 shows that name followed by "
        // . 2".
        if (levelIndex % 3 == 0) return worldNames[levelWorld[levelIndex]];
        else return worldNames[levelWorld[levelIndex]] + " . " + (levelIndex % 3 + 1);
    }

    public void addScore(int points) {
        scoreAccum += points;
        // For example a total of 1234 becomes "00001234" by taking the first four zeros of the
        // template.
        scoreText = "" + scoreAccum;
        scoreText = DEFAULT_SCORE.substring(0, DEFAULT_SCORE.length() - scoreText.length()) + scoreText;
        requestRepaint = true;
    }

    public void showMessage(String text) {
        showMessage = true;
        // Wrapped to the play width with the bold font that paint uses; the timer starts at the
        // current game time.
        messageLines = wrapText(text, screenWidth, GameScreen2.boldFont);
        messageStartTime = gameTime;
    }

    public void update() throws Exception {

        // Set by onFocus, by the splash and by the softLeft key. The main menu replaces the game
        // screen before any logic runs.
        if (pendingTransition) {
            mainMenu.resetState();
            mainMenu.setNavigation(this, this, GameScreen.game, this);
            GameScreen.game.setStage(mainMenu);
            pendingTransition = false;
            return;
        }

        // No logic runs while the game canvas is hidden, so gameTime is paused as well.
        if (!GameScreen.game.isShown()) {
            return;
        }

        if (startDelay > 0 && --startDelay <= 0) {
        }
        if (gameState == 4) {
            // The splash has its own timing through gameTime; after the last brand image it moves
            // to splashState 1 and drops the brand array, and with no brand images that happens
            // after the first 2500.
            gameTime += 50L;
            if (splashState == 0) {
                if (gameTime - splashStartTime >= 2500L) {
                    if (brandIndex >= brandCount - 1) {
                        splashState = 1;
                        brandSprites = null;
                    } else {
                        brandSprites[brandIndex] = null;
                        brandIndex++;
                        splashStartTime = (int) gameTime;
                    }
                }
                Menu.animTick++;
            } else {
                if (splashState == 1) {
                    if (splashOffset < 0) {
                        // Halves the remaining offset each call, with a minimum step of 1: -240
                        // goes to -120, -60, -30, -15, -8, -4, -2, -1, 0.
                        int v = splashOffset / 2;
                        if (v > -1) v = -1;
                        splashOffset -= v;
                    } else {
                        if (splashWait > 0) {
                            // Drops by a quarter each call, at least 1, so it always reaches 0.
                            int v = splashWait / 4;
                            if (v < 1) v = 1;
                            splashWait -= v;
                        } else {
                            if (--blinkTimer <= 0) {
                                blinkOn = !blinkOn;
                                blinkTimer = 5;
                            }
                            // Any held key on the settled splash opens the main menu on the next
                            // update call.
                            if (GameScreen.game.keyState != 0) {
                                pendingTransition = true;
                                return;
                            }
                        }
                    }
                }
            }
            GameScreen.game.refresh();
            return;
        } else if (gameState == 3) {
            // The ending scroll text; its menuAction branch returns to the splash sequence.
            splashScreen = new Menu();
            splashScreen.showScrollText(Texts.getText(9));
            splashScreen.setNavigation(this, null, null, this);
            GameScreen.game.setStage(splashScreen);
            return;
        } else if (GameScreen.game.isKeyDown(GameScreen2.softLeft)) {
            pendingTransition = true;
            return;
        }

        if (overlayObject == null) {
            try {
                gameTime += 50L;

                if (gameState == 2) {
                    // finish state: convert the remaining bonus time into score
                    if (bonusTimer > 0) {
                        // Converts 5 bonus units into 200 points per call, 40 points per unit; a
                        // bonus of 12 gives +200, +200, then +80 for the last 2, 480 in all.
                        if (bonusTimer >= 5) {
                            addScore(200);
                            bonusTimer -= 5;
                        } else {
                            addScore(bonusTimer * 40);
                            bonusTimer = 0;
                        }
                        requestRepaint = true;
                        lastScoreTime = gameTime;
                    }
                } else {
                    if (bonusTimer > 0) {
                        // gameTime moves in steps of 50, so it lands on a multiple of 1000 every
                        // 20th call, and the bonus drops by one each time.
                        if (gameTime % 1000L == 0L) {
                            bonusTimer--;
                            requestRepaint = true;
                        }
                    }
                }

                if (showMessage) {
                    if (gameTime - messageStartTime >= messageDuration) {
                        showMessage = false;
                    }
                }

                // For example, with the player at x 1000 and halfGapX 480, objects overlapping 520
                // to 1480 become active.
                viewLeft = player.getOffsetX() - halfGapX;
                viewRight = player.getOffsetX() + halfGapX;
                viewTop = player.getOffsetY() - maxTileCount;
                viewBottom = player.getOffsetY() + maxTileCount;
                int rowStart;
                int colEnd;
                // Clamping keeps the bucket loop inside cellGrid when the view reaches past the
                // world edges.
                int colStart = viewLeft / cellWidthPx;
                if (colStart < 0) {
                    colStart = 0;
                }
                rowStart = viewTop / cellHeightPx;
                if (rowStart < 0) {
                    rowStart = 0;
                }
                colEnd = viewRight / cellWidthPx;
                if (colEnd >= gridCols) {
                    colEnd = gridCols - 1;
                }
                int rowEnd = viewBottom / cellHeightPx;
                if (rowEnd >= gridRows) {
                    rowEnd = gridRows - 1;
                }
                // Move objects inside the view area from the grid into the active lists
                for (int c = colStart; c <= colEnd; c++) {
                    for (int r2 = rowStart; r2 <= rowEnd; r2++) {
                        EntityList list = cellGrid[c][r2];
                        int count = list.getCount();
                        for (int k = 0; k < count; k++) {
                            HomingMissile obj = list.get(k);
                            if (viewRight > obj.getOffsetX() &&
                                    viewBottom > obj.getOffsetY() &&
                                    viewLeft < obj.getOffsetX() + obj.getFrameWidth() &&
                                    viewTop < obj.getOffsetY() + obj.getFrameHeight()) {
                                // After the move, obj.list points at activeObjects. This loop
                                // never puts objects back into the grid.
                                obj.list.remove(obj);
                                insertSorted(activeObjects, obj);
                                insertSpriteSorted(obj);
                                obj.list = activeObjects;
                                // The removal shifts later entries down, so the index and count
                                // step back to visit the entry now at this position.
                                count--;
                                k--;
                            }
                        }
                    }
                }

                // The count is read once, so entries appended while checkBounds runs wait until
                // the next tick.
                int activeCount = activeObjects.getCount();
                for (int k = 0; k < activeCount; k++) {
                    HomingMissile obj = activeObjects.get(k);
                    obj.checkBounds();
                }

                // Removals are queued during checkBounds and applied here, after that loop, so the
                // lists do not change while they are being walked.
                int removeCount = removedObjects.getCount();
                for (int k = 0; k < removeCount; k++) {
                    HomingMissile obj = removedObjects.get(k);
                    activeObjects.remove(obj);
                    drawObjects.remove(obj);
                }
                removedObjects.clear();
                leftAnimation.advance();
                rightAnimation.advance();
                Pickup.updateBob();
                if (atLevelStart && player.tileX >= 48) {
                    player.clearInput();
                    atLevelStart = false;
                }
                // The next level starts once the player is two cells past the right map edge, the
                // bonus is fully drained, and a second has passed since the last score step. After
                // the last level the ending follows, as after the dragon's death.
                if (player.tileX >= (numCellsX + 2) * cellWidth && bonusTimer == 0 && gameTime - lastScoreTime >= 1000L) {
                    // The last level leads to the ending text instead of another load.
                    if (level == levelWorld.length - 1) {
                        gameState = 3;
                        return;
                    }
                    // The message is set and a refresh requested before loading, so the
                    // level-clear text is shown while the next level reads.
                    showMessage(Texts.getText(51));
                    requestRepaint = true;
                    GameScreen.game.refresh();
                    level++;
                    if (level > maxLevelReached) {
                        maxLevelReached = level;
                        saveSettings();
                    }
                    loadLevel(level, false);
                    requestRepaint = true;
                    gameState = 0;
                    lastScoreTime = gameTime;
                    return;
                }
                // Finishing starts when the player, in state 0 or 2, is within the last three rows
                // and the last two columns; input 8 is set again and the bonus starts draining to
                // score.
                if (gameState != 2 && (player.state == 0 || player.state == 2) && player.tileY >= (numCellsY - 3) * cellHeight && player.tileX >= (numCellsX - 2) * cellWidth) {
                    showMessage(Texts.getText(50));
                    gameState = 2;
                    player.setInput(8);
                    lastScoreTime = gameTime;
                }
                if (gameState == 1) {
                    if (gameTime - lastUpdateTime >= 1500L) {
                        // show game over menu state
                        mainMenu.resetState();
                        mainMenu.setNavigation(this, null, null, this);
                        if (firstRun) {
                            if (tryHighScore(scoreAccum, mainMenu)) {
                                return;
                            }
                        }

                        GameScreen.game.setStage(mainMenu);

                        return;
                    }
                } else {
                    if (levelFailPending) {
                        if (gameTime - lastUpdateTime >= 1000L) {
                            levelFailPending = false;
                            loadLevel(level, true);
                        }
                    } else if (player.tileY >= screenHeight - scrollY || player.tileY >= worldHeight - cellHeight) {
                        if (player.state != 5) {
                            GameScreen2.sendKey(1, 1);
                        }
                        requestRepaint = true;
                        // With no lives left the game ends; otherwise a life is taken and the
                        // reload is scheduled.
                        hitCount = 0;
                        if (livesLeft <= 0) {
                            gameState = 1;
                        } else {
                            levelFailPending = true;
                            livesLeft--;
                        }
                        lastUpdateTime = gameTime;
                    }
                }
                // The camera keeps following the player except in state 5.
                if (player.state != 5) centerOnPlayer();
            } catch (Exception e1) {
                System.out.println("tick game logic:------------------err:");
                e1.printStackTrace();
            }
        } else {
            overlayObject.update(0);
        }
        GameScreen.game.refresh();
    }

    private void centerOnPlayer() {
        centerCamera(cameraTarget.getOffsetX() + cameraTarget.getFrameWidth() / 2,
                cameraTarget.getOffsetY() + cameraTarget.getFrameHeight() / 2);
    }

    public void centerCamera(int px, int py) {
        if (!cameraLocked) {
            // For example on a 240-wide screen with a 2400-wide world, px 100 gives 20, clamped to
            // 0, and px 2350 gives -2230, clamped to -2160.
            scrollX = (short) (centerX - px);
            if (scrollX > 0) {
                scrollX = 0;
            } else if (scrollX < screenWidth - worldWidth) {
                scrollX = (short) (screenWidth - worldWidth);
            }
        }

        // Vertical scrolling follows even when cameraLocked is set.
        scrollY = (short) (centerY - py);

        if (scrollY > 0) {
            scrollY = 0;
        } else if (scrollY < screenHeight - worldHeight) {
            scrollY = (short) (screenHeight - worldHeight);
        }
    }

    public void drawBackground(Graphics graphics, int px, int py) {
        if (loadedWorld != -1) {
            graphics.setColor(bgColors[loadedWorld]);
        } else {
            graphics.setColor(bgColors[0]);
        }
        // Fills the sky colour from the top down to py before the image strip is drawn.
        graphics.fillRect(0, 0, screenWidth, py);

        // Enough copies to cover the screen at any offset: a 240-wide screen with 100-wide copies
        // draws 4.
        int tiles = screenWidth / backgroundTileWidth + 1;
        if (screenWidth % backgroundTileWidth != 0) {
            tiles++;
        }
        // The remainder is zero or negative for the leftward scroll values passed in, so the first
        // copy starts at or left of x 0.
        int bx = px % backgroundTileWidth;
        int band;
        int row;
        for (int t = 0; t < tiles; t++) {
            backgroundImage.draw(graphics, bx, py - backgroundImage.getHeight() - 32);
            if (loadedWorld == 2) {
                // animated water bands
                for (band = 0; band < 3; band++) {
                    for (row = 1; row < 5; row++) {
                        // Each band is drawn as four clipped strips, each strip shifted by a
                        // larger share of the band's amplitude.
                        graphics.setClip(0, py - waveOffsets[band] + 5 * row, super.width, 10 * (5 - row));
                        backgroundImage.draw(graphics, bx + waveAmplitudes[band] * row / 4, py - backgroundImage.getHeight());
                    }
                    // The wave state advances once per background copy, so one paint moves it by
                    // the number of copies drawn.
                    if (waveDirections[band]) {
                        waveAmplitudes[band]--;
                        if (waveAmplitudes[band] <= -12) {
                            waveDirections[band] = false;

                        }
                    } else {
                        waveAmplitudes[band]++;
                        if (waveAmplitudes[band] >= 12) {
                            waveDirections[band] = true;
                        }
                    }
                    waveOffsets[band] += 2;
                    if (waveOffsets[band] >= 180) {
                        waveOffsets[band] = 0;
                    }
                }
                // Resets the clip the water strips narrowed, so later drawing is not cut off.
                graphics.setClip(0, 0, super.width, super.height);
            }
            bx += backgroundTileWidth;
        }
    }

    private void drawTiles(Graphics graphics) {
        // First visible tile, clamped to 0 because scroll values can reach 0.
        short startCol = (short) (-scrollX / cellWidth);
        short startRow = (short) (-scrollY / cellHeight);

        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        short endCol = (short) (startCol + visibleCellsX);
        short endRow = (short) (startRow + visibleCellsY);

        if (endCol >= numCellsX) {
            endCol = (short) (numCellsX - 1);
        }
        // The last map row is left to drawBottomRow, which draws it after the sprites so it covers
        // them.
        if (endRow >= numCellsY - 1) {
            endRow = (short) (numCellsY - 2);
        }
        int px;
        if (scrollX < 0) {
            // Negative remainder of the scroll gives the on-screen offset of the first visible
            // column.
            px = scrollX % cellWidth;
        } else {
            px = scrollX;
        }
        int py;
        if (scrollY < 0) {
            py = scrollY % cellHeight;
        } else {
            py = scrollY;
        }
        int x;
        for (short row = startRow; row <= endRow; row++) {
            x = px;
            for (short col = startCol; col <= endCol; col++) {
                // Tile id 8 first draws the tile above it as an underlay, then itself through the
                // normal path.
                if (tileMap[col][row] == 8) {
                    tileSprites[tileMap[col][row - 1]].draw(graphics, x, py);
                }
                // Ids at or above emptyTile, including the empty id itself, draw nothing.
                if (tileMap[col][row] < emptyTile) {
                    tileSprites[tileMap[col][row]].draw(graphics, x, py);
                }
                x += cellWidth;
            }
            py += cellHeight;
        }
    }

    private void drawBottomRow(Graphics graphics) {
        // Screen bottom converted to a map row; only when it reaches the last map row is that row
        // drawn.
        short row = (short) ((screenHeight - scrollY) / cellHeight);
        if (row >= numCellsY - 1) {
            row = (short) (numCellsY - 1);

            short startCol = (short) (-scrollX / cellWidth);
            if (startCol < 0) {
                startCol = 0;
            }

            short endCol = (short) (startCol + visibleCellsX);
            if (endCol >= numCellsX) {
                endCol = (short) (numCellsX - 1);
            }
            int x;
            if (scrollX < 0) {
                x = scrollX % cellWidth;
            } else {
                x = scrollX;
            }
            int y = row * cellHeight + scrollY;
            for (short col = startCol; col <= endCol; col++) {
                if (tileMap[col][row] < emptyTile) {
                    tileSprites[tileMap[col][row]].draw(graphics, x, y);
                }
                x += cellWidth;
            }
        }
    }

    /**
     * In gameState 4 only the splash or the current brand image is drawn. Otherwise the play area
     * is drawn translated by the offsets: parallax background, tiles, objects in drawObjects
     * order, bottom row, overlay, message and game-over image, then the HUD untranslated.
     */
    public void paint(Graphics graphics) {
        if (gameState == 4) {
            try {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 20, 20);
                drawBackground(graphics, -Menu.animTick, screenHeight);
                if (splashState == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    if (brandSprites[brandIndex] != null) {
                        brandSprites[brandIndex].draw(graphics, centerX - brandSprites[brandIndex].getWidth() / 2, centerY - brandSprites[brandIndex].getHeight() / 2);
                    }
                }
                if (splashState == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    splashSprite.draw(graphics, SPLASH_X + splashOffset, SPLASH_Y);
                    if (blinkOn) {
                        graphics.setFont(GameScreen2.boldFont);
                        GameScreen2.drawShadowText(graphics, Texts.getText(52), super.halfWidth, super.height - 5, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            } catch (Exception e1) {
                System.out.println("splash err:");
                e1.printStackTrace();
                graphics.setColor(0);
                graphics.drawString(e1.toString(), 0, 0, 20);
                GameScreen.game.refresh();
            }
            return;
        }
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The background moves at half the tile scroll for a parallax effect.
        drawBackground(graphics, scrollX >> 1, screenHeight);
        SoundPlayer.players[0].getState();
        drawTiles(graphics);

        int activeCount = drawObjects.getCount();
        for (int i = 0; i < activeCount; i++) {
            AnimatedSprite obj = drawObjects.get(i);
            if (obj != overlayObject) {
                obj.draw(graphics, scrollX, scrollY);
            }
        }
        drawBottomRow(graphics);

        if (overlayObject != null) {
            overlayObject.draw(graphics, scrollX, scrollY);
        }

        // Draw message
        if (showMessage) {
            graphics.setFont(GameScreen2.boldFont);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int y = (screenHeight - messageLines.length * GameScreen2.boldFontRowHeight) / 2;
            for (int line = 0; line < messageLines.length; line++) {
                graphics.setColor(0, 0, 0);
                // Black, then white one pixel up-left, gives a shadow.
                graphics.drawString(messageLines[line], centerX, y, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(255, 255, 255);
                graphics.drawString(messageLines[line], centerX - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
                y += GameScreen2.boldFontRowHeight;
            }
        }

        if (gameState == 1) {
            gameOverSprite.draw(graphics, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.translate(-offsetX, -offsetY);
        graphics.setClip(0, 0, super.width, super.height);
        // paint clears the flag that addScore and update set to ask for a redraw.
        requestRepaint = false;
        drawHud(graphics);
        // The back-key image is hidden while the level is finishing.
        if (gameState != 2) Menu.backImage.draw(graphics, 1, super.height - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (cheatEnabled) {
            graphics.setFont(GameScreen2.bodyFont);
            GameScreen2.drawShadowText(graphics, "cheat on", super.width, 1, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public void drawHud(Graphics graphics) {
        topPanelSprite.draw(graphics, hudX, hudY, 20);
        GameScreen.game.drawNumber(graphics, "" + hitCount, hudX + 112, hudY + 11);
        GameScreen.game.drawNumber(graphics, "" + livesLeft, hudX + 190, hudY + 11);
        String tmp = "";
        // The HUD shows only the last two digits of score, padded to two: 7 shows "07", 123 shows
        // "23".
        int pct = score % 100;
        if (pct < 10) tmp = "0";

        String scoreStr = tmp + pct;

        GameScreen.game.drawNumber(graphics, scoreStr, hudX + 28, hudY + 11);
        hudIcons[3].draw(graphics, HUD_X_OFFSET, PANEL_MARGIN);
        GameScreen.game.drawNumber(graphics, "" + bonusTimer, HUD_X_OFFSET + hudIconWidth + 3, PANEL_MARGIN + hudIconHeight - 11 - 3);

        // The score is right-aligned when it clears the bonus display, otherwise drawn at the left
        // margin; on a 240-wide screen a 64-wide text starts at 172.
        int textX = super.width - GameScreen.game.textWidth(scoreText) - HUD_PAD;
        if (textX <= HUD_X_OFFSET + hudIconWidth + hudIconWidth) GameScreen.game.drawNumber(graphics, scoreText, HUD_PAD, PANEL_MARGIN + HUD_PAD);
        else GameScreen.game.drawNumber(graphics, scoreText, textX, PANEL_MARGIN + PANEL_GAP + 3);
    }

    /**
     * px and py are tile coordinates and type selects a property column, so off-map queries for
     * type 3 answer true and the other types false.
     */
    public boolean isBlocked(byte type, int px, int py) {
        if (py < 0 || py >= numCellsY || px < 0 || px >= numCellsX) {
            return noCollisionTiles[type];
        }
        return tileProps[tileMap[px][py]][type];
    }

    public void onLeave() {
        tileProps = null;
        random = null;
        tileMap = null;
        player = null;
        auxList = null;
        tileSets = null;
        backgroundImage = null;
        tileSprites = null;
        cellGrid = null;
        activeObjects = null;
    }

    /**
     * Greedy wrap to width pixels, breaking at candidate points from nextBreak and at '\n', with
     * each line trimmed. text must be non-empty, because nextBreak reads the character at the
     * start index first.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector vector = new Vector();
        int start = 0;
        int length = text.length();
        String line = null;
        do {
            int nextBreak = start;
            // The next newline is found once per output line and then caps every break candidate
            // for that line.
            int newLine = text.indexOf('\n', nextBreak);
            do {
                int lastBreak = nextBreak;
                String previousLine = line;
                nextBreak = nextBreak(text, nextBreak);
                if (newLine > -1 && newLine < nextBreak) {
                    nextBreak = newLine;
                }
                line = text.substring(start, nextBreak).trim();
                if (font.stringWidth(line) > width) {
                    if (lastBreak == start) {
                        // a single word is too wide: keep its longest prefix that fits
                        for (int i = line.length() - 1; i > 0; i--) {
                            String s = line.substring(0, i);
                            if (font.stringWidth(s) <= width) {
                                nextBreak = lastBreak + i;
                                line = s;
                                break;
                            }
                        }
                        break;
                    }
                    // Adding the last word overflowed, so the line ends at the previous break with
                    // the text that still fit.
                    nextBreak = lastBreak;
                    line = previousLine;
                    break;
                }
                if (nextBreak == newLine) {
                    // The newline itself is skipped and not carried into the next line.
                    nextBreak++;
                    break;
                }
            } while (nextBreak < length);
            vector.addElement(line);
            start = nextBreak;
        } while (start < length);
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    private static int nextBreak(String text, int from) {
        char first = text.charAt(from);
        // A wide character or a period at the start is a break candidate of its own.
        if (isWideChar(first) || isPeriod(first)) return from + 1;

        while (true) {
            int spaceIdx = text.indexOf(' ', from);
            // Only a space at index 0 makes the search step forward; other spaces end the word.
            if (spaceIdx != 0) {
                int end = spaceIdx;
                if (end == -1) {
                    end = text.length();
                } else {
                    // The break falls after the space, and without a space at the end of the text.
                    end += 1;
                }
                for (int i = from + 1; i < end; i++) {
                    char ch = text.charAt(i);
                    // Within the word a period breaks after itself and a wide character breaks
                    // before itself; "Hi. You" yields a break after "Hi.".
                    if (isPeriod(ch)) {
                        return i + 1;
                    }
                    if (isWideChar(ch)) {
                        return i;
                    }
                }
                return end;
            }
            from++;
        }
    }

    private static boolean isPeriod(int ch) {
        return ch == 46;
    }

    // CJK and full-width characters may be broken after any character
    private static boolean isWideChar(int ch) {
        // True for U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF; everything else is
        // false.
        if (ch < 11904 || ch >= 44032) {
            if (ch >= 63744 && ch < 64256) {
                return true;
            }
            if (ch < 65280 || ch >= 65504) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches by menu identity, then by mode, where 0 selects and other values go back; main
     * menu entries are matched by label, so removing one from visibleMenuItems leaves the rest
     * working.
     */
    public void menuAction(Menu menu, int index, String commandName, byte mode) throws Exception {
        if (menu == optionsMenu) {
            if (mode == 0) {
                // Only option row 0 can be toggled, and only while its row is checkable; the
                // choice goes straight into GameScreen2.keyEnabled.
                if (index < 1) {
                    optionsTouched = true;
                    if (menu.checked[index]) {
                        menu.checkedValue[index] = !menu.checkedValue[index];
                        GameScreen2.keyEnabled[index] = menu.checkedValue[index];
                    }
                }
            } else {
                if (optionsTouched) {
                    saveSettings();
                }
                optionsTouched = false;
            }
        } else if (menu == levelSelectScreen) {
            if (mode == 0) {
                menu.loading = true;
                GameScreen.game.refresh();
                resetGame();
                // Level choice also sets the tier and difficulty used on respawn: level 5 gives
                // tier 1 and difficulty 2, level 7 gives tier 2.
                level = index;
                if (level > 6) {
                    worldTier = 2;
                } else if (level > 3) {
                    worldTier = 1;
                }
                if (level > 4) {
                    difficulty = 2;
                }
                loadResources();
                GameScreen.game.setStage(this);
            }
        } else if (menu == loadingScreen) {
            System.out.println("enter into loading resource............");
            // Any action on the intro text starts a new game from level 0.
            loadingScreen = null;
            menu.loading = true;
            GameScreen.game.refresh();
            resetGame();
            loadResources();
            GameScreen.game.setStage(this);
        } else if (menu == splashScreen) {
            splashScreen = null;
            loadSplash();
            GameScreen.game.setStage(this);
        } else if (menu == menuScreen || menu == submitScreen) {
            if (mode == 0) {
                // Accepting the submit prompt sends request type 1 with the newest local entry;
                // declining shows the local table.
                submitMode = 1;
                Menu progressMenu = new Menu();
                progressMenu.showText(Texts.getText(38), Texts.getText(41));
                progressMenu.setNavigation(this, null, null, this);
                GameScreen.game.setStage(progressMenu);
                try {
                    sendRequest(submitUrlValue, 1, gameCodeValue, portalCodeValue, highScoreNames[0][newScoreIndex], "default", "" + highScores[0][newScoreIndex]);
                } catch (Exception e2) {
                    System.out.println("sadsfssdfsdings:");
                }
            } else if (mode == 1) {
                submitMode = 0;
                showHighScores((byte) 0, returnScreen, false);
            }
        } else if (mode != 0) {
            return;
        } else {
            if (commandName.equals(menuItems[0])) {
                loadingScreen = new Menu();
                loadingScreen.setNavigation(this, null, null, this);
                loadingScreen.showScrollText(Texts.getText(8));
                GameScreen.game.setStage(loadingScreen);
            } else if (commandName.equals(menuItems[1])) {
                // Lists every unlocked level by levelTitle, so its row index equals the level
                // number.
                String[] levels = new String[maxLevelReached + 1];
                for (int i = 0; i < maxLevelReached + 1; i++) {
                    levels[i] = levelTitle(i);
                }
                levelSelectScreen = new Menu();
                levelSelectScreen.showList(Texts.getText(16), levels, false);
                levelSelectScreen.setNavigation(this, menu, GameScreen.game, this);
                GameScreen.game.setStage(levelSelectScreen);
            } else if (commandName.equals(menuItems[2])) {
                // Mode 0 shows the local table and makes no request.
                sendScore((byte) 0, menu);
            } else if (commandName.equals(menuItems[3])) {
                optionsMenu.setNavigation(this, menu, GameScreen.game, this);
                GameScreen.game.setStage(optionsMenu);
            } else if (commandName.equals(menuItems[4])) {
                Menu dlg = new Menu();
                dlg.setNavigation(null, menu, GameScreen.game, this);
                dlg.showText(Texts.getText(20), GameScreen.game.getGameTitle() + Texts.getText(26));
                GameScreen.game.setStage(dlg);
            } else if (commandName.equals(menuItems[5])) {
                Menu dlg = new Menu();
                dlg.setNavigation(null, menu, GameScreen.game, this);
                dlg.showText(Texts.getText(21), Texts.getText(27));
                GameScreen.game.setStage(dlg);
            } else if (commandName.equals(menuItems[6])) {
                GameScreen.game.stopRunning();
            }
        }
    }

    public void saveSettings() {
        try {
            // Two bytes: bit flags of keyEnabled (only index 0 is stored) and maxLevelReached;
            // keyEnabled[0] true with level 4 unlocked gives {1, 4}.
            byte[] settings = new byte[]{0, (byte) maxLevelReached};
            for (int i = 0; i < 1; i++) {
                if (GameScreen2.keyEnabled[i]) {
                    settings[0] |= 1 << i;
                }
            }
            GameScreen.game.saveRecord("settings", settings);
        } catch (Exception e1) {
            System.out.println("saveSettings:");
        }
    }

    public void loadSettings() {
        try {
            byte[] settings = GameScreen.game.loadRecord("settings");
            for (int i = 0; i < 1; i++) {
                // A missing or short record throws inside this try, leaving the defaults in place.
                GameScreen2.keyEnabled[i] = (settings[0] & 1 << i) != 0;
            }
            maxLevelReached = settings[1];
        } catch (Exception e1) {
            System.out.println("loadSettings:");
        }
    }

    public void loadHighScores() throws Exception {
        try {
            String value = GameScreen.game.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (value != null) {
                gameCodeValue = value.trim();
            }
            value = GameScreen.game.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (value != null) {
                portalCodeValue = value.trim();
            }
            value = GameScreen.game.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (value != null) {
                submitUrlValue = value.trim();
            }
            // Non-numeric text makes parseInt throw; the catch keeps the earlier values and the
            // default flag.
            value = GameScreen.game.midlet.getAppProperty("ms-highscoreUpload");
            if (value != null) {
                uploadEnabled = Integer.parseInt(value.trim());
            }
        } catch (Exception e1) {
            System.out.println("initHighScore:");
        }

        highScoreNames = new String[2][10];
        highScores = new int[2][10];
        for (int i = 0; i < 10; i++) {
            highScores[0][i] = 0;
            highScoreNames[0][i] = emptyScoreText;
            highScores[1][i] = 0;
            highScoreNames[1][i] = emptyScoreText;
        }
        try {
            // Record layout is ten pairs of int score and UTF name, then the last entered name; a
            // read failure keeps the entries read so far and the defaults for the rest.
            ByteArrayInputStream bais = new ByteArrayInputStream(GameScreen.game.loadRecord(hiscoreStoreName));
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < 10; i++) {
                highScores[0][i] = dis.readInt();
                highScoreNames[0][i] = dis.readUTF();
            }
            playerName = dis.readUTF();
            dis.close();
        } catch (Exception e1) {
            System.out.println("ByteArrayInputStream:");
        }
    }

    public void showSubmitPrompt() {
        menuScreen = new Menu();
        menuScreen.showText(Texts.getText(38), Texts.getText(39));
        menuScreen.setNavigation(this, null, null, this);
        // Both commands are enabled so the user can accept or decline the submission.
        menuScreen.setEnabled((byte) 0, true);
        menuScreen.setEnabled((byte) 1, true);
        GameScreen.game.setStage(menuScreen);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == deleteCommand) {
            String text = nameField.getString();
            if (text.length() > 0) {
                nameField.setString(text.substring(0, text.length() - 1));
            }
        } else if (command == okCommand) {
            try {
                playerName = nameField.getString().trim();
                // An empty name shows a notice whose navigation returns to the form, and nothing
                // is saved.
                if (playerName.length() <= 0) {
                    Menu dlg = new Menu();
                    dlg.showText(null, Texts.getText(37));
                    dlg.setNavigation(null, returnScreen, highScoreForm, this);
                    GameScreen.game.setStage(dlg);
                    GameScreen.game.showScreen(GameScreen.game);
                    return;
                }
                // The form is released before saving; the table is written in the same layout
                // loadHighScores reads.
                highScoreForm = null;
                nameField = null;
                highScoreNames[0][newScoreIndex] = playerName;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (byte i = 0; i < 10; i++) {
                    dos.writeInt(highScores[0][i]);
                    dos.writeUTF(highScoreNames[0][i]);
                }
                dos.writeUTF(playerName);

                byte[] data = baos.toByteArray();
                dos.close();

                GameScreen.game.saveRecord(hiscoreStoreName, data);
            } catch (Exception e1) {
                System.out.println("ee3324:");
            }
            if (uploadEnabled != 0) {
                showSubmitPrompt();
            } else {
                showHighScores((byte) 0, returnScreen, false);
            }
            // Returns the display from the Form to the game canvas after the stage is chosen.
            GameScreen.game.showScreen(GameScreen.game);
        }
    }

    public boolean tryHighScore(int newScore, GameScreen screen) {
        for (byte i = 0; i < 10; i++) {
            // Inserts at the first rank the new score strictly beats; lower entries shift down and
            // the tenth drops off, and a tie does not take a rank.
            if (newScore > highScores[0][i]) {
                for (byte j = 9; j > i; j--) {
                    highScores[0][j] = highScores[0][j - 1];
                    highScoreNames[0][j] = highScoreNames[0][j - 1];
                }
                newScoreIndex = i;
                highScores[0][i] = newScore;
                // get player name:
                highScoreForm = new Form(Texts.getText(35));
                String[] args = new String[]{"" + (i + 1), "" + newScore};
                // The field allows ten characters and starts with the last entered name; it
                // becomes returnScreen's entry once OK is pressed.
                nameField = new TextField(Texts.formatText(36, args), playerName, 10, TextField.ANY);
                highScoreForm.append(nameField);
                highScoreForm.addCommand(okCommand);
                highScoreForm.addCommand(deleteCommand);
                highScoreForm.setCommandListener(this);
                GameScreen.game.showScreen(highScoreForm);
                returnScreen = screen;
                // true tells update not to stage the main menu, since the name Form now owns the
                // display.
                return true;
            }
        }
        return false;
    }

    public void sendScore(byte mode, GameScreen screen) {
        submitMode = mode;
        returnScreen = screen;
        if (submitMode == 1) {
            Menu progressMenu = new Menu();
            // Mode 1 shows a progress dialog and sends request type 2; the result arrives through
            // handleResponse.
            progressMenu.showText(Texts.getText(18), Texts.getText(42));
            progressMenu.setNavigation(this, screen, GameScreen.game, this);
            GameScreen.game.setStage(progressMenu);
            try {
                sendRequest(submitUrlValue, 2, gameCodeValue, portalCodeValue, highScoreNames[0][newScoreIndex], "default", "" + highScores[0][newScoreIndex]);
            } catch (Exception e1) {
                System.out.println("abecdef:");
            }
        } else showHighScores((byte) 0, screen, true);
    }

    protected void showHighScores(byte table, GameScreen screen, boolean finished) {
        String title;
        if (table == 0) {
            title = Texts.getText(17);
        } else {
            title = Texts.getText(18);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // One line per rank, "rank. name - score", ending with a newline.
            buffer.append((i + 1) + ". " + highScoreNames[table][i] + " - " + highScores[table][i] + '\n');
        }
        Menu dlg = new Menu();
        dlg.showText(title, buffer.toString());
        dlg.setNavigation(this, screen, GameScreen.game, this);
        // When not finished, command 0 is enabled and command 1 disabled.
        if (!finished) {
            dlg.setEnabled((byte) 0, true);
            dlg.setEnabled((byte) 1, false);
        }
        GameScreen.game.setStage(dlg);
    }

    /**
     * Called from run on the request thread. Response layout is a long, ignored, and an int result
     * code; result 1 carries an int and a string that are skipped, then a count capped at 10 and
     * that many name and score strings. Any other code or a read error falls to a failure screen
     * chosen by requestCode.
     */
    public void handleResponse(int requestCode, byte[] response) {
        try {
            DataInputStream responseReader = new DataInputStream(new ByteArrayInputStream(response));
            responseReader.readLong();
            switch (responseReader.readInt()) {
                case 1 : {
                    responseReader.readInt();
                    responseReader.readUTF();
                    int count = responseReader.readInt();
                    if (count > 10) {
                        count = 10;
                    }
                    // Ranks beyond the returned count keep their previous values.
                    for (int i = 0; i < count; i++) {
                        highScoreNames[1][i] = responseReader.readUTF();
                        highScores[1][i] = Integer.parseInt(responseReader.readUTF());
                    }
                    showHighScores((byte) 1, returnScreen, false);
                    return;
                }
                default :
                    break;
            }
        } catch (Exception e1) {
            System.out.println("ddddd:");
        }
        // Failure of request type 2 shows an error dialog; failure of type 1 offers the submit
        // prompt again.
        if (requestCode == 2) {
            Menu dlg = new Menu();
            dlg.showText(Texts.getText(18), Texts.getText(43));
            dlg.setNavigation(this, returnScreen, GameScreen.game, this);
            GameScreen.game.setStage(dlg);
        } else if (requestCode == 1) {
            submitScreen = new Menu();
            submitScreen.showText(Texts.getText(38), Texts.getText(40));
            submitScreen.setNavigation(this, null, null, this);
            submitScreen.setEnabled((byte) 0, true);
            submitScreen.setEnabled((byte) 1, true);
            GameScreen.game.setStage(submitScreen);
        }
    }

    public void sendRequest(String url, int requestType, String gameCode, String portalCode, String playerName, String timeValue, String score) throws Exception {
        // The header (type int plus portal and game codes) stays readable; requestOffset marks
        // where the name and value pairs begin, which run encodes.
        pendingRequestCode = requestType;
        submitUrl = url;
        requestBuffer = new ByteArrayOutputStream();
        requestWriter = new DataOutputStream(requestBuffer);
        requestWriter.writeInt(requestType);
        requestWriter.writeUTF(portalCode);
        requestWriter.writeUTF(gameCode);
        requestOffset = requestBuffer.size();
        requestWriter.writeUTF("playerName");
        requestWriter.writeUTF(playerName);
        requestWriter.writeUTF("score");
        requestWriter.writeUTF(score);
        // The worker thread reads the fields set above, so they must be complete before start.
        new Thread(this).start();
    }

    private byte[] buildError(int code, String message) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Mimics a response with result code -1, so handleResponse takes its failure branch.
            dos.writeLong(-1L);
            dos.writeInt(NO_RESULT);
            dos.writeInt(code);
            dos.writeUTF(message);
            return baos.toByteArray();
        } catch (Exception e1) {
            System.out.println("getError:");
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the prepared body, collects the reply, or on any failure builds an error reply; the
     * connection is closed in every case and handleResponse always runs afterwards.
     */
    public void run() {
        byte[] response = null;
        HttpConnection connection = null;
        try {
            byte[] data = requestBuffer.toByteArray();
            requestBuffer.close();
            requestWriter.close();
            connection = (HttpConnection) Connector.open(submitUrl);
            submitUrl = null;
            String key = encodedKeyString;
            // XOR-encode everything after the request header
            if (key != null && key.length() > 0) {
                byte[] kb = key.getBytes();
                for (int i = requestOffset; i < data.length; i++) {
                    // The key byte is chosen by absolute index, so the first encoded byte uses
                    // position requestOffset modulo the key length.
                    data[i] ^= kb[i % kb.length];
                }
            }

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream os = connection.openOutputStream();
            os.write(data);
            os.flush();
            os.close();

            DataInputStream is = connection.openDataInputStream();
            // Any status other than 200 throws, and the catch turns it into an error reply with
            // errorNoResponse.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new Exception("" + responseCode);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int byteRead;
            while ((byteRead = is.read()) != -1) {
                baos.write(byteRead);
            }

            response = baos.toByteArray();
            baos.close();
            is.close();
        } catch (Exception e1) {
            System.out.println("ccccc:");
            response = buildError(errorNoResponse, e1.toString());
            e1.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        handleResponse(pendingRequestCode, response);
    }
}
