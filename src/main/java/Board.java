import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas and loop, and the home of the shared game state: the 10 x 10 grid of board
 * slots, the room and its characters, text and drawing helpers, resources, dialogs, scripts and
 * the clock.
 */
public final class Board extends Canvas implements Runnable {
    /**
     * 7 starting, 6 the house scene, 11 a mini-game, 8 paused.
     */
    public static int state = 7;
    public static boolean loadingScreen;
    /**
     * Holds while a dialog is open.
     */
    public static boolean busy;
    public static boolean sceneDirty;
    public static boolean barsHidden;
    public static boolean showPercent = true;
    public static boolean statsQuiet;
    public static int area = 1;
    public static Piece player;
    public static int opponentSlot;
    public static Random random = new Random();
    /**
     * Game codes of the keys pressed since the last tick: 12..20 number keys 1..9, 16 fire, 8
     * right, 9 left, 10 up, 11 down, and the codes the soft keys are set to.
     */
    public static int[] keys = new int[16];
    public static int keyCount;
    public static int lineHeight;
    public static Sprite clockIcons;
    /**
     * The time of day in minutes, from 8:00, one minute per second of play.
     */
    public static int clockMinutes = 480;
    public static short[] palettes = { 0 };
    public static int paletteIndex;
    public static int partySize = 2;
    public static int partyCount;
    public static int[][] partyStats;
    public static boolean[] partyPresent;
    public static boolean[] miniGameIntroShown = new boolean[4];
    /**
     * {title, body} text ids of each mini-game's intro dialog.
     */
    public static int[] miniGameIntros = { 100, 101, 102, 103, 104, 105, 106, 107 };
    public static int miniGameRank;
    public static int[] softKeyBar = { -6, -7 };
    public static int[] moleSoftKeyBar = { -6, -7 };
    public static int[] defaultSoftKeys = { 16, 5 };
    public static int[] launcherSoftKeys = { 16, 5 };
    public static int[] moleSoftKeys = { 0, 5 };
    /**
     * Panel 0, 1 and 22; shifumi bands 0..6; bars 7..12 and 16..19; backdrop and floor 13..15.
     */
    public static int[] colors = { 16774358, 3824544, 7311312, 0, 16769240, 10500666, 13660015, 2109504, 4235504, 16777215, 4202528, 15753280, 16777215, 2760728, 13148272, 11569240, 2125888, 12642559, 12599328, 16765120, 0, 0, 12097640 };

    private static Display display;
    private static Font font;
    private static String[] texts;
    private static boolean running = true;
    private static long lastTick;
    private static int pausedState;
    private static int[] pendingKeys = new int[16];
    private static int pendingCount;
    private static int heldKeys;
    private static int[] softKeys = softKeyBar;
    private static int[] softCodes = defaultSoftKeys;
    private static int loadingProgress;
    private static boolean repaintAsked;
    private static Piece[] pieces = new Piece[64];
    private static short[][] cells = new short[10][10];
    private static Piece[] order = new Piece[0];
    /**
     * The player first, then the room's other characters.
     */
    private static Piece[] characters;
    private static Piece selected;
    private static boolean npcsFrozen;
    private static int viewX;
    private static int viewY = 30;
    private static int dialogTitle;
    private static int dialogBody;
    private static int scriptValue;
    private static byte[] scriptData;
    private static Player music;

    public Board(Display display) {
        Board.display = display;
        // paint always works on a fixed 128 x 160 area.
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }

    public void run() {
        loadTexts();
        Piece.loadResources();
        Piece.loadIcons();
        addLoadingProgress(25);
        Piece.loadAssetsForGame();
        addLoadingProgress(25);
        clockIcons = Sprite.create(19);
        loadRoom();
        addLoadingProgress(25);
        endLoading();
        state = 6;
        Piece.showOverlay();
        lastTick = System.currentTimeMillis();
        while (running) {
            // Paints what the last tick asked for; after shutdown nothing is painted any more.
            repaintNow();
            try {
                // Aims at one tick per 50 ms. A tick that took 35 ms sleeps 15 ms, and a slow one
                // still sleeps 10 ms so the host's thread gets time for keys and painting.
                Thread.sleep(Math.max(10L, 50L - (System.currentTimeMillis() - lastTick)));
            } catch (InterruptedException ex) {
                return;
            }
            long now = System.currentTimeMillis();
            // resumeGame sets lastTick from the host's thread: a tick in the same millisecond still
            // counts, or the keys copied for it would be dropped unread.
            long elapsed = Math.max(1L, now - lastTick);
            lastTick = now;
            // keyPressed fills pendingKeys from the host's thread, so the copy and reset happen
            // under its lock. keys then stays fixed for the whole tick.
            synchronized (pendingKeys) {
                System.arraycopy(pendingKeys, 0, keys, 0, pendingCount);
                keyCount = pendingCount;
                pendingCount = 0;
            }
            updateScreen(elapsed);
            clearKeys();
        }
    }

