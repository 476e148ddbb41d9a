import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hiding the app pauses it, bringing it back resumes it with no jump in time, and the
 * right soft key in the house quits.
 */
public class LifeCycleTest {
    @Test
    public void pausesResumesWithoutAJumpInTimeAndQuits() throws Exception {
        GameHarness.start(GameHarness.QUIET);
        // State 8 is the paused state that the game enters from pauseApp().
        GameHarness.host().pauseApp();
        assertEquals(8, Board.state);
        int paused = Piece.pendingTimer;
        Thread.sleep(1500);
        assertEquals("no time passes in the pause", paused, Piece.pendingTimer);
        GameHarness.host().startApp();
        Thread.sleep(500);
        assertEquals(6, Board.state);
        // Over 1500 ms of pause and 500 ms of play, a bound of 1000 holds only if the pause was
        // not counted.
        assertTrue("the time goes on from where it stopped", Piece.pendingTimer > paused && Piece.pendingTimer < paused + 1000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // join() only waits up to 3 s; isAlive() is what decides.
        GameMidlet.gameThread.join(3000);
        assertFalse("the game loop ended", GameMidlet.gameThread.isAlive());
    }
}
