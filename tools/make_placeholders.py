#!/usr/bin/env python3
"""Writes the placeholder drawables of src/main/res/drawable: plain PNG files, one solid shape each.

Cards a02..d14 are card-shaped (2:3); suits a and b are reds, c and d dark colours, and each
rank has a shade of its own. black_shirt and red_shirt are the card backs, anonymous_user is a
grey oval.

This script doesn't make sound_on and sound_off, the two states of the speaker picture: each is a
128x96 rounded rectangle, with corners of radius 24, green (40, 170, 60) for on and red
(200, 40, 40) for off, carrying its word in white DejaVu Sans Bold at 28 px, centred on two lines:
«Звук» over «вкл.» or «выкл.». They were drawn once with Java's AWT in headless mode, antialiased,
from /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf.
"""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res', 'drawable')


def png(name, width, height, inside, colour):
    """A transparent image with the pixels for which inside(x, y) holds in one solid colour."""
    rows = b''.join(b'\0' + b''.join(bytes(colour) + b'\xff' if inside(x, y) else b'\0\0\0\0'
                                     for x in range(width)) for y in range(height))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def rgb(hue, lightness, saturation):
    return [round(c * 255) for c in colorsys.hls_to_rgb(hue, lightness, saturation)]


def card(x, y):
    # A rectangle with cut corners, 60x90.
    return min(x, 59 - x) + min(y, 89 - y) >= 4


os.makedirs(OUT, exist_ok=True)
suits = {'a': (0.0, 0.45, 0.85, 1.0), 'b': (0.92, 0.45, 0.85, 0.9),
         'c': (0.62, 0.15, 0.45, 0.8), 'd': (0.33, 0.15, 0.45, 0.8)}
for suit, (hue, darkest, lightest, saturation) in suits.items():
    for rank in range(2, 15):
        lightness = darkest + (lightest - darkest) * (rank - 2) / 12
        png('%s%02d' % (suit, rank), 60, 90, card, rgb(hue, lightness, saturation))
png('black_shirt', 60, 90, card, (20, 20, 20))
png('red_shirt', 60, 90, card, (150, 0, 20))
png('anonymous_user', 60, 80, lambda x, y: (x - 30) ** 2 / 900 + (y - 40) ** 2 / 1600 <= 1, (150, 150, 150))
