/*
 * Part of the stand-in traffic server (stubs/): decodes an LZO1X block, the format that the
 * app's LzCompressor writes into each tracking frame. Written from the block format: literal
 * runs, the M1..M4 match instructions and the 17,0,0 end marker.
 */
package trafficserver;

import java.util.Arrays;

public final class Lzo1xDecoder {
    private final byte[] in;
    private int ip;
    private byte[] out = new byte[256];
    private int op;

    private Lzo1xDecoder(byte[] in, int off) {
        this.in = in;
        this.ip = off;
    }

    /** Decodes the block of len bytes at off; throws IllegalArgumentException when it is corrupt. */
    public static byte[] decode(byte[] in, int off, int len) {
        Lzo1xDecoder d = new Lzo1xDecoder(len == in.length - off ? in : Arrays.copyOfRange(in, 0, off + len), off);
        try {
            d.run();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("corrupt LZO1X block", e);
        }
        // Input left after the end marker is ignored here, while LZO's C decompressor reports it
        // as LZO_E_INPUT_NOT_CONSUMED.
        return Arrays.copyOf(d.out, d.op);
    }

    private int next() {
        return in[ip++] & 0xff;
    }

    private int extend(int t, int base) {
        while (in[ip] == 0) {
            t += 255;
            ip++;
        }
        return t + base + next();
    }

    private void room(int n) {
        // Output grows as needed here, while LZO's C decompressor writes into a buffer the caller
        // sizes and, in its safe variant, fails with LZO_E_OUTPUT_OVERRUN.
        if (op + n > out.length) out = Arrays.copyOf(out, Math.max(out.length * 2, op + n));
    }

    private void literals(int n) {
        room(n);
        System.arraycopy(in, ip, out, op, n);
        ip += n;
        op += n;
    }

    private void copyMatch(int distance, int n) {
        int from = op - distance;
        if (from < 0) throw new IllegalArgumentException("match before the start");
        room(n);
        for (int i = 0; i < n; i++) out[op++] = out[from + i];
    }

    private void run() {
        int t = next();
        boolean afterLiteralRun;
        if (t > 17) {
            literals(t - 17);
            afterLiteralRun = t - 17 >= 4;
            if (!afterLiteralRun) {
                t = next();
                if (match(t, false)) return;
            }
        } else {
            ip--;
            afterLiteralRun = false;
        }
        while (true) {
            if (!afterLiteralRun) {
                t = next();
                if (t >= 16) {
                    if (match(t, false)) return;
                    continue;
                }
                if (t == 0) t = extend(t, 15);
                literals(t + 3);
            }
            afterLiteralRun = false;
            t = next();
            if (match(t, true)) return;
        }
    }

    /** Runs the match t and the short literal runs and matches chained to it; true at the end. */
    private boolean match(int t, boolean afterLiteralRun) {
        while (true) {
            int distance;
            int length;
            if (t >= 64) {
                distance = 1 + ((t >> 2) & 7) + (next() << 3);
                length = (t >> 5) + 1;
            } else if (t >= 32) {
                length = t & 31;
                if (length == 0) length = extend(0, 31);
                length += 2;
                int b0 = next();
                distance = 1 + (b0 >> 2) + (next() << 6);
            } else if (t >= 16) {
                distance = (t & 8) << 11;
                length = t & 7;
                if (length == 0) length = extend(0, 7);
                length += 2;
                int b0 = next();
                distance += (b0 >> 2) + (next() << 6);
                if (distance == 0) return true;
                distance += 0x4000;
            } else if (afterLiteralRun) {
                distance = 1 + 0x800 + (t >> 2) + (next() << 2);
                length = 3;
            } else {
                distance = 1 + (t >> 2) + (next() << 2);
                length = 2;
            }
            copyMatch(distance, length);
            int trailing = in[ip - 2] & 3;
            if (trailing == 0) return false;
            literals(trailing);
            afterLiteralRun = false;
            t = next();
        }
    }
}
