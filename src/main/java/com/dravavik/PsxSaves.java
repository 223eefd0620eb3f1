package com.dravavik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Final Fantasy VII saves: imports PC save files and PlayStation memory cards into the game's
 * saveNN.ff7 files, and exports the installed saves as one zip.
 */
final class PsxSaves {
  /**
   * FILES is the number of save files, save00.ff7 to save09.ff7. MAX_ENTRIES caps how many kept
   * files one zip may list.
   */
  static final int FILES = 10, MAX_ENTRIES = 64;
  // the most read from one file in a zip
  static final int MAX_FILE = 1 << 20;
  static final int MAX_ZIP = 32 << 20;
  // a PC save is a 9-byte header followed by 15 slots of SLOT bytes
  static final int PC_SIZE = 65109;
  static final int PC_HEADER = 9;
  static final int SLOT = 4340;

  private static final String[] REGIONS = {"94163", "00867", "00868", "00869", "00900", "00700", "01057"};
  /**
   * Group 1 is the five-digit code checked against REGIONS; group 2 is the save number, 01 to 15.
   */
  private static final Pattern NAME = Pattern.compile("B[A-Z]{5}-(\\d{5})FF7-S(\\d\\d)");

  /** What an import did. {@code gameNumber} is the save file written, 1..10. */
  static final class Result {
    int saves, gameNumber;
  }

  private PsxSaves() {}

  /**
   * Installs whatever this is: a PC save file or a memory card.
   */
  static Result importAny(byte[] data, File saves) throws IOException {
    // Only the exact PC size with the PC's first four bytes counts as a PC save; anything else is
    // tried as a card.
    if (isPcSave(data)) return importPc(data, saves);
    return importCard(data, saves);
  }

  static boolean isZip(byte[] data) {
    return data.length >= 4
        && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4;
  }

