/*
 * Piece is a pooled board object that keeps a cell, a sub-cell offset of 0 to 9 on each axis with
 * 5 as the centre, and a route of direction codes that advanceTime walks at `speed` units per
 * second, while type 1 pieces also run the interaction state machine in `mode` through
 * updateInteraction. Its static side holds the tables that loadResources reads from the "/ob"
 * resource, which must run before create, plus the shared selection cursor. It also runs four
 * mini-games chosen by `miniGame`, driven through startMiniGame, updateMiniGame and drawMiniGame
 * and closed by endMiniGame, and the HUD overlay of icons, blink flags, sliding stat bars and a
 * fading info panel. endMiniGame turns each game's `score` into stat deltas that applyScores feeds
 * into the bar animation, so the games and the HUD share `score`, `effectSprite` and the icon
 * flags. The format helpers write into shared byte templates that loadIcons builds, so loadIcons
 * must run before any HUD text is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances come from piecePool in create and go back in reset. The instance fields describe one
 * board object; the static fields are shared by all pieces, the mini-games and the HUD.
 */
public final class Piece extends ListNode {
    /**
     * Built in the static initialiser from a blank prototype Piece with the arguments 45 and 5;
     * create obtains instances from it and resetState releases them to it.
     */
    private static SpritePool piecePool;
    /**
     * Index returned by Board.allocateSlot. create leaves type 1 pieces at -1 until enterAtSpawn
     * allocates one, and release sets it back to -1 after Board.freeSlot.
     */
    public short slot;
    /**
     * Milliseconds already counted by advanceTime but not yet worth a whole step at the current
     * speed; carried across calls so slow speeds still advance.
     */
    private int tickRemainder;
    /**
     * Distance lost pushing against cells that Board.isFree rejects. Any successful cell crossing
     * resets it, and once it reaches 10 moveSteps gives up the route through scheduleNext.
     */
    private int blockedSteps;
    /**
     * Shared by all pieces: the cell that last blocked a move, cleared to 0,0 at the start of
     * every moveSteps call.
     */
    private static int blockedX;
    private static int blockedY;
    /**
     * Direction codes walked by moveSteps: 0 toward lower x, 1 toward lower y, 2 toward higher y,
     * 3 toward higher x; null means no route. For type 4 pieces applyFrame points it at a
     * pathTable row, which updateInteraction hands to Board.setScriptData.
     */
    public byte[] path;
    /**
     * Position in path of the direction being walked; startPath sets -1 so its first advancePath
     * lands on element 0.
     */
    public int pathIndex;
    /**
     * True from startPath until advancePath runs off the end of the route; advanceTime moves the
     * piece only while this is set and speed is nonzero.
     */
    public boolean moving;
    /**
     * subType and type index every static table. create sets both to -1 when either argument is
     * -1, and setCell and moveBy then skip Board.moveObject.
     */
    public byte subType;
    public byte type;
    /**
     * Board cell coordinates; computePath works on a 10 by 10 grid, so routed cells lie in 0 to 9.
     */
    public byte cellX;
    public byte cellY;
    /**
     * Position inside the cell on each axis, 0 to 9 after normalizeOffset, with 5 the centre where
     * a route changes direction; draw turns them into pixel offsets.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Passed to Board.fillDistances when routing. create sets 2 and type 5 entries set 1; interact
     * sets the approach cell's type 0 occupant to 1 and mode 3 sets it back to 2.
     */
    public byte animPhase;
    /**
     * Route speed in offset units per second, with ten units per cell; beginMove sets 15, or 22
     * for a player piece, and 0 halts walking.
     */
    public short speed;
    public Sprite sprite;
    /**
     * Set only for type 1 pieces, by applyFrame; update then runs updateInteraction instead of
     * plain advanceTime.
     */
    public boolean scripted;
    /**
     * For types 2 to 5, read from frameTable by applyFrame. interact uses the target's facing to
     * pick the neighbouring cell to walk to, and mode 2 turns the walker the opposite way.
     */
    public byte facing;
    /**
     * script, userFrame, targetMode and parameter come from frameTable for types 2 to 4 (parameter
     * not for type 4) and are read from the target when a type 1 piece reaches it. For type 5,
     * parameter is the value enterAtSpawn matches against.
     */
    public byte script;
    public byte userFrame;
    public byte targetMode;
    public byte parameter;
    /**
     * Indexed [type][subType]; rows hold 4, 1, 1 and 2 shorts for types 1 to 4 and stay null for
     * types 0 and 5. For type 1 the first three give name text, depth and height.
     */
    public static short[][][] stateTable;
    /**
     * Indexed [type][subType] with 1, 2, 5, 5, 4 and 2 bytes for types 0 to 5, decoded by
     * applyFrame.
     */
    public static byte[][][] frameTable;
    /**
     * Five bytes per type 4 subType, copied from the /ob entry after its frame values.
     */
    public static byte[][] pathTable;
    /**
     * Per [type][subType], the first block of each /ob entry without its two length values;
     * loadFrame parses this block.
     */
    public static short[][][] mapData;
    /**
     * One selected piece for the whole board; the cursor is drawn on it only while selectionActive
     * is true.
     */
    public static Piece selectedPiece;
    public static boolean selectionActive;
    public static Sprite cursorSprite;
    private static Sprite actionSprite;
    /**
     * Read from frameTable for type 1. rank picks the HUD mark frame, the target frame when
     * targetMode is 1, and, for Board.player, the kind to hit in mini-game 3.
     */
    public byte rank;
    public byte rankAlt;
    /**
     * Set by enableInput. Player pieces walk faster, stay still while idle except under pushInput,
     * and run the target's script when an interaction completes.
     */
    public boolean playerControlled;
    /**
     * Shared between pushInput and updateInteraction: waitingInput marks a walk animation started
     * by input, inputConsumed marks that input arrived since the last update.
     */
    private static boolean waitingInput;
    private static boolean inputConsumed;
    /**
     * -1 after applyFrame and release; enterAtSpawn stores Board.area in it.
     */
    public byte lastMove;
    /**
     * Value at [0], range bounds at [1] and [2] for percentOf, and clamp limits at [3] and [4] for
     * addValue.
     */
    public int[] stats;
    /**
     * Millisecond countdown used by modes 5 and 7.
     */
    private int stateTimer;
    /**
     * Bounds of actionSprite kept while mode 7 shows it, so updateInteraction can repaint that
     * area when the mode ends.
     */
    private short[] bounds;
    /**
     * Interaction state: 0 idle, 1 walking to a target, 2 waiting for both animations, 3 waiting
     * for Board.busy to clear, 4 plain walk, 5 timed wait, 7 timed action icon. isBusy reports any
     * nonzero value.
     */
    public int mode;
    /**
     * Piece being interacted with, from interact until mode 3 finishes, scheduleNext runs or the
     * piece is released.
     */
    private Piece target;
    /**
     * Mini-game 0 state: 0 sweeping, 1 result flashing before the game ends, 2 pause between
     * sweeps.
     */
    private static byte phase;
    /**
     * Index into the three-entry per-level arrays and the opponent display rule of mini-game 1.
     */
    public static byte level;
    /**
     * Result of the running mini-game, kept as a byte and handed to Board.reportScore and
     * endMiniGame.
     */
    public static byte score;
    /**
     * Which mini-game runs, 0 to 3; selects the branch in every update, draw and end method.
     */
    public static byte miniGame;
    private static Sprite effectSprite;
    /**
     * Whether effectSprite is shown; mini-games 2 and 3 use it for hit feedback.
     */
    private static boolean effectVisible;
    public static Image boardImage;
    public static Image moleImage;
    /**
     * moleOffX and moleOffY place the mini-game 0 image 14 pixels from (holeX + 16, holeY + 16)
     * along the angle riseY, using Board.cos and Board.sin divided by 1000.
     */
    private static int moleOffX;
    private static int moleOffY;
    private static int holeX;
    private static int holeY;
    /**
     * Angle of the mini-game 0 sweep, from 305 down to 70; the score is the swept share of that
     * 235-unit range.
     */
    private static int riseY;
    /**
     * Milliseconds spent in the current mini-game 0 phase; also drives the accelerating sweep.
     */
    private static int phaseTime;
    private static int riseSpeed;
    /**
     * Sweeps that ran out without a press; after hitsPerLevel of them the game ends with score 0.
     */
    private static byte hitCount;
    /**
     * hitsPerLevel, movingLevels, riseSpeeds, accelerations and pauseTimes each hold one entry per
     * level, filled in the static initialiser.
     */
    private static byte[] hitsPerLevel;
    private static byte[] movingLevels;
    private static int[] riseSpeeds;
    private static int[] accelerations;
    private static int[] pauseTimes;
    /**
     * Milliseconds since the mini-game 1 round began, -1 when none runs. The round opens for 500
     * ms, takes input until 4500 ms, and ends after 8500 ms.
     */
    public static int roundTime;
    /**
     * Choices 0 to 2; the player wins when playerChoice equals (opponentChoice + 1) % 3.
     */
    public static int playerChoice;
    public static int opponentChoice;
    /**
     * Frames 0 to 2 show a choice and frames 3 to 5 its blinking variant.
     */
    public static Sprite choiceSprite;
    /**
     * Mini-game 2 timeline in milliseconds; a negative value makes the next updateBall end the
     * game.
     */
    public static int phaseTimer;
    /**
     * Set by calcBallX and calcBallY once a third of the flight has passed; picks ball frame 2
     * instead of 1.
     */
    public static boolean swingRight;
    /**
     * True when the aim lies outside its column's rows; the ball then flies a fixed 1400 ms
     * through sideX and lands on a fixed spot.
     */
    public static boolean compactLayout;
    /**
     * Number of targets picked by chooseSlot; the sixth call ends the game, and the top bar shows
     * 6 - attempts.
     */
    public static int attempts;
    public static Sprite tableSprite;
    public static Sprite ballSprite;
    /**
     * Time inside the current mini-game 2 stage as returned by advanceBall, or -1.
     */
    public static int moveResult;
    /**
     * Mini-game 2 stage: 0 intro, 1 aiming the column, 2 aiming the row, 3 layout, 4 ball flight,
     * 5 result, -1 after the last target.
     */
    public static int subState;
    /**
     * Label text plus " 00"; formatScore overwrites its last two bytes in place and returns the
     * same array.
     */
    public static byte[] scoreText;
    /**
     * Pixel spot of the current target, built with the same formula layoutSlots uses for panelX
     * and panelY, so equal coordinates mean a hit.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Compact-layout flight values: sideX is the x the ball passes at mid-flight, sideSize the y
     * of its peak.
     */
    public static int sideX;
    public static int sideSize;
    public static int panelX;
    public static int panelY;
    /**
     * Aim positions 0 to 4; selectorY is the column set in stage 1 and selectorX the row set in
     * stage 2.
     */
    public static int selectorX;
    public static int selectorY;
    /**
     * Per column {first row, row count}; the counts sum to 12, the number of spots chooseSlot
     * draws from.
     */
    public static int[][] slotLayout;
    /**
     * Stat delta indexed by score in mini-game 2 and by a score tier in mini-game 3.
     */
    public static byte[] dotOffsets;
    /**
     * Indexed by Board.area: palette values for the mini-game 2 table and ball sprites, and four
     * background colours per area.
     */
    public static final int[] themeIds;
    public static final int[] themeCodes;
    public static final int[] themeColors;
    public static Sprite lightSprite;
    public static Sprite moleSprite;
    public static Sprite hudSprite;
    /**
     * Running time of mini-game 3 in milliseconds; stopGame sets -1 so updateMoleGame stops.
     */
    public static int elapsed;
    /**
     * Once the presses run out, setTimeLimit sets timeUp and grants 3500 ms before the game ends.
     */
    public static int timeLeft;
    public static boolean timeUp;
    /**
     * Label text plus " 00" whose last two bytes formatTime overwrites.
     */
    public static byte[] timeText;
    /**
     * Mini-game 3 board indexed [cell % 3][cell / 3]: 0 empty, negative for an entry not shown, 2
     * or more for a shown kind.
     */
    public static int[][] boardGrid;
    /**
     * Cell of the last press, where the press animation is drawn.
     */
    public static int moleCol;
    public static int moleRow;
    /**
     * Kind index the player should hit; an entry scores when its kind equals 2 + targetType.
     */
    public static int targetType;
    /**
     * Rebuilt by every updateSlots over the entries it visits: how many have the target kind and
     * how many another kind.
     */
    public static int targetHits;
    public static int otherHits;
    /**
     * Presses left in mini-game 3, starting at 20 and shown in the top bar.
     */
    public static int molesLeft;
    /**
     * Nine entries of eight ints; only the first slotCount are live, and removal swaps an entry to
     * the end of that range.
     */
    public static int[][] slotData;
    public static int slotCount;
    /**
     * Cell of the last scored hit, where drawMoleScene places the effect.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * introStart and introLength give a window of pendingTimer during which the -126 effect keeps
     * the warning shown.
     */
    public static int introStart;
    public static int introLength;
    public static int hintTimer;
    /**
     * Board slot of the piece shown in the info panel, -1 when none; set by selectSlot.
     */
    public static int selectedIndex;
    public static int selectedLabel;
    public static boolean selectedScripted;
    /**
     * Visibility flags for the HUD items; updateInputFlags and popInputState save and restore them
     * as one bit mask.
     */
    public static boolean warningVisible;
    public static boolean quitIconShown;
    public static boolean leftIconShown;
    public static boolean confirmIconShown;
    public static boolean backIconShown;
    /**
     * Each blinkX flag makes its blinkOnX toggle every 400 ms in updateBlinks; while the flag is
     * clear blinkOnX stays true. setFlag maps HUD item ids onto them.
     */
    public static boolean blinkA;
    public static boolean blinkB;
    public static boolean blinkC;
    public static boolean blinkD;
    public static boolean blinkE;
    public static boolean blinkF;
    public static boolean blinkG;
    public static boolean blinkOnA;
    public static boolean blinkOnB;
    public static boolean blinkOnC;
    public static boolean blinkOnD;
    public static boolean blinkOnE;
    public static boolean blinkOnF;
    public static boolean blinkOnG;
    /**
     * Milliseconds since the matching blinkOn flag last toggled.
     */
    public static long blinkTimerA;
    public static long blinkTimerB;
    public static long blinkTimerC;
    public static long blinkTimerD;
    public static long blinkTimerE;
    public static long blinkTimerF;
    public static long blinkTimerG;
    /**
     * Largest info panel drawn so far plus one pixel each way; drawScoreBox repaints this area for
     * item 6.
     */
    public static int panelMaxWidth;
    public static int panelMaxHeight;
    /**
     * Templates "0%", "00%" and "100%" from loadIcons, indexed by digit count minus one.
     */
    public static byte[][] digitBuffer;
    /**
     * "0123456789:AMP%" as bytes; indexes 10 to 14 give the colon, the three letters and the
     * percent sign.
     */
    public static byte[] digitChars;
    /**
     * Templates "99:99AM", "HHH:MM" and "HH:MM" that the clock formatters overwrite.
     */
    public static byte[][] timeFormats;
    /**
     * Stat bar effect clock: -1 when idle, else milliseconds through the slide-in, hold and
     * slide-out phases.
     */
    public static int barsTimer;
    /**
     * barsSlide 0 to 100 is how far the bars have slid in; barsFill 0 to 100 is how far they have
     * moved toward their new values.
     */
    public static int barsSlide;
    public static int barsFill;
    /**
     * Largest stat change as a percent of its range; the hold phase lasts 250 ms per percent.
     */
    public static int barsChange;
    public static int pendingTimer;
    /**
     * Info panel fade clock: -1 when finished, and resetFade jumps it to the end of the hold
     * phase.
     */
    public static int fadeTimer;
    /**
     * Scale of the info panel box, 0 to 100.
     */
    public static int fadePercent;
    public static Sprite iconSprite;
    public static Sprite markSprite;
    public static Image titleImage;
    /**
     * Per party member: [0] target stat value, [1] and [2] its range, [3] current bar value.
     */
    public static int[][] barData;
    /**
     * Main-map mode; the map-only HUD items and drawScoreBox run only while it is true. Mini-game
     * 0 keeps it set.
     */
    public static boolean isMainGame;
    public static boolean showAction;
    /**
     * Eight saved icon masks; stackTop is how many are stored.
     */
    public static int[] stateStack;
    public static int stackTop;
    /**
     * Master switch for drawHud.
     */
    public static boolean active;

    /**
     * Returns a blank Piece instead of duplicating this one's fields.
     */
    public final ListNode copy() {
        return new Piece();
    }

    /**
     * Recycles the sprite before dropping the reference.
     */
    private void releaseSprite() {
        if (sprite != null) {
            sprite.recycle();
            sprite = null;
        }
    }

    /**
     * X wraps against horizontal neighbours and Y against vertical ones; Y runs after X, so one
     * push can move the piece on both axes.
     */
    private void normalizeOffset() {
        offsetX = wrapAxis(offsetX, 1, 0);
        offsetY = wrapAxis(offsetY, 0, 1);
    }

    /**
     * Brings value into 0..9 by crossing into the neighbour cell each time it passes an edge, as
     * far as Board.isFree allows; a blocked crossing clamps to the edge instead. Example: 12 with
     * a free next cell gives 2 and cell + 1, blocked gives 9; -3 with a free previous cell gives 7
     * and cell - 1, blocked gives 0.
     */
    private byte wrapAxis(int value, int dx, int dy) {
        while (value < 0) {
            value += 10;
            if (Board.isFree(cellX - dx, cellY - dy)) {
                moveBy(-dx, -dy);
            } else {
                value = 0;
            }
        }
        while (value >= 10) {
            value -= 10;
            if (Board.isFree(cellX + dx, cellY + dy)) {
                moveBy(dx, dy);
            } else {
                value = 9;
            }
        }
        return (byte) value;
    }

    /**
     * Moves along the current route direction by at most 5 units. The cap keeps a piece left of
     * centre (0 to 4) from reaching 10 in one call, so stepAxis meets the centre 5 first and
     * advancePath can turn the piece there.
     */
    private void moveSteps(int steps) {
        int dx = 0;
        int dy = 0;
        blockedX = 0;
        blockedY = 0;
        if (steps > 5) {
            steps = 5;
        }
        // Only one of dx and dy is set per direction, so each pass moves one axis. Both stepAxis
        // calls get a fallback of 0 on the first pass (the second gets the 0 the first stored), so
        // steps ends at 0 and one pass uses the whole distance.
        while (steps != 0 && path != null) {
            byte dir = path[pathIndex];
            switch (dir) {
                case 0:
                    dx = -steps;
                    break;
                case 1:
                    dy = -steps;
                    break;
                case 2:
                    dy = steps;
                    break;
                case 3:
                    dx = steps;
                    break;
            }
            int remaining = steps;
            // Element 0 is the leftover distance, element 1 the new offset on that axis.
            int[] result = stepAxis(offsetX, dx, 1, 0, remaining, 0);
            offsetX = (byte)result[1];
            steps = result[0];
            result = stepAxis(offsetY, dy, 0, 1, remaining, steps);
            offsetY = (byte)result[1];
            steps = result[0];
        }
        // Ten or more blocked units, e.g. two capped calls of 5 against the same wall, end the
        // attempt; the counter restarts for the next route.
        if (blockedSteps >= 10) {
            scheduleNext();
            blockedSteps = 0;
        }
    }

