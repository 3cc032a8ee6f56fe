/*
 * Stores text as a span of a byte array, either two big-endian bytes per unit (encoding 0) or one
 * byte per unit, with offset and count giving the start and the length in units. A writable text
 * from the (n, encoding) constructor grows through append, appendText and appendInt. format builds
 * a new read-only text by replacing backslash escapes in a template with operand texts. copyUnits
 * moves units between encodings, widening single bytes to two and mapping codes above 127 through
 * Timer, and substring shares the same array.
 */
package unnamed;

public final class EncodedText {
  byte[] data;
  int offset;
  short count;
  // High bit marks a writable buffer; the low seven bits hold the encoding (0 = two bytes per unit).
  byte mode;
  private byte[] digits;
  
  public EncodedText() {}
  
  /**
   * Each char is cut to its low byte, and the mode has no writable bit, so append calls on the
   * result leave it unchanged.
   */
  public EncodedText(String s) {
    mode = 1;
    offset = 0;
    count = ((short)s.length());
    data = new byte[count];
    for (int i = 0; i < count; i++) {
      data[i] = ((byte)s.charAt(i));
    }
  }
  
  /**
   * Capacity is fixed at n units and nothing grows data, so callers must keep the appended total
   * within n units.
   */
  public EncodedText(int n, int encoding) {
    mode = ((byte)(0x80 | encoding));
    data = new byte[encoding == 0 ? n << 1 : n];
    offset = 0;
    count = 0;
  }
  
  /**
   * Returns the bytes written, computed from the destination encoding; matching encodings, or
   * encoding 1 copied into any nonzero encoding, take the raw copy path.
   */
  private static int copyUnits(byte[] src, int srcPos, byte[] dst, int dstPos, short numUnits, int srcEncoding, int dstEncoding) {
    // Byte span in the destination: two bytes per unit for encoding 0, one otherwise.
    int bytes = dstEncoding == 0 ? numUnits << 1 : numUnits;
    if (srcEncoding != dstEncoding && (!(srcEncoding == 1) || dstEncoding == 0)) {
      // Widen each single-byte source unit into a two-byte destination unit.
      for (int s = srcPos; s < srcPos + numUnits; s++) {
        short unit;
        if ((unit = (short)(src[s] & 0xFF)) > 127) {
          unit = Timer.toUnicode(unit);
        }
        dst[dstPos++] = ((byte)(unit >> 8));
        dst[dstPos++] = ((byte)unit);
      }
    } else {
      // Same layout: raw span copy.
      System.arraycopy(src, srcPos, dst, dstPos, bytes);
    }
    return bytes;
  }

  private boolean isWritable() {
    return (mode & 0xFFFFFF80) != 0;
  }

  public final EncodedText append(EncodedText other) {
    if (!isWritable()) {
      return this;
    }
    byte enc = (byte)(mode & 0x7F);
    byte otherEnc = (byte)(other.mode & 0x7F);
    // Accepts equal encodings, an operand in encoding 1, or a target in encoding 0; any other
    // pairing is skipped without error.
    if (otherEnc != enc && otherEnc != 1 && enc != 0) {
      return this;
    }
    // Append at the end of the existing payload, unit count * bytes per unit.
    int start = offset + (enc == 0 ? count << 1 : count);
    copyUnits(other.data, other.offset, data, start, other.count, otherEnc, enc);
    count += other.count;
    return this;
  }

