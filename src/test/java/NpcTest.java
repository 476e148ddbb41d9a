import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The NPCs enter at spawn points, walk, use objects, show thought bubbles, leave through the
 * door and come back.
 */
public class NpcTest {
    @Test
    public void npcsWalkUseObjectsThinkLeaveAndComeBack() throws InterruptedException {
        // A real seed, so the NPCs move, unlike with QUIET, and the run still repeats.
        GameHarness.start(new Random(7));
        Piece[] characters = GameHarness.characters();
        assertEquals(3, characters.length);
        assertTrue("everyone entered on a spawn point", GameHarness.pieceOn(characters[2].cellX, characters[2].cellY).type == 5);
        // Indexed by mode: 4 is walking, 1 using an object, 7 thinking.
        boolean[] seen = new boolean[8];
        long end = System.currentTimeMillis() + 40000;
        for (; !(seen[4] && seen[1] && seen[7]) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (int i = 0; i < characters.length; ++i) {
                if (characters[i] != Board.player) {
                    seen[characters[i].mode] = true;
                }
            }
        }
        assertTrue("an NPC walked", seen[4]);
        assertTrue("an NPC used an object", seen[1]);
        assertTrue("an NPC thought", seen[7]);

        // Leo is the NPC that is not in the opponent's slot.
        Piece leo = Board.pieceAt(Board.opponentSlot) == characters[1] ? characters[2] : characters[1];
        Piece door = GameHarness.pieceOn(0, 4);
        // Slot -1 means the character is off the board.
        GameHarness.waitFor("Leo in the house", () -> leo.slot != -1, 20000);
        GameHarness.whilePaused(() -> {
            leo.idle();
            leo.mode = 0;
            leo.interact(door);
        });
        GameHarness.waitFor("Leo gone through the door", () -> leo.slot == -1, 10000);
        // Only the player and one NPC are left while Leo is away.
        assertEquals(2, GameHarness.characters().length);
        GameHarness.waitFor("Leo back", () -> leo.slot != -1, 20000);
        assertEquals(5, GameHarness.pieceOn(leo.cellX, leo.cellY).type);

        // Leo ends his use of the lamp on the tick that the player's fridge opens its dialog: he
        // waits for the dialog, then ends it, and the game goes on.
        GameHarness.whilePaused(() -> {
            Board.player.interact(GameHarness.pieceOn(4, 0));
            Board.player.mode = 3;
            leo.idle();
            leo.mode = 0;
            leo.interact(GameHarness.pieceOn(7, 0));
            leo.mode = 3;
        });
        GameHarness.waitFor("the fridge's dialog", () -> Board.busy, 1000);
        assertEquals(3, leo.mode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closed", () -> !Board.busy, 1000);
        // The timer moving on shows that neither the dialog nor Leo left the game stuck.
        int time = Piece.pendingTimer;
        GameHarness.waitFor("the game going on", () -> Piece.pendingTimer > time + 200, 2000);
    }
}
