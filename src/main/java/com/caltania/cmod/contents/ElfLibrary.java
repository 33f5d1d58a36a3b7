/*
 * Reads a whole file and lists the DT_NEEDED library names of an ARM64 ELF shared object. It reads
 * the program headers to find the PT_DYNAMIC segment, scans its entries for the needed-name
 * offsets and the string table address, and maps that address to a file offset through the PT_LOAD
 * segment that covers it. Offsets are range-checked before use, and any stray buffer index error
 * becomes an IOException.
 */
package com.caltania.cmod.contents;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Minimal ARM64 ELF dynamic-library inspection; rejects malformed offsets safely. */
public final class ElfLibrary {
    private ElfLibrary() {}

    public static List<String> dependencies(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        try {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The 64-byte minimum covers the ELF64 header. Together, these tests enforce what the
            // message states: a 64-bit little-endian ELF for ARM64 whose type marks it as a shared
            // object.
            if (data.length < 64 || b.getInt(0) != 0x464c457f || data[4] != 2 || data[5] != 1
                || b.getShort(18) != 183 || b.getShort(16) != 3) {
                throw new IOException("Expected ARM64 ELF shared library");
            }
            long ph = b.getLong(32);
            int phEntrySize = Short.toUnsignedInt(b.getShort(54));
            int phCount = Short.toUnsignedInt(b.getShort(56));
            // The product is computed as a long, so a large count times entry size cannot wrap
            // before it is compared with the file length.
            if (phEntrySize < 56 || phCount > 4096 || ph < 0 || ph + ((long) phCount * phEntrySize) > data.length) {
                throw new IOException("Invalid ELF headers");
            }

            List<Long> neededOffsets = new ArrayList<>();
            long dynamicOffset = -1, dynamicSize = 0;
            for (int i = 0; i < phCount; i++) {
                int h = (int) (ph + (long) i * phEntrySize);
                // If several PT_DYNAMIC headers appear, the last one wins. If none appears,
                // dynamicOffset stays at -1 and the next check rejects the file.
                if (b.getInt(h) == 2) { dynamicOffset = b.getLong(h + 8); dynamicSize = b.getLong(h + 32); }
            }
            if (dynamicOffset < 0 || dynamicSize < 0 || dynamicOffset + dynamicSize > data.length) {
                throw new IOException("Invalid ELF dynamic section");
            }
            long strtabAddress = -1;
            // Each dynamic entry is 16 bytes, a tag followed by a value. The scan stops at the
            // segment end or at the first zero tag.
            for (long o = dynamicOffset; o + 16 <= dynamicOffset + dynamicSize; o += 16) {
                int p = (int) o;
                long tag = b.getLong(p), value = b.getLong(p + 8);
                if (tag == 0) break;
                if (tag == 1) neededOffsets.add(value);
                if (tag == 5) strtabAddress = value;
            }
            long strtabFileOffset = -1;
            for (int i = 0; i < phCount; i++) {
                int h = (int) (ph + (long) i * phEntrySize);
                long vaddr = b.getLong(h + 16), memSize = b.getLong(h + 32);
                // The string table address is a virtual address. Example: with vaddr 0x10000, file
                // offset 0x0 and address 0x10200, the table sits at file offset 0x200.
                if (b.getInt(h) == 1 && strtabAddress >= vaddr && strtabAddress - vaddr < memSize) {
                    strtabFileOffset = b.getLong(h + 8) + strtabAddress - vaddr;
                }
            }
            if (strtabFileOffset < 0) throw new IOException("ELF string table missing");

            List<String> names = new ArrayList<>();
            for (long offset : neededOffsets) {
                long dependencyOffset = strtabFileOffset + offset;
                // A negative offset shows that a huge unsigned value was read as a signed long.
                if (offset < 0 || dependencyOffset < 0 || dependencyOffset >= data.length) {
                    throw new IOException("Invalid ELF dependency");
                }
                int p = (int) dependencyOffset;
                while (p < data.length && data[p] != 0 && p - dependencyOffset < 512) p++;
                if (p == data.length || p - dependencyOffset >= 512) {
                    throw new IOException("Invalid ELF dependency name");
                }
                names.add(new String(data, (int) dependencyOffset, p - (int) dependencyOffset,
                    StandardCharsets.UTF_8));
            }
            return names;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Malformed ELF", e);
        }
    }
}
