/*
 * Checks the loading screen, the house it leads to, and the day clock. Before the game starts, a
 * watcher thread samples the loading progress while the state is 7 and stops at state 6. The clock
 * tests set Piece.pendingTimer while the game is paused to jump to chosen times of day.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: a loading screen with progress, then the house scene; and the clock.
 */
public class StartTest {
    /**
     * Written by the watcher thread. It is read only after join, which makes the thread's writes
     * visible to the test.
     */
    private static int progressSeen;

    @BeforeClass
    public static void start() throws InterruptedException {
        // The loop spins, yielding, until state 6. It keeps the highest progress seen, because the
        // field can reach its end between samples.
        Thread watcher = new Thread(() -> {
            while (Board.state != 6) {
                Thread.yield();
                if (Board.state == 7) {
                    progressSeen = Math.max(progressSeen, loadingProgress());
                }
            }
        });
        watcher.start();
        GameHarness.start(GameHarness.QUIET);
        watcher.join();
    }

    private static int loadingProgress() {
        try {
            // The progress field is private, so it is read by reflection.
            java.lang.reflect.Field field = Board.class.getDeclaredField("loadingProgress");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    public void loadsThenShowsTheHouseWithItsPiecesAndHud() throws InterruptedException {
        assertTrue("the loading screen showed progress", progressSeen > 0);
        assertEquals(3, Board.slotsOfType(1).length);
        assertEquals(4, Board.slotsOfType(3).length);
        assertTrue(Board.player.sprite != null && Board.pieceAt(Board.opponentSlot).sprite != null);
        assertTrue(Piece.active);
        // Sets the timer back to 0, the start of the day, so that the clock panel shows its
        // start-of-day colours.
        GameHarness.whilePaused(() -> Piece.pendingTimer = 0);
        Thread.sleep(200);
        int[] pixels = GameHarness.screen();
        assertTrue("floor", GameHarness.count(pixels, 0xC8A070) > 1000);
        assertTrue("the player", GameHarness.count(pixels, 0x3060D0) > 50);
        assertTrue("the table of the shifumi", GameHarness.count(pixels, 0x8050A0) > 50);
        assertTrue("the quit icon", GameHarness.count(pixels, 0xE03030) > 50);
        assertTrue("the clock panel at the start of the day", GameHarness.count(pixels, Board.colors[1]) > 50);
    }

    @Test
    public void theClockRunsShowsTheLastHourAsACountdownAndStartsANewDay() throws InterruptedException {
        // This timer value brings the clock to 17:00 or later, which is 1020 minutes; before the
        // last hour, the countdown still reads 0.
        GameHarness.whilePaused(() -> Piece.pendingTimer = 540000);
        GameHarness.waitFor("17:00", () -> Board.clockMinutes >= 1020, 1000);
        int minutes = Board.clockMinutes;
        Thread.sleep(1200);
        assertTrue(Board.clockMinutes > minutes);
        assertEquals(0, Board.countdownSeconds());
        assertTrue(Piece.warningVisible);
        // 957500 falls within the last seconds of the day, so the countdown shows at most 3
        // seconds.
        GameHarness.whilePaused(() -> Piece.pendingTimer = 957500);
        GameHarness.waitFor("the countdown", () -> Board.countdownSeconds() > 0, 1000);
        assertTrue(Board.countdownSeconds() <= 3);
        // When the day ends, the clock restarts under 485 minutes and the timer restarts near 0.
        GameHarness.waitFor("a new day", () -> Board.clockMinutes < 485, 5000);
        assertTrue(Piece.pendingTimer < 5000);
    }
}
