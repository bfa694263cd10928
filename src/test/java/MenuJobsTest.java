/*
 * Six tests run in name order, so job01 sees the fresh splash and each later test reaches the main
 * menu through Phone.mainMenu from wherever the previous one stopped. They check the menu's
 * wrap-around, returning from the menu to a running level, the empty local score table and its
 * scrolling, and the level list. They also check that the sound setting is saved and stops sounds,
 * and that Help and About show their texts.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 1, 2, 13, 14, 15 and 16 of shared/JOBS.md: the splash and the main menu's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void job01StartShowsSplashThenSevenEntryMenu() {
        // After start-up the stage becomes the GameMain in state 4, and only later the menu.
        Phone.waitFor("the splash", () -> Phone.stage() instanceof GameMain);
        GameMain game = Phone.game();
        assertEquals(4, game.gameState);
        // The test waits through the slide-in and one full blink before pressing STAR, so that the
        // prompt is ready to take the key.
        Phone.waitFor("the splash to slide in", () -> game.splashState == 1 && game.splashOffset == 0);
        Phone.waitFor("the prompt to blink", () -> game.blinkOn);
        Phone.waitFor("the prompt to blink off", () -> !game.blinkOn);
        Phone.press(Phone.STAR);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
        assertEquals(7, Phone.menu().items.length);
        assertEquals(Texts.getText(15), Phone.menu().items[0]);
    }

    @Test
    public void job02MenuWrapsAndBackReturnsToTheSameGame() {
        GameMain game = Phone.mainMenu();
        Menu main = game.mainMenu;
        Phone.menuKey(Phone.UP);
        // UP on row 0 wraps to row 6, the last of seven, and DOWN from there wraps back to 0.
        Phone.waitFor("the last row", () -> main.selectedIndex == 6);
        Phone.menuKey(Phone.DOWN);
        Phone.waitFor("the first row", () -> main.selectedIndex == 0);
        // The level is left with SOFT_LEFT during play and resumed with SOFT_RIGHT. It must be the
        // same GameMain object, still at level 1 with the player at column 20 or beyond (20 * 24
        // pixels).
        GameMain level = Phone.loadLevel(1);
        Phone.placePlayer(level, 20);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu in play", () -> Phone.menu() == main);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the game again", () -> Phone.stage() == level);
        assertEquals(1, GameMain.level);
        assertTrue(level.player.tileX >= 20 * 24);
    }

    @Test
    public void job13HighScoresShowsTheLocalTableAndScrolls() {
        GameMain game = Phone.mainMenu();
        Phone.choose(2);
        Phone.waitFor("the table", () -> Phone.menu() != null && Texts.getText(17).equals(Phone.menu().title));
        Menu table = Phone.menu();
        assertEquals(10, table.items.length);
        // No earlier test in this class saves a score, so all ten rows are empty and row 0 reads
        // with emptyScoreText and 0.
        assertEquals("1. " + game.emptyScoreText + " - 0", table.items[0]);
        Phone.menuKey(Phone.DOWN);
        // In this table DOWN and UP move topIndex, scrolling the rows by one, rather than a
        // selection.
        Phone.waitFor("a scroll", () -> table.topIndex == 1);
        Phone.menuKey(Phone.UP);
        Phone.waitFor("a scroll back", () -> table.topIndex == 0);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
    }

    @Test
    public void job14LoadGameListsReachedLevelsWithTheirWeaponAndJumps() {
        GameMain game = Phone.mainMenu();
        // With maxLevelReached at 4 the list holds entries 0 to 4, hence 5 items.
        game.maxLevelReached = 4;
        Phone.choose(1);
        Phone.waitFor("the level list", () -> Phone.menu() == game.levelSelectScreen);
        assertEquals(5, Phone.menu().items.length);
        assertEquals(game.levelTitle(4), Phone.menu().items[4]);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
        // Loading entry 7 must set worldTier and difficulty to 2, and the player's weapon must use
        // the frames of sprite 9.
        Phone.loadLevel(7);
        assertEquals(2, GameMain.worldTier);
        assertEquals(2, GameMain.difficulty);
        assertSame(game.spriteFor((byte) 9).frames, game.player.weapon.frames);
    }

    @Test
    public void job15SoundSettingIsSavedAndSilences() throws Exception {
        GameMain game = Phone.mainMenu();
        Phone.choose(3);
        Phone.waitFor("the settings", () -> Phone.menu() == game.optionsMenu);
        // keyEnabled[0] is the flag that the sound entry's SOFT_LEFT turns off.
        assertTrue(GameScreen2.keyEnabled[0]);
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitFor("sound off", () -> !GameScreen2.keyEnabled[0]);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        // The setting is stored as bit 0 of byte 0 in record 1 of "settings"; it must be clear.
        assertEquals(0, store.getRecord(1)[0] & 1);
        store.closeRecordStore();
        // The flag is set back to true before loadSettings, so a false result can only come from
        // the saved record.
        GameScreen2.keyEnabled[0] = true;
        game.loadSettings();
        assertFalse("the saved choice comes back", GameScreen2.keyEnabled[0]);
        // lastKey is set to -1 so that sendKey(1, 1) can be shown to leave it untouched while
        // sound is off.
        GameScreen2.lastKey = -1;
        GameScreen2.sendKey(1, 1);
        assertEquals("off means silence", -1, GameScreen2.lastKey);
    }

    @Test
    public void job16HelpAndAboutShowTheirTextAndGoBack() {
        GameMain game = Phone.mainMenu();
        Phone.choose(4);
        Phone.waitFor("help", () -> Phone.menu() != null && Texts.getText(20).equals(Phone.menu().title));
        Menu help = Phone.menu();
        // The help text must begin with the first four characters of the canvas's game title.
        assertTrue(String.join("", help.items).startsWith(Phone.canvas().getGameTitle().substring(0, 4)));
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
        Phone.choose(5);
        Phone.waitFor("about", () -> Phone.menu() != null && Texts.getText(21).equals(Phone.menu().title));
        assertTrue(String.join("", Phone.menu().items).contains("V1.0"));
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
    }
}
