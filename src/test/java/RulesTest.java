/*
 * Checks the game rules that the jobs depend on, using one emulator started with no upload address
 * and one GameMain taken from its main menu. Every test shares that instance, so a test that needs
 * a certain high-score table, settings record or return screen sets it up first instead of relying
 * on the order the tests run in. The upload tests act as the score server themselves. A local
 * socket reads the request the game sends and writes back a hand-built table in the layout that
 * the table helper produces.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that the jobs rest on, run inside the emulator for its fonts, screens and record store. */
public class RulesTest {
    /**
     * Shared by every test. Changes to the score, the high-score table and returnScreen stay in
     * place for the tests that run later.
     */
    static GameMain game;

    @BeforeClass
    public static void start() throws Exception {
        // UploadTest passes its server's address here. This class passes null and gives
        // sendRequest an explicit address instead.
        Phone.start(null);
        game = Phone.mainMenu();
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesWideCharactersAndCutsLongWords() {
        Font font = GameScreen2.smallFont;
        // The width exactly fits "aaaa bbbb", so " cc" must go onto a second line.
        int width = font.stringWidth("aaaa bbbb");
        assertArrayEquals(new String[] {"aaaa bbbb", "cc"}, GameMain.wrapText("aaaa bbbb cc", width, font));
        // A newline forces a break even though "ab cd" would fit on one line.
        assertArrayEquals(new String[] {"ab", "cd"}, GameMain.wrapText("ab\ncd", width, font));
        // A single word wider than the line is cut into pieces. Joining the pieces back gives the
        // input, so nothing is dropped or added, and the loop below checks that no piece is wider
        // than the line.
        String[] cut = GameMain.wrapText("aaaaaaaaaaaaaaaaaaaa", width, font);
        assertTrue(cut.length > 1);
        assertEquals("aaaaaaaaaaaaaaaaaaaa", String.join("", cut));
        for (String line : cut) {
            assertTrue(font.stringWidth(line) <= width);
        }
        // These characters have no spaces between them, so a break may fall between any two. With
        // a width of three characters, eight characters give lines of 3, 3 and 2.
        String wide = "\u4f60\u597d\u4f60\u597d\u4f60\u597d\u4f60\u597d";
        String[] lines = GameMain.wrapText(wide, font.stringWidth("\u4f60\u597d\u4f60"), font);
        assertArrayEquals(new String[] {"\u4f60\u597d\u4f60", "\u597d\u4f60\u597d", "\u4f60\u597d"}, lines);
        // "now." does not fit after "Go ", so the line breaks at the space instead of cutting the
        // word. The space is not kept on either line.
        assertArrayEquals(new String[] {"Go", "now."}, GameMain.wrapText("Go now.", font.stringWidth("Go n"), font));
    }

    @Test
    public void formatTextFillsPlaceholdersInOrder() {
        // The %U placeholders are filled left to right with the arguments in order.
        assertEquals(Texts.getText(36).replaceFirst("%U", "3").replaceFirst("%U", "70"),
                Texts.formatText(36, new String[] {"3", "70"}));
        // Every %U in text 54 gets "9", so the second argument is never used. Surplus arguments
        // are ignored.
        assertEquals(Texts.getText(54).replace("%U", "9"), Texts.formatText(54, new String[] {"9", "surplus"}));
        // With too few arguments, the unfilled placeholder stays in the text and no exception is
        // thrown.
        assertTrue(Texts.formatText(36, new String[] {"3"}).contains("%U"));
        // An unknown id gives a visible marker rather than null.
        assertEquals("No text: 99", Texts.getText(99));
    }

    @Test
    public void isBlockedReadsTilePropertiesInsideAndTheDefaultOutside() {
        GameMain level = Phone.loadLevel(1);
        int bottom = level.numCellsY - 1;
        // Column 0 of the bottom row is solid for byte 0, while column 12 is a gap in the floor.
        assertTrue(level.isBlocked((byte) 0, 0, bottom));
        assertFalse(level.isBlocked((byte) 0, 12, bottom));
        assertTrue("climbable vine", level.isBlocked((byte) 1, 30, bottom - 1));
        assertTrue("the climbers' wall", level.isBlocked((byte) 4, 36, bottom - 1));
        // Off the left or right edge counts as open for byte 0, but above or below the map counts
        // as blocked for byte 3.
        assertFalse(level.isBlocked((byte) 0, -1, bottom));
        assertFalse(level.isBlocked((byte) 0, level.numCellsX, bottom));
        assertTrue(level.isBlocked((byte) 3, 0, -1));
        assertTrue(level.isBlocked((byte) 3, 0, level.numCellsY));
    }

    @Test
    public void spriteAnchoredByItsCornerAtTheScreenEdgeIsDrawn() {
        Image screen = Image.createImage(240, 320);
        // With the RIGHT|BOTTOM anchor at (240, 320), the sprite's bottom-right corner sits on the
        // screen corner. The last pixel inside the screen, (239, 319), must therefore be covered.
        Menu.backImage.draw(screen.getGraphics(), 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 239, 319, 1, 1);
        // getRGB puts alpha in the top byte, so only the colour bits are compared.
        assertEquals(0x3C3CC8, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void menuLayoutKeepsItsWidthAndPlaceWhenShownAgain() throws Exception {
        Menu menu = new Menu();
        // Showing the same list twice must not grow the width or move the list down.
        menu.showList(null, game.menuItems, true);
        int width = menu.menuWidth, top = menu.listTop;
        menu.showList(null, game.menuItems, true);
        assertEquals(width, menu.menuWidth);
        assertEquals(top, menu.listTop);
        menu.loadLanguages();
        assertEquals("language labels beside the pointer", menu.contentX, menu.langTextX);
    }

    @Test
    public void scoreIsPaddedToEightDigits() {
        // After a reset the score shows as eight zeros.
        game.resetGame();
        assertEquals("00000000", game.scoreText);
        game.addScore(1234);
        assertEquals("00001234", game.scoreText);
        // 1234 + 99998765 = 99999999 exactly, so the text fills all eight digits without spilling
        // into a ninth.
        game.addScore(99998765);
        assertEquals("99999999", game.scoreText);
    }

    @Test
    public void tryHighScoreRanksBelowTiesAndShiftsTheTableDown() {
        // Row 0 becomes 1000, 900, ..., 100 with names P0 to P9.
        for (int i = 0; i < 10; i++) {
            game.highScores[0][i] = 1000 - i * 100;
            game.highScoreNames[0][i] = "P" + i;
        }
        // 100 ties the last entry, and a tie ranks below, so the score does not enter the table.
        assertFalse(game.tryHighScore(100, game.mainMenu));
        // 800 ties P2 and goes below it at index 3. P3's 700 moves to index 4, and the old 100
        // falls off the end, leaving 200 last.
        assertTrue(game.tryHighScore(800, game.mainMenu));
        assertEquals(3, game.newScoreIndex);
        assertEquals(800, game.highScores[0][3]);
        assertEquals(800, game.highScores[0][2]);
        assertEquals("P3", game.highScoreNames[0][4]);
        assertEquals(700, game.highScores[0][4]);
        assertEquals(200, game.highScores[0][9]);
        // Puts the game canvas back on screen, so later tests do not start on whatever screen
        // tryHighScore left showing.
        Phone.canvas().showScreen(Phone.canvas());
    }

    @Test
    public void settingsRecordHoldsSoundAndHighestLevel() throws Exception {
        // Byte 0 is the sound flag, which becomes keyEnabled[0] (0 means off), and byte 1 is the
        // highest level reached.
        Phone.canvas().saveRecord("settings", new byte[] {0, 5});
        GameScreen2.keyEnabled[0] = true;
        game.loadSettings();
        assertFalse(GameScreen2.keyEnabled[0]);
        assertEquals(5, game.maxLevelReached);
        GameScreen2.keyEnabled[0] = true;
        game.maxLevelReached = 7;
        game.saveSettings();
        // The round trip stores true as 1 and the level as its plain value.
        assertArrayEquals(new byte[] {1, 7}, Phone.canvas().loadRecord("settings"));
    }

    @Test
    public void entityListKeepsOrderAndRemovesTheLastMatch() {
        GameMain level = Phone.loadLevel(1);
        HomingMissile a = level.player, b = level.player.weapon;
        // The three entities are distinct: the player, its weapon and a pickup from level 1.
        HomingMissile c = Phone.find(level, o -> o instanceof Pickup);
        EntityList list = new EntityList(4);
        list.add(a);
        list.add(b);
        // Inserting at 1 pushes b from index 1 to index 2.
        list.insert(c, 1);
        assertSame(c, list.get(1));
        assertSame(b, list.get(2));
        list.add(a);
        // a now sits at indexes 0 and 3. remove takes the later one, so a stays at 0, the count
        // drops to 3 and slot 3 reads null.
        assertTrue(list.remove(a));
        assertEquals(3, list.getCount());
        assertSame(a, list.get(0));
        assertNull(list.get(3));
        assertTrue(list.remove(c));
        // Removing an element that is not in the list returns false and changes nothing.
        assertFalse(list.remove(c));
        assertSame(b, list.get(1));
        list.clear();
        assertEquals(0, list.getCount());
    }

    /**
     * Builds a response body: a long, an int status, an int, a string, the pair count, then name
     * and score strings. Only the status and the pairs matter to these tests, so the other fields
     * are fixed values.
     */
    static byte[] table(int status, String... pairs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(1);
        out.writeInt(status);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(pairs.length / 2);
        for (String text : pairs) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    @Test
    public void uploadMixesTheBodyAfterItsHeaderAndReadsTheAnsweredTable() throws Exception {
        // Port 0 picks a free port. This socket plays the score server for one request.
        try (ServerSocket server = new ServerSocket(0)) {
            game.returnScreen = game.mainMenu;
            // The body written below puts "PC" before "GC", the reverse of the argument order, and
            // "default" does not appear in it at all.
            game.sendRequest("http://localhost:" + server.getLocalPort() + "/submit", 1, "GC", "PC", "ANN", "default", "42");
            byte[] body;
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                // The header is read one byte at a time up to the blank line, so no body bytes are
                // pulled into a buffer before readFully.
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                // (?is) matches the header name case-insensitively and across lines.
                int length = Integer.parseInt(head.toString().replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                body = new byte[length];
                new DataInputStream(in).readFully(body);
                OutputStream out = socket.getOutputStream();
                byte[] answer = table(1, "ANN", "42", "BOB", "7");
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(answer);
                out.flush();
                // The wait stays inside the try, so the connection remains open until the game has
                // read the answer and shown the table.
                Phone.waitFor("the online table", () -> Phone.menu() != null && Texts.getText(18).equals(Phone.menu().title));
            }
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream expected = new DataOutputStream(plain);
            expected.writeInt(1);
            expected.writeUTF("PC");
            expected.writeUTF("GC");
            // The header is int 4 + UTF "PC" 4 + UTF "GC" 4 = 12 bytes. Mixing starts after it.
            int header = plain.size();
            expected.writeUTF("playerName");
            expected.writeUTF("ANN");
            expected.writeUTF("score");
            expected.writeUTF("42");
            byte[] mixed = plain.toByteArray();
            byte[] key = GameMain.encodedKeyString.getBytes();
            // The key byte is chosen by absolute position in the body, so the first mixed byte
            // uses key[12 % key.length], not key[0].
            for (int i = header; i < mixed.length; i++) {
                mixed[i] ^= key[i % key.length];
            }
            assertArrayEquals(mixed, body);
            // Rows read "rank. name - score", with the rank counting from 1.
            assertEquals("1. ANN - 42", Phone.menu().items[0]);
            assertEquals("2. BOB - 7", Phone.menu().items[1]);
        }
    }

    @Test
    public void handleResponseCapsTheTableAndTurnsBadAnswersIntoErrors() throws Exception {
        game.returnScreen = game.mainMenu;
        String[] pairs = new String[24];
        // Twelve entries scoring 100 down to 89 are sent.
        for (int i = 0; i < 12; i++) {
            pairs[2 * i] = "N" + i;
            pairs[2 * i + 1] = String.valueOf(100 - i);
        }
        game.handleResponse(1, table(1, pairs));
        // Only ten rows are shown, the tenth being N9 with 91.
        assertEquals("10. N9 - 91", Phone.menu().items[9]);
        // A status of 0, and below it a score that is not a number, both show error text 43
        // instead of a table.
        game.handleResponse(2, table(0));
        assertEquals(Texts.getText(43), String.join(" ", Phone.menu().items));
        game.handleResponse(2, table(1, "ANN", "many"));
        assertEquals(Texts.getText(43), String.join(" ", Phone.menu().items));
        // A null body, as for a failed request, opens the submit screen offering both confirm and
        // back.
        game.handleResponse(1, null);
        assertSame(game.submitScreen, Phone.menu());
        assertTrue(game.submitScreen.enabled[Menu.BUTTON_CONFIRM] && game.submitScreen.enabled[Menu.BUTTON_BACK]);
        // Declining the retry falls back to the local table, text 17.
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the local table", () -> Phone.menu() != null && Texts.getText(17).equals(Phone.menu().title));
    }
}