  public final EncodedText appendText(String text) {
    if (!isWritable()) {
      return this;
    }
    // Count grows first, so logicalPos is measured from the old end; encoding 0 keeps each char's
    // full 16 bits, while other encodings map chars above 127 through Timer.fromUnicode to one
    // byte.
    short logicalStart = count;
    count += text.length();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      int logicalPos = logicalStart + i;
      if (isWritable()) {
        byte enc = (byte)(mode & 0x7F);
        short unit;
        if ((unit = (short)ch) > 127 && enc != 0) {
          unit = Timer.fromUnicode(unit);
        }
        int idx = offset + (enc == 0 ? logicalPos << 1 : logicalPos);
        if (enc == 0) {
          data[idx++] = ((byte)(unit >> 8));
        }
        data[idx] = ((byte)unit);
      }
    }
    return this;
  }
  
  public final EncodedText appendInt(int value) {
    if (!isWritable()) {
      return this;
    }
    if (digits == null) {
      digits = new byte[11];
    }
    // Starts at the last slot so that zero still yields the single digit 0.
    int firstNonZero = 10;
    // A long keeps Integer.MIN_VALUE positive after negation, and its ten digits plus a sign fit
    // the 11 slots.
    long remaining = value;
    if (value < 0) {
      remaining = -remaining;
    }
    for (int pos = 10; pos >= 0; pos--) {
      // 48 is '0' and its low four bits are clear, so OR-ing in a digit 0..9 gives that digit's
      // ASCII code.
      digits[pos] = ((byte)(48L | remaining % 10L));
      remaining /= 10L;
      if (digits[pos] != '0') {
        firstNonZero = pos;
      }
    }
    // Example: -305 fills slots 8 to 10 with 305, leaving firstNonZero at 8; the sign goes to slot
    // 7 and the length is 4.
    if (value < 0) {
      digits[(--firstNonZero)] = 45;
    }
    short length = (short)(11 - firstNonZero);
    byte enc = (byte)(mode & 0x7F);
    int dst = offset + (enc == 0 ? count << 1 : count);
    copyUnits(digits, firstNonZero, data, dst, length, 1, enc);
    count += length;
    return this;
  }
  
  final short unitAt(int logicalPos) {
    int enc;
    if ((enc = mode & 0x7F) == 0) {
      int idx;
      return (short)(((data[(idx = offset + (logicalPos << 1))] & 0xFF) << 8) | (data[(idx + 1)] & 0xFF));
    }
    return (short)(data[(offset + logicalPos)] & 0xFF);
  }
  
  public final EncodedText format(EncodedText[] operands) {
    byte enc = (byte)(mode & 0x7F);
    EncodedText out = new EncodedText();
    out.mode = enc;
    out.offset = 0;
    // Pass 1: sum the operand lengths and pick the output encoding.
    int argTotal = 0;
    for (int p = 0; p < operands.length; p++) {
      if (operands[p] != null) {
        // Each \N escape takes two template units and is replaced by its operand, hence count - 2
        // per operand; the growing and trimming below correct the estimate.
        argTotal += operands[p].count - 2;
        byte argEnc = (byte)(operands[p].mode & 0x7F);
        if (argEnc != out.mode && argEnc != 1) {
          // An operand in any encoding other than the template's or 1 forces two-byte output.
          out.mode = 0;
        }
      }
    }
    int stride = out.mode == 0 ? 1 : 0; // 1 => 2 bytes per logical unit
    if (argTotal < 0) {
      argTotal = 0;
    }
    int outLen = argTotal + count;
    out.data = new byte[outLen << stride];
    // Pass 2: scan the template; '\' followed by a character in 0x30..0x5A inserts the operand
    // at that index, '\\' keeps a literal backslash.
    int outPos = 0; // byte write pointer into out.data
    int segStart = 0; // logical start of current literal segment
    int idx = 0; // logical scan index
    int tStride = enc == 0 ? 1 : 0;
    while (idx < count) {
      int bytePos = offset + (idx << tStride);
      short cur;
      if (enc == 0) {
        cur = (short)(((data[bytePos] & 0xFF) << 8) | (data[(bytePos + 1)] & 0xFF));
      } else {
        cur = (short)(data[bytePos] & 0xFF);
      }
      if (cur == 92) {
        short segLen = (short)(idx - segStart);
        // Resize for the literal run, then copy it.
        if (outPos + (segLen << stride) > out.data.length) {
          byte[] grown = new byte[outPos + (segLen << stride)];
          System.arraycopy(out.data, 0, grown, 0, outPos);
          out.data = grown;
        }
        outPos += copyUnits(data, offset + (segStart << tStride), out.data, outPos, segLen, enc, out.mode);
        segStart = idx++;
        if (idx < count) {
          int next = bytePos + (1 << tStride);
          short follow;
          if (enc == 0) {
            follow = (short)(((data[next] & 0xFF) << 8) | (data[(next + 1)] & 0xFF));
          } else {
            follow = (short)(data[next] & 0xFF);
          }
          if (follow == 92) {
            // The second backslash starts the next literal run and the loop's idx++ steps past it,
            // so a single backslash is output.
            segStart = idx;
          } else if (follow >= 48 && follow <= 90) {
            // The slot is the character minus '0', so \0 is operand 0 and \A is operand 17; any
            // other following character leaves the backslash and that character as literal text.
            int slot = follow - 48;
            if (outPos + (operands[slot].count << stride) > out.data.length) {
              byte[] grown = new byte[outPos + (operands[slot].count << stride)];
              System.arraycopy(out.data, 0, grown, 0, outPos);
              out.data = grown;
            }
            outPos += copyUnits(operands[slot].data, operands[slot].offset, out.data, outPos, operands[slot].count, operands[slot].mode & 0x7F, out.mode);
            // Example: template "Score: \0" (9 units) with operand "42" copies "Score: ", then
            // "42", and leaves segStart at 9, so the tail is empty and the result is 9 units.
            segStart = idx + 1;
          }
        }
      }
      idx++;
    }
    // Flush trailing literal run.
    short tail = (short)(count - segStart);
    if (outPos + (tail << stride) > out.data.length) {
      byte[] grown = new byte[outPos + (tail << stride)];
      System.arraycopy(out.data, 0, grown, 0, outPos);
      out.data = grown;
    }
    outPos += copyUnits(data, offset + (segStart << tStride), out.data, outPos, tail, enc, out.mode);
    int totalBytes = outPos;
    if (totalBytes < out.data.length) {
      byte[] trimmed = new byte[totalBytes];
      System.arraycopy(out.data, 0, trimmed, 0, totalBytes);
      out.data = trimmed;
    }
    // The result's mode has no writable bit, so appends to it are ignored.
    out.count = ((short)(totalBytes >> stride));
    return out;
  }
  
  public final String toString() {
    StringBuffer sb = new StringBuffer(count);
    for (int i = 0; i < count; i++) {
      short unit;
      sb.append(
          (unit = unitAt(i)) <= 127 || (mode & 0x7F) == 0 ? 
          (char)unit : 
          (char)Timer.toUnicode(unit));
    }
    return sb.toString();
  }
  
  public final int getLength() {
    return count;
  }
  
  public final int getEncoding() {
    return mode & 0x7F;
  }
  
  /**
   * The result shares this data array without copying and is not writable; start and end are not
   * checked.
   */
  public final EncodedText substring(int start, int end) {
    EncodedText sub = new EncodedText();
    sub.mode = ((byte)(mode & 0x7F));
    int stride = sub.mode == 0 ? 2 : 1;
    sub.count = ((short)(end - start));
    sub.offset = (offset + start * stride);
    sub.data = data;
    return sub;
  }
  
  public final EncodedText formatInt(int value) {
    // The value's decimal form becomes operand 0, filling the template's \0 escape.
    EncodedText n = new EncodedText(new StringBuffer().append("").append(value).toString());
    EncodedText[] ops = new EncodedText[1];
    ops[0] = n;
    return format(ops);
  }
  
  public final EncodedText formatText(String s) {
    EncodedText text = new EncodedText(s);
    EncodedText[] ops = new EncodedText[1];
    ops[0] = text;
    return format(ops);
  }
  
  public final EncodedText formatEncoded(EncodedText e) {
    EncodedText[] ops = new EncodedText[1];
    ops[0] = e;
    return format(ops);
  }
}
