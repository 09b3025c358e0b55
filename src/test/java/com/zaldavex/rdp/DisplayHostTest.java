package com.zaldavex.rdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/**
 * The PNG of a framebuffer update has no length before it: it ends at its IEND chunk, and the
 * session's next message follows at once. Headless, so it runs everywhere.
 */
class DisplayHostTest {

    @Test
    void readsOneImageUpToIendAndChecksEachChunk() throws IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(7, 9, 0x123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        byte[] stream = new byte[bytes.length + 4];
        System.arraycopy(bytes, 0, stream, 0, bytes.length);
        stream[bytes.length] = 27;
        ByteArrayInputStream in = new ByteArrayInputStream(stream);

        BufferedImage read = new DisplayHost(in).readImage();
        assertEquals(0x123456, read.getRGB(7, 9) & 0xffffff);
        assertEquals(4, in.available());
        assertEquals(27, in.read());

        bytes[29] ^= 1; // a byte of the IHDR chunk's CRC
        assertThrows(RdpError.class, () -> new DisplayHost(new ByteArrayInputStream(bytes)).readImage());
    }
}