    /**
     * Moves one axis by delta and returns {fallback, new offset}. Crossing below 0 enters the
     * previous cell at 9 and crossing 10 enters the next at 0; a blocked crossing keeps the
     * offset, adds steps to blockedSteps and records the blocking cell. Passing the centre snaps
     * to 5 and takes the next route step. Example: offset 3 with delta 4 would reach 7, so it
     * stops at 5 and turns; offset 8 with delta 3 reaches 11 and enters the next cell at 0.
     */
    private int[] stepAxis(int offset, int delta, int dx, int dy, int steps, int fallback) {
        int[] result = new int[2];
        result[0] = fallback;
        result[1] = offset;
        if (delta != 0) {
            if (offset + delta < 0) {
                if (Board.isFree(cellX - dx, cellY - dy)) {
                    moveBy(-dx, -dy);
                    result[1] = 9;
                    blockedSteps = 0;
                } else {
                    blockedSteps += steps;
                    blockedX = cellX - dx;
                    blockedY = cellY - dy;
                }
                return result;
            }
            if (offset + delta >= 10) {
                if (Board.isFree(cellX + dx, cellY + dy)) {
                    moveBy(dx, dy);
                    result[1] = 0;
                    blockedSteps = 0;
                } else {
                    blockedSteps += steps;
                    blockedX = cellX + dx;
                    blockedY = cellY + dy;
                }
                return result;
            }
            if (offset > 5 && offset + delta <= 5) {
                result[1] = 5;
                advancePath();
                return result;
            }
            if (offset < 5 && offset + delta >= 5) {
                result[1] = 5;
                advancePath();
                return result;
            }
            // Plain move inside the cell; shiftOffset normalises, and the result reads back the
            // field of the axis that moved.
            shiftOffset(delta * dx, delta * dy);
            result[1] = offsetX * dx + offsetY * dy;
        }
        return result;
    }

    /**
     * Requires path to be non-null. Running off the end clears path and moving; otherwise the
     * sprite turns to the new direction. An empty route stops on the first call from startPath.
     */
    private void advancePath() {
        ++pathIndex;
        if (path.length == pathIndex) {
            path = null;
            moving = false;
        } else {
            setDirection(path[pathIndex]);
        }
    }

    // Walks the distance map back from the target; then prepends steps that first centre the piece in its cell.
    private byte[] computePath(int fromX, int fromY, int toX, int toY) {
        int zeroCount = 0;
        // Fixed 10 by 10 grid; the neighbour checks against 0 and 9 below rely on this size.
        byte[][] grid = new byte[10][10];
        // Board.fillDistances writes into grid. The walk below expects a cell one step nearer the
        // start to hold a value one higher, and forcing the start to 21 keeps it the highest; 0
        // means unreached.
        Board.fillDistances(slot, animPhase, fromX, fromY, 21, grid, 0, 0, fromX, fromY, 0, false, false);
        grid[fromX][fromY] = 21;
        int x = toX;
        int y = toY;
        // An unreached target yields an empty route, which startPath turns into no movement.
        if (grid[x][y] == 0) {
            return new byte[0];
        }
        // 20 minus the target's value is the step count minus one. Example: a target two steps
        // away holds 19, so remaining is 1 and the route has two entries.
        byte remaining = (byte)(20 - grid[x][y]);
        byte[] route = new byte[remaining + 1];
        // Fills the route from its end. Each pass finds the neighbour holding cur + 1 and records
        // the move that leads from it into the current cell, e.g. a higher value at x - 1 means
        // the move went toward higher x, code 3.
        for (; remaining >= 0 && grid[x][y] != 0; --remaining) {
            byte cur = grid[x][y];
            if (x != 0 && cur == grid[x - 1][y] - 1) {
                route[remaining] = 3;
                --x;
            } else if (x != 9 && cur == grid[x + 1][y] - 1) {
                route[remaining] = 0;
                ++x;
            } else if (y != 0 && cur == grid[x][y - 1] - 1) {
                route[remaining] = 2;
                --y;
            } else if (y != 9 && cur == grid[x][y + 1] - 1) {
                route[remaining] = 1;
                ++y;
            }
        }
        // Centring on X. Each route step ends when the offset passes 5, so a piece left of centre
        // whose first horizontal move goes toward higher x would spend that move just reaching its
        // own centre; an extra 3 absorbs it. A piece right of centre moving that way crosses into
        // the next cell first and needs nothing. With no horizontal move at all, one step toward
        // the centre is added.
        int firstX = -1;
        if (offsetX != 5) {
            byte cur = -1;
            int idx = 0;
            // Leaves cur on the first horizontal code, or on the last entry (-1 for an empty
            // route) when there is none.
            for (; idx < route.length && cur != 3 && cur != 0; cur = route[idx], ++idx) {
            }
            if (cur == 3) {
                if (offsetX < 5) {
                    firstX = 3;
                }
            } else if (cur == 0) {
                if (offsetX > 5) {
                    firstX = 0;
                }
            } else if (offsetX < 5) {
                firstX = 3;
            } else if (offsetX > 5) {
                firstX = 0;
            }
            if (firstX != -1) {
                byte[] routeX = new byte[route.length + 1];
                for (int k = 0; k < route.length; ++k) {
                    routeX[k + 1] = route[k];
                }
                routeX[0] = (byte)firstX;
                route = routeX;
            }
        }
        // Same for Y with codes 2 and 1; it is prepended after X, so the Y centring step runs
        // first.
        int firstY = -1;
        if (offsetY != 5) {
            byte cur = -1;
            int idx = 0;
            for (; idx < route.length && cur != 2 && cur != 1; cur = route[idx], ++idx) {
            }
            if (cur == 2) {
                if (offsetY < 5) {
                    firstY = 2;
                }
            } else if (cur == 1) {
                if (offsetY > 5) {
                    firstY = 1;
                }
            } else if (offsetY < 5) {
                firstY = 2;
            } else if (offsetY > 5) {
                firstY = 1;
            }
            if (firstY != -1) {
                byte[] routeY = new byte[route.length + 1];
                for (int k = 0; k < route.length; ++k) {
                    routeY[k + 1] = route[k];
                }
                routeY[0] = (byte)firstY;
                route = routeY;
            }
        }
        return route;
    }

    /**
     * Advances the sprite animation and the route, asks for a repaint when either changed, and
     * returns whether anything changed.
     */
    private boolean advanceTime(long elapsed) {
        boolean changed = false;
        if (sprite != null) {
            changed = sprite.update(elapsed);
        }
        if (moving && speed != 0) {
            tickRemainder = (int)(tickRemainder + elapsed);
            // Example at speed 15: 100 ms gives 1500 / 1000 = 1 step and keeps 100 - 1000 / 15 =
            // 34 ms; the next 100 ms makes 134 ms, 2 steps, and keeps 134 - 133 = 1 ms.
            int steps = speed * tickRemainder / 1000;
            tickRemainder -= steps * 1000 / speed;
            if (steps != 0) {
                moveSteps(steps);
                changed = true;
            }
        }
        if (changed) {
            updateView();
        }
        return changed;
    }

    /**
     * Projects the sub-cell offset onto the screen: each X unit moves about 1.2 px right and 0.6
     * px down, each Y unit 1.2 px left and 0.6 px down. Example: offset (5, 5) adds (12, 6). The
     * selection marker is drawn after the sprite, at the projected point when a sprite exists.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (sprite != null) {
            x += 12 + 12 * offsetX / 10 - 12 * offsetY / 10;
            y += 6 * offsetX / 10 + 6 * offsetY / 10;
            sprite.paint(graphics, x, y);
        }
        drawSelection(graphics, x, y);
    }

    /**
     * Reads a byte count of types, a byte count of entries per type, then per entry two short
     * lengths, that many signed bytes and that many shorts. Each entry is stored as [byte count,
     * short count, bytes..., shorts...], so the short block starts at index byteCount + 2. Any
     * IOException returns null.
     */
    private static short[][][] readMap(DataInputStream stream) {
        try {
            int count = stream.read();
            short[][][] maps = new short[count][][];
            for (int i = 0; i < count; ++i) {
                int subCount = stream.read();
                maps[i] = new short[subCount][];
                for (int j = 0; j < subCount; ++j) {
                    short firstLength = stream.readShort();
                    short secondLength = stream.readShort();
                    maps[i][j] = new short[firstLength + secondLength + 2];
                    maps[i][j][0] = firstLength;
                    maps[i][j][1] = secondLength;
                    int pos = 2;
                    for (int k = 0; k < firstLength; ++k) {
                        maps[i][j][pos++] = stream.readByte();
                    }
                    for (int k = 0; k < secondLength; ++k) {
                        maps[i][j][pos++] = stream.readShort();
                    }
                }
            }
            return maps;
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Board.moveObject gets the old and new cell before the fields change, except for placeholders
     * with subType -1.
     */
    public final void setCell(int x, int y) {
        if (subType != -1) {
            Board.moveObject(slot, cellX, cellY, (short)x, (short)y);
        }
        cellX = (byte)x;
        cellY = (byte)y;
        updateView();
    }

    /**
     * Sets the offset raw, without the wrapping into neighbour cells that shiftOffset does.
     */
    public final void setOffset(int x, int y) {
        offsetX = (byte)x;
        offsetY = (byte)y;
        updateView();
    }

    private void moveBy(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            if (subType != -1) {
                Board.moveObject(slot, cellX, cellY, (short)(cellX + dx), (short)(cellY + dy));
            }
            cellX += dx;
            cellY += dy;
            updateView();
        }
    }

    /**
     * Adds to the offset and then wraps it, so a push can carry the piece into a free neighbour
     * cell.
     */
    private void shiftOffset(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            offsetX += dx;
            offsetY += dy;
            normalizeOffset();
            updateView();
        }
    }

    /**
     * Turns the sprite only; the direction codes are the route codes.
     */
    private void setDirection(byte direction) {
        if (sprite != null) {
            sprite.setDirection(direction);
        }
        updateView();
    }

