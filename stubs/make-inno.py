#!/usr/bin/env python3
# Stand-in data: builds a minimal Inno Setup installer (the format GOG's Windows
# installers use) from a folder, for the stand-in GOG CDN; innoextract unpacks it.
#
# Usage: python3 make-inno.py <output-file> <source-dir>
#
# Writes setup data version "Inno Setup Setup Data (4.1.4)" (non-Unicode, 32-bit):
#   0x00  zero padding, with the setup loader pointer at 0x30 ("Inno", ofs, ~ofs)
#   0x40  offset table ("rDlPtS06" loader, 4.0.10+ layout, CRC32-protected)
#   ...   64-byte version string, then two stored (uncompressed) header blocks:
#         [setup header + file entries + wizard images] and [data entries]
#   ...   file data: one zlib chunk ("zlb\x1a" + zlib stream) per file
# Each block is split into 4096-byte pieces, each preceded by its CRC32.
# Data entries carry the CRC32 of each file's contents (checked by --test).
import os
import struct
import sys
import zlib

VERSION = b"Inno Setup Setup Data (4.1.4)"
LOADER_MAGIC = b"rDlPtS06\x87eVx"  # offset table layout of Inno Setup 4.0.10 .. 4.1.5
FILETIME_EPOCH = 116444736000000000  # 1601-01-01 -> 1970-01-01 in 100 ns units


def u8(v): return struct.pack("<B", v)
def u16(v): return struct.pack("<H", v)
def u32(v): return struct.pack("<I", v & 0xFFFFFFFF)
def u64(v): return struct.pack("<Q", v)
def i16(v): return struct.pack("<h", v)
def s(text): return u32(len(text)) + text  # length-prefixed (ANSI) string
def crc(b): return zlib.crc32(b) & 0xFFFFFFFF


def flags(count, bits=0):
    """Packed flag set: 1 byte per 8 flags; 3-byte sets are padded to 4."""
    n = (count + 7) // 8
    return bits.to_bytes(n, "little") + (b"\0" if n == 3 else b"")


# Windows version range: minimum = Windows 4.0 / NT 4.0, only-below = none (all zero).
# Each: (build u16, minor u8, major u8) for Win9x and for NT, then NT service pack.
WINVER = (u16(0) + u8(0) + u8(4)) * 2 + u8(0) * 2 + b"\0" * 10


def block(payload):
    """Stored block (4.0.9+ format): CRC32, size, compressed=0, CRC'd 4 KiB pieces."""
    body = b"".join(u32(crc(payload[i:i + 4096])) + payload[i:i + 4096]
                    for i in range(0, len(payload), 4096))
    head = u32(len(body)) + u8(0)
    return u32(crc(head)) + head + body


def setup_header(name, count):
    h = s(name) + s(name) + s(name)   # app name, versioned name, id
    h += s(b"")                       # copyright
    h += s(b"") + s(b"")              # publisher, publisher URL
    h += s(b"") + s(b"") + s(b"1.0")  # support URL, updates URL, version
    h += s(b"{pf}\\" + name)          # default dir name
    h += s(name)                      # default group name
    h += s(b"setup")                  # base filename
    h += s(b"") * 3                   # license, info before, info after
    h += s(b"{app}") + s(b"") + s(b"") + s(b"")  # uninstall files dir/name/icon, mutex
    h += s(b"") * 2                   # default user name / organisation
    h += s(b"") + s(b"")              # default serial, compiled code
    h += b"\0" * 32                   # lead bytes (char set)
    h += u32(0) + u32(0)              # languages, permissions
    h += u32(0) * 3                   # types, components, tasks
    h += u32(0) + u32(count) + u32(count)  # directories, files, data entries
    h += u32(0) * 7                   # icons, ini, registry, delete, uninst delete, run, uninst run
    h += WINVER
    h += u32(0) * 4                   # back color, back color 2, image back color, small image
    h += u32(0)                       # password CRC32
    h += u64(0) + u32(1)              # extra disk space, slices per disk
    h += u8(0) * 4                    # install mode, uninstall log mode, style, dir exists warning
    h += u8(0)                        # privileges required
    h += u8(0) + u8(0)                # show language dialog, language detection
    h += flags(40, 1 << 2)            # setup options (CreateAppDir)
    return h


def file_entry(index, rel):
    e = s(b"") + s(b"{app}\\" + rel.replace("/", "\\").encode("cp1252")) + s(b"")
    e += s(b"") * 6                   # components, tasks, languages, check, after/before install
    e += WINVER
    e += u32(index) + u32(0x80) + u64(0)  # location (data entry), attributes, external size
    e += i16(-1)                      # permission
    e += flags(21)                    # file options
    e += u8(0)                        # type: user file
    return e


def data_entry(chunk_offset, chunk_size, data, mtime):
    e = u32(0) + u32(0)               # first / last slice
    e += u32(chunk_offset) + u64(0)   # chunk offset, offset of file in chunk
    e += u64(len(data)) + u64(chunk_size)
    e += u32(crc(data))
    e += u64(FILETIME_EPOCH + int(mtime) * 10000000)
    e += u32(0) + u32(0)              # file version ms / ls
    e += flags(4, 1 << 2)             # options: TimeStampInUTC
    return e


def main():
    out_path, src = sys.argv[1], sys.argv[2]
    files = sorted(os.path.relpath(os.path.join(d, f), src).replace(os.sep, "/")
                   for d, _, names in os.walk(src) for f in names
                   if os.path.isfile(os.path.join(d, f)) and not os.path.islink(os.path.join(d, f)))
    chunks, entries, locations, offset = [], b"", b"", 0
    for i, rel in enumerate(files):
        path = os.path.join(src, rel)
        with open(path, "rb") as fh:
            data = fh.read()
        packed = zlib.compress(data, 9)
        chunks.append(b"zlb\x1a" + packed)
        entries += file_entry(i, rel)
        locations += data_entry(offset, len(packed), data, os.stat(path).st_mtime)
        offset += 4 + len(packed)
    name = os.path.basename(os.path.abspath(src)).encode("cp1252", "replace")
    headers = VERSION.ljust(64, b"\0")
    headers += block(setup_header(name, len(files)) + entries + s(b"") + s(b""))  # + wizard images
    headers += block(locations)
    table_offset = 0x40
    header_offset = table_offset + 44
    data_offset = header_offset + len(headers)
    table = LOADER_MAGIC + u32(0) + u32(0) + u32(0) + u32(0) + u32(0)  # unused, exe ofs/sizes/crc
    table += u32(header_offset) + u32(data_offset)
    table += u32(crc(table))
    prefix = b"\0" * 0x30 + b"Inno" + u32(table_offset) + u32(~table_offset) + b"\0" * 4
    with open(out_path, "wb") as fh:
        fh.write(prefix + table + headers + b"".join(chunks))


if __name__ == "__main__":
    main()
