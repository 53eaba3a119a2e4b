#!/usr/bin/env python3
"""Writes the plain placeholder data set into src/main/resources.
Re-runnable and deterministic: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---- PNG: 8-bit palette, one colour (alpha 0 = transparent) ----
def png(w, h, rgb=(0, 0, 0), alpha=255):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'tRNS', bytes([alpha]))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---- text: UTF-16LE with BOM, every line ends with CR LF ----
def text(lines):
    return b'\xff\xfe' + ''.join(l + '\r\n' for l in lines).encode('utf-16-le')


def table(rows):
    return text([str(len(rows))] + [','.join(str(c) for c in r) for r in rows])


def tagged(sections):
    return b'\xff\xfe' + ''.join('</%s>%s</%s>' % (k, v, k) for k, v in sections).encode('utf-16-le')


# ---- .j10 sprite ----
def j10(image=None, size=(16, 24), body=(16, 16), anims=20):
    """image: base name of a PNG next to the .j10 (None = draws nothing).
    body: size of the type-0 box at the feet; None = huge boxes for battle sprites."""
    w, h = size
    pts = [(0, 0), (-w // 2, -h), (w, h)]           # 0 origin, 1 part offset, 2 piece size
    if body:
        pts += [(-body[0] // 2, -body[1]), body]      # 3,4 body box
        boxes = [[(0, 3, 4)], [(0, 3, 4)]]
    else:
        pts += [(-300, -300), (600, 600)]             # 3,4 box covering any target in reach
        boxes = [[(0, 3, 4)], [(0, 3, 4), (1, 3, 4)]]
    b = b'\0' * 9
    if image:
        b += bytes([1, len(image)]) + b'\0' * 6 + image.encode('utf-16-le')
    else:
        b += bytes([0])
    b += struct.pack('<h', len(pts)) + b''.join(struct.pack('<hh', *p) for p in pts)
    b += struct.pack('<hh', 0, 0)
    # frame group 0 = empty, frame group 1 = one piece: flip, image, src pt 0, size pt 2, place pt 0
    b += struct.pack('<h', 2) + bytes([0]) + bytes([1, 0, 0]) + struct.pack('<hhh', 0, 2, 0)
    group = 1 if image else 0
    b += struct.pack('<h', anims)
    for a in range(anims):
        b += bytes([0]) + struct.pack('<hhh', a, -1, 2)
        for part in range(2):
            bx = boxes[part]
            b += bytes([0, 1, len(bx)]) + struct.pack('<hh', 1, group)
            for t, p1, p2 in bx:
                b += bytes([t]) + struct.pack('<hh', p1, p2)
    return b


# ---- .j11 map: 20x20 cells of 16 px ----
N = 20


def j11(walls, objects, ground=0x07F0, tile_png='wall'):
    """walls: set of (row, col) blocked and drawn with the wall tile; objects: {(row, col): 1 or 2}."""
    def cells(fmt, f):
        return b''.join(struct.pack(fmt, f(r, c)) for r in range(N) for c in range(N))
    b = b'\0' * 10 + bytes([1, 0, len(tile_png)]) + 'png'.encode('utf-16-le') + tile_png.encode('utf-16-le')
    sizes = [(16, 16), (N, N), (0, 0)]                  # 0 cell size, 1 layer size, 2 no offset
    b += struct.pack('<h', len(sizes)) + b''.join(struct.pack('<hh', *s) for s in sizes)
    b += bytes([1, 6])                                 # one header group of 6 layers
    for i in range(6):
        b += bytes([1 if i == 0 else 0, i]) + struct.pack('<hh', ground if i == 0 else 0, 0)
    bodies = []
    # layer 0: tile grid, tile 0 = wall image 0 drawn from offset (0,0)
    bodies.append(bytes([1, 0]) + struct.pack('<hh', 0, 1) + struct.pack('<h', 1)
                  + bytes([1, 0, 0]) + struct.pack('<hh', 2, 0)
                  + cells('<h', lambda r, c: 0 if (r, c) in walls else -1))
    # layer 1: collision; layer 2: monsters (1 roaming, 2 special); layers 3-5 empty
    bodies.append(bytes([3, 0, 1]) + struct.pack('<h', 1) + cells('<b', lambda r, c: 1 if (r, c) in walls else 0))
    bodies.append(bytes([3, 0, 1]) + struct.pack('<h', 1) + cells('<b', lambda r, c: objects.get((r, c), 0)))
    for i in range(3):
        bodies.append(bytes([3, 0, 1]) + struct.pack('<h', 1) + cells('<b', lambda r, c: 0))
    return b + bytes([len(bodies)]) + b''.join(struct.pack('<h', len(x)) for x in bodies) + b''.join(bodies)


def jfs_hash(name):
    h = 0
    for ch in name.lower().lstrip('/'):
        h = (h * 33 + ord(ch)) & 0xffffffff
    return h


def jfs(path, entries):
    """One group: index file <path> and one part file <path>.01 holding the entries back to back."""
    index, part = b'', b''
    for name, data in entries:
        index += struct.pack('<IIi', jfs_hash(name), len(part), len(data))
        part += data
    put(path, b'GTSPC' + b'\0' * 4 + bytes([1]) + struct.pack('<H', len(entries)) + index)
    put(path + '.01', part)


def midi(note):
    trk = bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


# ================= images =================
UI = (90, 100, 140)
for p in ['/logob.png', '/com_logo.png', '/screen_title.png', '/title_240x320.png', '/bg_battle.png']:
    put(p, png(240, 320, (20, 30, 60)))
for p in ['/title_button.png', '/title_arrow.png', '/title_button2.png', '/KDJLlog96.png',
          '/ui.png', '/ui_num.png', '/estate.png', '/hero/fight_buff.png', '/hero/effe_(s)_004.png',
          '/UI/ui_1.png', '/UI/ui_2.png', '/UI/ui_3.png', '/UI/ui_4.png', '/UI/s_menu.png',
          '/face/face_mini.png', '/face/image.png']:
    put(p, png(256, 256, UI))
put('/UI/shop_name.png', png(48, 16, UI))  # the shop caption is drawn whole
for p in ['/shadow.png', '/UI/shadow_map.png', '/face/004.png', '/face/weixiao.png']:
    put(p, png(32, 16, alpha=0))
put('/face/f_hero.png', png(48, 48, (60, 90, 200)))
put('/face/f_elder.png', png(48, 48, (200, 180, 60)))

# ================= sprites =================
EMPTY = j10()
BATTLE_EMPTY = j10(body=None)
for p in ['/UI/arrow.j10', '/UI/buttom.j10', '/npc/phiz.j10']:
    put(p, EMPTY)
for p in (['/xiaoguo_002.j10', '/hero/char_j_xuanyuanxue.j10', '/hero/effect_bemagicAtt.j10',
           '/hero/efe_Estate.j10', '/hero/effect_recover.j10', '/hero/skill_effect.j10']
          + ['/hero/effe_(a)_%03d.j10' % i for i in (1, 2, 3, 4, 6, 7, 9)]
          + ['/hero/effe_(s)_%03d.j10' % i for i in (1, 2, 4, 5)]
          + ['/hero/efe_(b)_002.j10', '/hero/efe_(c)_08.j10', '/hero/efe_(s.a.b.c)_001.j10',
             '/hero/efe_(j.l.c.y)_015.j10', '/hero/efe_(m.j.x.f)_001.j10', '/hero/efe_(s)_003.j10',
             '/hero/effe_(b)_005.j10', '/hero/effe_(c)_004.j10']
          + ['/hero/%d.j10' % i for i in range(1001, 1006)]):
    put(p, BATTLE_EMPTY)
MAP_SPRITES = {'/hero/hero_map': (60, 90, 200), '/npc/npc_a': (200, 180, 60), '/npc/npc_b': (60, 180, 90),
               '/npc/npc_c': (230, 230, 230),
               '/npc/crate': (150, 100, 40),
               '/npc/chr_map_guaiwu': (200, 40, 40), '/npc/chr_map_guaisp': (140, 40, 160)}
for base, rgb in MAP_SPRITES.items():
    put(base + '.j10', j10(base.split('/')[-1]))
    put(base + '.png', png(16, 24, rgb))
BATTLE_SPRITES = {'/hero/hero_bat': (60, 90, 200), '/enemy/slime': (40, 200, 80),
                  '/enemy/bat': (120, 60, 160), '/enemy/ogre': (160, 80, 40)}
for base, rgb in BATTLE_SPRITES.items():
    put(base + '.j10', j10(base.split('/')[-1], size=(32, 48), body=None))
    put(base + '.png', png(32, 48, rgb))

# ================= music =================
for n, name in enumerate(['title', 'battle1', 'battle2', 'sg1', 'sg2', 'sg3']):
    put('/music/%s.mid' % name, midi(60 + n))

# ================= tables =================
S = '/script/'
# hero.att: id, level, spare, spare, maxHp, attack, magic, defense, icon row, rank, maxMp,
# 5 growths (tenths per rank), awaken, weapon type, spare, then 5 x (reqRank, skillId, level)
hero = []
for i in range(5):
    hero.append([1001 + i, 1, 40, 5, 120, 40, 20, 10, i, 1, 30, 100, 20, 20, 10, 10, 0, 1, 0,
                 1, 0, 1, 1, 1, 1, 99, 0, 0, 99, 0, 0, 99, 0, 0])
put(S + 'hero.att', table(hero))
# hero_des.att: name, id, map model, battle model, type flag
put(S + 'hero_des.att', table([[n, 1001 + i, 'hero_map', 'hero_bat', 15]
                               for i, n in enumerate(['Ann', 'Ben', 'Cid', 'Dee', 'Eve'])]
                              + [['Elder', 5, 'npc_a', 'npc_a', 15], ['Merchant', 6, 'npc_b', 'npc_b', 15],
                                 ['Save stone', 7, 'npc_c', 'npc_c', 15], ['Crate', 902, 'crate', 'crate', 17]]))
# head_des.att: talker id, name, face file or null
put(S + 'head_des.att', table([[1, 'Ann', 'f_hero.png'], [1001, 'Ann', 'f_hero.png'], [5, 'Elder', 'f_elder.png'],
                               [6, 'Merchant', 'null'], [7, 'Save stone', 'null']]))
put(S + 'color.att', table([]))
# map_des.att: key, title, weather, battle background
put(S + 'map_des.att', table([['0101', 'Meadow', 0, 'bg_battle'], ['0102', 'Hollow', 0, 'bg_battle']]))
# mons.att: map key, enemy ids (2003 is the boss met by the special monster)
put(S + 'mons.att', table([[101, 2001, 2002], [102, 2001, 2003]]))
# enemy.att: id, level, spare, spare, maxHp, attack, magic, defense, rank, variant, active,
# 3 x (skill, level), boss flag, gold min, gold max, reserved, 5 x (item, chance %)
# (the battle subtracts the defense value from the attack value; the Ogre fells a
# rank-1 hero with one blow)
put(S + 'enemy.att', table([
    [2001, 1, 20, 2, 30, 20, 10, 10, 1, 0, 1, 2, 1, 0, 0, 0, 0, 0, 10, 20, 0, 1, 100, 22, 100, 0, 0, 0, 0, 0, 0],
    [2002, 1, 24, 2, 36, 25, 10, 12, 1, 0, 1, 2, 1, 0, 0, 0, 0, 0, 15, 25, 0, 100, 50, 22, 100, 0, 0, 0, 0, 0, 0],
    [2003, 3, 70, 10, 150, 260, 30, 40, 3, 0, 1, 2, 1, 0, 0, 0, 0, 2, 80, 100, 0, 2, 100, 0, 0, 0, 0, 0, 0, 0, 0]]))
put(S + 'enemy_des.att', table([['Slime', 2001, 'slime'], ['Bat', 2002, 'bat'], ['Ogre', 2003, 'ogre']]))
# medicien.att (items 0..99): id, price, ?, type, cure state, ?, effect count, then (effect, mode, value, extra)
put(S + 'medicien.att', table([[1, 10, 0, 1, 0, 0, 1, 1, 1, 50, 0], [2, 25, 0, 1, 0, 0, 1, 1, 1, 120, 0],
                               [22, 10, 0, 1, 0, 0, 0]]))
put(S + 'medicien_des.att', table([[1, 'Herb', 'Heals 50 HP.'], [2, 'Tonic', 'Heals 120 HP.'],
                                   [22, 'Smoke', 'Lets the party run from a battle.']]))
# equipment.att (100..200): id, price, ?, type, min rank, bonuses maxHp/maxMp/attack/magic/defense, extra
put(S + 'equipment.att', table([[100, 40, 0, 1, 1, 0, 0, 8, 0, 0, 0], [101, 30, 0, 6, 1, 20, 0, 0, 0, 0, 0]]))
put(S + 'equipment_des.att', table([[100, 'Sword', 0], [101, 'Vest', 0]]))
# skill.att, row k = skill k: id, tier, range, kind, target, cost, extra, weapon, flag,
# base %, per level, 4 spare, status chance %, per level, hit count, % per hit
# (target 1 acts as a plain attack, 2 as a strike skill; Bite poisons: tier 2)
put(S + 'skill.att', table([
    [0, 1, 1, 1, 2, 5, 0, 7, 1, 150, 10, 0, 0, 0, 0, 0, 0, 5, 100, 100, 100, 100, 100],
    [1, 1, 1, 1, 1, 5, 0, 7, 1, 120, 10, 0, 0, 0, 0, 0, 0, 5, 100, 100, 100, 100, 100],
    [2, 2, 1, 1, 2, 0, 0, 7, 1, 130, 0, 0, 0, 0, 0, 100, 0, 1, 100]]))
put(S + 'skill_des.att', table([[0, 'Slash', 'A strong cut.'], [1, 'Smash', 'A heavy blow.'],
                                [2, 'Bite', 'A sharp bite.']]))
put(S + 'shop.att', table([[1, 1, 2, 100, 101]]))

# ================= texts =================
# P<n>: the offer of charge row n before sending (P10 is also the download page's text), K<n>: after
BUY = ' Confirming sends a text message to buy it.'
OFFERS = ['Your party has fallen. Revive it and get 1500 gold.' + BUY,
          'Instant save: save from the pause menu anywhere.' + BUY,
          'Double experience from every battle.' + BUY, 'Four times the drops from every battle.' + BUY,
          '5000 gold for your purse.' + BUY, 'Free movement: the 9 key lets you move anywhere on the map.' + BUY,
          'Lets your heroes grow past level 30.' + BUY, 'Opens the way on from here.' + BUY,
          'The free part of the game ends here. The next part waits.' + BUY,
          'The free part of the game ends here. The next part waits.' + BUY,
          'The full game, with every part open. Download it from the link, or buy it by text message '
          'from the pause menu.',
          'Value pack: double experience, four times the drops, instant save and 10000 gold.' + BUY]
BOUGHT = ['Your party is back on its feet, with 1500 gold.', 'Instant save is on.', 'Double experience is on.',
          'Four-times drops are on.', '5000 gold is yours.', 'Free movement is on: press 9 on the map.',
          'Your heroes can now grow past level 30.', 'The way on is open.', 'The next part of the game is open.',
          'The next part of the game is open.', 'The full game is open.',
          'The value pack is on, with 10000 gold.']
put(S + 'word.att', tagged(
    [('H', 'Arrows or 2/4/6/8 move. 5 talks, pushes and confirms. Left soft key opens the menu.'),
     ('A', 'A small role-playing game.'), ('R', 'The message was not sent.'), ('D104', 'Not available.'), ('D105', 'Not available.')]
    + [('T%d' % i, 'Loading...') for i in range(10)]
    + [('P%d' % i, t) for i, t in enumerate(OFFERS)]
    + [('K%d' % i, t) for i, t in enumerate(BOUGHT)]))
put('/gut/01.dlg', tagged([
    ('D1', 'Welcome to the meadow.'), ('D2', 'Thank you, elder.'),
    ('D3', 'Take these for your trip.'), ('D4', 'Push the crate aside. The way east leads on.'),
    ('D5', 'Do you want to trade?'), ('D6', 'Yes'), ('D7', 'No'),
    ('D8', 'A strong foe waits here.'), ('D9', 'I am ready.')]))

# ================= scripts =================
def spa(tasks):
    lines = []
    for head, branches in tasks:
        lines.append('[task]')
        lines.append(head)
        for conds, cmds in branches:
            lines += ['[if]'] + conds + ['[do]'] + cmds
        lines.append('[end]')
    return text(lines)


SPA1 = spa([
    ('1,0', [([], ['12(/map/0101.j11)', '18(/gut/01.dlg)', '13(1,1001)', '14(1,48,72,48,72)',
                   '13(5,5)', '14(5,160,72,160,72)', '15(5,5/0/1:1/1/2)',
                   '13(6,6)', '14(6,48,232,48,232)', '13(7,7)', '14(7,176,232,176,232)',
                   '13(902,902)', '14(902,104,152,104,152)', '22(1)'])]),
    ('2,1', [([], ['16(/gut/01.gut)'])]),
    ('3,2', [(['6(6)'], ['21(5/6/7)']), (['7(1)'], ['20(1)']), (['7(2)'], [])]),
    ('4,2', [(['6(7)'], ['19()'])]),
    ('5,2', [(['2(1,296,128,24,64)'], ['11(/spa/0102.spa)'])]),
])
SPA2 = spa([
    ('1,0', [([], ['12(/map/0102.j11)', '18(/gut/01.dlg)', '13(1,1001)', '14(1,40,168,40,168)', '22(2)'])]),
    ('2,1', [([], ['16(/gut/02.gut)'])]),
    ('3,2', [(['2(1,0,128,12,64)'], ['11(/spa/0101.spa)'])]),
])
jfs('/spa/spa.JFS', [('0101.spa', SPA1), ('0102.spa', SPA2)])
GUT1 = text(['1, 34(5/0/3:5/0/4)', '2, 13(1,3) (1)', '3, 13(100,1) (1)', '4, 13(101,1) (1)', '5, 32(10) (2,3,4)'])
GUT2 = text(['1, 34(1/1/8:1/1/9)', '2, 13(22,1) (1)'])  # and a Smoke to run from the strong foe
jfs('/gut/gut.JFS', [('01.gut', GUT1), ('02.gut', GUT2)])

# ================= maps =================
border = {(r, c) for r in range(N) for c in range(N) if r in (0, N - 1) or c in (0, N - 1)}
gap = {(r, c) for r in range(8, 12) for c in (0, N - 1)}
walls1 = (border - {(r, N - 1) for r in range(8, 12)}) | {(6, 10), (7, 10)}
walls2 = (border - {(r, 0) for r in range(8, 12)}) | {(5, 5), (14, 14)}
WALL = png(16, 16, (70, 70, 70))
jfs('/map/map.JFS', [('0101.j11', j11(walls1, {(16, 15): 1})), ('0102.j11', j11(walls2, {(10, 12): 2, (4, 14): 1})),
                     ('wall.png', WALL), ('f1.png', png(16, 16, alpha=0)), ('f2.png', png(16, 16, alpha=0))])
print('data written to', os.path.normpath(OUT))
