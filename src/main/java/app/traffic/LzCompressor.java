/*
 * Compresses a byte array into a stream of literal runs and back-reference tokens. compress hands
 * inputs longer than 13 bytes to matchAndEncode, which scans the input with a hash dictionary and
 * writes tokens into output. matchAndEncode reports the bytes it wrote through counterHolder and
 * returns the number of trailing bytes it left unencoded. compress then writes those bytes as a
 * final literal run, appends a three-byte end marker and stores the total length in
 * counterHolder.count. The output array is written without bounds checks, and the dictionary needs
 * at least 16384 entries.
 */
package app.traffic;

/**
 * LZ77-style block compressor that writes literal runs and back references.
 */
public class LzCompressor {
    public static int errorInputEmpty = -1;
    public static int errorOutputFull = -2;
    public static int errorCorrupt = -3;
    public static int errorUnknown = -4;
    public static int errorOverflow = -5;
    public static int errorBadHeader = -6;
    public static int errorChecksum = -7;
    public static int errorLimit = -8;
    public static int status;

    /**
     * Always returns 0; the compressed length is read from counterHolder.count afterwards. The
     * dictionary holds input positions and is overwritten during the scan.
     */
    public static final int compress(byte[] input, int length, byte[] output, CounterHolder counterHolder, int[] dictionary) {
        int literalCount;
        int outPos;
        // The input is too short to scan, because the limit length - 13 would be zero or below, so
        // the whole input becomes one literal run.
        if (length <= 13) {
            literalCount = length;
            outPos = 0;
        } else {
            literalCount = LzCompressor.matchAndEncode(input, length, output, counterHolder, dictionary);
            outPos = counterHolder.count;
        }
        if (literalCount > 0) {
            // copy the trailing literals that were not part of any match
            int inPos = length - literalCount;
            // When nothing has been written yet, one header byte of count + 17 precedes the
            // literals; for example, 10 literals give 27. The limit of 238 keeps that byte at most
            // 255.
            if (outPos == 0 && literalCount <= 238) {
                output[outPos++] = (byte) (literalCount + 17);
            } else if (literalCount <= 3) {
                output[outPos - 2] |= (byte) literalCount;
            } else if (literalCount > 18) {
                int remaining = literalCount - 18;
                int pos = outPos + 1;
                output[outPos] = 0;
                while (remaining > 255) {
                    remaining -= 255;
                    output[pos] = 0;
                    pos++;
                }
                outPos = pos + 1;
                output[pos] = (byte) remaining;
            } else {
                // Four to 18 literals take one byte of count - 3; for example, 10 gives 7.
                output[outPos++] = (byte) (literalCount - 3);
            }
            do {
                output[outPos++] = input[inPos++];
            } while (--literalCount > 0);
        }
        // end-of-stream marker
        output[outPos] = 17;
        output[outPos + 1] = 0;
        output[outPos + 2] = 0;
        counterHolder.count = outPos + 3;
        return 0;
    }

