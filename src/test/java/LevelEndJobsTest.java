/*
 * Three ordered tests cover finishing a level, losing lives and the high-score name form. record
 * reads record 1 of a named RMS store. endGame uses loadLevel and a fall at column 12 with no
 * lives left to reach game state 1. choose fires a form command by its label, and ok fills in the
 * name field before choosing the command labelled with text 23. The tests share the emulator's
 * record stores, so the second endGame in job11 finds the name the first one saved.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 9, 10 and 11 of shared/JOBS.md: the end of a level, of a life, of a game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    /**
     * Opens an existing store only (create is false) and returns its first record, whose id is 1.
     */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Ends the game by a fall with no life left, with this score. */
    static GameMain endGame(int score) {
        GameMain game = Phone.loadLevel(1);
        game.addScore(score);
        // livesLeft is static; at zero, the fall at column 12 ends the game instead of costing a
        // life.
        GameMain.livesLeft = 0;
        Phone.placePlayer(game, 12);
        Phone.waitFor("the game-over picture", () -> game.gameState == 1);
        return game;
    }

    static Displayable shown() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** What the phone does when the name form's command with this label is chosen. */
    static void choose(GameMain game, String label) throws Exception {
        // Both checks are needed, because before the form exists shown() may also be null and the
        // identity test alone would pass.
        Phone.waitFor("the name form", () -> shown() == game.highScoreForm && game.highScoreForm != null);
        // Displayable's getCommands is not public, so it is reached by reflection to list the
        // commands the form holds. Calling commandAction directly then does what the phone does
        // when that command is chosen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(game.highScoreForm)) {
            if (((Command) command).getLabel().equals(label)) {
                game.commandAction((Command) command, game.highScoreForm);
                return;
            }
        }
        // Reached only when no command on the form has the given label.
        fail(label + " is not on the name form");
    }

    static void ok(GameMain game, String name) throws Exception {
        Phone.waitFor("the name field", () -> game.nameField != null);
        game.nameField.setString(name);
        choose(game, Texts.getText(23));
    }

    @Test
    public void job09FinishLevelDrainsBonusAndLoadsTheNext() throws Exception {
        GameMain game = Phone.loadLevel(1);
        // loadLevel opened all 8 levels; setting the count back to 1 shows that finishing the
        // level raises it to 2, both in memory and in byte 1 of the settings record.
        game.maxLevelReached = 1;
        int score = Integer.parseInt(game.scoreText), bonus = game.bonusTimer;
        Phone.placePlayer(game, 48);
        Phone.waitFor("the victory", () -> game.gameState == 2);
        assertEquals(Texts.getText(50), String.join("", game.messageLines));
        // GameMain.level counts from 0, so index 2 is the third level named in the wait.
        Phone.waitFor("level 3", () -> GameMain.level == 2 && game.gameState == 0);
        // The score must grow by at least (bonus - 5) * 40, so with bonusTimer 30 it must gain at
        // least 1000 points.
        assertTrue(Integer.parseInt(game.scoreText) >= score + (bonus - 5) * 40);
        assertEquals(game.levelTitle(2), String.join("", game.messageLines));
        assertEquals(2, game.maxLevelReached);
        assertEquals(2, record("settings")[1]);
        int lives = GameMain.livesLeft;
        // With cheats on, the player is placed at column 42 and RIGHT is held only until the
        // second platform starts moving. The ride must then reach level index 3 without costing a
        // life.
        Phone.waitFor("the walk in", () -> !game.atLevelStart);
        game.cheatEnabled = true;
        Phone.placePlayer(game, 42);
        Phone.canvas().keyPressed(Phone.RIGHT);
        Phone.waitFor("the boat", () -> game.secondPlatform.speedX != 0);
        Phone.canvas().keyReleased(Phone.RIGHT);
        Phone.waitFor("level 4 after the boat ride", () -> GameMain.level == 3, 60000);
        assertEquals(lives, GameMain.livesLeft);
    }

    @Test
    public void job10FallCostsALifeThenGameOverLeadsToTheMenu() {
        GameMain game = Phone.loadLevel(1);
        Phone.placePlayer(game, 12);
        Phone.waitFor("a life lost", () -> GameMain.livesLeft == 2);
        // The restart counts as seen once the player is back near the start: under 60 pixels
        // across and above row 13.
        Phone.waitFor("the level again", () -> game.player != null && game.player.tileX < 60 && game.player.tileY < 13 * 24);
        assertEquals(1, GameMain.level);
        // endGame reuses the same GameMain, because loadLevel reaches the level through mainMenu's
        // game object.
        endGame(0);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
    }

    @Test
    public void job11HighScoreNameIsStoredEmptyNameIsNotAndClearRemovesALetter() throws Exception {
        GameMain game = endGame(700);
        ok(game, "ANN");
        Phone.waitFor("the upload prompt", () -> Phone.menu() == game.menuScreen);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the local table", () -> Phone.menu() != null && Texts.getText(17).equals(Phone.menu().title));
        assertEquals("1. ANN - 700", Phone.menu().items[0]);
        byte[] stored = record("hiscore");
        // playerName is cleared first, so it can only be "ANN" afterwards if loadHighScores
        // restores it from the store.
        game.playerName = "";
        game.loadHighScores();
        assertEquals("ANN", game.highScoreNames[0][0]);
        assertEquals(700, game.highScores[0][0]);
        assertEquals("ANN", game.playerName);
        Phone.menuKey(Phone.SOFT_LEFT);
        endGame(300);
        Phone.waitFor("the name form", () -> game.nameField != null);
        assertEquals("prefilled with the last name", "ANN", game.nameField.getString());
        // An empty name must bring up text 37 on the canvas and leave the hiscore record byte for
        // byte as it was.
        ok(game, "");
        Phone.waitFor("the empty-name message on the phone's screen", () -> Phone.menu() != null
                && String.join("", Phone.menu().items).equals(Texts.getText(37)) && shown() == Phone.canvas());
        assertArrayEquals("nothing stored", stored, record("hiscore"));
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the name form again", () -> shown() == game.highScoreForm);
        game.nameField.setString("BOB");
        // The command labelled with text 55 removes one letter, so "BOB" becomes "BO".
        choose(game, Texts.getText(55));
        assertEquals("BO", game.nameField.getString());
        choose(game, Texts.getText(23));
        Phone.waitFor("the upload prompt", () -> Phone.menu() == game.menuScreen && shown() == Phone.canvas());
        // The 300-point entry is expected in slot 1 of table 0, below the 700 scored by ANN.
        assertEquals("BO", game.highScoreNames[0][1]);
    }
}
