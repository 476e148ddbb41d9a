#!/usr/bin/env python3
"""Writes the game's binary data files into src/main/resources: the object table /ob, the room
/room1, the script table /sc, the sprite files /spr<id>, the placeholder art /img<id> (plain
one-colour PNG boxes) and the music /Mini_games. The text lines live in src/main/resources/txt.
Run it from anywhere: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Placeholder art: name -> (width, height, colour). Ids count up from 1 in this order.
ART = [
    ("player", 10, 18, 0x3060D0), ("mia", 10, 18, 0xD04040), ("leo", 10, 18, 0x40A040),
    ("face", 4, 4, 0x202020), ("door", 14, 28, 0x804020), ("fridge", 14, 24, 0xE0E8F0),
    ("lampfoot", 4, 14, 0x606060), ("shadeoff", 12, 8, 0x404040), ("shadeon", 12, 8, 0xFFE040),
    ("chair", 12, 10, 0xA06030), ("plant", 10, 16, 0x208030), ("arc", 16, 20, 0xC06020),
    ("shifumi", 20, 10, 0x8050A0), ("launcher", 14, 18, 0x2080C0), ("molebox", 18, 16, 0x40A0A0),
    ("cloud", 16, 12, 0xFFFFFF), ("thinkred", 6, 6, 0xE03030), ("thinkyellow", 6, 6, 0xE0C020),
    ("thinkblue", 6, 6, 0x3050E0), ("cursor", 6, 6, 0xFFE000), ("clock", 10, 10, 0xFFFFFF),
    ("hit", 16, 8, 0x30C030), ("miss", 16, 8, 0xE03030), ("hammer", 12, 12, 0x603010),
    ("cellempty", 30, 22, 0x204060), ("cellhidden", 30, 22, 0x4070A0), ("target", 18, 8, 0xE03030),
    ("ball", 8, 8, 0xFFFFFF), ("landed", 8, 8, 0x909090), ("table", 60, 14, 0x8B5A2B),
]
MARKS = [0xF0F0F0, 0xF0C000, 0x30A0F0, 0xE03030, 0x30C030, 0xA040C0, 0xF08020, 0x202020, 0x80F0F0, 0xF080C0]
ICONS = [0xA0A0A0, 0xE03030, 0x30C030, 0xF08020]
CHOICES = [0x808080, 0xF0F0F0, 0xE03030, 0xC0C0C0, 0xFFFFC0, 0xFF9090]
for i, c in enumerate(MARKS):
    ART.append(("mark%d" % i, 10, 10, c))
for i, c in enumerate(ICONS):
    ART.append(("icon%d" % i, 14, 14, c))
for i, c in enumerate(CHOICES):
    ART.append(("choice%d" % i, 14, 14, c))
IMAGE_ID = dict((a[0], i + 1) for i, a in enumerate(ART))
# Art that the code loads by id.
FIXED = [(25344, 32, 32, 0x604020), (25345, 8, 8, 0xA08060), (25088, 64, 32, 0x3060D0)]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(width, height, colour):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\x00" + bytes([colour >> 16, colour >> 8 & 255, colour & 255]) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def sprite(parts, entries):
    """parts: image names per part (part 0 the base); entries: (header, body, rows), a row being
    (milliseconds, [(image index, x, y) per body slot])."""
    out = bytearray([len(parts)])
    for names in parts:
        out += bytes([len(names), len(names)])
        for name in names:
            out += struct.pack(">H", IMAGE_ID[name])
    out.append(len(entries))
    for header, body, rows in entries:
        out += struct.pack(">bbBB", *header) + bytes([len(body)]) + bytes(body) + bytes([len(rows)])
        for ms, cells in rows:
            out += struct.pack(">h", ms)
            for cell in cells:
                out += struct.pack(">Bbb", *cell)
    return bytes(out)


def box(image):
    """An object: entry 0 stands still; entry 1 (the use animation) hops."""
    w, h = [a[1:3] for a in ART if a[0] == image][0]
    still = ((-(w // 2), -h, w, h), [0], [(500, [(0, -(w // 2), -h)])])
    used = ((-(w // 2), -h, w, h), [0], [(100, [(0, -(w // 2), -h - 3 * (k % 2))]) for k in range(4)])
    return sprite([[image]], [still, used])


def character(image):
    """Entries 4*sequence + direction: 0 stand, 1 walk, 2 use; the face shows the direction."""
    faces = [(-5, -16), (1, -16), (-5, -12), (1, -12)]
    entries = []
    for lifts in ([0], [0, 2], [0, -2, 0]):
        for fx, fy in faces:
            rows = [(500 if len(lifts) == 1 else 150, [(0, -5, -18 - lift), (1, fx, fy - lift)]) for lift in lifts]
            entries.append(((-5, -20, 10, 20), [0, 0], rows))
    return sprite([[image, "face"]], entries)


def frames(names, header, offset):
    return sprite([names], [(header, [0], [(500, [(i, offset[0], offset[1])])]) for i in range(len(names))])


def main():
    for name, w, h, colour in ART:
        write("img%d" % IMAGE_ID[name], png(w, h, colour))
    for image_id, w, h, colour in FIXED:
        write("img%d" % image_id, png(w, h, colour))

    sprites = {
        1: character("player"), 2: character("mia"), 3: character("leo"), 4: box("door"),
        5: box("fridge"), 7: box("chair"), 8: box("plant"), 9: box("arc"), 10: box("shifumi"),
        11: box("launcher"), 12: box("molebox"),
        # The lamp: part 1 its shade off, part 2 its shade on.
        6: sprite([["lampfoot"], ["shadeoff"], ["shadeon"]], [
            ((-6, -22, 12, 22), [0, 1, 2], [(500, [(0, -2, -14), (1, -6, -22), (2, -6, -22)])]),
            ((-6, -22, 12, 22), [0, 1, 2], [(100, [(0, -2, -14), (1, -6, -22 - 2 * (k % 2)), (2, -6, -22 - 2 * (k % 2))]) for k in range(4)])]),
        # Thought bubbles: the cloud and one of three thoughts (parts 1..3).
        17: sprite([["cloud"], ["thinkred"], ["thinkyellow"], ["thinkblue"]], [
            ((-8, -14, 16, 12), [0, 1, 2, 3], [(500, [(0, -8, -14), (1, -3, -11), (2, -3, -11), (3, -3, -11)])])]),
        18: frames(["mark%d" % i for i in range(10)], (-5, -5, 10, 10), (-5, -5)),
        # HUD corner icons 0..3 (0 and 2 bottom left, 1 and 3 bottom right) and 4 the clock.
        19: sprite([["icon0", "icon1", "icon2", "icon3", "clock"]], [
            ((0, -14, 14, 14), [0], [(500, [(0, 0, -14)])]), ((-14, -14, 14, 14), [0], [(500, [(1, -14, -14)])]),
            ((0, -14, 14, 14), [0], [(500, [(2, 0, -14)])]), ((-14, -14, 14, 14), [0], [(500, [(3, -14, -14)])]),
            ((-5, -5, 10, 10), [0], [(500, [(4, -5, -5)])])]),
        21: frames(["choice%d" % i for i in range(6)], (-7, -16, 14, 14), (-7, -16)),
        25: sprite([["cursor"]], [((-3, -8, 6, 8), [0], [(250, [(0, -3, -8)]), (250, [(0, -3, -10)])])]),
        26: sprite([["hit", "miss"]], [((-8, -4, 16, 8), [0], [(200, [(i, -8, -4 - 2 * (k % 2))]) for k in range(3)]) for i in range(2)]),
        27: sprite([["hammer"]], [((-6, -6, 12, 12), [0], [(100, [(0, -6, y)]) for y in (-10, -6, -4)])]),
        28: frames(["cellempty", "cellhidden"], (-15, -11, 30, 22), (-15, -11)),
        29: sprite([["target", "ball", "landed"]], [((-9, -4, 18, 8), [0], [(500, [(0, -9, -4)])]),
                                                    ((-4, -4, 8, 8), [0], [(500, [(1, -4, -4)])]),
                                                    ((-4, -4, 8, 8), [0], [(500, [(2, -4, -4)])])]),
        30: frames(["table"], (-30, 0, 60, 14), (-30, 0)),
    }
    for sprite_id, data in sprites.items():
        write("spr%d" % sprite_id, data)

    # Per type, per subtype: (byte section: the sprite spec loadFrame reads, short section).
    no_art = [-1]
    table = [
        # 0: {frame}: the chair, the plant.
        [([7, 1, 0, 0], [0]), ([8, 1, 0, 0], [0])],
        # 1: {name text, depth, height, spare, rank, rankAlt}: the player and the NPCs.
        [([1, 1, 0, 0], [1, 0, 20, 0, 0, 0]), ([2, 1, 0, 0], [2, 0, 20, 0, 1, 1]), ([3, 1, 0, 0], [3, 0, 20, 0, 2, 2])],
        # 2: {facing, script, player frame, target mode, value, label}: the door, the fridge.
        [([4, 1, 0, 0], [3, 1, 8, 0, 2, 10]), ([5, 1, 0, 0], [2, 2, 9, 0, 10, 11])],
        # 3: {facing, script, player frame, target mode, mini-game, label}.
        [([9, 1, 0, 0], [0, 0, 11, 0, 0, 14]), ([10, 1, 0, 0], [2, 0, 9, 0, 1, 15]),
         ([11, 1, 0, 0], [0, 0, 11, 0, 2, 16]), ([12, 1, 0, 0], [1, 0, 10, 0, 3, 17])],
        # 4: {facing, script, player frame, target mode, label, data0..data4}: the lamp, whose
        # frame groups are {shade off} and {shade on}.
        [([6, 2, 1, 1, 1, 2, 0], [2, 3, 9, 0, 12, 1, 13, 0, 0, 0])],
        # 5: {locked, facing}: the spawn points.
        [(no_art, [0, 0])],
    ]
    ob = bytearray([len(table)])
    for entries in table:
        ob.append(len(entries))
        for data, shorts in entries:
            ob += struct.pack(">hh", len(data), len(shorts)) + struct.pack(">%db" % len(data), *data)
            ob += struct.pack(">%dh" % len(shorts), *shorts)
    write("ob", bytes(ob))

    # The room of area 1: (type, subType, cellX, cellY); characters enter through spawn points.
    room = [(5, 0, 1, 5), (5, 0, 1, 3), (2, 0, 0, 4), (2, 1, 4, 0), (4, 0, 7, 0), (0, 1, 3, 5),
            (0, 1, 3, 6), (3, 0, 9, 3), (3, 1, 5, 5), (0, 0, 5, 6), (3, 2, 9, 7), (3, 3, 3, 9),
            (1, 1, 0, 0), (1, 2, 0, 0)]
    write("room1", bytes([len(room)]) + b"".join(bytes(r) for r in room))

    # Scripts by id: (title text, body text).
    scripts = [(0, 0)] * 26
    scripts[1], scripts[2], scripts[3], scripts[25] = (20, 21), (22, 23), (24, 25), (26, 27)
    write("sc", b"".join(struct.pack(">hh", *s) for s in scripts))

    # A few notes of music, a standard MIDI file of format 0.
    track = bytearray(b"\x00\xc0\x00")
    for note in (60, 64, 67, 72, 67, 64):
        track += bytes([0, 0x90, note, 96, 0x60, 0x80, note, 0])
    track += b"\x00\xff\x2f\x00"
    write("Mini_games", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + bytes(track))


if __name__ == "__main__":
    main()