    /**
     * Encodes the matches of the input; returns the number of trailing bytes still to be
     * written as literals and stores the output length in the counter holder.
     */
    private static final int matchAndEncode(byte[] input, int length, byte[] output, CounterHolder counterHolder, int[] dictionary) {
        int inEnd = length;
        // Stopping 13 bytes before the end keeps the hash reads, and the fixed comparisons up to
        // eight bytes past a match start, inside the input. The extension loop checks inEnd on its
        // own.
        int inLimit = inEnd - 8 - 5;
        int offset = 0;
        int state = 1;
        // The first four bytes are never hashed and always open the first literal run. So the
        // first emitted run has at least four bytes, and the two-bit packing below always has an
        // earlier token to write into.
        int inPos = 4;
        int matchPos = 0;
        int dictIndex = 0;
        int literalStart = 0;
        int matchLen = 0;
        int outPos = 0;
        while (true) {
            switch (state) {
                case 1: {
                    // hash the next bytes to find a candidate match in the dictionary
                    int next = inPos + 1;
                    int hash = (input[next + 3] & 0xff) << 6 ^ (input[next + 2] & 0xff) << 5;
                    hash = (input[next] & 0xff) << 5 ^ hash;
                    // The masked index falls in 0..16383 and selects the slot holding the last
                    // position seen with this hash.
                    dictIndex = ((0xff & input[inPos] ^ hash) >> 5) * 33 & 0x3fff;
                    // This reduces to dictionary[dictIndex], and a stored 0 counts as no
                    // candidate.
                    matchPos = inPos - (inPos - dictionary[dictIndex]);
                    if (matchPos > 0) {
                        offset = inPos - matchPos;
                        // 49151 is the largest offset the far token form can carry. That form
                        // subtracts 16384 and stores 15 bits: one in the token and fourteen in two
                        // offset bytes.
                        if (offset > 0 && offset <= 49151) {
                            // Candidates within 2048 bytes go straight to the three-byte check in
                            // state 2; farther ones must also agree at the fourth byte.
                            if (offset <= 2048) {
                                state = 2;
                                continue;
                            }
                            int checkPos = inPos + 3;
                            if (input[matchPos + 3] == input[checkPos]) {
                                state = 2;
                                continue;
                            }
                            // This second probe uses a slot between 0x2000 and 0x27ff. dictIndex
                            // keeps this slot, so state 3 or 4 records the current position there.
                            dictIndex = dictIndex & 0x7ff ^ 0x201f;
                            matchPos = dictionary[dictIndex];
                            if (matchPos >= 0) {
                                offset = inPos - matchPos;
                                if (offset > 0 && offset <= 49151 && (offset <= 2048 || input[matchPos + 3] == input[checkPos])) {
                                    state = 2;
                                    continue;
                                }
                            }
                        }
                    }
                    state = 3;
                    continue;
                }
                case 2:
                    // Every match encoding assumes at least three equal bytes; otherwise control
                    // falls into state 3.
                    if (input[matchPos] == input[inPos] && input[matchPos + 1] == input[inPos + 1] && input[matchPos + 2] == input[inPos + 2]) {
                        state = 4;
                        continue;
                    }
                    // no match: fall through
                case 3:
                    dictionary[dictIndex] = inPos;
                    if (++inPos < inLimit) {
                        state = 1;
                        continue;
                    }
                    // The scan ended without a further match. Rewinding to literalStart makes the
                    // return value count every byte since the last match as a trailing literal,
                    // and break leaves the switch for the return below.
                    inPos = literalStart;
                    break;
                case 4: {
                    dictionary[dictIndex] = inPos;
                    // emit the pending literal run
                    int literalRun = inPos - literalStart;
                    if (literalRun > 0) {
                        if (literalRun <= 3) {
                            output[outPos - 2] |= (byte) literalRun;
                        } else if (literalRun <= 18) {
                            output[outPos] = (byte) (literalRun - 3);
                            outPos++;
                        } else {
                            int remaining = literalRun - 18;
                            int pos = outPos + 1;
                            output[outPos] = 0;
                            while (remaining > 255) {
                                remaining -= 255;
                                output[pos] = 0;
                                pos++;
                            }
                            outPos = pos + 1;
                            output[pos] = (byte) remaining;
                        }
                        do {
                            output[outPos++] = input[literalStart++];
                        } while (--literalRun > 0);
                    }
                    // The copy loop left literalStart at the match start, so lengths are measured
                    // from there. Bytes 3 to 7 are compared one by one, and where they stop sets a
                    // length of 3 to 8. For example, a mismatch at byte 5 leaves next = start + 6
                    // and gives a length of 5.
                    inPos += 3;
                    int next = inPos + 1;
                    encodeMatch: {
                        if (input[matchPos + 3] == input[inPos]) {
                            int after = next + 1;
                            if (input[matchPos + 4] == input[next]) {
                                next = after + 1;
                                if (input[matchPos + 5] == input[after]) {
                                    after = next + 1;
                                    if (input[matchPos + 6] == input[next]) {
                                        next = after + 1;
                                        if (input[matchPos + 7] == input[after]) {
                                            int candidate = matchPos + 8;
                                            inPos = next + 1;
                                            if (input[candidate] == input[next]) {
                                                // long match: extend it as far as the bytes agree
                                                candidate++;
                                                for (; inPos < inEnd && input[candidate] == input[inPos]; candidate++, inPos++) {}
                                                matchLen = inPos - literalStart;
                                                int lengthEnd;
                                                // The near form covers offsets up to 16384, and its
                                                // token stores length - 2 with 0x20, so a length of
                                                // 20 gives 50. Lengths over 33 write token 32 and
                                                // leave length - 33 for state 5, written in zero-run
                                                // form.
                                                if (offset <= 16384) {
                                                    offset--;
                                                    if (matchLen > 33) {
                                                        matchLen -= 33;
                                                        output[outPos] = 32;
                                                        outPos++;
                                                        state = 5;
                                                        continue;
                                                    }
                                                    lengthEnd = outPos + 1;
                                                    output[outPos] = (byte) (matchLen - 2 | 0x20);
                                                } else {
                                                    // The far form sets token bit 0x10 and puts the
                                                    // offset's 0x4000 bit into bit 3. Lengths up to 9 go
                                                    // in the low bits as length - 2; longer ones write
                                                    // length - 9 afterwards in zero-run form.
                                                    offset -= 16384;
                                                    if (matchLen <= 9) {
                                                        lengthEnd = outPos + 1;
                                                        output[outPos] = (byte) ((offset & 0x4000) >> 11 | 0x10 | matchLen - 2);
                                                    } else {
                                                        matchLen -= 9;
                                                        int pos = outPos + 1;
                                                        output[outPos] = (byte) ((offset & 0x4000) >> 11 | 0x10);
                                                        while (matchLen > 255) {
                                                            matchLen -= 255;
                                                            output[pos] = 0;
                                                            pos++;
                                                        }
                                                        output[pos] = (byte) matchLen;
                                                        lengthEnd = pos + 1;
                                                    }
                                                }
                                                int offsetPos = lengthEnd + 1;
                                                // Two offset bytes follow. The first holds the low
                                                // six bits shifted left by two, which frees two bits
                                                // for a later literal count. The second holds the
                                                // rest, and the byte cast drops the 0x4000 bit
                                                // already stored in the token.
                                                output[lengthEnd] = (byte) ((offset & 0x3f) << 2);
                                                outPos = offsetPos + 1;
                                                output[offsetPos] = (byte) (offset >> 6);
                                                break encodeMatch;
                                            }
                                            next = inPos;
                                        }
                                    } else {
                                        next = after;
                                    }
                                }
                            } else {
                                next = after;
                            }
                        }
                        // short match of 3 to 8 bytes
                        inPos = next - 1;
                        matchLen = inPos - literalStart;
                        // A short match farther than 2048 uses the near or far token. Lengths of 3
                        // to 8 need no extra length bytes, and state 6 writes the offset.
                        if (offset > 2048) {
                            int lengthEnd;
                            if (offset <= 16384) {
                                offset--;
                                lengthEnd = outPos + 1;
                                output[outPos] = (byte) (matchLen - 2 | 0x20);
                            } else {
                                offset -= 16384;
                                lengthEnd = outPos + 1;
                                output[outPos] = (byte) ((offset & 0x4000) >> 11 | 0x10 | matchLen - 2);
                            }
                            outPos = lengthEnd;
                            state = 6;
                            continue;
                        }
                        // A close short match fits in two bytes: length - 1 in the top three bits
                        // plus the low three offset bits, then offset >> 3. For length 4 at offset
                        // 100, the offset becomes 99 and the bytes are 108 and 12.
                        offset--;
                        int offsetPos = outPos + 1;
                        output[outPos] = (byte) (matchLen - 1 << 5 | (offset & 7) << 2);
                        outPos = offsetPos + 1;
                        output[offsetPos] = (byte) (offset >> 3);
                    }
                    state = 7;
                    continue;
                }
                case 5:
                    // remaining length of a long match
                    while (matchLen > 255) {
                        matchLen -= 255;
                        output[outPos] = 0;
                        outPos++;
                    }
                    output[outPos] = (byte) matchLen;
                    outPos++;
                    // fall through
                case 6: {
                    int offsetPos = outPos + 1;
                    output[outPos] = (byte) ((offset & 0x3f) << 2);
                    output[offsetPos] = (byte) (offset >> 6);
                    outPos = offsetPos + 1;
                }
                    // fall through
                case 7:
                    // Once past the scan limit, break leaves the switch and every byte from inPos
                    // onward is returned as a trailing literal.
                    if (inPos >= inLimit) {
                        break;
                    }
                    literalStart = inPos;
                    state = 1;
                    continue;
                default:
                    continue;
            }
            counterHolder.count = outPos;
            return inEnd - inPos;
        }
    }

}
