/*
 * Ten ordered tests cover play inside a level, mostly by placing the player with Phone.placePlayer
 * or touch and waiting for the game's ticks to react. They check the opening story and boat ride,
 * moving and jumping, throwing at enemies, pickups, enemy moves and hits, signs, cheat codes and
 * the three tile worlds. Static GameMain fields such as difficulty, hitCount and worldTier carry
 * over between tests, so each test sets the ones it depends on. With cheats on, the player
 * survives enemies while the test looks at something else.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 3 to 8, 19 and 21 of shared/JOBS.md: what happens in a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    /**
     * Returns the first active Pickup whose kind2 equals kind, or null.
     */
    static Pickup pickup(GameMain game, int kind) {
        return (Pickup) Phone.find(game, o -> o instanceof Pickup && ((Pickup) o).kind2 == kind && o.active);
    }

    /**
     * Puts the player on the object's offset so that the next tick finds the two overlapping.
     */
    static void touch(GameMain game, HomingMissile thing) {
        game.player.setOffset(thing.getOffsetX(), thing.getOffsetY());
    }

    @Test
    public void job03NewGameTellsTheStoryThenTheBoatBringsThePlayer() {
        GameMain game = Phone.mainMenu();
        // Entry 0 shows a scrolling story; its first row must be the start of text 8, and
        // SOFT_LEFT leaves it for level index 0.
        Phone.choose(0);
        Phone.waitFor("the story", () -> Phone.menu() != null && Phone.menu().mode == Menu.MODE_SCROLL);
        assertTrue(Texts.getText(8).startsWith(Phone.menu().items[0]));
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitFor("level 1", () -> Phone.stage() == game && game.player != null);
        assertEquals(0, GameMain.level);
        assertTrue(game.showMessage);
        assertEquals(game.worldNames[0], String.join("", game.messageLines));
        MovingPlatform boat = game.movingPlatform;
        int from = boat.tileX;
        // The ride counts as under way once the boat has moved more than 24 pixels with the player
        // in the landing state. It is over when movingPlatform becomes null.
        Phone.waitFor("the boat to float", () -> boat.tileX > from + 24 && game.player.state == Player2.stateLanding);
        Phone.waitFor("the boat to reach land", () -> game.movingPlatform == null);
        Phone.waitFor("the player on land", () -> game.player.state == Player2.stateGround);
        assertTrue(game.player.tileX >= 4 * 24);
        // The player must stand on the ground row, with feet at (numCellsY - 1) * 24.
        assertEquals((game.numCellsY - 1) * 24, game.player.tileY + game.player.getFrameHeight());
    }

    @Test
    public void job04WalkJumpClimbAndFall() {
        GameMain game = Phone.loadLevel(1);
        Player2 player = game.player;
        Phone.placePlayer(game, 6);
        int x = player.tileX, scroll = game.scrollX;
        Phone.canvas().keyPressed(Phone.RIGHT);
        // Walking right by more than 96 pixels must also lower scrollX, which shows the camera
        // following.
        Phone.waitFor("a walk and the camera", () -> player.tileX > x + 96 && game.scrollX < scroll);
        Phone.canvas().keyReleased(Phone.RIGHT);
        Phone.waitFor("a stop", () -> player.speedX == 0);
        // With difficulty at 2 the player's jumps refill to 2. The first jump uses KEY_FIVE and
        // the second JUMP, while a third press in the air must leave the player falling.
        GameMain.difficulty = 2;
        Phone.waitFor("the jumps to refill", () -> player.jumpsLeft == 2);
        Phone.tap(Phone.KEY_FIVE, () -> player.speedY < 0);
        Phone.waitFor("the first jump to fall", () -> player.state == Player2.stateAirborne && player.speedY > 0);
        Phone.tap(Phone.JUMP, () -> player.speedY < 0);
        Phone.waitFor("the second jump to fall", () -> player.speedY > 0);
        Phone.press(Phone.JUMP);
        assertTrue("no third jump", player.speedY > 0);
        Phone.waitFor("landing", () -> player.state == Player2.stateGround && player.jumpsLeft == 2);
        // The jump-left key must leave the player airborne, facing 4 and moving left.
        Phone.press(Phone.KEY_JUMP_LEFT);
        assertTrue(player.facing == 4 && player.speedX < 0 && player.state == Player2.stateAirborne);
        Phone.waitFor("landing", () -> player.state == Player2.stateGround);
        // At column 30 UP climbs into the wall-slide state above row 9, and DOWN then moves the
        // player more than 12 pixels lower.
        Phone.placePlayer(game, 30);
        Phone.canvas().keyPressed(Phone.UP);
        Phone.waitFor("climbing up", () -> player.state == Player2.stateWallSlide && player.tileY < 9 * 24);
        Phone.canvas().keyReleased(Phone.UP);
        int y = player.tileY;
        Phone.canvas().keyPressed(Phone.DOWN);
        Phone.waitFor("climbing down", () -> player.tileY > y + 12);
        Phone.canvas().keyReleased(Phone.DOWN);
        // The player is dropped at column 33 onto the platform whose top is 8 * 24; walking right
        // off its edge must land the player lower.
        game.cheatEnabled = true;
        player.setOffset(33 * 24, 7 * 24 - player.getFrameHeight());
        player.state = Player2.stateAirborne;
        Phone.waitFor("standing on the high platform", () -> player.state == Player2.stateGround
                && player.tileY + player.getFrameHeight() == 8 * 24);
        Phone.canvas().keyPressed(Phone.RIGHT);
        Phone.waitFor("walking off the ledge", () -> player.state == Player2.stateAirborne);
        Phone.canvas().keyReleased(Phone.RIGHT);
        Phone.waitFor("landing below", () -> player.state == Player2.stateGround
                && player.tileY + player.getFrameHeight() > 8 * 24);
    }

    @Test
    public void job05ThrowKillsAWalkerAndANewWeaponComes() {
        GameMain game = Phone.loadLevel(1);
        Player2 player = game.player;
        Enemy walker = (Enemy) Phone.find(game, o -> o instanceof Enemy && ((Enemy) o).isWalker);
        int score = Integer.parseInt(game.scoreText);
        game.cheatEnabled = true;
        Phone.placePlayer(game, 21);
        // Up to 20 throws. Each one waits for a weapon and for the walker to be 30 to 90 pixels
        // ahead, then sets facing to 8 just before throwing. The hand must be empty at once, the
        // weapon must rise by more than 8 pixels, and then hit or reach the ground.
        for (int i = 0; i < 20 && walker.active; i++) {
            Phone.waitFor("a weapon in hand", () -> player.weapon != null);
            Phone.waitFor("the walker ahead", () -> walker.tileX - player.tileX > 30 && walker.tileX - player.tileX < 90);
            player.facing = 8;
            HomingMissile axe = player.weapon;
            int y = axe.tileY;
            Phone.press(Phone.THROW);
            assertNull(player.weapon);
            Phone.waitFor("the arc", () -> axe.tileY < y - 8 || !axe.active);
            Phone.waitFor("the weapon to land or hit", () -> !axe.active || axe.tileY >= 13 * 24 - 24);
        }
        assertFalse(walker.active);
        // The kill is worth 200 points for each point of the walker's maxHealth.
        assertEquals(score + 200 * walker.maxHealth, Integer.parseInt(game.scoreText));
        assertNotNull("dropped fruit", Phone.find(game, o -> o instanceof Pickup && ((Pickup) o).falling));
        Phone.waitFor("a new weapon", () -> player.weapon != null);
        // A predicate that always returns false lets find visit every object, and collects them as
        // a snapshot.
        Set<HomingMissile> before = new HashSet<>();
        Phone.find(game, o -> {
            before.add(o);
            return false;
        });
        // After resetToStart the walker is hit maxHealth times directly. A Pickup missing from the
        // snapshot proves the fruit drops again after a respawn.
        walker.resetToStart();
        for (int i = 0; i < walker.maxHealth; i++) {
            walker.onHit(0, 0);
        }
        assertNotNull("fruit again after a respawn", Phone.find(game, o -> o instanceof Pickup && !before.contains(o)));
    }

    @Test
    public void job06PickupsScoreAndChangeThePlayer() {
        GameMain game = Phone.loadLevel(1);
        // Sound is switched on and lastKey set to -1 so that the fruit's sound shows up as lastKey
        // 0.
        GameScreen2.keyEnabled[0] = true;
        int score = Integer.parseInt(game.scoreText), lives = GameMain.livesLeft;
        // With the fruit count at 99, one fruit brings it to 100 and must add a life along with
        // its 50 points.
        GameMain.score = 99;
        GameScreen2.lastKey = -1;
        Pickup fruit = pickup(game, 1);
        touch(game, fruit);
        Phone.waitFor("the fruit", () -> !fruit.active);
        assertEquals(score + 50, Integer.parseInt(game.scoreText));
        assertEquals(100, GameMain.score);
        assertEquals("every 100th fruit a life", lives + 1, GameMain.livesLeft);
        assertEquals("the sound", 0, GameScreen2.lastKey);
        int hits = GameMain.hitCount;
        Pickup bonus = pickup(game, 6);
        touch(game, bonus);
        Phone.waitFor("the bonus", () -> !bonus.active);
        // The bonus adds 1000 on top of the fruit's 50 and raises hitCount by one.
        assertEquals(score + 1050, Integer.parseInt(game.scoreText));
        assertEquals(hits + 1, GameMain.hitCount);
        int jumps = GameMain.difficulty;
        Pickup boots = pickup(game, 7);
        touch(game, boots);
        Phone.waitFor("the boots", () -> !boots.active);
        // The boots raise difficulty by one.
        assertEquals(jumps + 1, GameMain.difficulty);
        Pickup weapon = pickup(game, 8);
        touch(game, weapon);
        Phone.waitFor("the weapon", () -> !weapon.active);
        // Pickup kind 8 sets worldTier to 1 and gives a weapon with sprite 8's frames; kind 9 on
        // level index 2 sets it to 2.
        assertEquals(1, GameMain.worldTier);
        Phone.waitFor("the new weapon in hand", () -> game.player.weapon != null
                && game.player.weapon.frames == game.spriteFor((byte) 8).frames);
        game.player.setOffset(0, 0);
        Phone.loadLevel(2);
        GameMain next = Phone.game();
        Pickup second = pickup(next, 9);
        touch(next, second);
        Phone.waitFor("the second weapon", () -> !second.active);
        assertEquals(2, GameMain.worldTier);
    }

    @Test
    public void job07EnemiesMoveAndHurt() {
        GameMain game = Phone.loadLevel(1);
        Player2 player = game.player;
        Phone.placePlayer(game, 22);
        Enemy walker = (Enemy) Phone.find(game, o -> o instanceof Enemy && ((Enemy) o).isWalker);
        Enemy climber = (Enemy) Phone.find(game, o -> o instanceof Enemy && ((Enemy) o).isVertical);
        Enemy jumper = (Enemy) Phone.find(game, o -> o instanceof Enemy && ((Enemy) o).isJumper);
        Enemy thrower = (Enemy) Phone.find(game, o -> o instanceof Enemy && ((Enemy) o).isChaser);
        game.cheatEnabled = true;
        Phone.placePlayer(game, 14);
        // The walker must turn to heading 8 and then back to 4.
        Phone.waitFor("the walker to turn at the ledge", () -> walker.heading == 8);
        Phone.waitFor("the walker to turn back", () -> walker.heading == 4);
        // The jumper must rise more than 24 pixels above its spawnY.
        Phone.waitFor("the fish to leap", () -> jumper.tileY < jumper.spawnY - 24);
        Phone.placePlayer(game, 29);
        int climberY = climber.tileY;
        // The climber must change height while staying at column 35.
        Phone.waitFor("the climber to climb", () -> climber.tileY != climberY && climber.tileX == 35 * 24);
        // A shot is any active object whose owner is the thrower.
        Phone.waitFor("a thrown shot", () -> Phone.find(game, o -> o.owner == thrower && o.active) != null);
        // With cheats off and one hit left, touching the walker must drop hitCount to 0, start
        // flashing and drop an expiring bonus.
        game.cheatEnabled = false;
        GameMain.hitCount = 1;
        Phone.placePlayer(game, 21);
        touch(game, walker);
        Phone.waitFor("a hit", () -> GameMain.hitCount == 0 && player.flashing);
        assertNotNull("the dropped bonus", Phone.find(game, o -> o instanceof Pickup && ((Pickup) o).expiring && o.active));
        int lives = GameMain.livesLeft;
        // Once the flashing ends, a second touch with no hits left must kill the player and cost a
        // life.
        Phone.waitFor("the blinking to end", () -> !player.flashing);
        touch(game, walker);
        Phone.waitFor("death", () -> player.state == Player2.stateDead);
        Phone.waitFor("a life lost", () -> GameMain.livesLeft == lives - 1);
    }

    @Test
    public void job08SignOpensItsTextAndPagesThrough() {
        GameMain game = Phone.loadLevel(1);
        Phone.placePlayer(game, 4);
        // The sign at column 4 opens a box, and gameTime stays still while it is shown.
        Phone.waitFor("the text box", () -> game.overlayObject instanceof MessageBox);
        long gameTime = game.gameTime;
        Phone.sleep(200);
        assertEquals("play waits", gameTime, game.gameTime);
        Phone.press(Phone.KEY_FIVE);
        Phone.waitFor("the box to close", () -> game.overlayObject == null);
        // Walking away and back must not open the same sign again.
        Phone.placePlayer(game, 8);
        Phone.placePlayer(game, 4);
        Phone.sleep(300);
        assertNull("it opens once", game.overlayObject);
        // The new box is not stored; the wait below shows that constructing it is enough to put a
        // sign at 10 * 24 pixels.
        new MessageBox((byte) 21, 10 * 24, 12 * 24 - 4, Texts.TEXT_8, false);
        Phone.placePlayer(game, 10);
        Phone.waitFor("the long text", () -> game.overlayObject instanceof MessageBox);
        // Each KEY_FIVE turns one page; the cap of 20 stops a box that never closes, and more than
        // 2 presses proves several pages.
        int pages = 0;
        while (game.overlayObject != null) {
            Phone.press(Phone.KEY_FIVE);
            pages++;
            assertTrue(pages < 20);
        }
        assertTrue("more than one page", pages > 2);
    }

    @Test
    public void job19CheatCodesTypedInPlay() {
        GameMain game = Phone.loadLevel(1);
        game.maxLevelReached = 1;
        // Each char is passed as a key code; '0' to '9' equal MIDP's KEY_NUM0 to KEY_NUM9 codes.
        for (char digit : "1234567890".toCharArray()) {
            Phone.press(digit);
        }
        assertTrue(game.cheatEnabled);
        // Cheats must also clear firstRun.
        assertFalse("no high-score table", GameMain.firstRun);
        GameMain.hitCount = 0;
        // With hitCount at 0, a hit would normally kill; under cheats the player must stay alive.
        game.player.onHit(0, 0);
        assertNotEquals("hits are ignored", Player2.stateDead, game.player.state);
        // The reversed sequence opens all 8 levels, so the list shows 9 entries.
        for (char digit : "0987654321".toCharArray()) {
            Phone.press(digit);
        }
        assertEquals(8, game.maxLevelReached);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.menu() == game.mainMenu);
        Phone.choose(1);
        Phone.waitFor("the level list", () -> Phone.menu() == game.levelSelectScreen);
        assertEquals(9, Phone.menu().items.length);
        Phone.menuKey(Phone.SOFT_RIGHT);
    }

    @Test
    public void job21ThreeWorlds() {
        GameMain game = Phone.loadLevel(1);
        // Level 1 uses world 0, whose tile 14 must be swapped over time.
        assertEquals(0, game.loadedWorld);
        SpriteImage water = game.tileSprites[14];
        Phone.waitFor("animated tiles", () -> game.tileSprites[14] != water);
        Phone.loadLevel(4);
        // Level 4 must switch to world 1, built from the cached tiles0.png image.
        assertEquals(1, game.loadedWorld);
        assertSame(SpriteImage.imageCache.get("tiles0.png"), game.tileSprites[0].image);
        Phone.loadLevel(6);
        assertEquals(2, game.loadedWorld);
        // Level 6 must use world 2 with tiles1.png and bg2.png, animate tile 12 and shift
        // waveOffsets.
        assertSame(SpriteImage.imageCache.get("tiles1.png"), game.tileSprites[0].image);
        assertSame(SpriteImage.imageCache.get("bg2.png"), game.backgroundSprites[2].image);
        SpriteImage band = game.tileSprites[12];
        Phone.waitFor("animated tiles", () -> game.tileSprites[12] != band);
        int offset = game.waveOffsets[0];
        Phone.waitFor("moving water bands", () -> game.waveOffsets[0] != offset);
    }
}
