import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator, headless, in the test's JVM the way the host does, and drives
 * it with the device's key codes through Board.
 */
public final class GameHarness {
    /**
     * Negative codes are the device's arrow, fire and soft keys; KEY_1 is the character code of
     * '1', so KEY_1 + n presses digit n + 1.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int KEY_1 = 49;

    /**
     * Keeps the NPCs still and makes every draw of the game the same.
     */
    public static final Random QUIET = new Random() {
        // Only the no-argument nextInt() is fixed. The other Random methods still draw from the
        // time-seeded sequence, so only draws made through nextInt() repeat.
        public int nextInt() {
            return 63;
        }
    };

    private GameHarness() {
    }

    public static void start(Random random) throws InterruptedException {
        // Set before the emulator starts, so that the first draws of the game already come from
        // this source.
        Board.random = random;
        // Headless.main runs on its own thread so that start() can poll. With the system class
        // loader, the statics the tests read (Board.state, Piece.pendingTimer) belong to the same
        // classes the game runs. 128 × 160 is the size screen() paints.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "160", "GameMidlet" })).start();
        waitFor("the house scene", () -> Board.state == 6, 30000);
        // A growing timer shows the game loop is ticking in the house, not just that the state was
        // set.
        waitFor("its first ticks", () -> Piece.pendingTimer > 100, 5000);
    }

    public static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance);
    }

    public static void press(int key) {
        // Pressed and released back to back; use hold() where the game must see the key as held
        // for some time.
        GameMidlet.canvas.keyPressed(key);
        GameMidlet.canvas.keyReleased(key);
    }

    public static void hold(int key, long millis) throws InterruptedException {
        GameMidlet.canvas.keyPressed(key);
        Thread.sleep(millis);
        GameMidlet.canvas.keyReleased(key);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so a condition already true returns at
        // once. fail() throws, which ends the loop.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /**
     * Sets the game up while it is paused, so that no tick sees half of the change.
     */
    public static void whilePaused(Runnable change) throws InterruptedException {
        // The sleep lets a tick already running finish before the change is made on the test
        // thread.
        GameMidlet.canvas.hideNotify();
        Thread.sleep(100);
        change.run();
        Board.resumeGame();
    }

    public static void place(Piece piece, int x, int y) {
        piece.setCell(x, y);
        piece.setOffset(5, 5);
    }

    /**
     * Puts the player on (x, y) and waits until the object there is the selection.
     */
    public static void selectFrom(int x, int y, Piece object) throws InterruptedException {
        whilePaused(() -> place(Board.player, x, y));
        waitFor("the object selected", () -> Piece.selectedPiece == object, 1000);
    }

    public static Piece pieceOn(int x, int y) {
        return Board.pieceAt(Board.slotAt(x, y));
    }

    public static Piece[] characters() {
        // Type 1 is the characters, the player among them.
        int[] slots = Board.slotsOfType(1);
        Piece[] found = new Piece[slots.length];
        for (int i = 0; i < slots.length; ++i) {
            found[i] = Board.pieceAt(slots[i]);
        }
        return found;
    }

    /**
     * The title text of the open dialog.
     */
    public static int dialogTitle() throws ReflectiveOperationException {
        // The field is private and static, hence setAccessible and the null owner.
        Field field = Board.class.getDeclaredField("dialogTitle");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /**
     * Paints the paused game into an image and returns its pixels, row by row.
     */
    public static int[] screen() throws InterruptedException {
        int[] pixels = new int[128 * 160];
        // Painted while paused, so that no tick changes the scene halfway through the paint.
        whilePaused(() -> {
            Image image = Image.createImage(128, 160);
            GameMidlet.canvas.paint(image.getGraphics());
            // Scan length 128 gives one row per 128 ints: pixel (x, y) is at y * 128 + x.
            image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        });
        return pixels;
    }

    public static int count(int[] pixels, int colour) {
        int count = 0;
        for (int pixel : pixels) {
            // The mask drops alpha, so colours are given as 0xRRGGBB.
            if ((pixel & 0xFFFFFF) == colour) {
                ++count;
            }
        }
        return count;
    }
}
