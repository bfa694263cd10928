/*
 * Boots the MicroEmulator headless phone once and gives tests ways to read and drive the game.
 * stage reads GameScreen2's private stage field, and menu and game are derived from it. waitFor
 * polls a condition every 5 ms and fails with a describe snapshot when its time runs out. press,
 * tap and menuKey send key events to the canvas; mainMenu, choose and loadLevel build on one
 * another to navigate. find and placePlayer reach into level state. Every navigation step waits
 * for the screen it expects, because key events take effect only on later game ticks.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The game in MicroEmulator's headless phone, one per test JVM (Surefire forks a JVM per test class):
 * GameMidlet is started by the emulator from the game's classes and resources, with the descriptor's
 * properties, and driven through the canvas's key events.
 */
public final class Phone {
    /**
     * Raw key codes passed to the canvas's keyPressed and keyReleased; the directions are number
     * keys, not game-action codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, JUMP = Canvas.KEY_POUND, THROW = Canvas.KEY_NUM0, STAR = Canvas.KEY_STAR,
            KEY_JUMP_LEFT = Canvas.KEY_NUM1, KEY_FIVE = Canvas.KEY_NUM5;
    /**
     * Guards start so that any number of test classes or methods can call it; the method is
     * synchronized.
     */
    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet with target/game.jad's properties, the upload URL replaced when one is given. */
    public static synchronized void start(String uploadUrl) throws Exception {
        if (started) {
            return;
        }
        started = true;
        File jad = new File("target/game.jad");
        // Only when an address is given is the descriptor copied to a temp file with its
        // ProvisionX-Highscore-Url line replaced. Since . does not match a line break, the regex
        // replaces only to the end of that line.
        if (uploadUrl != null) {
            String text = new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("ProvisionX-Highscore-Url: .*", "ProvisionX-Highscore-Url: " + uploadUrl);
            jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        // Runs the emulator on a 240 by 320 resizable device with the chosen descriptor and
        // GameMidlet as the MIDlet class.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "GameMidlet"});
        // start returns only once the MIDlet has set its canvas, so helpers that use canvas() find
        // it set.
        waitFor("the canvas", () -> GameMidlet.canvas != null);
    }

    public static GameScreen2 canvas() {
        return GameMidlet.canvas;
    }

    public static GameScreen stage() {
        try {
            // stage is private in GameScreen2, so it is read by reflection on every call, and a
            // reflection failure becomes a test error.
            Field field = GameScreen2.class.getDeclaredField("stage");
            field.setAccessible(true);
            return (GameScreen) field.get(canvas());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Menu menu() {
        // menu is null whenever the shown stage is not a Menu, for example the game itself.
        return stage() instanceof Menu ? (Menu) stage() : null;
    }

    public static GameMain game() {
        if (stage() instanceof GameMain) {
            return (GameMain) stage();
        }
        // While a menu is shown, the game is taken from the menu's owner; on any other screen game
        // returns null.
        return menu() != null && menu().owner instanceof GameMain ? (GameMain) menu().owner : null;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    /**
     * The condition is tested before the deadline, so one already true passes even with a zero
     * timeout. The failure message names what was awaited and the describe snapshot.
     */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (" + describe() + ")");
            }
            sleep(5);
        }
    }

    static String describe() {
        GameMain game = game();
        String text = "stage " + stage();
        if (game != null && game.player != null) {
            Player2 p = game.player;
            // Player details are added only when a game and its player exist, for example not
            // while the splash shows without a player.
            text += ", level " + GameMain.level + ", state " + game.gameState + ", player " + p.tileX + "," + p.tileY
                    + " state " + p.state + " speed " + p.speedX + "," + p.speedY + " weapon " + p.weapon;
        }
        return text;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep is turned into an unchecked error so that callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, holding it for a few game ticks. */
    public static void press(int keyCode) {
        // The 150 ms hold spans a few game ticks so that the key is seen, and the 30 ms after
        // release lets the game see the key go up.
        canvas().keyPressed(keyCode);
        sleep(150);
        canvas().keyReleased(keyCode);
        sleep(30);
    }

    /** Presses a key until the game has acted on it, and releases it at once. */
    public static void tap(int keyCode, BooleanSupplier acted) {
        // Releasing as soon as the action shows keeps a held key from acting again, such as a
        // second jump in job04.
        canvas().keyPressed(keyCode);
        waitFor("the key to act", acted);
        canvas().keyReleased(keyCode);
    }

    /** Presses a key once the shown menu has finished opening, so that the menu takes it. */
    public static void menuKey(int keyCode) {
        // A key sent while the menu is still opening or scrolling could be lost, so this waits for
        // PHASE_ACTIVE, no scroll offset and the canvas on display.
        waitFor("a menu ready for keys", () -> menu() != null && menu().phase == Menu.PHASE_ACTIVE
                && menu().scrollPixels == 0 && canvas().isShown());
        press(keyCode);
    }

    /** From the splash, from play or from another menu, on to the main menu. */
    public static GameMain mainMenu() {
        waitFor("the splash or play", () -> game() != null);
        GameMain game = game();
        // Up to ten steps: on the splash (state 4), press 5 once the prompt has settled; in play,
        // press SOFT_LEFT; in another menu, press Back if enabled, else SOFT_LEFT. The closing
        // wait fails if ten steps were not enough.
        for (int i = 0; i < 10 && menu() != game.mainMenu; i++) {
            if (stage() == game && game.gameState == 4) {
                waitFor("the prompt", () -> game.splashState == 1 && game.splashOffset == 0 && game.splashWait <= 0);
                press(Canvas.KEY_NUM5);
            } else if (stage() == game) {
                press(SOFT_LEFT);
            } else {
                menuKey(menu().enabled[Menu.BUTTON_BACK] ? SOFT_RIGHT : SOFT_LEFT);
            }
            sleep(200);
        }
        waitFor("the main menu", () -> menu() == game.mainMenu);
        return game;
    }

    /** Chooses entry index of the main menu. */
    public static void choose(int index) {
        Menu main = mainMenu().mainMenu;
        // DOWN wraps past the last row, so any row of the main menu can be reached this way.
        while (main.selectedIndex != index) {
            menuKey(DOWN);
        }
        menuKey(SOFT_LEFT);
    }

    /** Starts a level from Load game, with every level opened first. */
    public static GameMain loadLevel(int level) {
        GameMain game = mainMenu();
        // Opening all 8 levels puts every level in the list; tests that need a lower count set it
        // after loading.
        game.maxLevelReached = 8;
        choose(1);
        waitFor("the level list", () -> menu() == game.levelSelectScreen && game.levelSelectScreen != null);
        while (menu().selectedIndex != level) {
            menuKey(DOWN);
        }
        menuKey(SOFT_LEFT);
        // The level counts as ready once it is shown at the requested index, its walk-in has ended
        // and the player stands on the ground.
        waitFor("level " + level, () -> stage() == game && GameMain.level == level && game.player != null
                && !game.atLevelStart && game.player.state == Player2.stateGround);
        return game;
    }

    /** The first object in the level (active or not yet woken) that matches. */
    public static HomingMissile find(GameMain game, Predicate<HomingMissile> match) {
        // Objects already active are searched first, then every cell's list in the grid, so
        // sleeping objects are found too; the first match wins.
        for (int i = 0; i < game.activeObjects.getCount(); i++) {
            if (match.test(game.activeObjects.get(i))) {
                return game.activeObjects.get(i);
            }
        }
        for (EntityList[] column : game.cellGrid) {
            for (EntityList cell : column) {
                for (int i = 0; i < cell.getCount(); i++) {
                    if (match.test(cell.get(i))) {
                        return cell.get(i);
                    }
                }
            }
        }
        return null;
    }

    /** Places the player, standing on the ground, at a cell column. */
    public static void placePlayer(GameMain game, int column) {
        Player2 player = game.player;
        // Columns and rows are 24 pixels. y puts the feet on the top of the last row: with 13 rows
        // the feet rest at 12 * 24 = 288. Zeroed speeds and the airborne state let the game's own
        // landing settle the player onto the ground.
        player.setOffset(column * 24, (game.numCellsY - 1) * 24 - player.getFrameHeight());
        player.speedX = 0;
        player.speedY = 0;
        player.state = Player2.stateAirborne;
    }
}
