#!/usr/bin/env python3
"""Keeps R.java's hand-written resource ids through Debian's aapt.

aapt always makes type 0x01 the attr type, while R.java puts drawable at 0x7f01 and mipmap at 0x7f02.
  shift SRC DST      copies the res folder SRC to DST with every public id's type one higher
  unshift IN OUT     copies the apk IN to OUT with the types numbered back: each type one lower, and
                     attr, which aapt put first, last; in resources.arsc and in every binary XML."""
import shutil, struct, sys, zipfile, re, os


def shift(src, dst):
    shutil.copytree(src, dst)
    for root, _, files in os.walk(dst):
        for name in files:
            path = os.path.join(root, name)
            if name.endswith('.xml') and '<public ' in open(path, encoding='utf-8', errors='replace').read():
                text = open(path, encoding='utf-8').read()
                text = re.sub(r'0x7f([0-9a-fA-F]{2})', lambda m: '0x7f%02x' % (int(m.group(1), 16) + 1), text)
                open(path, 'w', encoding='utf-8').write(text)


def u16(b, at): return struct.unpack_from('<H', b, at)[0]
def u32(b, at): return struct.unpack_from('<I', b, at)[0]


def renumber(t, count):
    return count if t == 1 else t - 1


def fix_value(b, at, count):
    """A Res_value at `at`: a reference into this package gets its type renumbered."""
    kind, data = b[at + 3], u32(b, at + 4)
    if kind in (1, 2, 7) and data >> 24 == 0x7f:
        struct.pack_into('<I', b, at + 4, (0x7f << 24) | (renumber((data >> 16) & 0xff, count) << 16) | (data & 0xffff))


def fix_arsc(b):
    pkg = u16(b, 2)  # the table header's size: the global string pool follows, then the package
    pkg += u32(b, pkg + 4)
    type_strings = pkg + u32(b, pkg + 8 + 4 + 256)
    count = u32(b, type_strings + 8)
    offsets = type_strings + u16(b, type_strings + 2)
    old = [u32(b, offsets + 4 * i) for i in range(count)]
    new = [0] * count
    for t in range(1, count + 1):
        new[renumber(t, count) - 1] = old[t - 1]
    struct.pack_into('<%dI' % count, b, offsets, *new)
    at = pkg + u16(b, pkg + 2)
    end = pkg + u32(b, pkg + 4)
    while at < end:
        kind, head, size = u16(b, at), u16(b, at + 2), u32(b, at + 4)
        if kind in (0x0201, 0x0202):
            b[at + 8] = renumber(b[at + 8], count)
        if kind == 0x0201:
            entries, start = u32(b, at + 12), u32(b, at + 16)
            for i in range(entries):
                off = u32(b, at + head + 4 * i)
                if off == 0xffffffff:
                    continue
                e = at + start + off
                if u16(b, e + 2) & 1:  # a map entry: parent, then name + value pairs
                    parent = u32(b, e + 8)
                    if parent >> 24 == 0x7f:
                        struct.pack_into('<I', b, e + 8, (0x7f << 24) | (renumber((parent >> 16) & 0xff, count) << 16) | (parent & 0xffff))
                    for k in range(u32(b, e + 12)):
                        fix_value(b, e + u16(b, e) + 12 * k + 4, count)
                else:
                    fix_value(b, e + u16(b, e), count)
        at += size
    return count


def fix_xml(b, count):
    at = u16(b, 2)
    while at < len(b):
        kind, head, size = u16(b, at), u16(b, at + 2), u32(b, at + 4)
        if kind == 0x0102:
            ext = at + head
            start, attr_size, attrs = u16(b, ext + 8), u16(b, ext + 10), u16(b, ext + 12)
            for i in range(attrs):
                fix_value(b, ext + start + attr_size * i + 12, count)
        at += size


def unshift(src, dst):
    with zipfile.ZipFile(src) as zin:
        infos = zin.infolist()
        arsc = bytearray(zin.read('resources.arsc'))
        count = fix_arsc(arsc)
        with zipfile.ZipFile(dst, 'w') as zout:
            for info in infos:
                data = zin.read(info.filename)
                if info.filename == 'resources.arsc':
                    data = bytes(arsc)
                elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                    data = bytearray(data)
                    fix_xml(data, count)
                    data = bytes(data)
                zout.writestr(info, data)


if __name__ == '__main__':
    {'shift': shift, 'unshift': unshift}[sys.argv[1]](sys.argv[2], sys.argv[3])
