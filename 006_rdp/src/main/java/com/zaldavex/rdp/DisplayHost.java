package com.zaldavex.rdp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reads the PNG image of each framebuffer update rectangle from the session's stream. The image
 * has no length in front of it, so it is read chunk by chunk up to its IEND chunk, each chunk's
 * CRC checked, ancillary chunks skipped, and the rest decoded.
 */
class DisplayHost {
    static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    CrcCountingInputStream byteCounter;
    UnsignedDataInputStream stream;

    DisplayHost(InputStream in) {
        byteCounter = new CrcCountingInputStream(in);
        stream = new UnsignedDataInputStream(byteCounter);
    }

    BufferedImage readImage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        byte[] signature = new byte[8];
        stream.readFully(signature);
        if (!java.util.Arrays.equals(signature, SIGNATURE)) {
            throw new RdpError("Framebuffer update is no PNG image", RdpException.PROTOCOL_FRAME);
        }
        png.write(signature);
        RdpOrder chunk;
        do {
            int length = stream.readInt();
            // the count and CRC start at the chunk type, so bytesRemaining() is the data left
            byteCounter.reset();
            int type = stream.readInt();
            chunk = type == RdpOrder.TYPE_IEND ? new FixedFlagProbe() : new RdpOrder(type);
            chunk.owner = this;
            chunk.stream = stream;
            chunk.payloadLength = length;
            byte[] data = null;
            if (chunk.isAncillary()) {
                chunk.skipPayload();
            } else {
                data = new byte[chunk.bytesRemaining()];
                stream.readFully(data);
            }
            long crc = byteCounter.getChecksum();
            if (stream.readUnsignedInt() != crc) {
                throw new RdpError("PNG chunk " + RdpOrder.codeToString(type) + " CRC error", RdpException.PROTOCOL_FRAME);
            }
            if (data != null) {
                png.writeInt(length);
                png.writeInt(type);
                png.write(data);
                png.writeInt((int) crc);
            }
        } while (chunk.type != RdpOrder.TYPE_IEND);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        if (image == null) {
            throw new RdpError("Framebuffer update PNG cannot be decoded", RdpException.PROTOCOL_FRAME);
        }
        return image;
    }
}
