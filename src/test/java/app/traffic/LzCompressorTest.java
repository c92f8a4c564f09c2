/*
 * Compresses inputs with LzCompressor into LZO1X blocks and checks that Lzo1xDecoder from
 * trafficserver decodes each one back byte for byte.
 */
package app.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

import trafficserver.Lzo1xDecoder;

public class LzCompressorTest {
    private static byte[] roundTrip(byte[] input) {
        // The output buffer is sized to the LZO1X worst case for input that does not compress, so
        // even random data fits.
        byte[] out = new byte[input.length + input.length / 16 + 64 + 3];
        CounterHolder holder = new CounterHolder();
        // A return of 0 means success, and holder.count is the number of bytes written.
        assertEquals(0, LzCompressor.compress(input, input.length, out, holder, new int[16384]));
        byte[] decoded = Lzo1xDecoder.decode(out, 0, holder.count);
        assertArrayEquals(input, decoded);
        return java.util.Arrays.copyOf(out, holder.count);
    }

    @Test
    public void shortInputIsOneLiteralRun() {
        byte[] block = roundTrip("hello".getBytes(StandardCharsets.US_ASCII));
        // Five bytes are too few to match, so they form one literal run: a length byte of 5 + 17,
        // the five bytes, then the three-byte end marker.
        assertEquals(5 + 17, block[0]);
        assertEquals(1 + 5 + 3, block.length);
    }

    @Test
    public void repeatedInputShrinksAndDecodesBack() {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 400; i++) json.append("{\"lat\":43.7").append(i % 10).append(",\"lon\":10.9,\"spd\":").append(i % 130).append("},");
        byte[] input = json.append("]").toString().getBytes(StandardCharsets.US_ASCII);
        byte[] block = roundTrip(input);
        assertTrue(block.length < input.length / 3);
    }

    @Test
    public void randomAndMixedInputsDecodeBack() {
        Random random = new Random(42);
        for (int size : new int[] {14, 20, 300, 5000, 70000}) {
            byte[] data = new byte[size];
            // Two bytes in three take one of only four values, so matches mix with random
            // literals. The sizes run from tiny to over 64K.
            for (int i = 0; i < size; i++) data[i] = (byte) (i % 3 == 0 ? random.nextInt(256) : random.nextInt(4));
            roundTrip(data);
        }
    }
}
