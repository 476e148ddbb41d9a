/*
 * Checks movement, selection and object use in the house with the NPCs held still. The emulator is
 * started once for the class, and keys and positions are driven through GameHarness. Each test
 * places the player itself while the game is paused, so its result doesn't depend on where an
 * earlier test left the player. The same tests also check the rules these moves rest on: which
 * grid cells are free, which pieces can be walked through, and the paths beginMove plans.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the house (the NPCs stand still): walking, selecting, using an object; and the rules they
 * rest on: the grid, passable pieces and paths.
 */
public class SceneTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        GameHarness.start(GameHarness.QUIET);
    }

    /**
     * The key is released in finally, so a timed-out wait doesn't leave the key held and the
     * player walking during the tests that follow.
     */
    private static void walkUntil(int key, String what, java.util.function.BooleanSupplier arrived) throws InterruptedException {
        GameMidlet.canvas.keyPressed(key);
        try {
            GameHarness.waitFor(what, arrived, 3000);
        } finally {
            GameMidlet.canvas.keyReleased(key);
        }
    }

    @Test
    public void heldKeysWalkThroughTheCellsUntilAnOccupiedOne() throws InterruptedException {
        Piece player = Board.player;
        GameHarness.whilePaused(() -> GameHarness.place(player, 0, 5));
        walkUntil(GameHarness.RIGHT, "two cells to the right", () -> player.cellX == 2);
        // Holding RIGHT for another second must not carry the player into the plant's cell.
        GameHarness.hold(GameHarness.RIGHT, 1000);
        assertEquals("the plant at (3, 5) stops the player", 2, player.cellX);
        // offsetX has risen from the 5 set by place to 9, and no further, inside cell 2.
        assertEquals(9, player.offsetX);
        walkUntil(GameHarness.UP, "a cell up", () -> player.cellY == 4);
    }

    @Test
    public void spawnPointsAndOpenedSeatsLetWalkersThroughAndStayInTheGrid() throws InterruptedException {
        Piece player = Board.player;
        Piece spawn = GameHarness.pieceOn(1, 5);
        Piece chair = GameHarness.pieceOn(5, 6);
        assertEquals(5, spawn.type);
        GameHarness.whilePaused(() -> GameHarness.place(player, 1, 7));
        // A spawn point is walked onto, and through, like an empty cell.
        walkUntil(GameHarness.UP, "the spawn point", () -> player.cellY == 5);
        assertSame("the spawn point stays in the grid under the player", spawn, GameHarness.pieceOn(1, 5));
        walkUntil(GameHarness.UP, "the cell past it", () -> player.cellY == 4);
        GameHarness.whilePaused(() -> GameHarness.place(player, 5, 8));
        // Holding UP for 1.5 s from row 8 only reaches row 7, because the closed chair in row 6
        // blocks it.
        GameHarness.hold(GameHarness.UP, 1500);
        assertEquals("a closed seat stops the player", 7, player.cellY);
        // animPhase 1 counts as an open seat and animPhase 2 as a closed one; isFree follows the
        // phase directly.
        chair.animPhase = 1;
        assertTrue(Board.isFree(5, 6));
        walkUntil(GameHarness.UP, "the opened seat", () -> player.cellY == 6);
        assertSame(chair, GameHarness.pieceOn(5, 6));
        chair.animPhase = 2;
        assertFalse(Board.isFree(5, 6));
    }

    @Test
    public void pathsGoAroundObstaclesAndAnUnreachableTargetGivesNoMove() throws InterruptedException {
        Piece player = Board.player;
        GameHarness.whilePaused(() -> {
            GameHarness.place(player, 2, 5);
            // The path is planned inside the pause, so it can be read before any tick starts using
            // it.
            player.beginMove(4, 5);
            // Around the plants at (3, 5) and (3, 6): up, right, right, down.
            assertEquals("[1, 3, 3, 2]", java.util.Arrays.toString(player.path));
        });
        GameHarness.waitFor("the end of the path", () -> player.cellX == 4 && player.cellY == 5 && !player.moving, 3000);
        GameHarness.whilePaused(() -> {
            // No path leads to (0, 4), so beginMove leaves the player standing.
            player.beginMove(0, 4);
            assertFalse(player.moving);
        });
        // The wait gives any stray move time to show before the position is checked.
        Thread.sleep(300);
        assertEquals(4, player.cellX);
        assertEquals(5, player.cellY);
    }

    @Test
    public void theNearestObjectOrCharacterIsSelectedUntilThePlayerWalksAway() throws InterruptedException {
        Piece player = Board.player;
        Piece fridge = GameHarness.pieceOn(4, 0);
        // The fridge is at (4, 0) and the player two cells below it, close enough for it to be
        // selected.
        GameHarness.selectFrom(4, 2, fridge);
        assertTrue(Piece.selectionActive);
        assertEquals(fridge.slot, Piece.selectedIndex);
        assertEquals("Fridge", Board.getText(Piece.selectedLabel));
        // At three cells away, the selection is dropped and selectedIndex goes back to -1.
        walkUntil(GameHarness.DOWN, "three cells from the fridge", () -> player.cellY == 3);
        GameHarness.waitFor("no selection", () -> Piece.selectedPiece == null, 1000);
        assertEquals(-1, Piece.selectedIndex);

        GameHarness.whilePaused(() -> GameHarness.place(player, 2, 6));
        // From (2, 6) the nearest selectable piece is a character; characters are type 1.
        GameHarness.waitFor("a character selected", () -> Piece.selectedPiece != null && Piece.selectedPiece.type == 1, 1000);
        Piece npc = Piece.selectedPiece;
        assertTrue(Piece.selectedScripted);
        assertEquals("Mia", Board.getText(npc.getNameText()));
        Thread.sleep(400);
        int[] pixels = GameHarness.screen();
        assertTrue("the details panel", GameHarness.count(pixels, Board.colors[0]) > 100);
        assertTrue("Mia's rank mark", GameHarness.count(pixels, 0xF0C000) > 50);
    }

    @Test
    public void fireWalksToTheObjectPlaysBothAnimationsAndStartsItsMiniGame() throws InterruptedException {
        Piece player = Board.player;
        Piece arcGame = GameHarness.pieceOn(9, 3);
        // The player starts at (9, 4), next to the arc game at (9, 3).
        GameHarness.selectFrom(9, 4, arcGame);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the walk", () -> player.mode == 1, 1000);
        // Either condition ends the wait, because the animation can finish before this poll sees
        // mode 2.
        GameHarness.waitFor("both animations", () -> player.mode == 2 || Board.state == 11, 3000);
        // The walk ends at (8, 3), beside the arc, and not on the cell the player started from.
        assertEquals(8, player.cellX);
        assertEquals(3, player.cellY);
        GameHarness.waitFor("the mini-game", () -> Board.state == 11, 3000);
        assertEquals(0, Piece.miniGame);
        // The first FIRE closes the intro, and the second ends the arc, which returns the game to
        // state 6.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro closed", () -> !Board.busy, 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the house again", () -> Board.state == 6, 3000);
    }
}