    private static void loadTexts() {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(Board.class.getResourceAsStream("/txt"), "UTF-8");
            for (int c = reader.read(); c != -1; c = reader.read()) {
                buffer.append((char) c);
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String all = buffer.toString();
        int lines = 1;
        // n newlines give n + 1 texts, and the text id is the line index. A trailing newline adds
        // an empty last text, and a missing or empty resource gives one empty text.
        for (int i = all.indexOf('\n'); i != -1; i = all.indexOf('\n', i + 1)) {
            ++lines;
        }
        texts = new String[lines];
        int start = 0;
        for (int i = 0; i < lines; ++i) {
            int end = all.indexOf('\n', start);
            if (end == -1) {
                end = all.length();
            }
            texts[i] = all.substring(start, end);
            // Skips the newline itself, so no text holds a '\n'.
            start = end + 1;
        }
    }

    /**
     * The room resource lists (type, subType, cellX, cellY) per piece. Characters (type 1) enter
     * through a spawn point instead of their cell.
     */
    private static void loadRoom() {
        Piece.clearTable();
        player = Piece.create(1, 0);
        player.enableInput();
        // Holds the player and up to 31 characters from the room.
        Piece[] found = new Piece[32];
        found[0] = player;
        int count = 1;
        try {
            DataInputStream stream = openResource("/room", area);
            // A leading unsigned byte gives the number of pieces, 0..255, followed by four signed
            // bytes each.
            for (int n = stream.readUnsignedByte(); n > 0; --n) {
                int type = stream.readByte();
                int subType = stream.readByte();
                int x = stream.readByte();
                int y = stream.readByte();
                Piece piece = Piece.create(type, subType);
                if (type == 1) {
                    found[count++] = piece;
                } else {
                    piece.setCell(x, y);
                    // Offsets are in tenths of a cell, so 5,5 puts the object half a cell in on
                    // each axis.
                    piece.setOffset(5, 5);
                }
            }
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        characters = new Piece[count];
        System.arraycopy(found, 0, characters, 0, count);
        for (int i = 0; i < count; ++i) {
            characters[i].stats = new int[] { 50, 0, 100, 0, 100 };
            characters[i].enterAtSpawn(false, -2);
        }
        // The room must list at least one character: characters[1] becomes the opponent and the
        // second party member.
        opponentSlot = characters[1].slot;
        partyStats = new int[][] { player.stats, characters[1].stats };
        partyPresent = new boolean[] { true, true };
        partyCount = partySize;
        Piece.barData = new int[partySize][];
        for (int i = 0; i < partySize; ++i) {
            // Each bar starts as stats 0, 1 and 2, with stat 0 repeated as the fourth entry.
            Piece.barData[i] = new int[] { partyStats[i][0], partyStats[i][1], partyStats[i][2], partyStats[i][0] };
        }
    }

    public void showNotify() {
        invalidateAll();
    }

    public void hideNotify() {
        // Only the house scene and a mini-game pause. pausedState keeps the state to return to,
        // and paint keeps drawing that state under the pause.
        if (state == 6 || state == 11) {
            pausedState = state;
            state = 8;
        }
    }

    /**
     * Leaves the pause; the clock of the loop restarts now, so no time passes for the pause.
     */
    public static void resumeGame() {
        if (state == 8) {
            state = pausedState;
        }
        lastTick = System.currentTimeMillis();
        invalidateAll();
    }

    public static void shutdown() {
        running = false;
        stopMusic();
        Piece.unloadAssetsForGame();
    }

    protected void keyPressed(int keyCode) {
        int code = gameCode(keyCode);
        synchronized (pendingKeys) {
            // At most 16 presses are kept per tick and later ones are dropped. Code 0 (an unmapped
            // key) is never queued.
            if (code != 0 && pendingCount < pendingKeys.length) {
                pendingKeys[pendingCount++] = code;
            }
            // Directions 8..11 are also kept as bits 1<<8..1<<11 so that walking() sees a held
            // key. A press and release inside one tick still walks one step through the queue.
            if (code >= 8 && code <= 11) {
                heldKeys |= 1 << code;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int code = gameCode(keyCode);
        if (code >= 8 && code <= 11) {
            heldKeys &= ~(1 << code);
        }
    }

    /**
     * Number keys come before game actions, so 5 gives 16 like fire.
     */
    private int gameCode(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // KEY_NUM1..KEY_NUM9 are consecutive key codes, so 1 gives 12, 5 gives 16 and 9 gives
            // 20.
            return keyCode - KEY_NUM1 + 12;
        }
        // Soft keys are matched before game actions, so a soft key mapped to a game action yields
        // its soft code.
        if (keyCode == softKeys[0]) {
            return softCodes[0];
        }
        if (keyCode == softKeys[1]) {
            return softCodes[1];
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 16;
            case RIGHT:
                return 8;
            case LEFT:
                return 9;
            case UP:
                return 10;
            case DOWN:
                return 11;
        }
        return 0;
    }

    public static void clearKeys() {
        keyCount = 0;
    }

    private static boolean hasKey(int code) {
        for (int i = 0; i < keyCount; ++i) {
            if (keys[i] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * A direction walks while its key is held, and one step for a press shorter than a tick.
     */
    private static boolean walking(int code) {
        return (heldKeys & 1 << code) != 0 || hasKey(code);
    }

    public static void setSoftKeys(int[] bar, int[] codes) {
        softKeys = bar;
        softCodes = codes;
    }

    /**
     * One tick of the current state. With 0 it only brings the depth order and the camera up to
     * date.
     */
    public static void updateScreen(long elapsed) {
        if (elapsed != 0L && state != 8) {
            if (busy) {
                if (hasKey(16) || hasKey(5)) {
                    // While a dialog is open the scene does not tick, and only fire or code 5
                    // closes the dialog.
                    closeDialog();
                }
            } else if (state == 6) {
                updateScene(elapsed);
            } else if (state == 11) {
                Piece.updateMiniGame(elapsed);
            }
            // The NPCs freeze during a mini-game. Back in the house the HUD and the selection show
            // again, after the dialog that may end the game: closing it puts back the flags it found.
            // A pause (state 8) from the host's thread changes nothing here.
            int now = state;
            // Runs once per change between a mini-game and the house. While a dialog is open, the
            // change waits until it closes.
            if (!busy && now != 8 && (now == 11) != npcsFrozen) {
                npcsFrozen = now == 11;
                for (int i = 1; i < characters.length; ++i) {
                    if (characters[i].slot == -1) {
                        continue;
                    }
                    if (npcsFrozen) {
                        characters[i].freeze();
                    } else {
                        characters[i].idle();
                    }
                }
                if (!npcsFrozen) {
                    Piece.isMainGame = true;
                    showSelection();
                }
            }
            // The mini-games and the HUD's panels ask for no repaint of their own: every tick paints.
            invalidateAll();
        }
        if (sceneDirty) {
            sceneDirty = false;
            Piece[] sorted = new Piece[pieces.length];
            int count = 0;
            // Slot 0 is never used: 0 stands for an empty cell or for no slot.
            for (int s = 1; s < pieces.length; ++s) {
                if (pieces[s] != null) {
                    int k = count++;
                    // Insertion sort with a strict comparison, so pieces of equal depth keep their
                    // slot order from frame to frame.
                    for (; k > 0 && depth(sorted[k - 1]) > depth(pieces[s]); --k) {
                        sorted[k] = sorted[k - 1];
                    }
                    sorted[k] = pieces[s];
                }
            }
            order = sorted;
        }
        // The view follows the player across the room; the room's full height fits the screen.
        int x = 52 - 12 * (player.cellX - player.cellY) - 12 * player.offsetX / 10 + 12 * player.offsetY / 10;
        x = Math.min(108, Math.max(-4, x));
        if (x != viewX) {
            viewX = x;
            invalidateAll();
        }
    }

    /**
     * Pieces further into the room draw first; on the same spot a character draws over an object,
     * and the player over everyone (characters enter on the same spawn point).
     */
    private static int depth(Piece piece) {
        // Offsets count in tenths of a cell, so 10 * (cellX + cellY) + offsets is depth in tenths.
        // Times 3 leaves room for the tie-break of 0..2. For example, the player on (2,3) with
        // offsets 5,5 gives 3 * 60 + 2 = 182.
        return 3 * (10 * (piece.cellX + piece.cellY) + piece.offsetX + piece.offsetY) + (piece == player ? 2 : (piece.type == 1 ? 1 : 0));
    }

    private static void updateScene(long elapsed) {
        // Code 5 comes from the second soft key in the default mapping and quits. The first soft
        // key gives 16, the same as fire.
        if (hasKey(5)) {
            GameMidlet.quit();
            return;
        }
        if (walking(8)) {
            player.pushInput(1, 0);
        }
        if (walking(9)) {
            player.pushInput(-1, 0);
        }
        if (walking(10)) {
            player.pushInput(0, -1);
        }
        if (walking(11)) {
            player.pushInput(0, 1);
        }
        updateNpcs();
        updateBackground(elapsed);
        Piece.updateSelection(elapsed);
        updateSelection();
        if (hasKey(16) && selected != null) {
            player.interact(selected);
        }
        Piece.updateEffects(elapsed);
        Piece.pendingTimer += elapsed;
        // 960000 ms is 960 clock minutes, so at this point clockMinutes reaches 480 + 960 = 1440,
        // midnight.
        if (Piece.pendingTimer >= 960000) {
            Piece.startEffect((byte) -126);
        }
        // One clock minute per second of play. For example, 90000 ms gives 570, which is 9:30.
        clockMinutes = 480 + Piece.pendingTimer / 1000;
    }

    /**
     * An idle NPC now and then walks to a random free cell, uses a random object or shows a
     * thought bubble; one that has left comes back later. The first NPC never takes a door.
     */
    private static void updateNpcs() {
        for (int i = 1; i < characters.length; ++i) {
            Piece npc = characters[i];
            // 0..63 each tick: a gone NPC comes back on a roll of 0 (1 in 64), and an idle one
            // acts on 0..3 (4 in 64).
            int roll = random.nextInt() & 63;
            if (npc.slot == -1) {
                if (roll == 0) {
                    npc.enterAtSpawn(false, -2);
                }
            } else if (!npc.isBusy() && roll < 4) {
                // abs of a remainder by 10 is always 0..9, so the cell is on the grid.
                int x = Math.abs(random.nextInt() % 10);
                int y = Math.abs(random.nextInt() % 10);
                // Each of types 2, 3 and 4 must be on the board, because slotsOfType gives null
                // for a type with none. The random index stays within 0..length-1.
                int[] objects = slotsOfType(2 + Math.abs(random.nextInt() % 3));
                Piece object = pieces[objects[Math.abs(random.nextInt() % objects.length)]];
                switch (Math.abs(random.nextInt() % 3)) {
                    case 0:
                        if (isFree(x, y)) {
                            npc.beginMove(x, y);
                        }
                        break;
                    case 1:
                        // The first NPC never interacts with a type 2 piece.
                        if (object.hasAction() && (i != 1 || object.type != 2)) {
                            npc.interact(object);
                        }
                        break;
                    default:
                        npc.startTimedAction(1 + Math.abs(random.nextInt() % 3));
                }
            }
        }
    }

    public static void updateBackground(long elapsed) {
        for (int s = 1; s < pieces.length; ++s) {
            if (pieces[s] != null) {
                pieces[s].update(elapsed);
            }
        }
    }

    /**
     * Selects the nearest piece with an action within 2 cells of the idle player. A selected
     * piece that left the board is dropped even while the player is busy.
     */
    private static void updateSelection() {
        Piece best = selected;
        // An idle player re-searches every tick. A busy one keeps the current selection unless its
        // slot was freed or reused.
        if (!player.isBusy() || best != null && (best.slot < 1 || pieces[best.slot] != best)) {
            best = null;
            // A bestDistance of 3 with a strict < accepts Manhattan distances 0..2. On equal
            // distance the lower slot wins.
            int bestDistance = 3;
            for (int s = 1; s < pieces.length; ++s) {
                Piece piece = pieces[s];
                if (piece != null && piece != player && piece.hasAction()) {
                    int distance = Math.abs(piece.cellX - player.cellX) + Math.abs(piece.cellY - player.cellY);
                    if (distance < bestDistance) {
                        best = piece;
                        bestDistance = distance;
                    }
                }
            }
        }
        if (best != selected) {
            selected = best;
            showSelection();
        }
    }

    private static void showSelection() {
        if (selected != null) {
            Piece.select(selected);
            Piece.selectSlot(selected.slot);
            Piece.activateSelection();
        } else {
            Piece.select(null);
            Piece.selectSlot(-1);
        }
    }

    public static void finishInteraction() {
        if (selected != null) {
            Piece.activateSelection();
        }
    }

    public static short allocateSlot(Piece piece) {
        // Returns 0 when all 63 usable slots are taken; 0 is the same value that means no slot.
        for (short s = 1; s < pieces.length; ++s) {
            if (pieces[s] == null) {
                pieces[s] = piece;
                sceneDirty = true;
                return s;
            }
        }
        return 0;
    }

    public static void freeSlot(short slot) {
        pieces[slot] = null;
        sceneDirty = true;
    }

    public static Piece pieceAt(int slot) {
        return pieces[slot];
    }

    public static short slotAt(int x, int y) {
        if (x < 0 || y < 0 || x >= 10 || y >= 10) {
            return 0;
        }
        return cells[x][y];
    }

    /**
     * The old cell is cleared only if it holds this slot, and the new one taken only if empty, so
     * a piece standing on a passable one leaves it in the grid.
     */
    public static void moveObject(short slot, short fromX, short fromY, short toX, short toY) {
        if (slotAt(fromX, fromY) == slot) {
            cells[fromX][fromY] = 0;
        }
        if (toX >= 0 && toY >= 0 && toX < 10 && toY < 10 && cells[toX][toY] == 0) {
            // An occupied target cell is not overwritten; the piece's own cell fields still move.
            cells[toX][toY] = slot;
        }
        sceneDirty = true;
    }

    public static void clearCell(int x, int y) {
        cells[x][y] = 0;
    }

    /**
     * On the grid, and empty or holding a passable piece (animPhase 1: spawn points and opened
     * seats).
     */
    public static boolean isFree(int x, int y) {
        if (x < 0 || y < 0 || x >= 10 || y >= 10) {
            return false;
        }
        // Cells hold slot numbers, so a non-zero cell always points at a live piece in pieces.
        return cells[x][y] == 0 || pieces[cells[x][y]].animPhase == 1;
    }

    public static int[] slotsOfType(int type) {
        int count = 0;
        for (int s = 1; s < pieces.length; ++s) {
            if (pieces[s] != null && pieces[s].type == type) {
                ++count;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] slots = new int[count];
        count = 0;
        for (int s = 1; s < pieces.length; ++s) {
            if (pieces[s] != null && pieces[s].type == type) {
                slots[count++] = s;
            }
        }
        return slots;
    }

    /**
     * Flood fill for Piece.computePath: a cell takes value when that is larger than what it holds,
     * and passes value - 1 on to each passable neighbour but the one it came from. Passable: free,
     * the mover's own slot, or a piece whose animPhase is below level.
     */
    public static void fillDistances(short slot, byte level, int x, int y, int value, byte[][] grid, int originX, int originY, int fromX, int fromY, int depth, boolean flagA, boolean flagB) {
        // grid is indexed from (originX, originY), so it must cover every cell the fill can reach.
        // A value is stored as a byte, so it must stay within 127.
        if (grid[x - originX][y - originY] >= value) {
            return;
        }
        grid[x - originX][y - originY] = (byte) value;
        // A cell reached with value 1 is marked but passes nothing on, which bounds the fill to
        // value - 1 steps from the start.
        for (int d = 0; d < 4 && value > 1; ++d) {
            int nx = x + (d == 0 ? -1 : (d == 3 ? 1 : 0));
            int ny = y + (d == 1 ? -1 : (d == 2 ? 1 : 0));
            int s = slotAt(nx, ny);
            // Going straight back to the cell it came from is skipped. Other cycles end at the >=
            // check above.
            if ((nx != fromX || ny != fromY) && (isFree(nx, ny) || s != 0 && (s == slot || pieces[s].animPhase < level))) {
                fillDistances(slot, level, nx, ny, value - 1, grid, originX, originY, x, y, depth + 1, flagA, flagB);
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int shown = state == 8 ? pausedState : state;
        if (shown == 7 || loadingScreen) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.setColor(16777215);
            g.drawRect(13, 76, 101, 7);
            // The bar is 98 px wide inside the frame, so 50 % fills 49 px.
            g.fillRect(15, 78, loadingProgress * 98 / 100, 4);
            return;
        }
        if (shown == 11) {
            Piece.drawMiniGame(g);
        } else {
            paintScene(g);
        }
        Piece.drawHud(g);
        if (busy) {
            String body = getText(dialogBody);
            // Counts the body lines, adds one line for the title and 14 px of padding. Three lines
            // at a lineHeight of 12 give 62 px, which is centred at top 49.
            int height = (1 + drawWrapped(null, body, 0, 0)) * lineHeight + 14;
            int top = (160 - height) / 2;
            Piece.drawPanelBox(g, 4, top, 120, height);
            g.setClip(0, 0, 128, 160);
            drawText(g, dialogTitle, 64, top + 6, Graphics.TOP | Graphics.HCENTER);
            drawWrapped(g, body, 10, top + 6 + lineHeight);
        }
    }

    /**
     * Draws text broken at spaces into lines of at most 108 px; with no Graphics it only counts
     * the lines.
     */
    private static int drawWrapped(Graphics g, String text, int x, int y) {
        int lines = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start + 1;
            int cut = -1;
            // Grows the line while text from start to end + 1 still fits in 108 px, noting the
            // last space seen.
            for (; end < text.length() && font.substringWidth(text, start, end + 1 - start) <= 108; ++end) {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
            }
            // A line that ends on width is cut at its last space. A word wider than 108 px is cut
            // mid-word, and every line takes at least one character, so the loop ends.
            if (end < text.length() && cut != -1) {
                end = cut;
            }
            if (g != null) {
                drawString(g, text.substring(start, end), x, y + lines * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            ++lines;
            // Spaces at the break are skipped, so the next line does not start with one.
            for (start = end; start < text.length() && text.charAt(start) == ' '; ++start) {
            }
        }
        return lines;
    }

    /**
     * The cell (cx, cy) has its top-left screen corner at (viewX + 12*(cx-cy), viewY +
     * 6*(cx+cy)); pieces draw in depth order on the floor.
     */
    public static void paintScene(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(colors[13]);
        g.fillRect(0, 0, 128, 160);
        for (int cx = 0; cx < 10; ++cx) {
            for (int cy = 0; cy < 10; ++cy) {
                int x = viewX + 12 * (cx - cy);
                int y = viewY + 6 * (cx + cy);
                // Neighbouring cells alternate between colours 14 and 15.
                g.setColor(colors[14 + ((cx + cy) & 1)]);
                // Two triangles make a diamond 24 px wide and 12 px high inside the cell's corner
                // box.
                g.fillTriangle(x + 12, y, x, y + 6, x + 24, y + 6);
                g.fillTriangle(x, y + 6, x + 24, y + 6, x + 12, y + 12);
            }
        }
        Piece[] shown = order;
        // order has room for every slot, and the null after the last piece ends the list.
        for (int i = 0; i < shown.length && shown[i] != null; ++i) {
            Piece piece = shown[i];
            piece.draw(g, viewX + 12 * (piece.cellX - piece.cellY), viewY + 6 * (piece.cellX + piece.cellY));
        }
    }

    /**
     * paint draws the whole screen, so every area asked for is painted at the next flush. A paint
     * may ask again (the HUD's clock and bars do): that waits for the next tick.
     */
    public static void repaintArea(int x, int y, int width, int height) {
        repaintAsked = true;
    }

    public static void repaintCell(int x, int y, boolean flag) {
        repaintAsked = true;
    }

    public static void invalidateAll() {
        repaintAsked = true;
    }

    public static void repaintNow() {
        flushScreen();
    }

    /**
     * Paints what was asked for since the last paint and waits until it is painted.
     */
    public static void flushScreen() {
        // repaint is requested only when something asked for it. serviceRepaints then blocks until
        // any pending paint has run.
        if (repaintAsked) {
            repaintAsked = false;
            GameMidlet.canvas.repaint();
        }
        GameMidlet.canvas.serviceRepaints();
    }

    public static void beginLoading() {
        loadingProgress = 0;
        loadingScreen = true;
        paintLoadingScreen();
    }

    public static void addLoadingProgress(int amount) {
        // Clamped to 100. run adds 25 three times, and endLoading then sets 100.
        loadingProgress = Math.min(100, loadingProgress + amount);
        paintLoadingScreen();
    }

    public static void endLoading() {
        loadingProgress = 100;
        loadingScreen = false;
        invalidateAll();
    }

    public static void paintLoadingScreen() {
        invalidateAll();
        repaintNow();
    }

    public static String getText(int id) {
        // An id outside the loaded texts gives the empty string, so drawing and measuring it is
        // harmless.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return text.getBytes();
        }
    }

    private static String toText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new String(bytes);
        }
    }

    public static int bytesWidth(byte[] bytes) {
        return font.stringWidth(toText(bytes));
    }

    public static int textWidth(int id) {
        return font.stringWidth(getText(id));
    }

    public static int fontHeight() {
        return font.getHeight();
    }

    public static void drawString(Graphics g, String text, int x, int y) {
        drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * VCENTER is not legal for text: it becomes TOP at y - height/2. Anchor 0 means TOP|LEFT. Text
     * draws over the whole screen, whatever clip the caller left.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setClip(0, 0, 128, 160);
        if ((anchor & Graphics.VCENTER) != 0) {
            // The anchor holds the VCENTER bit, so adding TOP - VCENTER swaps that bit for TOP and
            // leaves the horizontal bits alone.
            anchor += Graphics.TOP - Graphics.VCENTER;
            y -= font.getHeight() / 2;
        }
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, getText(id), x, y, anchor);
    }

    public static void drawBytes(Graphics g, byte[] bytes, int x, int y, int anchor) {
        drawString(g, toText(bytes), x, y, anchor);
    }

    public static void drawBytesAt(Graphics g, byte[] bytes, int x, int y) {
        drawBytes(g, bytes, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        drawString(g, String.valueOf(value), x, y, anchor);
    }

    public static void drawNumberAt(Graphics g, int value, int x, int y) {
        drawNumber(g, value, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * In thousandths, for any whole number of degrees.
     */
    public static int sin(int degrees) {
        // Rounds half up to thousandths: sin(30) is 500, sin(90) is 1000 and sin(270) is -1000.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1000.0 + 0.5);
    }

    public static int cos(int degrees) {
        // Shifting by 90 degrees gives cos(0) = sin(90) = 1000.
        return sin(degrees + 90);
    }

    public static void copyBytes(short[] source, int sourcePos, byte[] target, int targetPos, int count) {
        for (int i = 0; i < count; ++i) {
            // Keeps only the low 8 bits of each short.
            target[targetPos + i] = (byte) source[sourcePos + i];
        }
    }

    public static DataInputStream openResource(String name, int id) {
        // The resource name is name followed by id; for example, "/room" and 1 give "/room1".
        return new DataInputStream(Board.class.getResourceAsStream(new StringBuffer().append(name).append(id).toString()));
    }

    /**
     * The PNG /img<id>; the placeholder art has no colour variants, so the palettes pick nothing.
     */
    public static Image loadImage(short id, byte flag, short[] palettes) {
        try {
            return Image.createImage(new StringBuffer().append("/img").append(id).toString());
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The pair bytes of the sprite file, high and low, are the image id.
     */
    public static void loadImages(int spriteId, Image[] images, short[] ids, short[][] layout, byte flag, short[] keys) {
        for (int i = 0; i < images.length; ++i) {
            if (images[i] == null && ids[i] != -1) {
                // Two layout entries are joined as high << 8 | low; for example, 1 and 44 give
                // image 300.
                images[i] = loadImage((short) (layout[i][0] << 8 | layout[i][1]), flag, keys);
            }
        }
    }

    /**
     * Seconds left until midnight during the last hour of the day, else 0.
     */
    public static int countdownSeconds() {
        // Because a clock minute lasts one second, minutes left equal seconds left. At 1400 this
        // returns 40, and before 1380 it returns 0.
        int left = 1440 - clockMinutes;
        return left <= 60 ? left : 0;
    }

    public static void loadMusic(String name) {
        stopMusic();
        try {
            music = Manager.createPlayer(Board.class.getResourceAsStream(name), "audio/midi");
            music.realize();
        } catch (Exception ex) {
            // No sound device: the game goes on silent.
            music = null;
        }
    }

    public static void playMusic() {
        if (music != null) {
            try {
                // A loop count of -1 repeats the music until it is stopped.
                music.setLoopCount(-1);
                music.start();
            } catch (Exception ex) {
                music = null;
            }
        }
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public static void statsChanged() {
        try {
            // Note 76 for 200 ms at volume 80.
            Manager.playTone(76, 200, 80);
        } catch (Exception ex) {
            // No sound device.
        }
    }

    public static void enterMiniGame() {
        clearKeys();
        invalidateAll();
    }

    public static void miniGameReady() {
        endLoading();
    }

    /**
     * The NPCs, frozen while a mini-game runs, go idle and the house's HUD shows again in
     * updateScreen, as after every mini-game.
     */
    public static void restoreScene() {
        invalidateAll();
    }

    /**
     * miniGameRank: 0 for a score of 75 or more, 1 from 50, 2 from 25, else 3.
     */
    public static void reportScore(int game, int score) {
        // For example, a score of 60 gives rank 1 and a score of 24 gives rank 3.
        miniGameRank = score >= 75 ? 0 : (score >= 50 ? 1 : (score >= 25 ? 2 : 3));
    }

    /**
     * A modal box over the screen until fire or a soft key closes it; the HUD flags are kept
     * meanwhile.
     */
    public static void openDialog(int kind, int titleText, int bodyText, boolean flag) {
        dialogTitle = titleText;
        dialogBody = bodyText;
        busy = true;
        barsHidden = true;
        Piece.updateInputFlags();
        invalidateAll();
    }

    /**
     * busy clears last, so that another thread that sees the dialog closed sees all it did.
     */
    private static void closeDialog() {
        barsHidden = false;
        Piece.popInputState();
        if (scriptValue != 0) {
            // The pending value is applied once and then reset, so a later dialog adds nothing
            // unless set again.
            player.addValue((byte) scriptValue);
            scriptValue = 0;
        }
        clearKeys();
        invalidateAll();
        busy = false;
    }

    /**
     * The script table holds a title and a body text id, two shorts, per script id.
     */
    public static void runScript(int id) {
        try {
            DataInputStream stream = new DataInputStream(Board.class.getResourceAsStream("/sc"));
            // Four bytes per script id, so script 3 starts at byte 12.
            stream.skipBytes(4 * id);
            int title = stream.readShort();
            int body = stream.readShort();
            stream.close();
            openDialog(0, title, body, false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Added to the player's value when the dialog closes.
     */
    public static void setScriptValue(int value) {
        scriptValue = value;
    }

    public static void setScriptData(byte[] data) {
        scriptData = data;
    }

    /**
     * Every piece of the event's type (high byte) and subtype (low byte) shows frame group
     * data[0] and, unless data[1] is 0, takes label text data[1], which the selection panel then
     * shows.
     */
    public static void triggerObjectEvent(int event) {
        for (int s = 1; s < pieces.length; ++s) {
            Piece piece = pieces[s];
            if (piece != null && piece.type == event >> 8 && piece.subType == (event & 255)) {
                piece.showFrame(scriptData[0]);
                if (scriptData[1] != 0) {
                    Piece.setTableEntry((short) piece.subType, scriptData[1]);
                }
                if (piece == selected) {
                    Piece.selectSlot(piece.slot);
                }
            }
        }
    }
}
