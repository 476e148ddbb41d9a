/*
 * Animated, layered sprites: each sprite id's sequence and frame tables are read once from a
 * resource into static arrays, and instances come from a pool through create or createFiltered.
 * buildImages gathers part images through a per-id cache of eight slots, where slot 0 holds parts
 * common to every instance and the other slots are matched by key arrays and reference counted.
 * update advances frames by elapsed time, updateVisibleParts picks which entries the current frame
 * draws from the active part tags, and paint draws them and records the screen bounds that
 * checkCollision tests.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends ListNode {
    /**
     * Starts with 55 spare sprites and grows by one when empty; building the sentinel here is also
     * the first construction, which allocates the static tables.
     */
    private static SpritePool pool = new SpritePool(new Sprite(), 55, 1);
    /**
     * Per sprite id and per 4*sequence+direction entry: row 0 is a four-byte header (signed x and
     * y offsets, then width and height read unsigned), row 1 holds one tag per drawable entry, and
     * each later row is a frame with a duration byte followed by image index, x and y triples.
     */
    private static byte[][][][] frameData;
    /**
     * Per sprite id and sequence: byte 0 counts the leading parts kept in shared slot 0, then one
     * byte pair per part, copied into the layout passed to Board.loadImages.
     */
    private static byte[][][] sequenceData;
    public int spriteId;
    /**
     * x, y, width, height; width and height follow the current header, while x and y are only
     * refreshed when paint finds the sprite on screen.
     */
    public short[] bounds = new short[4];
    private int sequence;
    private int frame;
    private int tick;
    private int direction;
    /**
     * Bit values used here: 4 animating, 8 stop after the last frame, 32 set by play with restart,
     * 2 cleared by paint and reported by checkCollision.
     */
    public int flags;
    private byte[] currentFrame;
    /**
     * Cache slot this sprite holds a reference to, or -1 when no keyed slot was free.
     */
    private int cacheSlot;
    /**
     * Indices of the current frame's entries that pass the tag filter, rebuilt by
     * updateVisibleParts.
     */
    private byte[] visibleParts;
    private byte activePartCount;
    /**
     * Active part tags; only the first activePartCount entries count.
     */
    private byte[] activeParts;
    /**
     * Indexed by sprite id, then slot 0 to 7, then part index; refCounts and cacheKeys use the
     * same id and slot.
     */
    private static Image[][][] imageCache;
    private static short[][][] cacheKeys;
    private static byte[][] refCounts;
    private static byte[] partCounts;
    private Image[] images;

    /**
     * The first construction creates the static tables, which fix the capacity at 31 sprite ids.
     */
    public Sprite() {
        if (sequenceData == null) {
            sequenceData = new byte[31][][];
            frameData = new byte[31][][][];
            this.initTables();
        }

    }

    public final ListNode copy() {
        return new Sprite();
    }


    private void releaseImages() {
        this.images = null;
        this.releaseCacheSlot();
    }

    private void updateBounds() {
        int i = 4 * this.sequence + this.direction;
        byte[] header = frameData[this.spriteId][i][0];
        this.bounds[2] = (short) (header[2] & 255);
        this.bounds[3] = (short) (header[3] & 255);
    }

    private static void initTables() {
        imageCache = new Image[31][8][];
        cacheKeys = new short[31][8][];
        refCounts = new byte[31][8];
        partCounts = new byte[31];
    }

    /**
     * Fills images for the selected sequences plus sequence 0, which the j == parts.length pass
     * always adds. A sequence's parts start at the sum of pair counts of all earlier sequences, so
     * with sequence 0 holding 2 pairs and sequence 1 holding 3, sequence 1 covers parts 2 to 4.
     * Parts of unselected sequences keep id -1 and a null image.
     */
    private void buildImages(byte[] parts, short[] keys) {
        byte spriteIndex = (byte) this.spriteId;
        int partCount = partCounts[spriteIndex] & 255;
        this.images = new Image[partCount];
        // Counts this sprite as a user of the slot so releaseCacheSlot can free it later; slot 0
        // is used when there are no keys.
        int slot = findCacheSlot(spriteIndex, keys);
        this.cacheSlot = slot;
        if (slot != -1) {
            refCounts[spriteIndex][slot]++;
            if (imageCache[spriteIndex][slot] == null) {
                imageCache[spriteIndex][slot] = new Image[partCount];
            }
        }

        // Slot 0 must exist because the leading parts of each sequence are read from and stored
        // into it even when a keyed slot is in use.
        if (imageCache[spriteIndex][0] == null) {
            imageCache[spriteIndex][0] = new Image[partCount];
        }

        short[] ids = new short[partCount];
        short[] ids2 = new short[partCount];
        short[][] layout = new short[partCount][4];

        int j;
        for (j = 0; j < partCount; ++j) {
            ids[j] = -1;
            ids2[j] = -1;
        }

        // Null selects every sequence from 1 to the last.
        if (parts == null) {
            int count = sequenceData[spriteIndex].length - 1;
            parts = new byte[count];
            for (byte k = 0; k < count; ++k) {
                parts[k] = (byte) (k + 1);
            }
        }

        byte seq;
        short idx;
        int m;
        for (j = 0; j <= parts.length; ++j) {
            seq = 0;
            if (j != parts.length) {
                seq = parts[j];
            }
            idx = 0;
            for (m = 0; m < seq; ++m) {
                idx += (sequenceData[spriteIndex][m].length - 1) / 2;
            }

            for (int p = 1; p < sequenceData[spriteIndex][seq].length - 1; p += 2) {
                ids[idx] = (short) idx;
                ids2[idx] = (short) idx;
                layout[idx][0] = (short) (sequenceData[spriteIndex][seq][p] & 255);
                layout[idx][1] = (short) (sequenceData[spriteIndex][seq][p + 1] & 255);
                layout[idx][2] = 255;
                layout[idx][3] = 255;
                // A pair index below the sequence's byte 0 marks a part shared by all instances,
                // so it comes from slot 0; later pairs come from the keyed slot, if any.
                if ((sequenceData[spriteIndex][seq][0] & 255) > (p - 1) / 2) {
                    this.images[idx] = imageCache[spriteIndex][0][idx];
                } else if (slot != -1) {
                    this.images[idx] = imageCache[spriteIndex][slot][idx];
                }

                ++idx;
            }
        }

        // Whatever Board.loadImages leaves in images is stored back by the pass below, so later
        // instances with the same keys reuse it.
        Board.loadImages(spriteIndex, this.images, ids, layout, (byte) -1, keys);

        for (j = 0; j <= parts.length; ++j) {
            seq = 0;
            if (j != parts.length) {
                seq = parts[j];
            }
            idx = 0;
            for (m = 0; m < seq; ++m) {
                idx += (sequenceData[spriteIndex][m].length - 1) / 2;
            }

            for (m = 0; m < (sequenceData[spriteIndex][seq][0] & 255); ++m) {
                imageCache[spriteIndex][0][idx] = this.images[idx];
                ++idx;
            }

            if (slot != -1) {
                for (m = sequenceData[spriteIndex][seq][0] & 255; m < (sequenceData[spriteIndex][seq].length - 1) / 2; ++m) {
                    imageCache[spriteIndex][slot][idx] = this.images[idx];
                    ++idx;
                }
            }
        }

    }

    /**
     * Returns 0 for null or empty keys. Otherwise scans slots 1 to 7: an empty slot is claimed
     * with a copy of the keys and a fresh image array, a slot holding equal keys of the same
     * length is reused, a slot whose keys differ in length is skipped, and -1 means none fit.
     */
    private static int findCacheSlot(int spriteIndex, short[] keys) {
        int slot = 0;
        if (keys != null && keys.length != 0) {
            short[] stored;
            boolean again = true;

            int k;
            while (again) {
                ++slot;
                if (slot == cacheKeys[spriteIndex].length) {
                    slot = -1;
                    again = false;
                } else if ((stored = cacheKeys[spriteIndex][slot]) == null) {
                    cacheKeys[spriteIndex][slot] = new short[keys.length];
                    imageCache[spriteIndex][slot] = new Image[partCounts[spriteIndex] & 255];
                    for (k = 0; k < keys.length; ++k) {
                        cacheKeys[spriteIndex][slot][k] = keys[k];
                        again = false;
                    }
                } else if (keys.length == stored.length) {
                    again = false;
                    for (k = 0; k < keys.length; ++k) {
                        if (keys[k] != stored[k]) {
                            again = true;
                        }
                    }
                }
            }

        }
        return slot;
    }

    /**
     * Drops one reference; at zero the slot's images and keys are cleared so other keys can claim
     * the slot.
     */
    private void releaseCacheSlot() {
        if (this.cacheSlot != -1) {
            --refCounts[this.spriteId][this.cacheSlot];
            if (refCounts[this.spriteId][this.cacheSlot] == 0) {
                imageCache[this.spriteId][this.cacheSlot] = null;
                cacheKeys[this.spriteId][this.cacheSlot] = null;
            }
        }

    }

    /**
     * Reads a sequence count, each sequence's pair count and its 2n+1 bytes, then a frame-table
     * count, and per table a four-byte header, a body length and body, a frame count, and per
     * frame a short duration plus three bytes per body entry. On IOException the trace is printed
     * and the arrays keep what was read.
     */
    private static void loadSprite(int spriteIndex) {
        try {
            DataInputStream stream = Board.openResource("/spr", spriteIndex);
            int seqCount = stream.readUnsignedByte();
            sequenceData[spriteIndex] = new byte[seqCount][];
            byte total = 0;

            int seq;
            for (seq = 0; seq < seqCount; ++seq) {
                int pairCount = stream.readUnsignedByte();
                // Running part total over all sequences, kept in a byte and read back unsigned.
                total = (byte) (total + pairCount);
                int len = 2 * pairCount + 1;
                sequenceData[spriteIndex][seq] = new byte[len];

                for (int k = 0; k < len; ++k) {
                    sequenceData[spriteIndex][seq][k] = stream.readByte();
                }
            }

            partCounts[spriteIndex] = total;
            int frameCount = stream.readUnsignedByte();
            frameData[spriteIndex] = new byte[frameCount][][];

            for (int frameIdx = 0; frameIdx < frameCount; ++frameIdx) {
                byte[] header = new byte[4];

                int k;
                for (k = 0; k < 4; ++k) {
                    header[k] = stream.readByte();
                }

                int bodyLen = stream.readUnsignedByte();
                byte[] body = new byte[bodyLen];

                for (k = 0; k < bodyLen; ++k) {
                    body[k] = stream.readByte();
                }

                // Two extra rows hold the header and body ahead of the frame rows.
                int rows = stream.readUnsignedByte() + 2;
                frameData[spriteIndex][frameIdx] = new byte[rows][];
                frameData[spriteIndex][frameIdx][0] = header;
                frameData[spriteIndex][frameIdx][1] = body;
                int rowLen = 3 * bodyLen + 1;

                for (int r = 2; r < rows; ++r) {
                    frameData[spriteIndex][frameIdx][r] = new byte[rowLen];
                    // Milliseconds become tens of milliseconds, truncated: 125 is stored as 12 and
                    // update treats it as 120 ms.
                    frameData[spriteIndex][frameIdx][r][0] = (byte) (stream.readShort() / 10);

                    for (int col = 1; col < rowLen; ++col) {
                        frameData[spriteIndex][frameIdx][r][col] = stream.readByte();
                    }
                }
            }

            stream.close();
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static Sprite create(int id) {
        return createFiltered(id, null, null);
    }

    /**
     * Returns null for id -1. Resets animation state and loads the id's tables on first use before
     * building images, since buildImages and the part filter both read those tables.
     */
    public static Sprite createFiltered(int id, byte[] parts, short[] keys) {
        if (id == -1) {
            return null;
        }
        Sprite sprite = (Sprite) pool.obtain();
        sprite.spriteId = id;
        sprite.sequence = 0;
        sprite.frame = 0;
        sprite.tick = 0;
        sprite.direction = 0;
        sprite.flags = 0;
        if (frameData[id] == null) {
            loadSprite(id);
        }

        sprite.buildImages(parts, keys);
        // One tag slot per sequence after sequence 0.
        sprite.activeParts = new byte[sequenceData[id].length == 0 ? 0 : sequenceData[id].length - 1];
        // With null parts every sequence's images are built, but activePartCount is 0, so only
        // tag-0 entries are drawn until tags are added.
        sprite.setActiveParts(parts);
        sprite.updateBounds();
        return sprite;
    }

    /**
     * Returns the sprite to the pool and drops its cache reference; images is cleared, so paint
     * needs a fresh create afterwards.
     */
    public final void recycle() {
        pool.release(this);
        this.releaseImages();
    }

    /**
     * Runs only while flag 4 is set and returns whether at least one frame advanced. Time beyond a
     * frame's duration carries into the next: with 120 ms frames, tick 0 and elapsed 250, two
     * frames advance and tick ends at 10. The comparison is strict, so a tick equal to the
     * duration waits.
     */
    public final boolean update(long elapsed) {
        if ((this.flags & 4) == 0) {
            return false;
        }

        this.tick = (int) (this.tick + elapsed);
        // frame duration is stored in tens of milliseconds
        int duration = (this.currentFrame[0] & 255) * 10;
        boolean advanced = false;
        for (; this.tick > duration; duration = (this.currentFrame[0] & 255) * 10) {
            advanced = true;
            this.frame++;
            this.tick -= duration;
            int i = 4 * this.sequence + this.direction;
            byte[][] frames = frameData[this.spriteId][i];
            // frames.length - 2 is the frame count, so reaching it wraps to frame 0; with flag 8
            // the sprite also stops, clearing 4 and 8.
            if (this.frame == frames.length - 2) {
                if ((this.flags & 8) != 0) {
                    this.flags &= ~12;
                    this.tick = 0;
                }
                this.frame = 0;
            }
            this.currentFrame = frames[2 + this.frame];
        }

        return advanced;
    }

    /**
     * Header offsets place the bounding box, but each part is drawn at x and y plus its own offset
     * from the frame row; off screen, bounds keeps its previous x and y.
     */
    public final void paint(Graphics g, int x, int y) {
        int i = 4 * this.sequence + this.direction;
        byte[] header = frameData[this.spriteId][i][0];
        this.bounds[2] = (short) (header[2] & 255);
        this.bounds[3] = (short) (header[3] & 255);
        int left = x + header[0];
        int top = y + header[1];
        this.flags &= ~2;
        // only draw when the sprite overlaps the 128x160 screen
        if (left + this.bounds[2] > 0 && top + this.bounds[3] > 0 && left < 128 && top < 160) {
            this.bounds[0] = (short) left;
            this.bounds[1] = (short) top;
            for (int k = 0; k < this.visibleParts.length; ++k) {
                // Each entry is a triple after the duration byte; image index 255 means nothing to
                // draw for that entry.
                int offset = 3 * this.visibleParts[k] + 1;
                int imageIdx;
                if ((imageIdx = this.currentFrame[offset] & 255) != 255) {
                    g.drawImage(this.images[imageIdx], x + this.currentFrame[++offset], y + this.currentFrame[++offset], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Returns 2 while flag value 2 is set, 1 when the given rectangle touches the bounds with
     * edges counted inclusively, else 0.
     */
    public final int checkCollision(int x, int y, int width, int height) {
        if ((this.flags & 2) != 0) {
            return 2;
        }

        short[] box = this.bounds;
        if (box[0] <= x + width && box[0] + box[2] >= x && box[1] <= y + height && box[1] + box[3] >= y) {
            return 1;
        }
        return 0;
    }

    public static boolean isReusable() {
        return true;
    }

    public final boolean isActive() {
        return (this.flags & 4) != 0;
    }

    public final void setDirection(int value) {
        this.direction = (byte) value;
        this.updateVisibleParts();
    }

    public final void setSequence(int value) {
        this.sequence = (byte) value;
        this.frame = 0;
        this.tick = 0;
        this.updateVisibleParts();
    }

    /**
     * Splits a combined index: 9 gives direction 1 and sequence 2, the same table index 4*2+1.
     */
    public final void setFrame(int value) {
        this.direction = (byte) (value % 4);
        this.setSequence(value / 4);
        this.updateBounds();
    }

    /**
     * Sets flags 4 and 8 so update plays the sequence once and stops at frame 0.
     */
    public final void play(boolean restart) {
        this.flags |= 12;
        if (restart) {
            this.flags |= 32;
        }

        this.frame = 0;
        this.tick = 0;
        this.updateVisibleParts();
    }

    public final void playLoop() {
        this.play(true);
    }

    /**
     * Sets 4 and clears 8, so update loops without stopping.
     */
    public final void activate() {
        this.flags |= 4;
        this.flags &= ~8;
        this.tick = 0;
        this.frame = 0;
        this.updateVisibleParts();
    }

    public final void deactivate() {
        this.flags &= ~4;
    }

    public final void setActiveParts(byte[] parts) {
        if (parts == null) {
            this.activePartCount = 0;
        } else {
            this.activePartCount = (byte) parts.length;

            for (int idx = 0; idx < this.activePartCount; ++idx) {
                this.activeParts[idx] = parts[idx];
            }
        }

        this.updateVisibleParts();
    }

    /**
     * Ignores a tag that is already active.
     */
    public final void addActivePart(int part) {
        int value = part & 255;
        for (int idx = 0; idx < this.activePartCount; ++idx) {
            if (this.activeParts[idx] == value) {
                return;
            }
        }

        this.activeParts[this.activePartCount] = (byte) value;
        this.activePartCount++;
        this.updateVisibleParts();
    }

    /**
     * Always selects entries tagged 0, and any other entry only if its tag is active; setting m to
     * activePartCount ends the search after the first match so no entry is added twice.
     */
    private void updateVisibleParts() {
        int i = 4 * this.sequence + this.direction;
        this.currentFrame = frameData[this.spriteId][i][2 + this.frame];
        byte[] body = frameData[this.spriteId][i][1];
        int count = 0;
        byte[] filtered = new byte[body.length];
        for (byte idx = 0; idx < body.length; ++idx) {
            if (body[idx] == 0) {
                filtered[count++] = idx;
            } else {
                for (int m = 0; m < this.activePartCount; ++m) {
                    if (body[idx] == this.activeParts[m]) {
                        filtered[count++] = idx;
                        m = this.activePartCount;
                    }
                }
            }
        }

        this.visibleParts = new byte[count];
        System.arraycopy(filtered, 0, this.visibleParts, 0, count);
    }
}
