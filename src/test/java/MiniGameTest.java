/*
 * Plays each mini-game through the emulator, which is started once for the whole class with the
 * fixed draw, by pressing keys and polling the static state of Board and Piece. play selects an
 * object from a nearby cell, fires, waits for state 11 and closes the intro if one opens.
 * backInTheHouse then waits for the end of the game. All tests run on the same game, so party
 * stats and first-use intros carry over from one test to the next, and each test reads its own
 * starting values before it plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each mini-game started from its object in the house and played with keys; the
 * result reaches the party's stats and bars. Every draw of the games is fixed (GameHarness.QUIET).
 */
public class MiniGameTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        GameHarness.start(GameHarness.QUIET);
    }

    /**
     * Uses the object at (objectX, objectY) from (x, y) and returns whether its intro opened.
     */
    private static boolean play(int x, int y, int objectX, int objectY) throws Exception {
        // The player is placed while the game is paused, and the wait lasts until the object at
        // (objectX, objectY) is the selection, so FIRE acts on that object and not on whatever was
        // nearest before.
        GameHarness.selectFrom(x, y, GameHarness.pieceOn(objectX, objectY));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the mini-game", () -> Board.state == 11, 5000);
        // The short wait lets an intro dialog opened with the mini-game show up in Board.busy
        // before it is read; busy still false is taken to mean that no intro opened.
        Thread.sleep(100);
        if (!Board.busy) {
            return false;
        }
        // The title of the open dialog must be the entry at the even index 2 * miniGame, e.g.
        // index 2 for mini-game 1.
        assertEquals(Board.miniGameIntros[2 * Piece.miniGame], GameHarness.dialogTitle());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro closed", () -> !Board.busy, 1000);
        return true;
    }

    /**
     * The end of a mini-game sets state 6 first; the house is back once a scene tick has run.
     */
    private static void backInTheHouse(long millis) throws InterruptedException {
        // Taking the timer first means the wait can't pass on the state change alone: a changed
        // pendingTimer shows that a tick has run since the snapshot.
        int time = Piece.pendingTimer;
        GameHarness.waitFor("the house", () -> Board.state == 6 && Piece.pendingTimer != time, millis);
    }

    /**
     * Skips the player. With no NPCs in the house the loop never runs and the result is true.
     */
    private static boolean npcsIn(int mode) {
        for (Piece character : GameHarness.characters()) {
            if (character != Board.player && character.mode != mode) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first stat of both party members, copied into a new array so that a before/after pair
     * can't change under the test.
     */
    private static int[] party() {
        return new int[] { Board.partyStats[0][0], Board.partyStats[1][0] };
    }

    @Test
    public void arcGameScoresTheArcCoveredFiveMissesGiveZeroAndTheBarsMove() throws Exception {
        int[] before = party();
        // The arc object is at (9, 3), and the player stands just below it at (9, 4).
        assertTrue("the intro shows the first time", play(9, 4, 9, 3));
        // Counts the pixels of the arc's board colour painted over the house.
        assertTrue("the arc's board over the house", GameHarness.count(GameHarness.screen(), 0x604020) > 500);
        assertTrue("the NPCs freeze", npcsIn(5));
        // FIRE after 150 ms stops the arc part way, which is why the score lies strictly between 0
        // and 100.
        Thread.sleep(150);
        GameHarness.press(GameHarness.FIRE);
        backInTheHouse(3000);
        int score = Piece.score;
        assertTrue(score > 0 && score < 100);
        // Rank from the score: at least 50 gives 1, at least 25 gives 2, below 25 gives 3; e.g. a
        // score of 30 gives rank 2.
        assertEquals(score >= 50 ? 1 : (score >= 25 ? 2 : 3), Board.miniGameRank);
        int[] after = party();
        assertTrue("the result changes the party", after[0] + after[1] < before[0] + before[1]);
        // The second member's stat is mirrored into the bar data the HUD draws from.
        assertEquals(after[1], Piece.barData[1][0]);
        GameHarness.waitFor("the bars sliding in", () -> Piece.barsSlide == 100, 2000);
        assertTrue("the NPCs are idle again", npcsIn(0));
        assertTrue("the arc's selection panel again", Piece.showAction && Piece.selectedIndex == GameHarness.pieceOn(9, 3).slot);

        // With no key pressed, the arc has to end on its own, hence the longer wait. A score of 0
        // gives rank 3 and costs the second member 2 more.
        assertFalse("no intro the second time", play(9, 4, 9, 3));
        backInTheHouse(8000);
        assertEquals(0, Piece.score);
        assertEquals(3, Board.miniGameRank);
        assertEquals(after[1] - 2, Board.partyStats[1][0]);
    }

    @Test
    public void shifumiReplaysADrawAndAWinScoresHundred() throws Exception {
        int before = Board.partyStats[0][0];
        // The shifumi table is at (5, 5), and the player stands above it at (5, 4).
        play(5, 4, 5, 5);
        // The opponent always shows 0 here; the player keeps 0 for a draw.
        GameHarness.waitFor("the draw shown", () -> Piece.roundTime > 5500, 10000);
        // roundTime falling back under 4500 after it passed 5500 is read as a new round, so the
        // draw was replayed and did not end the game.
        GameHarness.waitFor("the replay", () -> Piece.roundTime < 4500, 4000);
        assertEquals(11, Board.state);
        int[] pixels = GameHarness.screen();
        assertTrue("the opponent", GameHarness.count(pixels, 0xD04040) > 50);
        assertTrue("the countdown", GameHarness.count(pixels, Board.colors[0]) > 50);
        // RIGHT moves the choice to 1, which beats the opponent's 0. That gives a score of 100,
        // rank 0 and a cost of 3 to the first member.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("the choice", () -> Piece.playerChoice == 1, 1000);
        backInTheHouse(10000);
        assertEquals(100, Piece.score);
        assertEquals(0, Board.miniGameRank);
        assertEquals(before - 3, Board.partyStats[0][0]);
        assertEquals("the table's selection", GameHarness.pieceOn(5, 5).slot, Piece.selectedIndex);
        GameHarness.waitFor("the bars sliding in", () -> Piece.barsSlide == 100, 2000);
        pixels = GameHarness.screen();
        assertTrue("the selection panel", GameHarness.count(pixels, Board.colors[0]) > 100);
        assertTrue("the bars", GameHarness.count(pixels, Board.colors[8]) > 50);
    }

    @Test
    public void launcherLandsEveryAimedBallOnTheTargetAndEndsWithScript25() throws Exception {
        int before = Board.partyStats[0][0];
        // The launcher is at (9, 7), and the player stands below it at (9, 8).
        play(9, 8, 9, 7);
        assertTrue("the table", GameHarness.count(GameHarness.screen(), 0x8B5A2B) > 500);
        for (int attempt = 1; attempt <= 5; ++attempt) {
            GameHarness.waitFor("the height dial", () -> Piece.subState == 1, 3000);
            // The target of the fixed draw is column 1, row 2: the height 1, the power 2.
            while (Piece.selectorY > 1) {
                GameHarness.press(GameHarness.RIGHT);
                Thread.sleep(100);
            }
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("the power bar", () -> Piece.subState == 2, 1000);
            assertEquals(2, Piece.selectorX);
            // LEFT_SOFT fires the ball with the chosen height and power.
            GameHarness.press(GameHarness.LEFT_SOFT);
            // A copy is needed because the lambda can only capture an effectively final variable,
            // and the loop variable changes.
            int hits = attempt;
            // Each attempt must add exactly one hit, so after the fifth ball the score is 5.
            GameHarness.waitFor("the hit", () -> Piece.score == hits, 5000);
        }
        GameHarness.waitFor("the dialog of script 25", () -> Board.state == 6 && Board.busy, 5000);
        // Five hits out of five add 12 to the first member's stat.
        assertEquals(before + 12, Board.partyStats[0][0]);
        // The dialog opened by script 25 has title 26. The mole test checks the same title.
        assertEquals(26, GameHarness.dialogTitle());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closed", () -> !Board.busy, 1000);
        assertTrue("the selection panel after the dialog", GameHarness.count(GameHarness.screen(), Board.colors[0]) > 100);
    }

    @Test
    public void moleGridScoresTheTargetKindCostsOthersAndTheBackKeyEndsWithZero() throws Exception {
        int before = Board.partyStats[0][0];
        // The mole grid is at (3, 9), and the player stands beside it at (4, 9).
        play(4, 9, 3, 9);
        assertTrue("the cells", GameHarness.count(GameHarness.screen(), 0x204060) > 3000);
        // Kinds in slotData[i][0] are the type plus 2; e.g. targetType 3 is kind 5.
        int target = 2 + Piece.targetType;
        // Two strikes on the target kind, one on another kind, then the rest on empty cells.
        int[] changes = { 1, 1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        for (int change : changes) {
            // A negative argument asks for any kind other than the target kind; 0 asks for an
            // empty cell.
            int cell = shownCell(change > 0 ? target : (change < 0 ? -target : 0));
            int score = Piece.score;
            int left = Piece.molesLeft;
            // Keys '1' to '9' (codes 49 to 57) strike cells 0 to 8; e.g. cell 4 is key code 53.
            GameHarness.press(GameHarness.KEY_1 + cell);
            // Each strike uses up one mole, and the hit sprite has to finish before the next
            // strike, or that strike could land while the last one is still playing.
            GameHarness.waitFor("the strike", () -> Piece.molesLeft == left - 1 && !Piece.moleSprite.isActive(), 1000);
            // The changes add up to 1 + 1 - 1 = 1, a final score below 5.
            GameHarness.waitFor("the strike counted", () -> Piece.score == score + change, 2000);
        }
        GameHarness.waitFor("the dialog of script 25", () -> Board.state == 6 && Board.busy, 6000);
        assertEquals("a score below 5 costs 5", before - 5, Board.partyStats[0][0]);
        assertEquals(26, GameHarness.dialogTitle());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closed", () -> !Board.busy, 1000);

        assertFalse(play(4, 9, 3, 9));
        // The target kind shown twice is left out of the next draw, and no other kind is: the
        // first free index in the fixed draw's order is targetType - 2, of kind targetType.
        int index = Piece.targetType;
        // Rebuilds the slots so that index gets two slots, index - 2 and index - 1 get none, and
        // every other type gets one, which makes 7 slots. For example, targetType 4 gives kinds 2,
        // 3, 6, 6, 7, 8, 9, and the new slot is type 2, kind 4. Each slot's cell is its own
        // position in the list, and its timing fields are fixed.
        GameHarness.whilePaused(() -> {
            Piece.slotCount = 0;
            for (int i = 0; i < 8; ++i) {
                for (int n = i == index ? 2 : (i == index - 2 || i == index - 1 ? 0 : 1); n > 0; --n) {
                    Piece.slotData[Piece.slotCount] = new int[] { 2 + i, Piece.slotCount, 0, 0, 60000, 1000, 0 };
                    ++Piece.slotCount;
                }
            }
            // The hit counters are set as if the target kind had been hit twice and other kinds
            // five times.
            Piece.targetHits = 2;
            Piece.otherHits = 5;
        });
        GameHarness.waitFor("a new slot", () -> Piece.slotCount == 8, 1000);
        // The eighth slot, added by the game, must carry kind targetType, in either sign.
        assertEquals(index, Math.abs(Piece.slotData[7][0]));
        Thread.sleep(600);
        // RIGHT_SOFT ends the game early. That gives a score of 0, and script 25's dialog still
        // opens.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the dialog of script 25", () -> Board.state == 6 && Board.busy, 2000);
        assertEquals(0, Piece.score);
        assertEquals(26, GameHarness.dialogTitle());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closed", () -> !Board.busy, 1000);
    }

    /**
     * A cell that shows the kind for 300 ms more (another kind than -kind when negative), or an
     * empty cell for 0.
     */
    private static int shownCell(int kind) throws InterruptedException {
        // Polls every 5 ms for up to 5 s, because cells appear and hide over time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Cell c maps to column c % 3 and row c / 3; e.g. c = 5 is boardGrid[2][1]. A 0 there
            // is an empty cell.
            for (int c = 0; c < 9 && kind == 0; ++c) {
                if (Piece.boardGrid[c % 3][c / 3] == 0) {
                    return c;
                }
            }
            for (int i = 0; i < Piece.slotCount && kind != 0; ++i) {
                int[] slot = Piece.slotData[i];
                // A slot counts as shown when it holds a kind (above 1) and slot[2] lies in
                // [slot[3], slot[3] + slot[4] - 300). For example, 1000 and 2000 give the range
                // [1000, 2700). The 300 ms margin leaves time for the key press to arrive before
                // the cell hides.
                boolean shown = slot[0] > 1 && slot[2] >= slot[3] && slot[2] < slot[3] + slot[4] - 300;
                if (shown && (kind > 0 ? slot[0] == kind : slot[0] != -kind)) {
                    // slot[1] is the cell the slot occupies, which the caller turns into a key.
                    return slot[1];
                }
            }
        }
        // Reached only after 5 s without a matching cell, so the test fails instead of hanging.
        throw new AssertionError("no cell shows " + kind);
    }

    @Test
    public void theRankFollowsTheScoreByQuarters() {
        // Each pair is a score and its expected rank, placed on both sides of each quarter: 75
        // gives 0 but 74 gives 1, 50 gives 1 but 49 gives 2, and 25 gives 2 but 24 gives 3.
        int[][] cases = { { 100, 0 }, { 75, 0 }, { 74, 1 }, { 50, 1 }, { 49, 2 }, { 25, 2 }, { 24, 3 }, { 0, 3 } };
        for (int[] c : cases) {
            Board.reportScore(0, c[0]);
            assertEquals(c[1], Board.miniGameRank);
        }
    }
}
