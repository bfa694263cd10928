/*
 * Runs the score upload end to end against ScoreServer, started as a child JVM on a free port
 * whose address is given to the emulator. The server keeps its table in memory for the life of the
 * process, so the second upload expects BOB ranked above ANN from the first. Killing the server
 * makes the third upload fail, which leads to the retry question, and declining it shows the local
 * table.
 */
import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 12 of shared/JOBS.md: the score upload, against the stand-in in stubs/ on a free local port. */
public class UploadTest {
    static Process server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Opening and closing a socket finds a free port. The port is released before the server
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
        Phone.start("http://localhost:" + port + "/submit");
    }

    static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Launches the source file directly with the running JVM's java, resolving the path
        // against the working directory.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        // Waits until a connection succeeds, so the first upload cannot reach the port before the
        // server listens.
        Phone.waitFor("the score server", () -> {
            try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /** Ends a game with a ranking score, stores the name and answers the upload prompt with Yes. */
    static GameMain uploadAfterGame(String name, int score) throws Exception {
        GameMain game = LevelEndJobsTest.endGame(score);
        LevelEndJobsTest.ok(game, name);
        // The prompt appears on the same menuScreen, recognised by title 38.
        Phone.waitFor("the upload prompt", () -> Phone.menu() == game.menuScreen);
        assertEquals(Texts.getText(38), Phone.menu().title);
        Phone.menuKey(Phone.SOFT_LEFT);
        return game;
    }

    static Menu onlineTable() {
        // Ten rows are expected even after the first upload, when the server holds a single entry.
        Phone.waitFor("the online table", () -> Phone.menu() != null && Phone.menu().title != null
                && Phone.menu().title.equals(Texts.getText(18)) && Phone.menu().items.length == 10);
        return Phone.menu();
    }

    @Test
    public void job12UploadShowsTheOnlineTableAndOffersARetryOnFailure() throws Exception {
        GameMain game = uploadAfterGame("ANN", 900);
        Menu table = onlineTable();
        assertEquals("1. ANN - 900", table.items[0]);
        Phone.menuKey(Phone.SOFT_LEFT);
        uploadAfterGame("BOB", 1200);
        table = onlineTable();
        assertEquals("1. BOB - 1200", table.items[0]);
        assertEquals("2. ANN - 900", table.items[1]);
        Phone.menuKey(Phone.SOFT_LEFT);
        server.destroy();
        // Waiting for the process to end ensures the next upload finds nothing listening.
        server.waitFor();
        uploadAfterGame("CAT", 1500);
        Phone.waitFor("the retry question", () -> Phone.menu() == game.submitScreen
                && String.join(" ", Phone.menu().items).equals(Texts.getText(40)));
        // Declining the retry.
        Phone.menuKey(Phone.SOFT_RIGHT);
        Phone.waitFor("the local table", () -> Phone.menu() != null && Texts.getText(17).equals(Phone.menu().title));
        assertEquals("1. CAT - 1500", Phone.menu().items[0]);
    }
}
