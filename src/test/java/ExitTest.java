/*
 * Picks main-menu entry 6 and passes once GameMidlet.instance has been cleared, which is how the
 * test tells that the MIDlet has ended.
 */
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17 of shared/JOBS.md: Exit ends the MIDlet. */
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void job17ExitEndsTheMidlet() {
        Phone.choose(6);
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
    }
}
