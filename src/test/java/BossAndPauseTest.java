/*
 * Two ordered tests drive the emulated game through Phone's helpers. The first pauses play through
 * the MIDlet's pauseApp and checks that play stays frozen until STAR is pressed, then that the
 * main menu's right soft key returns to the same game. The second walks up to the level-8 dragon
 * and closes its message. It then throws weapons until the dragon's hits run out and follows the
 * sinking and the ending story back to game state 4. Each test starts by loading a level through
 * the menu, so it does not depend on where the other test left the screen.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 18 and 20 of shared/JOBS.md: the pause when the phone interrupts, and the dragon. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossAndPauseTest {
    /**
     * Phone.start ignores every call after the first, and null keeps the upload address from
     * target/game.jad.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void job18PauseShowsUntilStarThenTheMenu() {
        GameMain game = Phone.loadLevel(1);
        GameMidlet.instance.pauseApp();
        assertTrue(GameScreen2.paused);
        // gameTime is read while paused so that a held RIGHT key and 300 ms of ticks can be shown
        // to leave it unchanged.
        long gameTime = game.gameTime;
        Phone.press(Phone.RIGHT);
        Phone.sleep(300);
        assertEquals("play stands still", gameTime, game.gameTime);
        assertTrue(GameScreen2.paused);
        Phone.press(Phone.STAR);
        assertFalse(GameScreen2.paused);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the game again", () -> Phone.stage() == game);
    }

    @Test
    public void job20DragonSpeaksFightsAndItsDeathEndsTheGame() {
        GameMain game = Phone.loadLevel(8);
        // With cheats on, hits on the player are ignored (job19 in PlayJobsTest checks this), so
        // fireballs cannot end the walk or the fight.
        game.cheatEnabled = true;
        BossDragon dragon = (BossDragon) Phone.find(game, o -> o instanceof BossDragon);
        Phone.placePlayer(game, 30);
        Phone.canvas().keyPressed(Phone.RIGHT);
        // RIGHT stays held until the gap between dragon and player, in tile units, is at most one
        // screen width.
        Phone.waitFor("the dragon to be near", () -> dragon.tileX - game.player.tileX <= game.screenWidth);
        Phone.canvas().keyReleased(Phone.RIGHT);
        Phone.waitFor("its line", () -> game.overlayObject instanceof MessageBox);
        assertTrue("walked up", game.player.tileX > dragon.tileX - 80);
        assertTrue(game.cameraLocked);
        // The dragon's right edge, shifted by the camera's scrollX, must fall inside the screen
        // width once the camera locks.
        assertTrue("the dragon is on screen", dragon.tileX + game.scrollX + dragon.getFrameWidth() <= game.screenWidth);
        Phone.press(Phone.KEY_FIVE);
        // KEY_FIVE dismisses the dragon's message; the fight counts as begun only when the overlay
        // is gone and the phase has left POSE_ROAR.
        Phone.waitFor("the fight", () -> dragon.phase != BossDragon.POSE_ROAR && game.overlayObject == null);
        int y = dragon.tileY;
        Phone.waitFor("its poses", () -> dragon.tileY != y);
        Phone.waitFor("a fireball", () -> Phone.find(game, o -> o.owner == dragon && o.active) != null);
        int hits = dragon.hitsLeft;
        // Each pass waits for a weapon and throws it, and hitsLeft must never rise. The wait also
        // ends when hitsLeft reaches 0, so the loop cannot stall once the dragon is dead.
        while (dragon.hitsLeft > 0) {
            Phone.waitFor("a weapon in hand", () -> game.player.weapon != null || dragon.hitsLeft <= 0);
            game.player.facing = 8;
            Phone.press(Phone.THROW);
            assertTrue(dragon.hitsLeft <= hits);
            hits = dragon.hitsLeft;
        }
        int score = Integer.parseInt(game.scoreText);
        // A direct onHit after death must leave the score text as it was.
        dragon.onHit(dragon.tileX, dragon.tileY);
        assertEquals("a hit on the dead dragon pays nothing", score, Integer.parseInt(game.scoreText));
        // The longer 60 s limits cover the sinking, the story and the splash; the sinking ends
        // once tileY reaches numCellsY * cellHeight, the bottom of the level in pixels.
        Phone.waitFor("the sinking", () -> dragon.tileY >= game.numCellsY * game.cellHeight, 60000);
        // A scrolling menu shows only the start of text 9 in its first row, so the check is that
        // text 9 begins with that row.
        Phone.waitFor("the ending story", () -> Phone.menu() != null && Phone.menu().mode == Menu.MODE_SCROLL
                && Texts.getText(9).startsWith(Phone.menu().items[0]), 60000);
        Phone.waitFor("the splash", () -> Phone.stage() == game && game.gameState == 4, 60000);
    }
}