    /**
     * Asks Board to repaint the sprite's current bounds, when Sprite.isReusable allows, and the
     * piece's cell.
     */
    public final void updateView() {
        if (sprite != null && Sprite.isReusable()) {
            short[] spriteBounds = sprite.bounds;
            Board.repaintArea(spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
        }
        Board.repaintCell(cellX, cellY, false);
    }

    public final void redraw() {
        Board.repaintCell(cellX, cellY, false);
    }

    // Entry layout: sprite id, group count, groups of (length, ids...), pair count, (high, low) pairs.
    public final void loadFrame(short[][][] maps, int index) {
        // The entry for this piece's own type and subType; index picks one of its groups.
        short[] frame = maps[type][subType];
        short totalLength = 0;
        short cursor = 1;
        short start = 0;
        // cursor starts on the group count; each pass steps onto a group length, records it if it
        // is the requested group, then skips the ids. Example [id, 2, 2, a, b, 1, c, 1, h, l]:
        // group 0's length sits at 2, group 1's at 5, and the pair count ends up at 7.
        for (int group = 0; group < frame[1]; ++group) {
            ++cursor;
            if (index == group) {
                start = cursor;
            }
            totalLength = (short)(totalLength + frame[cursor]);
            cursor = (short)(cursor + frame[cursor]);
        }
        short countPos = (short)(cursor + 1);
        // Sized for all groups together, so any single group fits.
        byte[] ids = new byte[totalLength];
        short uniqueCount = 0;
        short idx = start;
        short count = frame[idx];
        // Copies the chosen group's ids without duplicates, in first-seen order.
        for (int n = 0; n < count; ++n) {
            ++idx;
            int found = 0;
            for (int k = 0; k < uniqueCount; ++k) {
                if (frame[idx] == ids[k]) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                ids[uniqueCount] = (byte)frame[idx];
                ++uniqueCount;
            }
        }
        byte[] uniqueIds = new byte[uniqueCount];
        System.arraycopy(ids, 0, uniqueIds, 0, uniqueCount);
        short[] values = new short[frame[countPos]];
        for (int n = 0; n < frame[countPos]; ++n) {
            // Each pair joins two byte-sized values as high and low byte, e.g. 0x12 and 0x34 give
            // 0x1234.
            values[n] = (short)((frame[countPos + 1 + 2 * n] << 8 & 0xFF00) | (frame[countPos + 2 * n + 2] & 0xFF));
        }
        // The old sprite is recycled before the new one replaces it.
        if (sprite != null) {
            sprite.recycle();
        }
        sprite = Sprite.createFiltered(frame[0], uniqueIds, values);
    }

    /**
     * Returns the sprite's collision result only when the piece's cell is at or past (limitX,
     * limitY) on both axes; otherwise, or without a sprite, returns 2.
     */
    public final int hitTest(int x, int y, int width, int height, int limitX, int limitY) {
        if (limitX <= cellX && limitY <= cellY) {
            if (sprite != null) {
                return sprite.checkCollision(x, y, width, height);
            }
            return 2;
        }
        return 2;
    }

    /**
     * pathIndex -1 makes advancePath apply route entry 0; if the route is empty, moving is already
     * false when this returns.
     */
    private void startPath(int targetCellX, int targetCellY) {
        path = computePath(cellX, cellY, targetCellX, targetCellY);
        pathIndex = -1;
        moving = true;
        advancePath();
    }

    public final void reset() {
        resetState();
    }

    /**
     * Hands the instance back to the pool and drops its sprite and route.
     */
    private void resetState() {
        piecePool.release(this);
        releaseSprite();
        path = null;
        moving = false;
        speed = 0;
    }

    /**
     * Type 1 pieces always have an action; placeholders and types 0 and 5 never do, which also
     * keeps their null stateTable rows unread. Other types have one when their first state value
     * is not -1.
     */
    public final boolean hasAction() {
        if (type <= 0) {
            return false;
        }
        if (type == 5) {
            return false;
        }
        if (type == 1) {
            return true;
        }
        if (stateTable[type][subType][0] != -1) {
            return true;
        }
        return false;
    }

    public final boolean update(long elapsed) {
        if (scripted) {
            return updateInteraction(elapsed);
        }
        return advanceTime(elapsed);
    }

    /**
     * Text id for this piece: a nonzero override in type 4's slot 1 wins, otherwise the first
     * state value; placeholders and type 1 give 0.
     */
    private int labelText() {
        if (type > 0 && type != 1) {
            if (type == 4 && stateTable[4][subType][1] != 0) {
                return stateTable[4][subType][1];
            }
            return stateTable[type][subType][0];
        }
        return 0;
    }

    /**
     * Packs type into the high byte and subType into the low byte, e.g. type 4 subType 3 gives
     * 1027.
     */
    private void triggerEvent() {
        Board.triggerObjectEvent((type << 8) + subType);
    }

    /**
     * Loads the /ob tables through the Board class's resource lookup; any exception while reading
     * returns with the tables left unset.
     */
    public static void loadResources() {
        short[][][] maps;
        try {
            DataInputStream stream = new DataInputStream(Class.forName("Board").getResourceAsStream("/ob"));
            maps = Piece.readMap(stream);
            stream.close();
        }
        catch (Exception ex) {
            return;
        }
        // mapData keeps only each entry's byte block, copied from index 2.
        Piece.mapData = new short[maps.length][][];
        for (int i = 0; i < maps.length; ++i) {
            Piece.mapData[i] = new short[maps[i].length][];
            for (int j = 0; j < maps[i].length; ++j) {
                short length = maps[i][j][0];
                Piece.mapData[i][j] = new short[length];
                System.arraycopy(maps[i][j], 2, Piece.mapData[i][j], 0, length);
            }
        }
        Piece.stateTable = new short[6][][];
        Piece.frameTable = new byte[6][][];
        // Per type: frame value count, state short count (-1 for none) and state start relative to
        // the byte-block length. The short block starts at byteCount + 2, so for a byte block of
        // length L type 2 takes its 5 frame values from L + 2 to L + 6 and its state value at L +
        // 7.
        int[] frameSizes = new int[]{1, 2, 5, 5, 4, 2};
        int[] stateLengths = new int[]{-1, 4, 1, 1, 2, -1};
        int[] stateOffsets = new int[]{0, 2, 7, 7, 6};
        for (int i = 0; i < 6; ++i) {
            int length = maps[i].length;
            Piece.frameTable[i] = new byte[length][];
            Piece.stateTable[i] = new short[length][];
            for (int j = 0; j < maps[i].length; ++j) {
                short[] entry = maps[i][j];
                // Frame values start at the short block; type 1 keeps its 4 state shorts there and
                // its frame follows them.
                int frameStart = entry[0] + 2;
                if (i == 1) {
                    frameStart += 4;
                }
                Piece.frameTable[i][j] = new byte[frameSizes[i]];
                Board.copyBytes(entry, frameStart, Piece.frameTable[i][j], 0, frameSizes[i]);
                if (stateLengths[i] != -1) {
                    int stateStart = entry[0] + stateOffsets[i];
                    Piece.stateTable[i][j] = new short[stateLengths[i]];
                    System.arraycopy(entry, stateStart, Piece.stateTable[i][j], 0, stateLengths[i]);
                    // Slot 1 of type 4 holds a runtime override. It starts at 0 so labelText
                    // uses the loaded value until setTableEntry changes it.
                    if (i == 4) {
                        Piece.stateTable[i][j][1] = 0;
                    }
                }
            }
        }
        // Type 4 path bytes follow its four frame values, starting at L + 7 for a byte block of
        // length L.
        Piece.pathTable = new byte[maps[4].length][];
        for (int i = 0; i < maps[4].length; ++i) {
            int pathStart = maps[4][i][0] + 7;
            Piece.pathTable[i] = new byte[5];
            Board.copyBytes(maps[4][i], pathStart, Piece.pathTable[i], 0, 5);
        }
    }

    /**
     * Decodes frameTable for the piece's type: type 0 only picks a sprite frame, types 2 to 4 copy
     * their target data, type 5 holds spawn data, and type 1 resets its interaction state and
     * marks the piece scripted.
     */
    private void applyFrame() {
        byte[] bytes = Piece.frameTable[type][subType];
        switch (type) {
            case 0: {
                if (sprite == null) return;
                sprite.setFrame(bytes[0]);
                return;
            }
            case 2:
            case 3:
            case 4: {
                facing = bytes[0];
                script = bytes[1];
                userFrame = bytes[2];
                targetMode = bytes[3];
                if (type == 4) {
                    path = Piece.pathTable[subType];
                    return;
                }
                parameter = bytes[4];
                return;
            }
            case 1: {
                rank = bytes[0];
                rankAlt = bytes[1];
                mode = 0;
                playerControlled = false;
                // waitingInput and inputConsumed are static, so setting up any type 1 piece clears
                // the input handshake for all of them.
                waitingInput = false;
                inputConsumed = false;
                lastMove = -1;
                stateTimer = 0;
                target = null;
                scripted = true;
                return;
            }
            case 5: {
                parameter = bytes[0];
                facing = bytes[1];
                animPhase = 1;
                return;
            }
        }
    }

    /**
     * Pieces other than type 1 get a board slot at once; type 1 gets -1 and a slot later in
     * enterAtSpawn. Type 1 also skips loadFrame here, and enterAtSpawn loads its sprite through
     * loadScene when it has none.
     */
    public static Piece create(int type, int subType) {
        Piece piece = (Piece)piecePool.obtain();
        if (type != 1) {
            piece.slot = Board.allocateSlot(piece);
        } else {
            piece.slot = -1;
        }
        if (subType != -1 && type != -1) {
            piece.subType = (byte)subType;
            piece.type = (byte)type;
            piece.animPhase = 2;
            piece.scripted = false;
            // A first byte-block value of -1 means the entry has no sprite.
            if (type != 1 && Piece.mapData[piece.type][piece.subType][0] != -1) {
                piece.loadFrame(Piece.mapData, 0);
            }
            piece.applyFrame();
        } else {
            piece.type = -1;
            piece.subType = -1;
        }
        // The shared cursor and action sprites are made on the first create and reused by every
        // later piece.
        if (Piece.cursorSprite == null) {
            Piece.cursorSprite = Sprite.create(25);
            Piece.cursorSprite.activate();
            Piece.selectionActive = false;
            Piece.selectedPiece = null;
        }
        if (Piece.actionSprite == null) {
            Piece.actionSprite = Sprite.create(17);
        }
        return piece;
    }

    /**
     * Keeps selectedPiece but repaints the cursor area and that piece's cell so the cursor
     * vanishes on the next paint.
     */
    public static void clearSelection() {
        Piece.selectionActive = false;
        short[] spriteBounds = Piece.cursorSprite.bounds;
        Board.repaintArea(spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
        if (Piece.selectedPiece != null) {
            Board.repaintCell(Piece.selectedPiece.cellX, Piece.selectedPiece.cellY, false);
        }
    }

    public static void activateSelection() {
        Piece.selectionActive = true;
    }

    /**
     * Selecting null clears the selection instead.
     */
    public static void select(Piece piece) {
        Piece.selectedPiece = piece;
        short[] spriteBounds = Piece.cursorSprite.bounds;
        Board.repaintArea(spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
        if (Piece.selectedPiece != null) {
            Board.repaintCell(Piece.selectedPiece.cellX, Piece.selectedPiece.cellY, false);
        } else {
            Piece.clearSelection();
        }
    }

    /**
     * Mode 7 needs a sprite: the action icon is drawn at the top centre of its bounds, and the
     * icon bounds are kept for a later repaint. The cursor is drawn only on the selected piece and
     * only while selection is active.
     */
    private void drawSelection(Graphics graphics, int x, int y) {
        if (scripted && mode == 7) {
            short[] spriteBounds = sprite.bounds;
            x = spriteBounds[0] + spriteBounds[2] / 2;
            y = spriteBounds[1];
            Piece.actionSprite.paint(graphics, x, y);
            bounds = Piece.actionSprite.bounds;
        }
        if (Piece.selectionActive && selectedPiece != null && this.equals(Piece.selectedPiece)) {
            int selX;
            int selY;
            if (sprite != null) {
                short[] spriteBounds = sprite.bounds;
                selX = spriteBounds[0] + spriteBounds[2] / 2;
                selY = spriteBounds[1];
            } else {
                selX = x + (12 + 12 * offsetX / 10 - 12 * offsetY / 10);
                selY = y + (6 * offsetX / 10 + 6 * offsetY / 10);
            }
            Piece.cursorSprite.paint(graphics, selX, selY);
        }
    }

    /**
     * Repaints the cursor and the selected cell whenever the cursor animation changes;
     * selectedPiece must be set while selection is active.
     */
    public static void updateSelection(long elapsed) {
        if (Piece.selectionActive && Piece.cursorSprite.update(elapsed)) {
            short[] spriteBounds = Piece.cursorSprite.bounds;
            Board.repaintArea(spriteBounds[0], spriteBounds[1], spriteBounds[2], spriteBounds[3]);
            Board.repaintCell(Piece.selectedPiece.cellX, Piece.selectedPiece.cellY, false);
        }
    }

    /**
     * The index is masked to 0..255, so a negative short such as -1 maps to 255; labelText prefers
     * a nonzero value over the loaded text.
     */
    public static void setTableEntry(short subTypeIndex, short value) {
        Piece.stateTable[4][subTypeIndex & 0xFF][1] = value;
    }

    /**
     * Sets every type 4 override back to 0 so labelText falls back to the loaded text.
     */
    public static void clearTable() {
        for (int i = 0; i < Piece.stateTable[4].length; ++i) {
            Piece.stateTable[4][i][1] = 0;
        }
    }

    /**
     * Loads sprite group 0 for this piece, showing the loading screen first in Board.state 6 and
     * skipping the loading bracket in state 7; the whole 128 by 160 screen is repainted
     * afterwards.
     */
    private void loadScene() {
        if (Board.state == 6) {
            Board.loadingScreen = true;
            Board.updateScreen(0L);
            Board.repaintArea(0, 0, 128, 160);
            Board.paintLoadingScreen();
            Board.flushScreen();
        }
        if (Board.state != 7) {
            Board.beginLoading();
        }
        loadFrame(Piece.mapData, 0);
        if (Board.state != 7) {
            Board.endLoading();
        }
        Board.invalidateAll();
        Board.loadingScreen = false;
        Board.repaintArea(0, 0, 128, 160);
    }

    /**
     * Advances one scripted piece. An idle player piece returns early, so it moves only through
     * pushInput; every other case walks the route and then steps the mode machine. Returns whether
     * anything changed on screen.
     */
    private boolean updateInteraction(long elapsed) {
        boolean result = false;
        if (playerControlled && mode == 0) {
            // The walk animation started by pushInput stops on the first timed update without new
            // input; inputConsumed is cleared on each call, so held input must be pushed again
            // every frame.
            if (elapsed != 0L && waitingInput && !inputConsumed) {
                waitingInput = false;
                sprite.setSequence(0);
                sprite.activate();
                result = true;
            }
            sprite.update(elapsed);
            inputConsumed = false;
            return result;
        }
        result = advanceTime(elapsed);
        switch (mode) {
            // Mode 7 counts down and, at 0, repaints the action icon area and goes idle.
            case 7: {
                stateTimer = (int)(stateTimer - elapsed);
                if (stateTimer <= 0) {
                    stateTimer = 0;
                    mode = 0;
                    result = true;
                    Board.repaintArea(bounds[0], bounds[1], bounds[2], bounds[3]);
                    bounds = null;
                    break;
                }
                break;
            }
            case 5: {
                stateTimer = (int)(stateTimer - elapsed);
                if (stateTimer > 0) break;
                stateTimer = 0;
                mode = 0;
                break;
            }
            // Mode 4 returns to the standing animation once the route ends.
            case 4: {
                if (!moving) {
                    mode = 0;
                    sprite.setSequence(0);
                    sprite.play(true);
                    speed = 0;
                }
                Board.sceneDirty = true;
                break;
            }
            // Mode 3 waits for Board.busy to clear, then acts on the target. For the player, a
            // type 2 target runs its script with its parameter, a type 3 target starts mini-game
            // `parameter`, and a type 4 target hands over its path bytes, runs its script and
            // fires its event. A non-player piece reaching a type 2 target leaves the board.
            case 3: {
                inputConsumed = false;
                if (!Board.busy) {
                    mode = 0;
                    if (playerControlled) {
                        switch (target.type) {
                            case 2: {
                                Board.runScript(target.script);
                                Board.setScriptValue(target.parameter);
                                break;
                            }
                            case 3: {
                                startMiniGame(target.parameter);
                                break;
                            }
                            case 4: {
                                Board.setScriptData(target.path);
                                Board.runScript(target.script);
                                target.triggerEvent();
                                break;
                            }
                        }
                        Board.finishInteraction();
                    } else if (target.type == 2) {
                        this.release();
                    }
                    target = null;
                }
                // On every frame in mode 3 the type 0 occupant of this piece's cell gets animPhase
                // 2 again, undoing the 1 that interact set.
                short boardSlot = Board.slotAt(cellX, cellY);
                Piece occupant = Board.pieceAt(boardSlot);
                if (boardSlot != 0 && occupant.type == 0) {
                    occupant.animPhase = 2;
                }
                break;
            }
            // Mode 2 waits for both animations to end, resets the target's frame, and turns this
            // piece opposite to the target's facing, which points from the approach cell back at
            // the target, e.g. facing 0 gives direction 3.
            case 2: {
                if (!sprite.isActive() && (target.sprite == null || !target.sprite.isActive())) {
                    if (target.sprite != null) {
                        target.updateView();
                        target.sprite.setFrame(0);
                    }
                    mode = 3;
                    int dir = 0;
                    switch (target.facing) {
                        case 0: {
                            dir = 3;
                            break;
                        }
                        case 1: {
                            dir = 2;
                            break;
                        }
                        case 2: {
                            dir = 1;
                            break;
                        }
                        case 3: {
                            dir = 0;
                        }
                    }
                    updateView();
                    sprite.setSequence(0);
                    this.setDirection((byte)dir);
                    sprite.activate();
                }
                break;
            }
            // Mode 1 waits for arrival and for Board.busy to clear, then plays this piece's
            // userFrame animation and the target's animation; with targetMode 1 a rank of 2 gives
            // target frame 3.
            case 1: {
                if (!Board.busy) {
                    if (!moving) {
                        updateView();
                        sprite.setFrame(target.userFrame);
                        if (target.sprite != null) {
                            // When targetMode is 1, the target's frame also depends on this
                            // piece's rank.
                            int frame = 1;
                            if (target.targetMode == 1) {
                                frame = 1 + rank;
                            }
                            target.updateView();
                            target.sprite.setFrame(frame);
                            target.sprite.play(false);
                        }
                        sprite.play(false);
                        speed = 0;
                        mode = 2;
                    }
                    Board.sceneDirty = true;
                }
                break;
            }
        }
        return result;
    }

    public final void enableInput() {
        playerControlled = true;
    }

    public final boolean isBusy() {
        if (mode != 0) {
            return true;
        }
        return false;
    }

    public final int getNameText() {
        return Piece.stateTable[1][subType][0];
    }

    public final int getHeight() {
        return Piece.stateTable[1][subType][2];
    }

    public final int getDepth() {
        return Piece.stateTable[1][subType][1];
    }

    /**
     * Shows action sprite part `part` above the piece for 3800 ms through mode 7.
     */
    public final void startTimedAction(int part) {
        stateTimer = 3800;
        mode = 7;
        Piece.actionSprite.setActiveParts(null);
        Piece.actionSprite.addActivePart(part);
        bounds = Piece.actionSprite.bounds;
    }

    /**
     * Walks to the cell beside `other` on the side it faces and starts the interaction; a busy
     * player piece ignores the call. Example: a target at (4, 6) facing 1 gives the cell (4, 5).
     */
    public final void interact(Piece other) {
        if (!playerControlled || mode == 0) {
            int newX = other.cellX;
            int newY = other.cellY;
            switch (other.facing) {
                case 0: {
                    --newX;
                    break;
                }
                case 1: {
                    --newY;
                    break;
                }
                case 2: {
                    ++newY;
                    break;
                }
                case 3: {
                    ++newX;
                }
            }
            // Marks the approach cell's type 0 occupant; mode 3 sets it back to 2.
            short boardSlot = Board.slotAt(newX, newY);
            Piece occupant = Board.pieceAt(boardSlot);
            if (boardSlot != 0 && occupant.type == 0) {
                occupant.animPhase = 1;
            }
            beginMove(newX, newY);
            target = other;
            // An empty route with the piece elsewhere means the cell is unreachable, so the
            // attempt ends. A piece already on the cell goes to mode 1 with at most the centring
            // steps to walk.
            if (path == null && (cellX != newX || cellY != newY)) {
                scheduleNext();
            } else {
                mode = 1;
                if (playerControlled) {
                    Piece.clearSelection();
                }
            }
        }
    }

    /**
     * Starts only from idle. Mode 4 is set even for an empty route; the next update then finds
     * moving false and goes idle.
     */
    public final void beginMove(int x, int y) {
        if (mode != 0) {
            return;
        }
        startPath(x, y);
        mode = 4;
        if (moving) {
            speed = 15;
            if (playerControlled) {
                speed = 22;
            }
            sprite.setSequence(1);
            sprite.activate();
        }
    }

    /**
     * ticks are milliseconds, since modes 5 and 7 subtract elapsed time; any route is dropped.
     */
    public final void waitFor(int ticks) {
        stateTimer = ticks;
        speed = 0;
        mode = 5;
        pathIndex = 0;
        path = null;
        moving = false;
    }

    /**
     * 999999 ms, about 16 minutes, holds the piece until something else changes its mode; a second
     * call while already in mode 5 does nothing.
     */
    public final void freeze() {
        if (mode != 5) {
            mode = 5;
            stateTimer = 999999;
            sprite.setSequence(0);
            sprite.activate();
            speed = 0;
            if (target != null && target.sprite != null) {
                target.sprite.setFrame(0);
            }
        }
    }

    /**
     * Mode 5 with a zero timer, which goes idle on the next update.
     */
    public final void idle() {
        this.waitFor(0);
    }

    /**
     * Player-only nudge while idle. With dx and dy both nonzero the later vertical check decides
     * the facing. The offset moves directly, so the piece can cross into a free neighbour cell,
     * and the walk animation starts once per run of input.
     */
    public final void pushInput(int dx, int dy) {
        if (playerControlled && mode == 0) {
            if (dx < 0) {
                sprite.setDirection(0);
            }
            if (dx > 0) {
                sprite.setDirection(3);
            }
            if (dy < 0) {
                sprite.setDirection(1);
            }
            if (dy > 0) {
                sprite.setDirection(2);
            }
            shiftOffset(dx, dy);
            inputConsumed = true;
            if (!waitingInput) {
                waitingInput = true;
                sprite.setSequence(1);
                sprite.activate();
            }
            updateView();
        }
    }

    /**
     * Like loadScene but for sprite group i, with the piece's area repainted after the swap.
     */
    public final void showFrame(int i) {
        if (Board.state == 6) {
            Board.loadingScreen = true;
            Board.updateScreen(0L);
            Board.paintLoadingScreen();
            Board.repaintArea(0, 0, 128, 160);
            Board.flushScreen();
        }
        if (Board.state != 7) {
            Board.beginLoading();
        }
        loadFrame(Piece.mapData, i);
        updateView();
        if (Board.state != 7) {
            Board.endLoading();
        }
        if (Board.state == 6) {
            Board.loadingScreen = false;
            Board.repaintArea(0, 0, 128, 160);
        }
        Board.invalidateAll();
    }

    public final int getValue() {
        return stats[0];
    }

    public final void setValue(byte value) {
        stats[0] = value;
    }

    /**
     * Adds delta and clamps between stats[3] and stats[4], e.g. value 8, delta 5 and maximum 10
     * give 10.
     */
    public final void addValue(byte delta) {
        stats[0] += delta;
        if (stats[0] < stats[3]) {
            stats[0] = stats[3];
        }
        if (stats[0] > stats[4]) {
            stats[0] = stats[4];
        }
    }

    /**
     * Takes the piece off the board: frees its slot, clears its cell after repainting it, and
     * recycles the sprite, which must exist.
     */
    private void release() {
        Board.freeSlot(slot);
        slot = -1;
        lastMove = -1;
        mode = 0;
        updateView();
        Board.clearCell(cellX, cellY);
        target = null;
        pathIndex = 0;
        path = null;
        moving = false;
        sprite.recycle();
        sprite = null;
    }

    /**
     * Looks for a free type-5 spawn point. Locked spawns need parameter 1 and an exact facing.
     * Unlocked ones need parameter 0 and either the facing or direction -2, which matches any
     * facing.
     */
    public final void enterAtSpawn(boolean locked, int direction) {
        int[] candidates = Board.slotsOfType(5);
        int found = -1;
        if (candidates != null) {
            for (int idx = 0; idx < candidates.length && found == -1; ++idx) {
                boolean matches = false;
                Piece candidate = Board.pieceAt(candidates[idx]);
                // direction -2 accepts any facing, and only for unlocked spawns.
                if (locked ? candidate.parameter == 1 && candidate.facing == direction : candidate.parameter == 0 && (direction == -2 || candidate.facing == direction)) {
                    matches = true;
                }
                if (matches && Board.isFree(candidate.cellX, candidate.cellY)) {
                    found = idx;
                }
            }
        }
        if (found != -1) {
            Piece candidate = Board.pieceAt(candidates[found]);
            // The piece gets a new board slot, stands centred on the spawn cell, and ends in a
            // zero-length wait so the next update makes it idle.
            slot = Board.allocateSlot(this);
            setCell(candidate.cellX, candidate.cellY);
            setOffset(5, 5);
            lastMove = (byte)Board.area;
            mode = 0;
            if (sprite == null) {
                loadScene();
            }
            sprite.setSequence(0);
            sprite.activate();
            speed = 0;
            path = null;
            updateView();
            this.waitFor(0);
        }
    }

    /**
     * Ends the current attempt: a player piece goes idle, others wait 200 to 699 ms. Example:
     * nextInt % 500 of -137 gives 137, a 337 ms wait.
     */
    private void scheduleNext() {
        if (playerControlled) {
            mode = 0;
        } else {
            int delay = Board.random.nextInt() % 500;
            if (delay < 0) {
                delay = -delay;
            }
            waitFor(delay + 200);
        }
        target = null;
        if (sprite != null) {
            sprite.setSequence(0);
            sprite.activate();
        }
    }

    /**
     * Mini-game 0 images; the board image uses the current Board palette, and holeX, holeY put it
     * at (48, 70).
     */
    private static void loadAssets() {
        short[] palette = { Board.palettes[Board.paletteIndex] };
        Piece.boardImage = Board.loadImage((short)25344, (byte)-1, palette);
        Piece.moleImage = Board.loadImage((short)25345, (byte)-1, null);
        Piece.holeX = 48;
        Piece.holeY = 70;
    }

    private static void unloadAssets() {
        Piece.moleImage = null;
        Piece.boardImage = null;
    }

    /**
     * Starts the sweep at 305 with the level's base speed and puts the confirm and back icons
     * away.
     */
    private static void initMoles() {
        Piece.riseY = 305;
        Piece.moleOffX = 14 * Board.cos(Piece.riseY) / 1000;
        Piece.moleOffY = -(14 * Board.sin(Piece.riseY)) / 1000;
        Piece.phase = 0;
        Piece.phaseTime = 0;
        Piece.riseSpeed = Piece.riseSpeeds[Piece.level];
        Piece.hitCount = 0;
        Piece.isMainGame = true;
        Piece.hideConfirmIcon();
        Piece.hideBackIcon();
    }

    private static void hideGameIcons() {
        Piece.hideConfirmIcon();
        Piece.hideBackIcon();
    }

    /**
     * Phase 0 sweeps riseY down while checking for key 16, phase 1 flashes the result for 1200 ms
     * and ends the game, phase 2 pauses before the next sweep. The score is the swept share: riseY
     * 188 gives (305 - 188) * 100 / 235 = 49.
     */
    private static void updateMoles(long elapsed) {
        switch (Piece.phase) {
            case 0: {
                Piece.showConfirmIcon();
                Piece.hideBackIcon();
                for (int i = 0; i < Board.keyCount; ++i) {
                    if (Board.keys[i] == 16) {
                        Piece.phaseTime = 0;
                        Piece.score = (byte)((305 - Piece.riseY) * 100 / 235);
                        Piece.phase = 1;
                        return;
                    }
                }
                int newY;
                // Levels whose movingLevels entry is 0 sweep at constant speed; the others
                // accelerate with time in the phase. Example level 1 at 500 ms: riseSpeed 300 +
                // 175 * 500 / 1000 = 387, riseY 305 - 387 * 500 / 1000 = 112.
                if (Piece.movingLevels[Piece.level] == 0) {
                    newY = (int)(Piece.riseY - Piece.riseSpeeds[Piece.level] * elapsed / 1000L);
                } else {
                    Piece.phaseTime = (int)(Piece.phaseTime + elapsed);
                    Piece.riseSpeed = Piece.riseSpeeds[Piece.level] + Piece.accelerations[Piece.level] * Piece.phaseTime / 1000;
                    newY = 305 - Piece.riseSpeed * Piece.phaseTime / 1000;
                }
                Piece.riseY = newY;
                // Below 70 the sweep counts as missed and restarts at 305.
                if (Piece.riseY < 70) {
                    Piece.riseSpeed = Piece.riseSpeeds[Piece.level];
                    Piece.phaseTime = 0;
                    Piece.riseY = 305;
                    ++Piece.hitCount;
                    if (Piece.hitCount >= Piece.hitsPerLevel[Piece.level]) {
                        Piece.phase = 1;
                        Piece.score = 0;
                    } else {
                        Piece.phase = 2;
                    }
                }
                int x1 = Piece.holeX + 16 + Piece.moleOffX;
                int y1 = Piece.holeY + 16 + Piece.moleOffY;
                // The old image area is repainted before the offsets move, so the old image is
                // erased.
                Board.repaintArea(x1 - Piece.moleImage.getWidth(), y1 - Piece.moleImage.getHeight(), Piece.moleImage.getWidth() * 2, Piece.moleImage.getHeight() * 2);
                Piece.moleOffX = 14 * Board.cos(Piece.riseY) / 1000;
                Piece.moleOffY = -(14 * Board.sin(Piece.riseY)) / 1000;
                break;
            }
            case 1: {
                Piece.hideConfirmIcon();
                Piece.hideBackIcon();
                Piece.phaseTime = (int)(Piece.phaseTime + elapsed);
                int x = Piece.holeX + 16 + Piece.moleOffX;
                int y = Piece.holeY + 16 + Piece.moleOffY;
                if (Piece.phaseTime > 1200) {
                    Board.repaintArea(Piece.holeX, Piece.holeY, Piece.boardImage.getWidth(), Piece.boardImage.getHeight());
                    Board.repaintArea(x - Piece.moleImage.getWidth(), y - Piece.moleImage.getHeight(), Piece.moleImage.getWidth() * 2, Piece.moleImage.getHeight() * 2);
                    Piece.endMiniGame();
                    break;
                }
                Board.repaintArea(x - Piece.moleImage.getWidth(), y - Piece.moleImage.getHeight(), Piece.moleImage.getWidth() * 2, Piece.moleImage.getHeight() * 2);
                break;
            }
            // A press during the pause scores with riseY back at 305, which gives 0.
            case 2: {
                Piece.showConfirmIcon();
                Piece.hideBackIcon();
                for (int i = 0; i < Board.keyCount; ++i) {
                    if (Board.keys[i] == 16) {
                        Piece.phaseTime = 0;
                        Piece.score = (byte)((305 - Piece.riseY) * 100 / 235);
                        Piece.phase = 1;
                        return;
                    }
                }
                Piece.phaseTime = (int)(Piece.phaseTime + elapsed);
                if (Piece.phaseTime > Piece.pauseTimes[Piece.level]) {
                    Piece.phaseTime = 0;
                    Piece.phase = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * In phase 1 the image is hidden for the second half of every 200 ms, making it blink.
     */
    private static void drawMoles(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(Piece.boardImage, Piece.holeX, Piece.holeY, Graphics.TOP | Graphics.LEFT);
        int visible = 1;
        if (Piece.phase == 1) {
            if (Piece.phaseTime % 200 > 100) {
                visible = 0;
            }
        }
        if (visible != 0) {
            int x = Piece.holeX + 16 + Piece.moleOffX;
            int y = Piece.holeY + 16 + Piece.moleOffY;
            graphics.drawImage(Piece.moleImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void loadChoiceSprite() {
        Piece.choiceSprite = Sprite.create(21);
    }

    private static void unloadChoiceSprite() {
        if (Piece.choiceSprite != null) {
            Piece.choiceSprite.recycle();
        }
        Piece.choiceSprite = null;
    }

    /**
     * The opponent's choice is 0 to 2, from randomRange(0, 3).
     */
    private static void startRound() {
        Piece.roundTime = 0;
        Piece.playerChoice = 0;
        Piece.opponentChoice = Piece.randomRange(0, 3);
        System.out.println(new StringBuffer().append("iMgShifumiOpponentChoiceID_ ").append(Piece.opponentChoice).toString());
    }

    /**
     * -1 marks that no round runs.
     */
    private static void resetRoundTimer() {
        Piece.roundTime = -1;
    }

    /**
     * Keys 9 and 8 step the choice down and up between 500 and 4500 ms, wrapped into 0..2 so -1
     * becomes 2. After 8500 ms a tie restarts choosing at 500 ms with a new opponent choice;
     * otherwise the score is 100 for a win and 0 for a loss. Example: against opponent 2, player 0
     * wins since (2 + 1) % 3 is 0.
     */
    private static void updateRound(int elapsed) {
        Piece.roundTime += elapsed;
        Piece.choiceSprite.update(elapsed);
        if (Piece.roundTime >= 500 && Piece.roundTime < 4500) {
            for (int slotIndex = 0; slotIndex < Board.keyCount; ++slotIndex) {
                int nextChoice;
                switch (Board.keys[slotIndex]) {
                    case 9: {
                        nextChoice = Piece.playerChoice - 1;
                        break;
                    }
                    case 8: {
                        nextChoice = Piece.playerChoice + 1;
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                Piece.playerChoice = nextChoice;
            }
            Board.clearKeys();
            Piece.playerChoice = Piece.playerChoice % 3;
            if (Piece.playerChoice < 0) {
                Piece.playerChoice += 3;
            }
        } else if (Piece.roundTime > 8500) {
            if (Piece.playerChoice == Piece.opponentChoice) {
                Piece.startRound();
                Piece.roundTime = 500;
                return;
            }
            Piece.score = Piece.playerChoice == (Piece.opponentChoice + 1) % 3 ? (byte)100 : 0;
            Piece.roundTime = 8500;
            Board.repaintArea(0, 0, 128, 160);
            Piece.endMiniGame();
        }
    }

    /**
     * Draws mini-game 1: two panels wipe in during the first 500 ms, then both sprites with their
     * choices, a countdown box while choosing and a result box from 5500 ms.
     */
    private static void drawShifumi(Graphics graphics) {
        int blink = (Piece.roundTime / 200 & 1) == 0 ? 1 : 0;
        graphics.setColor(65793);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        if (Piece.roundTime >= 0 && Piece.roundTime < 500) {
            // The wipe grows to 61 px; at 250 ms it is 250 * 123 / 2 / 500 = 30.
            int wipe = Piece.roundTime * 123 / 2 / 500;
            graphics.setColor(16777215);
            graphics.fillRect(0, 34, wipe, 72);
            graphics.setColor(Board.colors[1]);
            graphics.fillRect(0, 34, wipe, 5);
            graphics.setColor(Board.colors[2]);
            graphics.fillRect(0, 101, wipe, 5);
            graphics.setColor(Board.colors[0]);
            graphics.fillRect(0, 91, wipe, 10);
            int wipeRight = 128 - wipe;
            graphics.setColor(16777215);
            graphics.fillRect(wipeRight, 54, wipe, 72);
            graphics.setColor(Board.colors[5]);
            graphics.fillRect(wipeRight, 54, wipe, 5);
            graphics.setColor(Board.colors[6]);
            graphics.fillRect(wipeRight, 121, wipe, 5);
            graphics.setColor(Board.colors[4]);
            graphics.fillRect(wipeRight, 111, wipe, 10);
            return;
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 34, 81, 20);
            graphics.fillRect(0, 54, 128, 52);
            graphics.fillRect(49, 106, 79, 20);
            graphics.setColor(Board.colors[1]);
            graphics.fillRect(0, 34, 84, 5);
            graphics.setColor(Board.colors[2]);
            graphics.fillRect(0, 101, 49, 5);
            graphics.setColor(Board.colors[0]);
            graphics.fillRect(0, 91, 54, 10);
            graphics.setColor(Board.colors[5]);
            graphics.fillRect(78, 54, 50, 5);
            graphics.setColor(Board.colors[6]);
            graphics.fillRect(44, 121, 84, 5);
            graphics.setColor(Board.colors[4]);
            graphics.fillRect(45, 111, 82, 10);
            graphics.setColor(65793);
            graphics.fillRect(78, 53, 49, 1);
            for (int lineIndex = -1; lineIndex <= 5; ++lineIndex) {
                graphics.drawLine(84 + lineIndex, 34, 84 + lineIndex - 46, 126);
            }
            graphics.setColor(65793);
            graphics.fillRect(80, 50, 4, 4);
        }
        Sprite playerSprite = Board.player.sprite;
        Sprite opponentSprite = Board.pieceAt(Board.opponentSlot).sprite;
        playerSprite.setDirection(3);
        playerSprite.paint(graphics, 32, 93);
        opponentSprite.setDirection(2);
        opponentSprite.paint(graphics, 96, 113);
        int playerY = 93 - playerSprite.bounds[3];
        int opponentY = 113 - opponentSprite.bounds[3];
        int shownPlayer = Piece.playerChoice;
        // While choosing, the player's choice uses its blink frame (choice + 3) every other 200
        // ms.
        if (Piece.roundTime >= 500 && Piece.roundTime < 4500 && blink == 0) {
            shownPlayer += 3;
        }
        Piece.choiceSprite.setFrame(shownPlayer);
        Piece.choiceSprite.paint(graphics, 32, playerY);
        int shownOpponent = Piece.opponentChoice;
        // The shown opponent choice changes every 500 ms until 3500 ms: level 1 alternates between
        // the real choice and that plus 2, level 2 rotates by step + 2, level 0 shows the real
        // one. Example level 2, choice 0, 1200 ms: step 2 gives (0 + 4) % 3 = 1.
        if (Piece.roundTime >= 500 && Piece.roundTime < 3500) {
            int step = Piece.roundTime / 500;
            switch (Piece.level) {
                case 1: {
                    if (step % 2 == 0) {
                        shownOpponent += 2;
                    }
                    shownOpponent %= 3;
                    break;
                }
                case 2: {
                    shownOpponent = (shownOpponent + (step + 2)) % 3;
                    break;
                }
            }
        }
        if (Piece.roundTime < 500 || Piece.roundTime >= 4500) {
            shownOpponent = Piece.opponentChoice;
        }
        Piece.choiceSprite.setFrame(shownOpponent);
        Piece.choiceSprite.paint(graphics, 96, opponentY);
        if (Piece.roundTime >= 500 && Piece.roundTime < 4500) {
            int textHeight = Board.fontHeight();
            int lineHeight = Board.fontHeight();
            int boxWidth = textHeight + 4 + 3 + 3;
            int boxHeight = lineHeight + 5 + 5;
            Piece.drawPanelBox(graphics, 64 - boxWidth / 2, 10, boxWidth, boxHeight);
            int countdown = 4500 - Piece.roundTime;
            // Shows 5 at 500 ms and 1 at 4400 ms, from (4500 - roundTime) / 1000 + 1.
            Board.drawNumber(graphics, (countdown < 0 ? 0 : countdown / 1000) + 1, 64, 10 + boxHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (Piece.roundTime >= 5500 && Piece.roundTime < 8500) {
            int symbol;
            // Text 122 for a tie, 120 when the player wins, 121 otherwise.
            if (Piece.playerChoice == Piece.opponentChoice) {
                symbol = 122;
            } else {
                symbol = Piece.playerChoice == (Piece.opponentChoice + 1) % 3 ? 120 : 121;
            }
            int symbolWidth = Board.textWidth(symbol);
            int textHeight = Board.fontHeight();
            int boxWidth = symbolWidth + 4 + 3 + 3;
            int boxHeight = textHeight + 5 + 5;
            Piece.drawPanelBox(graphics, 64 - boxWidth / 2, 10, boxWidth, boxHeight);
            Board.drawText(graphics, symbol, 64, 10 + boxHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Turns the aim into a landing spot. Columns 0 and 4 have no row 0, so row 0 there is moved
     * one column inward. An aim inside the column's rows lands on that grid spot, e.g. row 2,
     * column 2 gives (62, 89); otherwise the compact layout uses a fixed spot for the column
     * group.
     */
    private static void layoutSlots() {
        int row = Piece.selectorX;
        int column = Piece.selectorY;
        int rowIndex = row;
        if (row == 0) {
            if (column == 0) {
                ++column;
            }
            if (column == 4) {
                --column;
            }
        }
        int firstRow = Piece.slotLayout[column][0];
        int rowCount = Piece.slotLayout[column][1];
        if (rowIndex >= firstRow && rowIndex < firstRow + rowCount) {
            Piece.compactLayout = false;
            Piece.panelX = 12 + (4 - column) * 25;
            Piece.panelY = 73 + (3 - rowIndex) * 16;
        } else {
            Piece.compactLayout = true;
            int size;
            if (column == 3 || column == 4) {
                Piece.panelX = 49;
                Piece.panelY = 89;
                Piece.sideX = 26;
                size = 38;
            } else if (column == 0 || column == 1) {
                Piece.panelX = 74;
                Piece.panelY = 89;
                Piece.sideX = 102;
                size = 38;
            } else {
                if (column != 2) {
                    return;
                }
                Piece.panelX = 74;
                Piece.panelY = 81;
                Piece.sideX = 62;
                size = 40;
            }
            Piece.sideSize = size;
        }
    }

    /**
     * Draws a target uniformly from the 12 grid spots. Example r 5: column 0 holds 1 spot and
     * column 1 holds 3, leaving 1, so column 2 gives row 1 and the spot (62, 105). The sixth call
     * ends the game with the panel at -1 so no later hit can match.
     */
    private static boolean chooseSlot() {
        ++Piece.attempts;
        if (Piece.attempts > 5) {
            Piece.panelX = -1;
            Piece.panelY = -1;
            Piece.endMiniGame();
            return false;
        }
        int r;
        if ((r = Board.random.nextInt() % 12) < 0) {
            r += 12;
        }
        int remaining = r;
        int col = 0;
        int row = -1;
        while (row < 0) {
            int start = Piece.slotLayout[col][0];
            int count = Piece.slotLayout[col][1];
            if (remaining < count) {
                row = start + remaining;
            } else {
                remaining -= count;
                ++col;
            }
        }
        Piece.targetX = 12 + (4 - col) * 25;
        Piece.targetY = 73 + (3 - row) * 16;
        return true;
    }

    private static void drawTarget(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        Piece.ballSprite.setFrame(0);
        Piece.ballSprite.paint(graphics, Piece.targetX, Piece.targetY);
        // The effect is drawn 35 px above the target.
        if (Piece.effectVisible) {
            Piece.effectSprite.paint(graphics, Piece.targetX, Piece.targetY - 35);
        }
    }

    /**
     * The width of frame 0 is read first and used as the vertical lift; swingRight then picks
     * frame 2 or 1.
     */
    private static void drawBallAt(Graphics graphics, int time) {
        Piece.ballSprite.setFrame(0);
        short ballWidth = Piece.ballSprite.bounds[2];
        int ballX = Piece.calcBallX(time);
        int ballY = Piece.calcBallY(time);
        Piece.ballSprite.setFrame(Piece.swingRight ? 2 : 1);
        Piece.ballSprite.update(time);
        Piece.ballSprite.paint(graphics, ballX, ballY - ballWidth);
    }

    private static void drawPanel(Graphics graphics) {
        Piece.ballSprite.setFrame(2);
        Piece.ballSprite.paint(graphics, Piece.panelX, Piece.panelY);
    }

    /**
     * Loads the area-tinted table and ball sprites and picks the first target, so attempts starts
     * at 1 and the top bar shows 05. panelX 0 keeps the panel off every target until layoutSlots
     * runs.
     */
    private static void initBallGame() {
        Board.enterMiniGame();
        Board.beginLoading();
        Board.addLoadingProgress(40);
        short[] palette = { (short)Piece.themeIds[Board.area] };
        Piece.tableSprite = Sprite.createFiltered(30, null, palette);
        Board.addLoadingProgress(40);
        palette[0] = (short)Piece.themeCodes[Board.area];
        Piece.ballSprite = Sprite.createFiltered(29, null, palette);
        Piece.effectSprite = Sprite.create(26);
        Board.miniGameReady();
        Piece.phaseTimer = 0;
        Piece.score = 0;
        Piece.attempts = 0;
        Piece.loadTexts();
        Piece.subState = 0;
        Piece.moveResult = 0;
        Piece.chooseSlot();
        Piece.panelX = 0;
        Board.setSoftKeys(Board.softKeyBar, Board.launcherSoftKeys);
        Piece.effectVisible = false;
        Piece.showBackIcon();
    }

    /**
     * Releases the three sprites; phaseTimer -1 marks the game as stopped.
     */
    private static void exitBallGame() {
        Piece.tableSprite.recycle();
        Piece.tableSprite = null;
        Piece.ballSprite.recycle();
        Piece.ballSprite = null;
        Piece.effectSprite.recycle();
        Piece.effectSprite = null;
        Board.repaintArea(0, 0, 128, 160);
        Piece.phaseTimer = -1;
        Board.setSoftKeys(Board.softKeyBar, Board.defaultSoftKeys);
    }

    /**
     * Maps phaseTimer onto the stages: 800 ms intro, 5000 ms each for column and row aim, 800 ms
     * layout, the flight, and 800 ms of result; returns the time inside the stage. The flight
     * lasts 1400 ms in the compact layout, else 1400 * (1 + selectorX) / 5, e.g. 840 ms for row 2.
     */
    private static int advanceBall() {
        int timer = Piece.phaseTimer;
        if (timer < 0) {
            return -1;
        }
        if (timer < 800) {
            Piece.subState = 0;
            return timer;
        }
        timer -= 800;
        if (timer < 5000) {
            Piece.subState = 1;
            return timer;
        }
        timer -= 5000;
        if (timer < 5000) {
            Piece.subState = 2;
            return timer;
        }
        timer -= 5000;
        if (timer < 800) {
            // setBallState(3) runs layoutSlots once on entering stage 3 and restarts the timer at
            // 10800.
            if (Piece.subState != 3) {
                Piece.setBallState(3);
            }
            Piece.subState = 3;
            return timer;
        }
        timer -= 800;
        if (timer < (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5)) {
            Piece.subState = 4;
            return timer;
        }
        int rem = timer - (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5);
        if (rem < 800) {
            // A hit counts once per result stage, guarded by effectVisible.
            if (!Piece.effectVisible && Piece.panelX == Piece.targetX && Piece.panelY == Piece.targetY) {
                ++Piece.score;
                Piece.effectVisible = true;
                Piece.effectSprite.playLoop();
            }
            Piece.subState = 5;
            return rem;
        }
        if (Piece.panelX == Piece.targetX && Piece.panelY == Piece.targetY) {
            Piece.effectVisible = false;
        }
        // After the result a new target is drawn and the timeline restarts near 0; when chooseSlot
        // ends the game, stage and timer go to -1.
        Piece.phaseTimer = 1;
        int result = 1;
        Piece.subState = 0;
        if (!Piece.chooseSlot()) {
            Piece.subState = -1;
            result = -1;
            Piece.phaseTimer = -1;
        }
        return result;
    }

    /**
     * Zero elapsed is ignored, e.g. the update(0) done before the intro dialog. Key 16 in stage 1
     * or 2 skips to the next stage, key 5 ends the game with score 0, keys 9 and 8 steer.
     */
    private static void updateBall(int elapsed) {
        if (elapsed == 0) {
            return;
        }
        if (Piece.phaseTimer < 0) {
            Piece.endMiniGame();
            return;
        }
        Piece.phaseTimer += elapsed;
        boolean left = false;
        boolean right = false;
        for (int keyIndex = 0; keyIndex < Board.keyCount; ++keyIndex) {
            switch (Board.keys[keyIndex]) {
                case 9: {
                    left = true;
                    break;
                }
                case 8: {
                    right = true;
                    break;
                }
                case 16: {
                    if (Piece.subState != 2 && Piece.subState != 1) break;
                    Piece.setBallState(Piece.subState + 1);
                    return;
                }
                case 5: {
                    Piece.score = 0;
                    Piece.endMiniGame();
                    return;
                }
            }
            Board.clearKeys();
        }
        // In stage 1 left raises the column aim, in stage 2 left lowers the row aim; both are
        // clamped to 0..4.
        switch (Piece.subState) {
            case 1: {
                if (left) {
                    ++Piece.selectorY;
                }
                if (right) {
                    --Piece.selectorY;
                    break;
                }
                break;
            }
            case 2: {
                if (left) {
                    --Piece.selectorX;
                }
                if (right) {
                    ++Piece.selectorX;
                    break;
                }
                break;
            }
        }
        Piece.selectorX = Math.max(0, Piece.selectorX);
        Piece.selectorX = Math.min(4, Piece.selectorX);
        Piece.selectorY = Math.max(0, Piece.selectorY);
        Piece.selectorY = Math.min(4, Piece.selectorY);
        if (Piece.effectVisible) {
            Piece.effectSprite.update(elapsed);
        }
        Piece.moveResult = Piece.advanceBall();
    }

    /**
     * Draws mini-game 2; does nothing until initBallGame has made the table sprite.
     */
    private static void drawBallScene(Graphics graphics) {
        if (null == Piece.tableSprite) {
            return;
        }
        Piece.drawBackground(graphics);
        graphics.setClip(0, 0, 128, 160);
        int moveRes = Piece.moveResult;
        if (Piece.subState == 4) {
            Piece.drawTarget(graphics);
            Piece.drawBallAt(graphics, moveRes);
        } else {
            Piece.drawTarget(graphics);
        }
        if (Piece.subState == 5) {
            Piece.ballSprite.setFrame(0);
            if (Piece.targetY != Piece.panelY || Piece.targetX != Piece.panelX) {
                Piece.drawPanel(graphics);
            }
            // A target at or below the panel is drawn again so it sits over the panel.
            if (Piece.targetY >= Piece.panelY) {
                Piece.drawTarget(graphics);
            }
        }
        int pctX = Piece.selectorX * 100 / 4;
        int pctY = Piece.selectorY * 100 / 4;
        // Stage 2 falls through into stage 1, so it shows the row bar as well as the column dial
        // and countdown.
        switch (Piece.subState) {
            case 2: {
                Piece.drawGauge(graphics, (byte)2, pctX);
            }
            case 1: {
                Piece.drawGauge(graphics, (byte)0, pctY);
                Piece.drawCountdown(graphics, 5000 - moveRes);
                graphics.setClip(0, 0, 128, 160);
                Piece.drawHudItem(graphics, (short)3);
                break;
            }
        }
        Piece.drawTopBar(graphics);
    }

    /**
     * time is what is left of the 5-second aim, shown in whole seconds: 3800 ms shows 3.
     */
    private static void drawCountdown(Graphics graphics, int time) {
        if (time >= 0) {
            int textHeight = Board.fontHeight();
            int lineHeight = Board.fontHeight();
            int boxWidth = textHeight + 4 + 3 + 3;
            int boxHeight = lineHeight + 4 + 5 + 5;
            graphics.setClip(0, 0, 128, 160);
            Piece.drawPanelBox(graphics, 64 - boxWidth / 2, Board.fontHeight() * 3, boxWidth, boxHeight);
            Board.drawNumber(graphics, time / 1000, 64, Board.fontHeight() * 3 + boxHeight / 2 - 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Score on the right, targets left (6 - attempts) on the left.
     */
    private static void drawTopBar(Graphics graphics) {
        int barHeight = Board.fontHeight() * 2;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 128, barHeight + 1);
        graphics.fillRect(0, 0, 128, barHeight);
        graphics.setColor(0);
        graphics.fillRect(0, barHeight - 2, 128, 2);
        Board.drawBytes(graphics, Piece.formatScore(Piece.score), 128 - Board.fontHeight() / 2, Board.fontHeight() / 2 - 2, Graphics.TOP | Graphics.RIGHT);
        Board.drawBytes(graphics, Piece.formatTime(6 - Piece.attempts), Board.fontHeight() / 2, Board.fontHeight() / 2 - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Horizontal flight with angle 0 to 180 over the flight. In the normal layout, with cosine
     * values scaled by 1000, the ball starts at x 64, passes the mean of 64 and panelX at half
     * time and ends at panelX. The compact layout uses sideX as the centre, so the ball reaches
     * sideX at mid-flight.
     */
    private static int calcBallX(int time) {
        int startX = Piece.panelX;
        int angle = time * 180 / (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5);
        int centerX = (64 + startX) / 2;
        int radiusX = -1 * (64 - startX) / 2;
        Piece.swingRight = time > (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5) / 3;
        if (Piece.compactLayout) {
            centerX = Piece.sideX;
            int fromX;
            int toX;
            if (time < (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5) / 2) {
                fromX = centerX;
                toX = 64;
            } else {
                fromX = startX;
                toX = centerX;
            }
            radiusX = fromX - toX;
        }
        if (time < (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5) / 2) {
            return centerX - radiusX * Board.cos(angle) / 1000;
        }
        return centerX + radiusX * Board.cos(angle + 180) / 1000;
    }

    /**
     * Arc height of the flight; row 2 gives 3 * 160 / 9 = 53, the same as the compact value.
     */
    private static int calcPanelSize() {
        if (Piece.compactLayout) {
            return 53;
        }
        return (1 + Piece.selectorX) * 160 / 9;
    }

    /**
     * Vertical flight: rises from bottomY to its peak midY at half time, then drops to panelY,
     * with sin over 0 to 180 and 180 to 360.
     */
    private static int calcBallY(int time) {
        int panelSize = Piece.calcPanelSize();
        int bottomY = 160 - Board.fontHeight() - 1 - 2;
        int topY = Piece.panelY;
        int midY = (bottomY + topY) / 2 - panelSize;
        int angle = time * 180 / (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5);
        Piece.swingRight = time > (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5) / 3;
        if (Piece.compactLayout) {
            midY = Piece.sideSize;
        }
        if (time < (Piece.compactLayout ? 1400 : 1400 * (1 + Piece.selectorX) / 5) / 2) {
            return bottomY - Math.abs(bottomY - midY) * Board.sin(angle) / 1000;
        }
        return topY + Math.abs(topY - midY) * Board.sin(180 + angle) / 1000;
    }

    /**
     * Nothing is highlighted in stages 0 and 1; in stage 2 the column dial is highlighted and the
     * row bar is not. The case labels fall through to reach this.
     */
    private static void drawGauge(Graphics graphics, byte kind, int value) {
        int white = 16777215;
        int gaugeColor = 43520;
        int kindFlag = 0;
        int highlight;
        switch (Piece.subState) {
            case 0:
            case 1: {
                highlight = 0;
                break;
            }
            default: {
                kindFlag = kind == 2 ? 1 : 0;
            }
            case 2: {
                highlight = kindFlag == 0 && kind != 0 ? 0 : 1;
                break;
            }
        }
        if (highlight != 0) {
            gaugeColor = 65306;
        }
        if (kind == 2) {
            int barY = 160 - Board.fontHeight() - 1 - 2 - 7 + 1;
            graphics.setColor(21777);
            graphics.setClip(69, barY, 33, 8);
            graphics.fillRect(69, barY, 32, 7);
            graphics.setColor(white);
            graphics.drawRect(69, barY, 31, 6);
            graphics.setColor(gaugeColor);
            // A value of 50 fills 14 px.
            graphics.fillRect(71, barY + 2, value * 28 / 100, 3);
            Board.drawText(graphics, 127, 85, 160 - Board.fontHeight() - 1 - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (kind == 0) {
            // A highlighted dial moves 21 px left to make room for the row bar.
            int dialWidth = Math.max(15000 / Board.cos(45) * 2 - 3, 27);
            int centerX = 64;
            int centerY = 160 - Board.fontHeight() - 1 - 2;
            if (highlight != 0) {
                centerX -= 21;
            }
            int arcX = centerX - dialWidth / 2;
            int arcY = centerY - dialWidth / 2;
            Board.drawText(graphics, 126, centerX, 160 - Board.fontHeight() - 1 - 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(21777);
            graphics.fillArc(arcX, arcY, dialWidth, dialWidth, 45, 90);
            graphics.setColor(white);
            graphics.drawArc(arcX, arcY, dialWidth, dialWidth, 45, 90);
            int needleLen = (2 + dialWidth * 2) / 3;
            // 0 puts the needle at angle 45 and 100 at 135, the two ends of the drawn arc.
            int needleAngle = 45 + value * 90 / 100;
            int tipX = centerX + Board.cos(needleAngle) * needleLen / 1000;
            int tipY = centerY - Board.sin(needleAngle) * needleLen / 1000;
            graphics.setColor(gaugeColor);
            graphics.drawLine(centerX, centerY, tipX, tipY);
            if (needleAngle <= 90) {
                graphics.drawLine(centerX - 1, centerY, tipX - 1, tipY);
            } else {
                graphics.drawLine(centerX + 1, centerY, tipX + 1, tipY);
            }
            int tick45X = centerX + Board.cos(45) * needleLen / 1000;
            int tick45Y = centerY - Board.sin(45) * needleLen / 1000;
            int tick135X = centerX + Board.cos(135) * needleLen / 1000;
            int tick135Y = centerY - Board.sin(135) * needleLen / 1000;
            graphics.setColor(white);
            graphics.drawLine(centerX, centerY, tick45X, tick45Y);
            graphics.drawLine(centerX + 2, centerY - 1, tick45X + 1, tick45Y);
            graphics.drawLine(centerX, centerY, tick135X, tick135Y);
            graphics.drawLine(centerX - 1, centerY, tick135X - 1, tick135Y);
            graphics.setColor(gaugeColor);
            graphics.drawLine(centerX, centerY, tipX, tipY);
            graphics.setColor(white);
            graphics.fillRect(centerX - 1, centerY - 1, 3, 2);
        }
    }

    /**
     * Floor and two wall colours from entries 0, 2 and 3 of the area's group of four, with stepped
     * 10 px strips beside the table.
     */
    private static void drawBackground(Graphics graphics) {
        int c1 = Piece.themeColors[Board.area * 4 + 0];
        int c2 = Piece.themeColors[Board.area * 4 + 2];
        int c3 = Piece.themeColors[Board.area * 4 + 3];
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(c1);
        graphics.fillRect(0, 70, 128, 90);
        graphics.setColor(c2);
        graphics.fillRect(0, 0, 64, 70);
        graphics.setColor(c3);
        graphics.fillRect(64, 0, 64, 70);
        short tableWidth = Piece.tableSprite.bounds[2];
        int half = (128 - tableWidth) / 2;
        int right = half + tableWidth;
        for (int step = 0; step <= half / 10; ++step) {
            int leftX = half - (step + 1) * 10;
            int rightX = right + step * 10;
            int stripHeight = step + 1;
            graphics.setColor(c2);
            graphics.fillRect(leftX, 70, 10, stripHeight);
            graphics.setColor(c3);
            graphics.fillRect(rightX, 70, 10, stripHeight);
        }
        Piece.tableSprite.paint(graphics, 64, 64);
    }

    /**
     * Writes two digits into the last two bytes; values above 99 keep only their last two digits.
     */
    private static byte[] formatScore(int value) {
        int last = Piece.scoreText.length - 1;
        Piece.writeDigits(Piece.scoreText, last - 1, 2, value);
        return Piece.scoreText;
    }

    /**
     * Jumps the timeline to a stage start, each the sum of the earlier stage lengths. Stage 3
     * computes the layout first because the flight length depends on it; other values are ignored.
     */
    private static void setBallState(int state) {
        Piece.subState = state;
        int timer;
        switch (state) {
            case 0: {
                timer = 0;
                break;
            }
            case 1: {
                timer = 800;
                break;
            }
            case 2: {
                timer = 5800;
                break;
            }
            case 3: {
                Piece.layoutSlots();
                timer = 10800;
                break;
            }
            default: {
                return;
            }
        }
        Piece.phaseTimer = timer;
    }

    /**
     * Builds both label templates; digits go into their last two bytes.
     */
    private static void loadTexts() {
        Piece.scoreText = Board.toBytes(new StringBuffer().append(Board.getText(123)).append(" 00").toString());
        Piece.timeText = Board.toBytes(new StringBuffer().append(Board.getText(124)).append(" 00").toString());
    }

    /**
     * The cap on live entries is drawn afresh each call from 5 to 8. A new entry gets a free cell,
     * a kind, a hidden time of 1000 to 1499 ms and a shown time of 1000 to 2499 ms.
     */
    private static void spawnSlot() {
        if (Piece.slotCount < Piece.randomRange(5, 9)) {
            int[] entry = Piece.slotData[Piece.slotCount];
            int cell = Piece.findFreeCell();
            entry[0] = 2 + Piece.pickMoleType();
            entry[1] = cell;
            entry[2] = 0;
            entry[3] = Piece.randomRange(1000, 1500);
            entry[4] = Piece.randomRange(1000, 2500);
            entry[5] = 1000;
            entry[6] = 0;
            int col = cell / 3;
            int row = cell % 3;
            Piece.boardGrid[row][col] = entry[0];
            ++Piece.slotCount;
        }
    }

    // Slot entry: kind, cell, timer, hidden time, shown time, leaving time, hit flag.
    private static void updateSlots(int elapsed) {
        // The grid and counts are rebuilt from the live entries on every call.
        Piece.clearGrid();
        Piece.targetHits = 0;
        Piece.otherHits = 0;
        for (int slotIndex = 0; slotIndex < Piece.slotCount; ++slotIndex) {
            int[] entry = Piece.slotData[slotIndex];
            int abs = Math.abs(entry[0]);
            int cell = entry[1];
            int timer = entry[2] + elapsed;
            int startT = entry[3];
            int holdT = entry[4];
            int endT = entry[5];
            entry[2] = timer;
            // Before the hidden time ends the kind is stored negative, while shown positive, and
            // in the leaving stretch negative again.
            if (timer < startT) {
                entry[0] = abs * -1;
            } else if (timer < startT + holdT) {
                entry[0] = abs;
            } else if (timer < startT + holdT + endT) {
                // Entering the leaving stretch sets its length so the following call removes the
                // entry; a set hit flag is scored first, +1 for the target kind and -1 otherwise,
                // never below 0.
                entry[0] = abs * -1;
                entry[5] = 0;
                if (entry[6] > 0) {
                    if (abs == 2 + Piece.targetType) {
                        ++Piece.score;
                        Piece.effectVisible = true;
                        Piece.effectSprite.setFrame(0);
                        Piece.effectSprite.playLoop();
                    } else {
                        Piece.effectVisible = true;
                        Piece.effectSprite.setFrame(1);
                        Piece.effectSprite.playLoop();
                        --Piece.score;
                    }
                    Piece.cursorX = cell % 3;
                    Piece.cursorY = cell / 3;
                    Piece.score = (byte)Math.max(0, Piece.score);
                    entry[6] = 0;
                    entry[5] = 200;
                    entry[2] = startT + holdT + endT - 200;
                } else {
                    entry[0] = 0;
                    entry[6] = 0;
                    entry[1] = -1;
                    entry[2] = 0;
                    --Piece.slotCount;
                    // Removal swaps the entry with the last live one and steps the index back so
                    // the swapped-in entry is handled in this same pass.
                    Piece.slotData[slotIndex] = Piece.slotData[Piece.slotCount];
                    Piece.slotData[Piece.slotCount] = entry;
                    --slotIndex;
                }
            } else {
                entry[0] = 0;
                entry[6] = 0;
                entry[1] = -1;
                entry[2] = 0;
                Piece.slotData[slotIndex] = Piece.slotData[Piece.slotCount - 1];
                Piece.slotData[Piece.slotCount - 1] = entry;
                --slotIndex;
                --Piece.slotCount;
            }
            int gridCol = cell / 3;
            int gridRow = cell % 3;
            // The grid write uses the cell read before removal, so a removed entry clears its
            // cell.
            Piece.boardGrid[gridRow][gridCol] = entry[0];
            if (abs == 2 + Piece.targetType) {
                ++Piece.targetHits;
            } else if (abs >= 2) {
                ++Piece.otherHits;
            }
        }
    }

    /**
     * Swaps kinds between two different random live entries and restarts both in their hidden
     * stretch. The second index adds 1 to slotCount - 1 to the first, so it never equals it; e.g.
     * 4 entries, first 3, offset 2 gives 1. The new timers stay below half of the first entry's
     * hidden time, and each hidden time is at least 1000 ms.
     */
    private static void trySpawnMole() {
        if (!Piece.effectVisible && !Piece.moleSprite.isActive()) {
            if (Piece.slotCount >= 2) {
                int first = Piece.randomRange(0, Piece.slotCount);
                int abs = Math.abs((first + Piece.randomRange(1, Piece.slotCount)) % Piece.slotCount);
                int swapped = Piece.slotData[first][0];
                Piece.slotData[first][0] = Piece.slotData[abs][0];
                Piece.slotData[abs][0] = swapped;
                Piece.slotData[first][2] = Piece.randomRange(0, Piece.slotData[first][3] / 2);
                Piece.slotData[abs][2] = Piece.randomRange(0, Piece.slotData[first][3] / 2);
            }
        }
    }

    /**
     * Chooses the kind to hit from the player's rank: 3 for rank 2, 7 for rank 1, 2 otherwise.
     */
    private static void initMoleGame() {
        Board.enterMiniGame();
        Board.beginLoading();
        Piece.lightSprite = Sprite.create(28);
        Board.addLoadingProgress(30);
        Piece.moleSprite = Sprite.create(27);
        Board.addLoadingProgress(30);
        Piece.effectSprite = Sprite.create(26);
        Board.addLoadingProgress(30);
        Piece.hudSprite = Sprite.create(18);
        Piece.targetType = 2;
        if (Board.player.rank == 2) {
            Piece.targetType = 3;
        }
        if (Board.player.rank == 1) {
            Piece.targetType = 7;
        }
        Board.endLoading();
        Board.miniGameReady();
    }

    private static void exitMoleGame() {
        Piece.lightSprite.recycle();
        Piece.moleSprite.recycle();
        Piece.lightSprite = null;
        Piece.moleSprite = null;
        Piece.boardGrid = null;
        Piece.effectSprite.recycle();
        Piece.effectSprite = null;
        Piece.hudSprite.recycle();
        Piece.hudSprite = null;
    }

    /**
     * 20 presses, an empty 3 by 3 board and the mini-game soft keys.
     */
    private static void resetMoleGame() {
        Piece.score = 0;
        Piece.elapsed = 0;
        Piece.slotCount = 0;
        Piece.targetHits = 0;
        Piece.otherHits = 0;
        Piece.molesLeft = 20;
        Piece.timeUp = false;
        Piece.boardGrid = new int[3][3];
        Piece.resetAll();
        Piece.showBackIcon();
        Piece.loadTexts();
        Board.setSoftKeys(Board.moleSoftKeyBar, Board.moleSoftKeys);
    }

    /**
     * Grants the 3500 ms grace only once.
     */
    private static void setTimeLimit() {
        if (!Piece.timeUp) {
            Piece.timeLeft = 3500;
            Piece.timeUp = true;
        }
    }

    /**
     * elapsed -1 stops updateMoleGame from running again.
     */
    private static void stopGame() {
        Board.setSoftKeys(Board.softKeyBar, Board.defaultSoftKeys);
        Board.repaintArea(0, 0, 128, 160);
        Piece.elapsed = -1;
    }

    /**
     * New entries spawn whenever elapsed crosses a 200 ms boundary, e.g. 390 to 410 crosses 400,
     * and one time in five trySpawnMole shuffles instead. Once the presses run out and the last
     * press animation ends, 3500 ms remain.
     */
    private static void updateMoleGame(int delta) {
        if (Piece.elapsed < 0 || delta == 0) {
            return;
        }
        Piece.elapsed += delta;
        Piece.timeLeft -= delta;
        if (Piece.effectVisible) {
            Piece.effectSprite.update(delta);
            if (!Piece.effectSprite.isActive()) {
                Piece.effectSprite.setFrame(0);
                Piece.effectVisible = false;
            }
        }
        Piece.hideConfirmIcon();
        Piece.showBackIcon();
        Piece.moleSprite.update(delta);
        if (!Piece.moleSprite.isActive() && Piece.molesLeft <= 0) {
            Piece.setTimeLimit();
        }
        if (Piece.timeUp && Piece.timeLeft < 0) {
            Piece.endMiniGame();
            return;
        }
        Piece.checkHits();
        // checkHits can end the game, which sets elapsed to -1.
        if (Piece.elapsed == -1) {
            return;
        }
        if ((Piece.elapsed - delta) / 200 != Piece.elapsed / 200 && !Piece.timeUp) {
            if (0 == Piece.randomRange(0, 5)) {
                trySpawnMole();
            } else {
                spawnSlot();
            }
        }
        updateSlots(delta);
    }

    /**
     * Presses in the first 500 ms are ignored. Keys 12 to 20 press cells 0 to 8 once the previous
     * press animation has ended; key 5 quits with score 0.
     */
    private static void checkHits() {
        if (!Piece.timeUp && Piece.molesLeft > 0) {
            if (Piece.elapsed > 0 && Piece.elapsed < 500) {
                Piece.moleSprite.setFrame(0);
                Piece.moleSprite.deactivate();
                return;
            }
            for (int i = 0; i < Board.keyCount; ++i) {
                int value = Board.keys[i];
                if (!Piece.moleSprite.isActive() && value >= 12 && value <= 20) {
                    int cell = value - 12;
                    int row = cell / 3;
                    Piece.moleCol = cell % 3;
                    Piece.moleRow = row;
                    --Piece.molesLeft;
                    Piece.moleSprite.setFrame(0);
                    Piece.moleSprite.play(false);
                    Piece.effectVisible = false;
                    for (int slotIndex = 0; slotIndex < Piece.slotCount; ++slotIndex) {
                        int[] entry = Piece.slotData[slotIndex];
                        int entryCell = entry[1];
                        int entryTime = entry[2];
                        int entryStart = entry[3];
                        int entryHold = entry[4];
                        // Marks entries in that cell from 700 ms before they show onward, and
                        // moves their timer to 700 ms before the shown stretch ends.
                        if (entryCell == cell && entryTime + 700 > entryStart) {
                            entry[6] = 1;
                            entry[2] = entryStart + entryHold - 700;
                        }
                    }
                    Piece.score = (byte)Math.max(Piece.score, 0);
                    Board.clearKeys();
                } else if (value == 5) {
                    Piece.score = 0;
                    Piece.timeUp = true;
                    Piece.endMiniGame();
                }
            }
        }
    }

    private static void clearGrid() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                Piece.boardGrid[i][j] = 0;
            }
        }
    }

    /**
     * The effect is drawn on the cell of the last scored hit.
     */
    private static void drawMoleScene(Graphics graphics) {
        Piece.drawBoard(graphics);
        Piece.drawMoleSprite(graphics);
        if (Piece.effectVisible) {
            Piece.effectSprite.paint(graphics, 21 + Piece.cursorX * 43, 4 * Board.fontHeight() / 3 + 26 + Piece.cursorY * ((160 - 4 * Board.fontHeight()) / 3) + 3);
        }
        Piece.drawMoleHud(graphics);
    }

    /**
     * Top bar with score and presses left; bottom bar with text 125 and the target kind's mark,
     * centred together.
     */
    private static void drawMoleHud(Graphics graphics) {
        int barHeight = Board.fontHeight() * 2;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, barHeight);
        graphics.fillRect(0, 160 - barHeight - 3, 128, barHeight + 3);
        graphics.setColor(0);
        graphics.fillRect(0, barHeight, 128, 2);
        graphics.fillRect(0, 160 - barHeight - 5, 128, 2);
        int rowY = 160 - barHeight + barHeight / 4 - 2;
        int iconWidth = Board.textWidth(125);
        Piece.hudSprite.setFrame(Piece.targetType);
        short hudWidth = Piece.hudSprite.bounds[2];
        Piece.hudSprite.paint(graphics, (128 - (iconWidth + 2 * hudWidth)) / 2 + iconWidth + hudWidth, rowY + barHeight / 2 - 2);
        Board.drawText(graphics, 125, (128 - (iconWidth + 2 * hudWidth)) / 2, rowY, Graphics.TOP | Graphics.LEFT);
        Board.drawBytes(graphics, Piece.formatScore(Piece.score), 128 - Board.fontHeight() / 2, Board.fontHeight() / 2 - 2, Graphics.TOP | Graphics.RIGHT);
        Board.drawBytes(graphics, Piece.formatTime(Piece.molesLeft), Board.fontHeight() / 2, Board.fontHeight() / 2 - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Grid lines split the space between the bars into thirds; each cell shows a light for empty
     * or hidden, or the mark frame of its kind, with its number in the corner.
     */
    private static void drawBoard(Graphics graphics) {
        int barHeight = Board.fontHeight() * 2;
        graphics.setColor(3359880);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(9810650);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(42, 0, 2, 160);
        graphics.fillRect(85, 0, 2, 160);
        graphics.fillRect(0, barHeight + (160 - 2 * barHeight - 5) / 3, 128, 2);
        graphics.fillRect(0, barHeight + 2 * (160 - 2 * barHeight - 5) / 3, 128, 2);
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                int cellValue = Piece.boardGrid[row][col];
                if (cellValue < 0) {
                    cellValue = 1;
                }
                int cellDrawX = 21 + row * 43;
                int cellDrawY = 4 * Board.fontHeight() / 3 + 26 + col * ((160 - 4 * Board.fontHeight()) / 3);
                if (cellValue == 0 || cellValue == 1) {
                    Piece.lightSprite.setFrame(cellValue);
                    Piece.lightSprite.paint(graphics, cellDrawX, cellDrawY);
                }
                if (cellValue >= 2) {
                    Piece.markSprite.setFrame(cellValue - 2);
                    Piece.markSprite.paint(graphics, cellDrawX, cellDrawY);
                }
                int cellSize = Board.fontHeight();
                graphics.setColor(9810650);
                graphics.fillRect((row + 1) * 128 / 3 - cellSize, barHeight + (col + 1) * (160 - 2 * barHeight - 5) / 3 - cellSize, cellSize, cellSize);
                Board.drawNumber(graphics, 3 * col + row + 1, (row + 1) * 128 / 3 - 1, barHeight + (col + 1) * (160 - 2 * barHeight - 5) / 3 - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setClip(0, 0, 128, 160);
            }
        }
    }

    /**
     * Scans all nine cells from a random start with wrap-around; -1 when none is empty.
     */
    private static int findFreeCell() {
        int abs = Math.abs(Board.random.nextInt() % 9);
        for (int i = 0; i < 9; ++i) {
            int cell = (abs + i) % 9;
            int col = cell / 3;
            int row = cell % 3;
            if (Piece.boardGrid[row][col] == 0) {
                return cell;
            }
        }
        return -1;
    }

    /**
     * After 7 other-kind entries the target kind is forced. Otherwise kinds 0 to 7 are tried from
     * a random start, skipping kinds already live and skipping the target kind while 2 target
     * entries exist; -1 when none fits.
     */
    private static int pickMoleType() {
        if (Piece.otherHits >= 7) {
            return Piece.targetType;
        }
        int start = Piece.randomRange(0, 8);
        for (int i = 0; i < 8; ++i) {
            int free = 1;
            int abs = Math.abs((start + i) % 8);
            for (int k = 0; k < Piece.slotCount; ++k) {
                if (2 + abs == Math.abs(Piece.slotData[k][0])) {
                    free = 0;
                }
            }
            if ((abs != Piece.targetType || Piece.targetHits < 2) && free != 0) {
                return abs;
            }
        }
        return -1;
    }

    private static void drawMoleSprite(Graphics graphics) {
        if (Piece.moleSprite.isActive()) {
            Piece.moleSprite.paint(graphics, 21 + Piece.moleCol * 43, 4 * Board.fontHeight() / 3 + 26 + Piece.moleRow * ((160 - 4 * Board.fontHeight()) / 3));
        }
    }

    /**
     * Writes count digits right to left; a negative remainder is shifted by 10, so -3 with two
     * digits writes 07.
     */
    private static void writeDigits(byte[] buffer, int offset, int count, int value) {
        for (int d = 0; d < count; ++d) {
            int digit = value % 10;
            int index = digit < 0 ? digit + 10 : digit;
            buffer[offset + count - d - 1] = Piece.digitChars[index];
            value /= 10;
        }
    }

    /**
     * The same shared buffer is returned on every call.
     */
    private static byte[] formatTime(int value) {
        int last = Piece.timeText.length - 1;
        Piece.writeDigits(Piece.timeText, last - 1, 2, value);
        return Piece.timeText;
    }

    public static void loadAssetsForGame() {
        Piece.loadAssets();
        Piece.loadChoiceSprite();
    }

    public static void unloadAssetsForGame() {
        Piece.unloadAssets();
        Piece.unloadChoiceSprite();
    }

    /**
     * Sets Board.state 11; on the first launch of each game, after one zero-time update, opens its
     * intro dialog with the text pair at index * 2.
     */
    public static void startMiniGame(int index) {
        Piece.miniGame = (byte)index;
        switch (index) {
            case 2: {
                Piece.isMainGame = false;
                Piece.initBallGame();
                System.out.println("MgLaunch MG_LAUNCHER");
                Board.loadMusic("/Mini_games");
                Board.playMusic();
                break;
            }
            case 1: {
                Piece.isMainGame = false;
                Piece.startRound();
                System.out.println("MgLaunch MG_SHIFUMI");
                break;
            }
            case 0: {
                Piece.isMainGame = true;
                Piece.initMoles();
                System.out.println("MgLaunch MG_TAQUETMASTER");
                break;
            }
            case 3: {
                Piece.isMainGame = false;
                Piece.initMoleGame();
                Piece.resetMoleGame();
                System.out.println("MgLaunch MG_MOLE");
                Board.loadMusic("/Mini_games");
                Board.playMusic();
                break;
            }
        }
        Board.clearKeys();
        Board.state = 11;
        if (!Board.miniGameIntroShown[index]) {
            Board.miniGameIntroShown[index] = true;
            int introIndex = index * 2;
            Piece.updateMiniGame(0L);
            Board.openDialog(9, Board.miniGameIntros[introIndex], Board.miniGameIntros[introIndex + 1], false);
        }
    }

    /**
     * Returns to Board.state 6, reports the score and turns it into stat deltas for party members
     * 0 and 1. Game 2: score 3 gives 7 (dotOffsets[3]) for member 0 and -2 for member 1. Game 3:
     * below 5 gives -5 and -2, 5 to 8 gives -4 and 0, above 8 uses tier (score - 9) / 3 + 2, e.g.
     * 12 gives tier 3, -2 and 7.
     */
    private static void endMiniGame() {
        Board.state = 6;
        Board.reportScore(Piece.miniGame, Piece.score);
        byte secondDelta = 0;
        byte firstDelta = 0;
        switch (Piece.miniGame) {
            case 0: {
                Board.stopMusic();
                Piece.hideGameIcons();
                Board.restoreScene();
                Piece.hideBackIcon();
                // Ranks 0 and 1 lower member 1 by 4 - rank; rank 2 lowers member 0 by 2; higher
                // ranks lower member 1 by 2.
                if (Board.miniGameRank < 2) {
                    firstDelta = 0;
                    secondDelta = (byte)(Board.miniGameRank - 4);
                } else if (Board.miniGameRank == 2) {
                    firstDelta = -2;
                } else {
                    secondDelta = -2;
                }
                Piece.applyScores(new byte[]{firstDelta, secondDelta});
                break;
            }
            case 1: {
                Board.stopMusic();
                Piece.resetRoundTimer();
                Board.restoreScene();
                // Ranks 0 and 1 lower member 0 by 3 - rank; rank 2 lowers member 1 by 1; higher
                // ranks lower member 0 by 1.
                if (Board.miniGameRank < 2) {
                    firstDelta = (byte)(Board.miniGameRank - 3);
                } else if (Board.miniGameRank == 2) {
                    secondDelta = -1;
                } else {
                    firstDelta = -1;
                }
                Piece.applyScores(new byte[]{firstDelta, secondDelta});
                break;
            }
            case 2: {
                Board.stopMusic();
                Piece.exitBallGame();
                byte second = (byte)(Piece.score - 5);
                byte first = Piece.dotOffsets[Piece.score];
                Piece.applyScores(new byte[]{first, second});
                Board.runScript(25);
                break;
            }
            case 3: {
                Board.stopMusic();
                Piece.stopGame();
                Piece.exitMoleGame();
                Board.clearKeys();
                byte first;
                if (Piece.score < 5) {
                    secondDelta = Piece.dotOffsets[0];
                    first = -5;
                } else if (Piece.score > 8) {
                    byte tier = (byte)((Piece.score - 9) / 3 + 2);
                    secondDelta = Piece.dotOffsets[tier];
                    first = (byte)(tier - 5);
                } else {
                    first = -4;
                }
                Piece.applyScores(new byte[]{first, secondDelta});
                Board.runScript(25);
                break;
            }
        }
        Piece.resetAll();
        Board.invalidateAll();
    }

    /**
     * Game 0 also advances the map background and HUD effects with zero time each frame.
     */
    public static void updateMiniGame(long elapsed) {
        switch (Piece.miniGame) {
            case 1: {
                Piece.updateRound((int)elapsed);
                break;
            }
            case 0: {
                Board.updateBackground(0L);
                Piece.updateEffects(0L);
                if (elapsed != 0L) {
                    Piece.updateMoles(elapsed);
                    break;
                }
                break;
            }
            case 2: {
                Piece.updateBall((int)elapsed);
                break;
            }
            case 3: {
                Piece.updateMoleGame((int)elapsed);
                Piece.showBackIcon();
                break;
            }
        }
    }

    public static void drawMiniGame(Graphics graphics) {
        switch (Piece.miniGame) {
            case 1: {
                Piece.drawShifumi(graphics);
                break;
            }
            case 0: {
                Board.paintScene(graphics);
                Piece.drawMoles(graphics);
                break;
            }
            case 2: {
                Piece.drawBallScene(graphics);
                break;
            }
            case 3: {
                Piece.drawMoleScene(graphics);
                break;
            }
        }
    }

    /**
     * Returns min to max - 1, e.g. (5, 9) gives 5 to 8.
     */
    private static int randomRange(int min, int max) {
        return min + Math.abs(Board.random.nextInt() % (max - min));
    }

    /**
     * Draws one HUD item: 1 to 4 are corner icons, 5 the clock panel, 6 the info panel, 16 and 17
     * the stat bars. The blinkOn flags hide items during blink phases.
     */
    private static void drawHudItem(Graphics graphics, short item) {
        graphics.setClip(0, 0, 128, 160);
        switch (item) {
            case 1: {
                if (Piece.blinkOnC) {
                    Piece.iconSprite.setFrame(1);
                    Piece.iconSprite.paint(graphics, 125, 157);
                    return;
                }
                return;
            }
            case 2: {
                if (Piece.blinkOnD) {
                    Piece.iconSprite.setFrame(0);
                    Piece.iconSprite.paint(graphics, 1, 157);
                    return;
                }
                return;
            }
            case 3: {
                // In the main map the confirm icon gives way while blinkD blinks the left icon in
                // the same corner.
                if (Piece.blinkOnE && (!Piece.isMainGame || !blinkD)) {
                    Piece.iconSprite.setFrame(2);
                    Piece.iconSprite.paint(graphics, 1, 157);
                    return;
                }
                return;
            }
            case 4: {
                Piece.iconSprite.setFrame(3);
                Piece.iconSprite.paint(graphics, 125, 157);
                return;
            }
            case 5: {
                // This text only sizes the box.
                byte[] text = Piece.formatClockPair(0, 0);
                int secondsLeft = Board.countdownSeconds();
                if (secondsLeft > 0 && secondsLeft < 540) {
                    text = Piece.formatClockPair(0, 0);
                }
                int textWidth = Board.bytesWidth(text);
                int textHeight = Board.fontHeight();
                int boxWidth = textWidth + 4 + 3 + 3;
                int boxHeight = textHeight + 4 + 5 + 5;
                int boxRight;
                byte[] textOut;
                int textX;
                // With a countdown running the box shows the clock icon and the countdown as
                // minutes and seconds; otherwise the time of day from clockMinutes, e.g. 830 gives
                // 01:50PM.
                if (secondsLeft > 0 && Piece.blinkOnA || Piece.blinkA && Piece.blinkOnA) {
                    Board.clockIcons.setFrame(4);
                    boxRight = boxWidth + (Board.clockIcons.bounds[2] + 2);
                    Piece.drawPanelBox(graphics, 1, 1, boxRight, boxHeight);
                    Board.clockIcons.paint(graphics, 6 + Board.clockIcons.bounds[2] / 2 + 1, 1 + boxHeight / 2 + 1);
                    textOut = Piece.formatClock(secondsLeft);
                    textX = 8 + Board.clockIcons.bounds[2];
                } else {
                    if ((secondsLeft != 0 || !Piece.blinkOnA) && (!Piece.blinkA || !Piece.blinkOnA)) {
                        return;
                    }
                    int hours = Board.clockMinutes / 60;
                    byte[] formatted = Piece.formatAmPm(0, hours, Board.clockMinutes - hours * 60);
                    boxRight = Board.bytesWidth(Piece.formatClockPair(0, 0)) + 10 + 4 + 3 + 3;
                    boxHeight = textHeight + 4 + 5 + 5;
                    Piece.drawPanelBox(graphics, 1, 1, boxRight, boxHeight);
                    textOut = formatted;
                    textX = 6;
                }
                Board.drawBytes(graphics, textOut, textX, 8, Graphics.TOP | Graphics.LEFT);
                Board.repaintArea(1, 1, boxRight + 1, boxHeight + 1);
                return;
            }
            case 6: {
                int scoreValue = 0;
                int rowHeight = Board.lineHeight + 4 + 5 + 5;
                // Shown while a piece is selected, or for the player at 50 while blinkB is set.
                // Scripted pieces show their mark, name and, with Board.showPercent, a percentage;
                // others show their label text.
                if (Piece.selectedIndex >= 0 && Piece.blinkOnB || Piece.blinkB && Piece.blinkOnB) {
                    Piece shown = Piece.blinkB ? Board.player : (Piece.selectedScripted ? Board.pieceAt(Piece.selectedIndex) : null);
                    int itemWidth;
                    if (!Piece.selectedScripted && !Piece.blinkB) {
                        itemWidth = Board.textWidth(Piece.selectedLabel);
                    } else {
                        scoreValue = Piece.percentOf(shown.stats);
                        if (Piece.blinkB) {
                            scoreValue = 50;
                        }
                        Piece.markSprite.setFrame(shown.rank);
                        itemWidth = !Board.showPercent && !Piece.blinkB ? Piece.markSprite.bounds[2] + Board.textWidth(shown.getNameText()) + 3 : Piece.markSprite.bounds[2] + Board.textWidth(shown.getNameText()) + 4 + Board.bytesWidth(Piece.formatNumber(scoreValue));
                    }
                    int boxWidth = itemWidth + 4 + 3 + 3;
                    // Remembers the largest panel so drawScoreBox can clear it later; the drawn
                    // size then shrinks with fadePercent.
                    Piece.panelMaxWidth = Math.max(Piece.panelMaxWidth, 1 + boxWidth);
                    Piece.panelMaxHeight = Math.max(Piece.panelMaxHeight, 1 + rowHeight);
                    if (!Piece.blinkB) {
                        boxWidth = boxWidth * Piece.fadePercent / 100;
                        rowHeight = rowHeight * Piece.fadePercent / 100;
                    }
                    Piece.drawPanelBox(graphics, 126 - boxWidth, 1, boxWidth, rowHeight - 1);
                    if (Piece.selectedScripted && Piece.fadePercent == 100 || Piece.blinkB) {
                        short[] markBounds = Piece.markSprite.bounds;
                        Piece.markSprite.paint(graphics, 132 + markBounds[2] / 2 - boxWidth, 1 + rowHeight / 2);
                        Board.drawString(graphics, Board.getText(shown.getNameText()), 134 - boxWidth + markBounds[2], 8);
                        if (Board.showPercent || Piece.blinkB) {
                            Board.drawBytesAt(graphics, Piece.formatNumber(scoreValue), 135 - boxWidth + Board.textWidth(shown.getNameText()) + markBounds[2], 8);
                        }
                    }
                    if (!Piece.selectedScripted && Piece.fadePercent == 100 && !Piece.blinkB && Piece.selectedLabel >= 0) {
                        Board.drawText(graphics, Piece.selectedLabel, 121 - itemWidth, 8, 0);
                    }
                }
                Piece.drawScoreBox((short)6);
                return;
            }
            case 16:
            case 17: {
                // Item 16 is member 0 and 17 member 1; blinkG forces member 0 on the fixed bottom
                // row.
                int bar = item - 16;
                if (Piece.blinkG) {
                    bar = 0;
                }
                if (bar < Board.partySize && Piece.blinkOnG || Piece.blinkG && Piece.blinkOnG) {
                    // Each bar row is 9 px. barsSlide slides the bars on screen from the bottom
                    // (0) to their resting position (100).
                    int top = 160 - (151 - (Board.partySize - 1) * 9);
                    // Resting example with two members: bar 0 sits at y 142 and bar 1 at 151; at
                    // barsSlide 0 both fall below 160 and are not drawn.
                    int valueWidth = Board.bytesWidth(Board.toBytes("000"));
                    if (Board.partyPresent[bar] || Piece.blinkG) {
                        int barTop = top * (100 - Piece.barsSlide) / 100;
                        int rowOffset = 0;
                        if (Board.partyPresent[1]) {
                            rowOffset = 1 - bar;
                        }
                        int barY = barTop + 1 + 150 - rowOffset * 9;
                        if (Piece.blinkG) {
                            barY = 150;
                        }
                        if (barY < 160) {
                            graphics.setColor(Board.colors[7 + 3 * bar]);
                            graphics.fillRect(22, barY + 1, 64, 6);
                            graphics.setColor(Board.colors[9 + 3 * bar]);
                            graphics.drawRect(21, barY, 65, 7);
                            // fill is the current bar percentage; the bar is fill * 65 / 100 wide,
                            // e.g. 40 gives 26 px.
                            int fill = Piece.barPercent(bar);
                            graphics.setColor(Board.colors[8 + 3 * bar]);
                            graphics.fillRect(22, barY + 1, fill * 65 / 100 - 1, 6);
                            graphics.setColor(Board.colors[16 + 2 * bar]);
                            graphics.fillRect(22, barY + 5, fill * 65 / 100 - 1, 2);
                            graphics.setColor(Board.colors[17 + 2 * bar]);
                            graphics.fillRect(21 + fill * 65 / 100, barY + 1, 1, 6);
                            graphics.setColor(Board.colors[8 + 3 * bar]);
                            graphics.fillRect(88, barY, valueWidth, 8);
                            graphics.setColor(Board.colors[7 + 3 * bar]);
                            graphics.fillRect(24, barY + 2, fill * 65 / 100 - 3, 1);
                            int textH = Board.fontHeight();
                            int fillWidth = Board.bytesWidth(Board.toBytes(String.valueOf(fill)));
                            Board.drawNumberAt(graphics, fill, 88 + valueWidth / 2 - fillWidth / 2, barY + 3 - textH / 2 - 2);
                        }
                        Board.repaintArea(21, barTop, 66 + valueWidth + 1, 160 - barTop);
                    }
                }
                return;
            }
        }
    }

    /**
     * Stat bars, clock, info panel and corner icons 1 and 2 are drawn only on the main map; the
     * confirm and back icons in every mode.
     */
    public static void drawHud(Graphics graphics) {
        if (Piece.active) {
            if (Piece.isMainGame) {
                if (!Board.barsHidden || Piece.blinkG) {
                    Piece.drawHudItem(graphics, (short)16);
                    Piece.drawHudItem(graphics, (short)17);
                }
                if (Piece.warningVisible) {
                    Piece.drawHudItem(graphics, (short)5);
                }
                if (Piece.showAction || Piece.blinkB) {
                    Piece.drawHudItem(graphics, (short)6);
                }
                if (Piece.leftIconShown || Piece.blinkD) {
                    Piece.drawHudItem(graphics, (short)2);
                }
                if (Piece.quitIconShown || Piece.blinkC) {
                    Piece.drawHudItem(graphics, (short)1);
                }
            }
            if (Piece.confirmIconShown || Piece.blinkE) {
                Piece.drawHudItem(graphics, (short)3);
            }
            if (Piece.backIconShown) {
                Piece.drawHudItem(graphics, (short)4);
            }
        }
    }

    /**
     * Draws a framed box and leaves the clip set to it, so callers reset the clip before drawing
     * elsewhere. Boxes under 4 px on either side are skipped.
     */
    public static final void drawPanelBox(Graphics graphics, int x, int y, int w, int h) {
        if (w < 4 || h < 4) {
            return;
        }
        graphics.setClip(x, y, w, h);
        graphics.setColor(Board.colors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(Board.colors[1]);
        graphics.fillRect(x + 1, y, w - 1, 2);
        graphics.fillRect(x + 1, y + h - 2, w - 1, 2);
        graphics.fillRect(x, y + 1, 2, h - 1);
        graphics.fillRect(x + w - 2, y + 1, 2, h - 1);
        graphics.setColor(Board.colors[0]);
        graphics.fillRect(x, y, 2, 2);
        graphics.fillRect(x, y + h - 2, 2, 2);
        graphics.fillRect(x + w - 2, y, 2, 2);
        graphics.fillRect(x + w - 2, y + h - 2, 2, 2);
        graphics.setColor(Board.colors[22]);
        graphics.fillRect(x + 2, y, 2, 2);
        graphics.fillRect(x, y + 2, 2, 2);
        graphics.fillRect(x + 2, y + h - 2, 2, 2);
        graphics.fillRect(x + w - 4, y + h - 2, 2, 2);
        graphics.fillRect(x, y + h - 4, 2, 2);
        graphics.fillRect(x + w - 2, y + h - 4, 2, 2);
        graphics.fillRect(x + w - 4, y, 2, 2);
        graphics.fillRect(x + w - 2, y + 2, 2, 2);
    }

    /**
     * Returns a shared "N%" buffer: 7 gives "7%", 42 gives "42%", and 100 or more gives "100%".
     */
    private static byte[] formatNumber(int value) {
        int digits;
        if (value <= 9) {
            digits = 1;
            Piece.digitBuffer[0][0] = Piece.digitChars[value];
        } else if (value <= 99) {
            digits = 2;
            Piece.digitBuffer[1][0] = Piece.digitChars[value / 10];
            Piece.digitBuffer[1][1] = Piece.digitChars[value - 10 * (value / 10)];
        } else {
            digits = 3;
        }
        return Piece.digitBuffer[digits - 1];
    }

    /**
     * Seconds as minutes and seconds, e.g. 125 gives 02:05.
     */
    public static byte[] formatClock(int seconds) {
        int minutes = seconds / 60;
        return Piece.formatClockPair(minutes, seconds - minutes * 60);
    }

    /**
     * Fills the "HH:MM" template; a first value above 100 switches to "HHH:MM" with a leading
     * hundreds digit.
     */
    private static byte[] formatClockPair(int hours, int minutes) {
        byte[] text = Piece.timeFormats[2];
        int offset = 0;
        if (hours > 100) {
            text = Piece.timeFormats[1];
            text[0] = Piece.digitChars[hours / 100];
            hours %= 100;
            ++offset;
        }
        text[offset + 0] = Piece.digitChars[hours / 10];
        text[offset + 1] = Piece.digitChars[hours - 10 * (hours / 10)];
        text[offset + 3] = Piece.digitChars[minutes / 10];
        text[offset + 4] = Piece.digitChars[minutes - 10 * (minutes / 10)];
        return text;
    }

    /**
     * With flag 0 fills "99:99AM" in 12-hour form: hour 13 becomes 01 PM, 12 stays 12 PM, 0 stays
     * 00 AM.
     */
    public static byte[] formatAmPm(int flag, int hour, int minute) {
        byte[] text = Piece.timeFormats[flag != 0 ? 1 : 0];
        int base = flag != 0 ? 3 : 0;
        int isAm = hour < 12 ? 1 : 0;
        if (isAm == 0 && hour != 12) {
            hour -= 12;
        }
        text[base + 0] = Piece.digitChars[hour / 10];
        text[base + 1] = Piece.digitChars[hour - 10 * (hour / 10)];
        text[base + 2] = Piece.digitChars[10];
        text[base + 3] = Piece.digitChars[minute / 10];
        text[base + 4] = Piece.digitChars[minute - 10 * (minute / 10)];
        if (flag != 0) {
            text[0] = Piece.digitChars[flag / 10];
            text[1] = Piece.digitChars[flag - 10 * (flag / 10)];
        } else {
            text[5] = Piece.digitChars[isAm != 0 ? 11 : 13];
            text[6] = Piece.digitChars[12];
        }
        return text;
    }

    /**
     * Pushes the icon visibility as bits: 2 quit, 4 left, 8 confirm, 16 back, 32 warning, 64
     * action; popInputState restores them in reverse order.
     */
    public static void updateInputFlags() {
        int flags = 0;
        if (Piece.confirmIconShown) {
            flags = 8;
        }
        if (Piece.backIconShown) {
            flags |= 0x10;
        }
        if (Piece.quitIconShown) {
            flags |= 2;
        }
        if (Piece.leftIconShown) {
            flags |= 4;
        }
        if (Piece.warningVisible) {
            flags |= 0x20;
        }
        if (Piece.showAction) {
            flags |= 0x40;
        }
        Piece.stateStack[Piece.stackTop++] = flags;
    }

    public static void popInputState() {
        // An empty stack restores everything hidden.
        int flags = Piece.stackTop == 0 ? 0 : Piece.stateStack[--Piece.stackTop];
        Piece.confirmIconShown = (flags & 8) != 0;
        Piece.backIconShown = (flags & 0x10) != 0;
        Piece.quitIconShown = (flags & 2) != 0;
        Piece.leftIconShown = (flags & 4) != 0;
        Piece.warningVisible = (flags & 0x20) != 0;
        Piece.showAction = (flags & 0x40) != 0;
    }

    public static void clearInputs() {
        Piece.confirmIconShown = false;
        Piece.backIconShown = false;
        Piece.quitIconShown = false;
        Piece.leftIconShown = false;
        Piece.warningVisible = false;
        Piece.showAction = false;
        Piece.resetBlinks();
    }

    /**
     * Clearing every blink flag and then calling updateBlinks makes every blinkOn flag true.
     */
    public static void resetBlinks() {
        Piece.setBlinkC(false);
        Piece.setBlinkD(false);
        Piece.setBlinkE(false);
        Piece.setBlinkF(false);
        Piece.setBlinkA(false);
        Piece.setBlinkB(false);
        Piece.setBlinkG(false);
        Piece.updateBlinks(1000L);
        Piece.blinkF = false;
        Piece.blinkOnF = true;
    }

    /**
     * Nothing runs in Board.state 7 or 8, and the bar and fade effects run only in state 6, where
     * a finished fade restarts from 0.
     */
    public static void updateEffects(long elapsed) {
        if (Board.state == 8 || Board.state == 7) {
            return;
        }
        Piece.updateBlinks(elapsed);
        if (Board.state == 6) {
            if (Piece.barsTimer >= 0) {
                Piece.updateEffect((byte)-127, elapsed);
            } else {
                Piece.barsSlide = 0;
            }
            Piece.updateEffect((byte)-125, elapsed);
            if (Piece.fadeTimer < 0) {
                Piece.startEffect((byte)-125);
            }
            Piece.updateEffect((byte)-126, 0L);
        }
    }

    /**
     * Items 2 and 3 share the lower left corner and items 1 and 4 the lower right, so setting one
     * clears its partner first. Hiding repaints the item's area.
     */
    private static void setInputFlag(short item, boolean value) {
        switch (item) {
            case 2:
            case 3: {
                Piece.confirmIconShown = false;
                Piece.leftIconShown = false;
                if (item == 3) {
                    Piece.confirmIconShown = value;
                    break;
                }
                Piece.leftIconShown = value;
                break;
            }
            case 1:
            case 4: {
                Piece.quitIconShown = false;
                Piece.backIconShown = false;
                if (item == 4) {
                    Piece.backIconShown = value;
                    break;
                }
                Piece.quitIconShown = value;
                break;
            }
            case 5: {
                Piece.warningVisible = value;
                break;
            }
            case 6: {
                Piece.showAction = value;
                break;
            }
        }
        if (!value) {
            Piece.drawScoreBox(item);
        }
    }

    /**
     * Subtracting 400 instead of zeroing keeps the rhythm steady when frame times vary.
     */
    private static void updateBlinks(long elapsed) {
        if (Piece.blinkA) {
            Piece.blinkTimerA += elapsed;
            if (Piece.blinkTimerA >= 400L) {
                Piece.blinkTimerA -= 400L;
                Piece.blinkOnA = !Piece.blinkOnA;
            }
        } else {
            Piece.blinkOnA = true;
        }
        if (Piece.blinkB) {
            Piece.blinkTimerB += elapsed;
            if (Piece.blinkTimerB >= 400L) {
                Piece.blinkTimerB -= 400L;
                Piece.blinkOnB = !Piece.blinkOnB;
            }
        } else {
            Piece.blinkOnB = true;
        }
        if (Piece.blinkC) {
            Piece.blinkTimerC += elapsed;
            if (Piece.blinkTimerC >= 400L) {
                Piece.blinkTimerC -= 400L;
                Piece.blinkOnC = !Piece.blinkOnC;
            }
        } else {
            Piece.blinkOnC = true;
        }
        if (Piece.blinkD) {
            Piece.blinkTimerD += elapsed;
            if (Piece.blinkTimerD >= 400L) {
                Piece.blinkTimerD -= 400L;
                Piece.blinkOnD = !Piece.blinkOnD;
            }
        } else {
            Piece.blinkOnD = true;
        }
        if (Piece.blinkE) {
            Piece.blinkTimerE += elapsed;
            if (Piece.blinkTimerE >= 400L) {
                Piece.blinkTimerE -= 400L;
                Piece.blinkOnE = !Piece.blinkOnE;
            }
        } else {
            Piece.blinkOnE = true;
        }
        if (Piece.blinkF) {
            Piece.blinkTimerF += elapsed;
            if (Piece.blinkTimerF >= 400L) {
                Piece.blinkTimerF -= 400L;
                Piece.blinkOnF = !Piece.blinkOnF;
            }
        } else {
            Piece.blinkOnF = true;
        }
        if (Piece.blinkG) {
            Piece.blinkTimerG += elapsed;
            if (Piece.blinkTimerG >= 400L) {
                Piece.blinkTimerG -= 400L;
                Piece.blinkOnG = !Piece.blinkOnG;
            }
        } else {
            Piece.blinkOnG = true;
        }
    }

    /**
     * Repaints the area an item uses, only on the main map; the corner icons use fixed 20 by 22
     * boxes.
     */
    private static void drawScoreBox(short item) {
        if (!Piece.isMainGame) {
            return;
        }
        int x;
        int y;
        int w;
        int h;
        switch (item) {
            case 6: {
                x = 126 - Piece.panelMaxWidth;
                y = 1;
                w = Piece.panelMaxWidth;
                h = Piece.panelMaxHeight;
                break;
            }
            case 2:
            case 3: {
                x = 1;
                y = 135;
                w = 20;
                h = 22;
                break;
            }
            case 1:
            case 4: {
                x = 105;
                y = 135;
                w = 20;
                h = 22;
                break;
            }
            default: {
                return;
            }
        }
        Board.repaintArea(x, y, w, h);
    }

    /**
     * -127 starts the stat bar effect, -126 resets the warning timers, -125 restarts the info
     * panel fade.
     */
    public static void startEffect(byte kind) {
        switch (kind) {
            case -127: {
                Piece.barsChange = 0;
                // barsChange is the largest pending change as a percent of its range, e.g. range 0
                // to 200 with 50 to go gives 25, which later means a 6250 ms hold.
                for (int i = 0; i < Board.partyCount; ++i) {
                    if (!Board.partyPresent[i]) continue;
                    int[] bar = Piece.barData[i];
                    int start = bar[1];
                    int end = bar[2];
                    int current = bar[3];
                    int diff = bar[0] - current;
                    int max = Math.max(1, end - start);
                    Piece.barsChange = Math.max(Piece.barsChange, Math.abs(diff) * 100 / max);
                }
                // With nothing to animate the effect is cancelled and the bar area repainted at
                // once.
                if (Piece.barsChange != 0) break;
                Piece.barsTimer = -1;
                int top = 160 - (151 - (Board.partySize - 1) * 9);
                Board.repaintArea(21, top, 66 + Board.bytesWidth(Board.toBytes("000")), 160 - top);
                Board.updateScreen(0L);
                Board.repaintNow();
                break;
            }
            case -126: {
                Piece.pendingTimer = 0;
                Piece.hintTimer = 800;
                break;
            }
            case -125: {
                Piece.fadePercent = 0;
                Piece.fadeTimer = 0;
            }
        }
    }

    /**
     * 1000000199 is exactly the appear plus hold length, so the next update moves into the 2000 ms
     * fade-out.
     */
    private static void resetFade(byte kind) {
        switch (kind) {
            case -125: {
                Piece.fadeTimer = 1000000199;
                break;
            }
        }
    }

    // Each effect runs in three timed phases: appear, hold, disappear.
    private static void updateEffect(byte kind, long elapsed) {
        switch (kind) {
            case -127: {
                if (Piece.barsTimer >= 0) {
                    Piece.barsTimer += (int)elapsed;
                    // The hold lasts 250 ms per percent of barsChange. Phase 0, past the end,
                    // resets and stops; phase 3 copies each target into the current value.
                    int phaseIndex = Piece.phaseOf(Piece.barsTimer, 800, 25000 * Piece.barsChange / 100, 800);
                    int progress = Piece.phaseProgress(Piece.barsTimer, 800, 25000 * Piece.barsChange / 100, 800);
                    switch (phaseIndex) {
                        case 0: {
                            Piece.barsSlide = 0;
                            Piece.barsFill = 100;
                            Piece.barsTimer = -1;
                            break;
                        }
                        case 1: {
                            Piece.barsSlide = progress;
                            Piece.barsFill = 0;
                            break;
                        }
                        case 2: {
                            Piece.barsSlide = 100;
                            Piece.barsFill = progress;
                            break;
                        }
                        case 3: {
                            Piece.barsSlide = 100 - progress;
                            Piece.barsFill = 100;
                            for (int idx = 0; idx < Board.partyCount; ++idx) {
                                if (!Board.partyPresent[idx]) continue;
                                Piece.barData[idx][3] = Piece.barData[idx][0];
                            }
                        }
                    }
                    int top = 160 - (151 - (Board.partySize - 1) * 9);
                    Board.repaintArea(21, top, 67 + Board.bytesWidth(Board.toBytes("000")), 160 - top);
                    Board.updateScreen(0L);
                    Board.repaintNow();
                }
                break;
            }
            case -126: {
                // The warning shows inside the intro window plus 1500 ms, during the first 5000
                // ms, after 535000 ms, or while a countdown runs.
                Piece.warningVisible = Piece.pendingTimer >= Piece.introStart && Piece.pendingTimer < Piece.introStart + Piece.introLength + 1500;
                Piece.warningVisible = Piece.warningVisible || Piece.pendingTimer < 5000;
                Piece.warningVisible = Piece.warningVisible || Piece.pendingTimer > 535000;
                if (Board.countdownSeconds() != 0) {
                    Piece.warningVisible = true;
                }
                break;
            }
            case -125: {
                if (Piece.fadeTimer >= 0) {
                    Piece.fadeTimer += (int)elapsed;
                }
                // Appear 200 ms, hold practically without end, disappear 2000 ms; appear and hold
                // change fadePercent only while something is selected.
                int phaseIndex = Piece.phaseOf(Piece.fadeTimer, 200, 999999999, 2000);
                int progress = Piece.phaseProgress(Piece.fadeTimer, 200, 999999999, 2000);
                int fade;
                switch (phaseIndex) {
                    case 0: {
                        Piece.fadeTimer = -1;
                        fade = 0;
                        break;
                    }
                    case 1: {
                        if (Piece.selectedIndex != -1) {
                            fade = progress;
                            break;
                        }
                        return;
                    }
                    case 2: {
                        if (Piece.selectedIndex != -1) {
                            fade = 100;
                            break;
                        }
                        return;
                    }
                    case 3: {
                        Piece.fadePercent = 100 - progress;
                        Piece.drawScoreBox((short)6);
                        return;
                    }
                    default: {
                        return;
                    }
                }
                Piece.fadePercent = fade;
                break;
            }
        }
    }

    /**
     * Returns 1, 2 or 3 for the phase the value falls in, and 0 for negative values or values past
     * the end.
     */
    private static int phaseOf(int value, int first, int second, int third) {
        if (value < 0) {
            return 0;
        }
        if (value <= first) {
            return 1;
        }
        if (value <= first + second) {
            return 2;
        }
        if (value <= first + second + third) {
            return 3;
        }
        return 0;
    }

    /**
     * Percentage through the current phase, e.g. 1000 with phases 800, 6250 and 800 gives (1000 -
     * 800) * 100 / 6250 = 3.
     */
    private static int phaseProgress(int value, int first, int second, int third) {
        if (value < 0) {
            return 0;
        }
        if (value <= first) {
            return value * 100 / first;
        }
        if (value <= first + second) {
            return (value - first) * 100 / second;
        }
        if (value <= first + second + third) {
            return (value - first - second) * 100 / third;
        }
        return 100;
    }

    /**
     * Current bar percentage, moved toward the target by barsFill% and kept between the old and
     * new values. A zero-width range is treated as 100.
     */
    public static int barPercent(int index) {
        int[] entry = Piece.barData[index];
        int start = entry[1];
        int end = entry[2];
        int current = entry[3];
        int target = entry[0];
        int diff = target - current;
        int offset = Piece.barsFill * diff / 100;
        int span = end - start;
        if (span == 0) {
            span = 100;
        }
        // Example: range 0 to 200, current 50, target 100, barsFill 50: offset 25, pos 25 + 25 =
        // 50, posA 50, posB 25, so 50.
        int pos = start + (current - start) * 100 / span + offset;
        int posA = (target - start) * 100 / span;
        int posB = (current - start) * 100 / span;
        if (diff >= 0) {
            if (pos > posA) {
                pos = posA;
            }
            if (pos >= posB) {
                return pos;
            }
        } else {
            if (pos < posA) {
                pos = posA;
            }
            if (pos <= posB) {
                return pos;
            }
        }
        pos = posB;
        return pos;
    }

    /**
     * Position of values[0] in its range as 0 to 100, e.g. 150 in 100..300 gives 25.
     */
    private static int percentOf(int[] values) {
        int start = values[1];
        int end = values[2];
        return Math.max(Math.min((values[0] - start) * 100 / (end - start), 100), 0);
    }

    /**
     * deltas[i] applies to party member i. Each present member's stat is clamped to its limits at
     * [3] and [4]; a changed member keeps its current bar percentage as the start and its new stat
     * as the target, and any change starts the bar effect.
     */
    private static void applyScores(byte[] deltas) {
        int changed = 0;
        if (deltas != null) {
            Board.partyCount = 0;
            for (int member = 0; member < Board.partySize; ++member) {
                if (!Board.partyPresent[member]) continue;
                ++Board.partyCount;
                int[] bar = Piece.barData[member];
                int oldValue = Board.partyStats[member][0];
                Board.partyStats[member][0] += deltas[member];
                int newValue = Board.partyStats[member][0];
                if (newValue < Board.partyStats[member][3]) {
                    Board.partyStats[member][0] = Board.partyStats[member][3];
                }
                if (newValue > Board.partyStats[member][4]) {
                    Board.partyStats[member][0] = Board.partyStats[member][4];
                }
                if (oldValue == Board.partyStats[member][0]) continue;
                bar[3] = Piece.barPercent(member);
                if (Piece.barsFill == 0) {
                    Piece.barsFill = 100;
                }
                bar[0] = Board.partyStats[member][0];
                changed = 1;
            }
            if (changed != 0) {
                Piece.startEffect((byte)-127);
                Piece.barsFill = 0;
                // Restarting at 800*barsSlide/100 resumes the slide-in from where the bars
                // already are.
                Piece.barsTimer = 800 * Piece.barsSlide / 100;
                // With the bars hidden and no change to show, the effect is dropped.
                if (Piece.barsSlide == 0 && Piece.barsChange == 0) {
                    Piece.barsTimer = -1;
                    Piece.barsSlide = 0;
                    Piece.barsFill = 0;
                }
                // Board.statsChanged is skipped while Board.statsQuiet is set.
                if (!Board.statsQuiet) {
                    Board.statsChanged();
                }
            }
        }
    }

    private static void showQuitIcon() {
        Piece.setInputFlag((short)1, true);
    }

    public static void hideQuitIcon() {
        Piece.setInputFlag((short)1, false);
    }

    private static void showLeftIcon() {
        Piece.setInputFlag((short)2, true);
    }

    public static void hideLeftIcon() {
        Piece.setInputFlag((short)2, false);
    }

    public static void showConfirmIcon() {
        Piece.setInputFlag((short)3, true);
    }

    public static void hideConfirmIcon() {
        Piece.setInputFlag((short)3, false);
    }

    public static void showBackIcon() {
        Piece.setInputFlag((short)4, true);
    }

    public static void hideBackIcon() {
        Piece.setInputFlag((short)4, false);
    }

    private static void setBlinkA(boolean value) {
        Piece.blinkA = value;
    }

    private static void setBlinkB(boolean value) {
        Piece.blinkB = value;
    }

    private static void setBlinkE(boolean value) {
        Piece.blinkE = value;
    }

    private static void setBlinkF(boolean value) {
        Piece.blinkF = value;
    }

    private static void setBlinkC(boolean value) {
        Piece.blinkC = value;
    }

    private static void setBlinkD(boolean value) {
        Piece.blinkD = value;
    }

    private static void setBlinkG(boolean value) {
        Piece.blinkG = value;
    }

    /**
     * Ids match drawHudItem items: 1, 2 and 3 the corner icons, 5 the clock, 6 the info panel, 16
     * the stat bars; 4 maps to blinkF.
     */
    public static void setFlag(int id, boolean value) {
        switch (id) {
            case 1: {
                Piece.setBlinkC(value);
                break;
            }
            case 2: {
                Piece.setBlinkD(value);
                break;
            }
            case 3: {
                Piece.setBlinkE(value);
                break;
            }
            case 4: {
                Piece.setBlinkF(value);
                break;
            }
            case 5: {
                Piece.setBlinkA(value);
                break;
            }
            case 6: {
                Piece.setBlinkB(value);
                break;
            }
            case 16: {
                Piece.setBlinkG(value);
                break;
            }
        }
    }

    /**
     * Hides the four corner icons; resetAll also hides the panels and parks the bars.
     */
    public static void resetFlags() {
        Piece.hideConfirmIcon();
        Piece.hideBackIcon();
        Piece.hideLeftIcon();
        Piece.hideQuitIcon();
    }

    public static void resetAll() {
        Piece.hideConfirmIcon();
        Piece.hideBackIcon();
        Piece.hideLeftIcon();
        Piece.hideQuitIcon();
        Piece.showAction = false;
        Piece.warningVisible = false;
        Piece.barsSlide = 0;
    }

    /**
     * Selecting a piece after none starts the fade-in and shows the confirm and quit icons;
     * deselecting jumps the fade to its fade-out and shows the quit and left icons. The info panel
     * stays enabled either way.
     */
    public static void selectSlot(int slotIndex) {
        if (slotIndex >= 0) {
            Piece selected = Board.pieceAt(slotIndex);
            Piece.selectedScripted = selected.scripted;
            Piece.selectedLabel = selected.labelText();
            if (Piece.selectedIndex != slotIndex && Piece.selectedIndex == -1) {
                Piece.startEffect((byte)-125);
                Piece.drawScoreBox((short)6);
            }
            Piece.hideLeftIcon();
            Piece.hideBackIcon();
            Piece.showConfirmIcon();
            Piece.showQuitIcon();
        } else {
            Piece.resetFade((byte)-125);
            Piece.hideConfirmIcon();
            Piece.hideBackIcon();
            Piece.showQuitIcon();
            Piece.showLeftIcon();
        }
        Piece.showAction = true;
        Piece.selectedIndex = slotIndex;
    }

    /**
     * Builds the shared digit and time templates that every format method writes into, and selects
     * nothing.
     */
    public static void loadIcons() {
        Board.beginLoading();
        if (Piece.iconSprite == null) {
            Piece.iconSprite = Sprite.create(19);
        }
        if (Piece.markSprite == null) {
            Piece.markSprite = Sprite.create(18);
        }
        Piece.digitChars = Board.toBytes("0123456789:AMP%");
        Piece.digitBuffer = new byte[3][];
        Piece.digitBuffer[0] = Board.toBytes("0%");
        Piece.digitBuffer[1] = Board.toBytes("00%");
        Piece.digitBuffer[2] = Board.toBytes("100%");
        Piece.timeFormats = new byte[3][];
        Piece.timeFormats[0] = Board.toBytes("99:99AM");
        Piece.timeFormats[1] = Board.toBytes("HHH:MM");
        Piece.timeFormats[2] = Board.toBytes("HH:MM");
        short[] palette = { Board.palettes[Board.paletteIndex] };
        Piece.titleImage = Board.loadImage((short)25088, (byte)-1, palette);
        Piece.selectSlot(-1);
        Piece.resetAll();
        Piece.selectedIndex = -1;
    }

    public static void showOverlay() {
        Piece.active = true;
    }

    public static void hideOverlay() {
        Piece.active = false;
    }

    static {
        // Pool of 45 with the argument 5; level starts at 1, the middle of the three per-level
        // entries.
        Piece.piecePool = new SpritePool(new Piece(), 45, 5);
        Piece.level = 1;
        Piece.score = 0;
        Piece.hitsPerLevel = new byte[] { 5, 5, 5 };
        Piece.movingLevels = new byte[] { 1, 1, 0 };
        Piece.riseSpeeds = new int[] { 450, 300, 250 };
        Piece.accelerations = new int[] { 550, 175, 0 };
        Piece.pauseTimes = new int[] { 300, 300, 300 };
        Piece.roundTime = -1;
        Piece.playerChoice = 0;
        Piece.opponentChoice = 0;
        Piece.phaseTimer = -1;
        Piece.swingRight = false;
        Piece.compactLayout = false;
        Piece.selectorX = 2;
        Piece.selectorY = 2;
        Piece.slotLayout = new int[][] { { 1, 1 }, { 0, 3 }, { 0, 4 }, { 0, 3 }, { 1, 1 } };
        Piece.dotOffsets = new byte[] { -2, 0, 5, 7, 10, 12 };
        themeIds = new int[] { 0, 2050, 2049, 2051, 2052 };
        themeCodes = new int[] { 0, 1537, 1544, 1542, 1540 };
        // Four colours per area for five areas; area 0 is all zero.
        themeColors = new int[] { 0, 0, 0, 0, 16746615, 16742246, 16772812, 16768426, 16759671, 16755302, 16772812, 16768426, 11193582, 14540270, 14540270, 13421789, 6724027, 5605563, 6715272, 4482679 };
        Piece.targetType = 2;
        Piece.molesLeft = 20;
        Piece.slotData = new int[9][8];
        Piece.slotCount = 0;
        Piece.introStart = 0;
        Piece.introLength = 0;
        Piece.hintTimer = 0;
        Piece.selectedIndex = -1;
        Piece.selectedLabel = -1;
        Piece.selectedScripted = false;
        Piece.blinkA = false;
        Piece.blinkB = false;
        Piece.blinkC = false;
        Piece.blinkD = false;
        Piece.blinkE = false;
        Piece.blinkF = false;
        Piece.blinkG = false;
        Piece.blinkOnA = true;
        Piece.blinkOnB = true;
        Piece.blinkOnC = true;
        Piece.blinkOnD = true;
        Piece.blinkOnE = true;
        Piece.blinkOnF = true;
        Piece.blinkOnG = true;
        Piece.blinkTimerA = 0L;
        Piece.blinkTimerB = 0L;
        Piece.blinkTimerC = 0L;
        Piece.blinkTimerD = 0L;
        Piece.blinkTimerE = 0L;
        Piece.blinkTimerF = 0L;
        Piece.blinkTimerG = 0L;
        Piece.panelMaxWidth = 0;
        Piece.panelMaxHeight = 0;
        Piece.digitBuffer = null;
        Piece.digitChars = null;
        Piece.timeFormats = null;
        Piece.barsTimer = -1;
        Piece.barsSlide = 0;
        Piece.barsFill = 0;
        Piece.barsChange = 0;
        Piece.pendingTimer = 0;
        Piece.fadeTimer = 0;
        Piece.fadePercent = 0;
        Piece.iconSprite = null;
        Piece.markSprite = null;
        Piece.isMainGame = true;
        Piece.showAction = true;
        Piece.stateStack = new int[8];
        Piece.stackTop = 0;
    }
}
