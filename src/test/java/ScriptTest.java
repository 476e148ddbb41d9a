/*
 * Uses two objects through their dialogs and checks what each one changes. use selects an object
 * from a nearby cell, fires and waits for its dialog to open. The tests then check the title, the
 * HUD and the effect that takes place once the dialog is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scripts of the objects: a type-2 object's dialog adds its value to the player; a type-4
 * object's dialog changes its look and its label. (Script 25 after a mini-game: MiniGameTest.)
 */
public class ScriptTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        GameHarness.start(GameHarness.QUIET);
    }

    private static void use(int x, int y, Piece object) throws Exception {
        GameHarness.selectFrom(x, y, object);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("its dialog", () -> Board.busy, 5000);
    }

    @Test
    public void theFridgesDialogAddsItsValueToThePlayerWhenClosed() throws Exception {
        // getValue is read before the dialog, so the check below can show that the value only
        // changes once the dialog is closed.
        int before = Board.player.getValue();
        use(4, 2, GameHarness.pieceOn(4, 0));
        assertEquals(22, GameHarness.dialogTitle());
        // While the dialog is open, the bars are hidden.
        assertTrue(Board.barsHidden);
        assertTrue("the dialog box", GameHarness.count(GameHarness.screen(), Board.colors[0]) > 3000);
        Thread.sleep(300);
        assertEquals("nothing added while the dialog is open", before, Board.player.getValue());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closed", () -> !Board.busy, 1000);
        // The fridge adds 10 once the dialog is closed.
        assertEquals(before + 10, Board.player.getValue());
    }

    @Test
    public void theLampsDialogLightsItAndRenamesIt() throws Exception {
        Piece lamp = GameHarness.pieceOn(7, 0);
        assertEquals("Lamp", Board.getText(12));
        // The lit colour must be absent before the dialog, so that its pixels afterwards come from
        // the lamp.
        assertEquals(0, GameHarness.count(GameHarness.screen(), 0xFFE040));
        use(7, 2, lamp);
        assertEquals(24, GameHarness.dialogTitle());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closed", () -> !Board.busy, 1000);
        assertTrue("the shade is lit", GameHarness.count(GameHarness.screen(), 0xFFE040) > 50);
        assertEquals(lamp, Piece.selectedPiece);
        // Text 12 still reads "Lamp", but the selected label now points to the lit name.
        assertEquals("Lamp (lit)", Board.getText(Piece.selectedLabel));
    }
}