  /**
   * The files inside a zip, sorted by name. Folders, hidden files and macOS metadata are skipped;
   * a file larger than MAX_FILE is listed with no data.
   */
  static List<Entry> unzip(byte[] zip) throws IOException {
    List<Entry> out = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      ZipEntry e;
      while ((e = in.getNextEntry()) != null) {
        // Backslashes become slashes so names from zips made on Windows still split into folder
        // and file.
        String name = e.getName().replace('\\', '/');
        String file = name.substring(name.lastIndexOf('/') + 1);
        if (e.isDirectory() || file.isEmpty() || file.startsWith(".") || name.startsWith("__MACOSX/"))
          continue;
        // Only files that survived the skips above count towards the limit.
        if (out.size() >= MAX_ENTRIES)
          throw new IOException("this zip holds too many files (" + MAX_ENTRIES + " at most)");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n, used = 0;
        boolean big = false;
        while ((n = in.read(b)) > 0) {
          // Checked before writing, so buf never holds more than MAX_FILE bytes; the rest of the
          // entry is skipped by the next getNextEntry.
          if (used + n > MAX_FILE) {
            big = true;
            break;
          }
          buf.write(b, 0, n);
          used += n;
        }
        // A null data marks an oversized file, so callers must check it before reading.
        out.add(new Entry(file, big ? null : buf.toByteArray()));
      }
    } catch (IllegalArgumentException broken) {
      throw new IOException("this zip cannot be read");
    }
    out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    return out;
  }

  static final class Entry {
    final String name;
    final byte[] data;

    Entry(String name, byte[] data) {
      this.name = name;
      this.data = data;
    }
  }

  /** Whether a file in a zip is presumably a save. Everything else is left out of the list. */
  static boolean saveName(String name) {
    // ROOT keeps lowercasing independent of the device language.
    String n = name.toLowerCase(Locale.ROOT);
    for (String ext : new String[] {".ff7", ".mcd", ".mcr", ".srm", ".gme", ".vmp", ".mc", ".mcs",
        ".ps1", ".vgs", ".mem", ".psm", ".ddf"})
      if (n.endsWith(ext)) return true;
    // a card entry's own name
    return n.matches("b[a-z]{5}-\\d{5}ff7-s\\d\\d.*");
  }

  /**
   * Packages the installed saves into one dated zip in {@code dir}, after emptying {@code dir}.
   */
  static File exportZip(File saves, File dir) throws IOException {
    // listFiles returns null when saves is not a readable folder.
    File[] files = saves.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".ff7"));
    if (files == null || files.length == 0) throw new IOException("there are no saves yet");
    // Name order keeps the zip's entries in save order, save00 first.
    Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
    File[] old = dir.listFiles();
    // Everything in dir goes, earlier exports included, so it holds only the new zip; non-empty
    // subfolders stay because File.delete refuses them.
    if (old != null) for (File f : old) f.delete();
    dir.mkdirs();
    String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
    File zip = new File(dir, "FF7Recomp-saves-" + stamp + ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      byte[] b = new byte[65536];
      for (File f : files) {
        ZipEntry e = new ZipEntry(f.getName());
        e.setTime(f.lastModified());
        out.putNextEntry(e);
        try (InputStream in = new FileInputStream(f)) {
          int n;
          while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        out.closeEntry();
      }
    }
    return zip;
  }

  /** Imports every save on a PlayStation card, or the one save a single block holds. */
  static Result importCard(byte[] card, File saves) throws IOException {
    // Null when no "MC" card header was found at any known offset.
    byte[] c = rawCard(card);
    byte[] pcSave = new byte[PC_SIZE];
    // The same four bytes isPcSave checks, so the written file is recognised on its next import.
    pcSave[0] = 0x71;
    pcSave[1] = 0x73;
    pcSave[2] = 0x27;
    pcSave[3] = 0x06;
    Result r = new Result();
    if (c != null) {
      // The card's directory is 128-byte frames; frame 0 is the card header and frames 1 to 15
      // describe blocks 1 to 15.
      for (int i = 1; i < 16; i++) {
        int e = i * 128;
        if ((c[e] & 0xff) != 0x51) continue;
        // A card entry's name is 20 ASCII bytes starting 10 bytes into its frame.
        String id = new String(c, e + 10, 20, StandardCharsets.US_ASCII);
        Matcher m = NAME.matcher(id);
        // lookingAt allows trailing bytes after the matched name.
        if (!m.lookingAt() || !isFF7(m.group(1))) continue;
        // S01 to S15 map to slots 0 to 14; S00 gives -1 and is skipped. Two entries with the same
        // number leave the later one in the slot.
        int save = Integer.parseInt(m.group(2)) - 1;
        // 15 slots
        if (save < 0 || save > 14) continue;
        // the save's data starts 512 bytes into its block
        putSlot(pcSave, save, c, i * 8192 + 512);
        r.saves++;
      }
    } else if (card.length == 8192 && card[0] == 'S' && card[1] == 'C') {
      // a single save block on its own
      putSlot(pcSave, 0, card, 512);
      r.saves = 1;
    } else
      throw new IOException("this is not a FINAL FANTASY VII PC save (saveNN.ff7) or a PlayStation memory card");
    // r.saves counts copied blocks, not slots that slotUsed later reports as used.
    if (r.saves == 0) throw new IOException("there are no FINAL FANTASY VII saves on this memory card");
    // the used slots are a bitmask at offsets 5 and 6
    int u1 = 0, u2 = 0;
    // Slots 0 to 7 set bits of byte 5 and slots 8 to 14 bits of byte 6; with slots 0 and 9 used,
    // u1 = 1 and u2 = 2.
    for (int s = 0; s < 15; s++) {
      if (!slotUsed(pcSave, s)) continue;
      if (s < 8) u1 |= 1 << s;
      else u2 |= 1 << (s - 8);
    }
    pcSave[5] = (byte) u1;
    pcSave[6] = (byte) u2;
    writeFirstFree(pcSave, saves, r);
    return r;
  }

  static boolean isPcSave(byte[] b) {
    // the PC save's size and its first four bytes
    return b.length == PC_SIZE && b[0] == 0x71 && b[1] == 0x73 && b[2] == 0x27 && b[3] == 0x06;
  }

  static Result importPc(byte[] save, File saves) throws IOException {
    if (!isPcSave(save))
      throw new IOException("this is not a FINAL FANTASY VII PC save file (saveNN.ff7)");
    Result r = new Result();
    // The file's own bitmask is not consulted; the slots are counted from their contents.
    for (int s = 0; s < 15; s++)
      if (slotUsed(save, s)) r.saves++;
    if (r.saves == 0) throw new IOException("this save file is empty");
    writeFirstFree(save, saves, r);
    return r;
  }

  /** Writes a save to the first of the save files that does not exist yet. */
  private static void writeFirstFree(byte[] save, File saves, Result r) throws IOException {
    saves.mkdirs();
    for (int i = 0; i < FILES; i++) {
      // Save file i is shown to the player as game i + 1, so save00.ff7 is Save 1.
      File out = new File(saves, String.format(Locale.ROOT, "save%02d.ff7", i));
      // An existing save file is never overwritten.
      if (out.exists()) continue;
      try (OutputStream o = new FileOutputStream(out)) {
        o.write(save);
      }
      r.gameNumber = i + 1;
      return;
    }
    throw new IOException("all " + FILES + " save files (Save 1-" + FILES + ") are in use; "
        + "delete one first");
  }

  /** The raw 128 KB card, skipping whatever header an emulator added in front of it. */
  private static byte[] rawCard(byte[] card) {
    // offsets at which the card may start
    int[] gaps = {0, 0xf40, 0x80, 0x40};
    for (int gap : gaps) {
      // Offsets are tried in order; a candidate needs "MC" at the gap and the full 0x20000 bytes
      // after it. Bytes past the card are dropped.
      if (card.length < gap + 0x20000 || card[gap] != 'M' || card[gap + 1] != 'C') continue;
      byte[] raw = new byte[0x20000];
      System.arraycopy(card, gap, raw, 0, raw.length);
      return raw;
    }
    return null;
  }

  private static boolean isFF7(String region) {
    for (String r : REGIONS) if (r.equals(region)) return true;
    return false;
  }

  private static void putSlot(byte[] save, int s, byte[] src, int at) {
    // Slot s starts at s * 4340 and its data 9 bytes later; slot 2 starts at 8680 with data at
    // 8689.
    int slot = s * SLOT;
    int data = slot + PC_HEADER;
    System.arraycopy(src, at, save, data, SLOT);
    // clears a flag bit in the copied save
    save[slot + 4323] &= ~4;
    // the slot's CRC goes in its first two bytes
    int crc = crc(save, data);
    // The CRC is stored low byte first in the slot's first two data bytes (data and slot + 10 are
    // the same pair); crc skips these bytes, so writing them does not change it.
    save[data] = (byte) crc;
    save[slot + 10] = (byte) (crc >> 8);
  }

  // the checksum a slot without a save carries
  private static final int EMPTY = 19741;

  /**
   * A slot is in use unless it carries the empty slot's checksum or is all zero.
   */
  private static boolean slotUsed(byte[] save, int s) {
    int slot = s * SLOT;
    int data = slot + PC_HEADER;
    // The stored checksum is read low byte first, as putSlot writes it.
    if ((save[data] & 0xff) + ((save[slot + 10] & 0xff) << 8) == EMPTY) return false;
    for (int i = 0; i < SLOT; i++)
      if (save[data + i] != 0) return true;
    return false;
  }

  /**
   * CRC-16 over the slot's data from at + 4 to at + 4339: polynomial 0x1021, most significant bit
   * first, starting at 0xffff, result inverted.
   */
  static int crc(byte[] b, int at) {
    int v = 0xffff;
    for (int i = at + 4; i < at + SLOT; i++) {
      v ^= (b[i] & 0xff) << 8;
      for (int n = 0; n < 8; n++) {
        v <<= 1;
        if ((v & 0x10000) != 0) v ^= 0x1021;
        v &= 0xffff;
      }
    }
    return ~v & 0xffff;
  }
}
