/*
 * Rebuilds a PE program file from a packed container read in little-endian order. The container
 * holds a 20-byte COFF header and a 224-byte optional header, then a section count. For each
 * section it holds a 40-byte section header, the unpacked size, a length-prefixed zlib stream and
 * a second length-prefixed block that is skipped. decode inflates each stream to its stated size,
 * and buildPe lays the result out behind a minimal DOS header. Truncated or inconsistent input
 * surfaces as an IOException.
 */
package com.dravavik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Unpacks FFVIII_EN.exe.dat into a PE program file. */
final class RemasterExe {
  private RemasterExe() {}

  static byte[] decode(byte[] dat) throws IOException {
    ByteBuffer in = ByteBuffer.wrap(dat).order(ByteOrder.LITTLE_ENDIAN);
    try {
      byte[] header = take(in, 20);
      byte[] optional = take(in, 224);
      ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
      ByteBuffer o = ByteBuffer.wrap(optional).order(ByteOrder.LITTLE_ENDIAN);
      // 0x14c is the i386 machine type and 0x10b the PE32 optional-header magic.
      if ((h.getShort(0) & 0xffff) != 0x14c || (o.getShort(0) & 0xffff) != 0x10b)
        throw new IOException("not the Remastered's program file");
      int sections = in.getInt();
      if (sections <= 0 || sections > 32)
        throw new IOException("unexpected section count " + sections);
      List<Section> list = new ArrayList<>();
      for (int i = 0; i < sections; i++) {
        Section s = new Section();
        s.hdr = take(in, 40);
        int size = in.getInt();
        // The unpacked size comes before the compressed length, so the two getInt calls must stay
        // in this order.
        byte[] z = take(in, in.getInt());
        s.data = inflate(z, size);
        take(in, in.getInt());
        list.add(s);
      }
      return buildPe(header, optional, list);
    } catch (BufferUnderflowException | IllegalArgumentException bad) {
      throw new IOException("FFVIII_EN.exe.dat is damaged (it ends early)");
    }
  }

  private static byte[] take(ByteBuffer in, int n) {
    // Checked before allocating, so a corrupt negative or oversized length is rejected without a
    // huge array.
    if (n < 0 || n > in.remaining()) throw new IllegalArgumentException();
    byte[] b = new byte[n];
    in.get(b);
    return b;
  }

  private static byte[] inflate(byte[] z, int size) throws IOException {
    if (size < 0) throw new IOException("FFVIII_EN.exe.dat is damaged: a section has a negative size");
    Inflater inf = new Inflater();
    inf.setInput(z);
    // grows with what actually unpacks rather than with the size the file claims
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 1 << 20));
    byte[] buf = new byte[65536];
    int off = 0;
    try {
      while (off < size && !inf.finished()) {
        int n = inf.inflate(buf, 0, Math.min(buf.length, size - off));
        // No output while input is used up means the stream ended early; the size check below then
        // rejects the section.
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
        out.write(buf, 0, n);
        off += n;
      }
      if (off != size)
        throw new IOException("FFVIII_EN.exe.dat: a section did not unpack to its size");
    } catch (DataFormatException e) {
      throw new IOException("FFVIII_EN.exe.dat is damaged: " + e.getMessage());
    } finally {
      inf.end();
    }
    return out.toByteArray();
  }

  private static int align(int v, int a) {
    // align(700, 512) is 1024; align(512, 512) stays 512.
    return (v + a - 1) / a * a;
  }

  /** Lays the headers and the sections out as a PE file. */
  private static byte[] buildPe(byte[] hdr, byte[] opt, List<Section> secs) throws IOException {
    int n = secs.size();
    hdr = hdr.clone();
    opt = opt.clone();
    ByteBuffer h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer o = ByteBuffer.wrap(opt).order(ByteOrder.LITTLE_ENDIAN);
    h.putShort(2, (short) n);
    // Offset 36 of the optional header is FileAlignment.
    int fileAlign = o.getInt(36);
    if (fileAlign == 0) fileAlign = 0x200;
    byte[] dos = new byte[64];
    dos[0] = 'M';
    dos[1] = 'Z';
    // e_lfanew at offset 60 points to 64, so the PE signature follows the 64-byte DOS header
    // directly.
    ByteBuffer.wrap(dos).order(ByteOrder.LITTLE_ENDIAN).putInt(60, 64);
    // With 4 sections this is 64+4+20+224+160 = 472, which aligns to 512 with the default
    // alignment.
    int headerBytes = dos.length + 4 + hdr.length + opt.length + n * 40;
    int data = align(headerBytes, fileAlign);
    // Offset 60 of the optional header is SizeOfHeaders, set to where the first section's data
    // begins.
    o.putInt(60, data);
    int off = data;
    for (Section s : secs) off += align(s.data.length, fileAlign);
    int total = off;
    byte[] file = new byte[total];
    off = 0;
    System.arraycopy(dos, 0, file, off, dos.length);
    off += dos.length;
    // the "PE\0\0" signature
    file[off++] = 'P';
    file[off++] = 'E';
    file[off++] = 0;
    file[off++] = 0;
    System.arraycopy(hdr, 0, file, off, hdr.length);
    off += hdr.length;
    System.arraycopy(opt, 0, file, off, opt.length);
    off += opt.length;
    int rawAt = data;
    for (Section s : secs) {
      byte[] e = s.hdr.clone();
      int rawSize = align(s.data.length, fileAlign);
      ByteBuffer eb = ByteBuffer.wrap(e).order(ByteOrder.LITTLE_ENDIAN);
      // Offsets 16 and 20 of a section header are SizeOfRawData and PointerToRawData, rewritten to
      // this layout.
      eb.putInt(16, rawSize);
      eb.putInt(20, rawAt);
      System.arraycopy(e, 0, file, off, e.length);
      off += e.length;
      System.arraycopy(s.data, 0, file, rawAt, s.data.length);
      // Drops each section's unpacked bytes once copied, so they can be freed while the rest are
      // laid out.
      s.data = null;
      rawAt += rawSize;
    }
    return file;
  }

  private static final class Section {
    byte[] hdr;
    byte[] data;
  }
}
