/*
 * Part of the stand-in traffic server (stubs/): plain placeholder pictures for the webcams, one
 * solid shape on a background per frame (the shape moves from frame to frame), and a short
 * animated clip of the four frames as the webcam's video.
 */
package trafficserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class WebcamPictures {
    private static final Color[] BACKGROUNDS = {new Color(0x37474F), new Color(0x1B5E20), new Color(0x0D47A1),
            new Color(0x4E342E), new Color(0x4A148C), new Color(0x263238)};

    static BufferedImage image(int webcam, int frame) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(BACKGROUNDS[(webcam - 1) % BACKGROUNDS.length]);
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(0xFFC107));
        g.fillOval(10 + (frame - 1) * 36, 45, 30, 30);
        g.dispose();
        return image;
    }

    static byte[] frame(int webcam, int frame) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image(webcam, frame), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] video(int webcam) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.prepareWriteSequence(null);
                for (int f = 1; f <= 4; f++) writer.writeToSequence(new IIOImage(image(webcam, f), null, null), null);
                writer.endWriteSequence();
            }
            writer.dispose();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
