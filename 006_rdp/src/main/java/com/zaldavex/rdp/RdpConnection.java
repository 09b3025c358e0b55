/*
 * Runs the client side of a framed desktop protocol over a socket opened by TunnelConnector, with
 * some messages encrypted in 8-byte blocks. Outgoing messages are built in outBuffer by a
 * beginPacket* call, writeHeader/writeShortHeader and the write helpers, then checksummed,
 * encrypted and written by sendPacket. Incoming ones are read by readHeader plus readBody or
 * readEncryptedKey into inBuffer and decoded through inPos. The required order is
 * sendConnectRequest, handshake, prepareKeys on a received challenge, then authenticate, which
 * swaps the password-derived cipher for the server's session key. Keyboard and mouse input skips
 * outBuffer: each event is built as 12-byte messages in eventBuffer, sharing cipher and
 * modifierState, and flushed in one write.
 */
package com.zaldavex.rdp;

import com.zaldavex.net.tunnel.TunnelConnector;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Holds one connection's framing state. Each beginPacket* call replaces outBuffer and resets
 * outPos, and each read replaces inBuffer, so a message must be fully built and sent, or fully
 * decoded, before the next one starts.
 */
class RdpConnection {

    java.io.OutputStream output;
    com.zaldavex.rdp.RdpViewer viewer;
    java.net.Socket socket;
    java.io.DataInputStream input;

    /**
     * Opens the tunnelled socket and wraps its streams. Any connect failure is rethrown as an
     * IOException that carries only the original message, so the original exception type and stack
     * trace are dropped.
     */
    RdpConnection(com.zaldavex.rdp.RdpViewer rdpViewer, java.net.URL url, String target)
        throws java.io.IOException
    {
        viewer = rdpViewer;
        TunnelConnector connector = new TunnelConnector(url, target);
        try
        {
            socket = connector.connect();
        }
        catch(Exception e)
        {
            throw new java.io.IOException(e.getMessage());
        }
        // A 16 KiB buffered reader, so the many small readFully and readByte calls in readHeader
        // and waitForSyncMarker do not each reach the socket.
        input = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream(), 16384));
        output = socket.getOutputStream();
    }

    void close()
    {
        try
        {
            socket.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads one plain message: header, then body into inBuffer, then the doubled-type check,
     * leaving inPos at 2. Returns false when the header announces an empty payload, in which case
     * messageType keeps its previous value, or when the server sent type 40.
     */
    boolean readUpdate()
        throws java.io.IOException
    {
        readHeader();
        if(!readBody())
            return false;
        parseMessageType(false);
        if(messageType == MSG_DISCONNECT)
            return false;
        return true;
    }

    /**
     * Reads a fixed-size message: after the header it always reads exactly 16 bytes, whatever
     * payloadLength says. It reports true only for type 27, and a mismatched type pair throws with
     * the secure error code.
     */
    boolean readSecureHeader()
        throws java.io.IOException
    {
        readHeader();
        readEncryptedKey();
        parseMessageType(true);
        if(messageType != MSG_FRAMEBUFFER_UPDATE)
            return false;
        return true;
    }

    /**
     * The header word has the flags in its top byte, a checksum in bits 20-23 and the payload
     * length in its low 20 bits. For example, 0x80C00004 is flags 0x80, checksum 0xC and length 4.
     * Flag 1 marks an encrypted payload, and flag 4 adds a 16-bit extension word.
     */
    void readHeader()
        throws java.io.IOException
    {
        int header = input.readInt();
        verifyHeader(header);
        int flags = header >>> 24;
        payloadLength = header & 0xfffff;
        if((flags & FLAG_ENCRYPTED) != 0)
            encrypted = true;
        else
            encrypted = false;
        if((flags & FLAG_EXTENDED_HEADER) != 0)
        {
            int extension = input.readUnsignedShort();
            // Only the top nibble of the extension picks the case. Other kinds, including the
            // 0xF000 reset form, are read and ignored.
            switch(extension & 0xf000)
            {
            case 8192:
                int sequence = extension & 0xff;
                // Sequence echo: the low byte must equal the last number sent by
                // sendUpdateRequest, or 1 while a reset has left sequenceNumber at 0.
                if(sequence != (sequenceNumber != 0 ? sequenceNumber : 1))
                    throw new RdpError((new StringBuilder()).append("Wrong sequence number (expected ").append(sequenceNumber).append(" got ").append(sequence).append(")").toString(), 0x80000001);
                break;

            case 4096:
                // For extension 0x1000, the low 12 bits count extra header bytes that are read and
                // discarded before the body.
                byte skipped[] = new byte[extension & 0xfff];
                input.readFully(skipped);
                break;
            }
        }
    }

    void verifyHeader(int header)
        throws java.io.IOException
    {
        // Bits 20-23 must equal the XOR of the other seven nibbles. A mismatch is thrown as a
        // fatal error, not as a per-message error.
        if((header >>> 20 & 15) != headerChecksum(header))
            throw new FatalRdpError("A fatal network error has occured.", 0x20000004);
        else
            return;
    }

    // XOR of all header nibbles except bits 20-23, which carry the checksum itself
    int headerChecksum(int header)
    {
        return header >>> 28 & 15 ^ header >>> 24 & 15 ^ header >>> 16 & 15 ^ header >>> 12 & 15 ^ header >>> 8 & 15 ^ header >>> 4 & 15 ^ header & 15;
    }

    /**
     * Fills inBuffer with the 16-byte fixed body used by readSecureHeader. When the header had
     * flag 1, it decrypts the body in place as two 8-byte blocks.
     */
    void readEncryptedKey()
        throws java.io.IOException
    {
        inBuffer = new byte[16];
        input.readFully(inBuffer);
        if(encrypted)
        {
            cipher.decrypt(inBuffer, 0, inBuffer, 0);
            cipher.decrypt(inBuffer, 8, inBuffer, 8);
        }
    }

    boolean readBody()
        throws java.io.IOException
    {
        // payloadLength comes from a 20-bit mask, so it is never negative and only zero takes this
        // branch.
        if(payloadLength <= 0)
            return false;
        if(encrypted)
        {
            // encrypted payloads are padded to whole 8-byte blocks
            int paddedLength = payloadLength + 7 >> 3 << 3;
            // For example, a length of 12 reads 16 bytes and decrypts blocks at 0 and 8. The
            // padding bytes stay at the end of inBuffer.
            inBuffer = new byte[paddedLength];
            input.readFully(inBuffer);
            for(int j = 0; j < paddedLength; j += 8)
                cipher.decrypt(inBuffer, j, inBuffer, j);

        } else
        {
            inBuffer = new byte[payloadLength];
            input.readFully(inBuffer);
        }
        return true;
    }

    void parseMessageType(boolean secure)
        throws RdpError
    {
        // Every message starts with its type byte written twice, and both copies must match. inPos
        // is left at 2 so callers read fields straight after them.
        inPos = 0;
        if((messageType = inBuffer[inPos++]) != inBuffer[inPos++])
        {
            int i = 0x40000003;
            if(secure)
                i = 0x40000005;
            throw new RdpError((new StringBuilder()).append("Invalid URD message type! ").append(messageType).append(", and ").append(inBuffer[inPos - 1]).toString(), i);
        } else
        {
            return;
        }
    }

    /**
     * Fills the checksum nibble. Only if byte 0 carries flag 1, it encrypts encryptLength bytes in
     * 8-byte blocks, starting after the header and any extension as laid out by beginPacketFull.
     */
    void sendPacket()
        throws java.io.IOException
    {
        computeChecksum(outBuffer, 0);
        if((outBuffer[0] & FLAG_ENCRYPTED) != 0)
        {
            // encryptOffset is still 0 only when beginPacketFull rejected the header, so such an
            // encrypted packet is dropped without writing.
            if(encryptOffset == 0)
                return;
            if(encryptLength != 0)
            {
                for(int i = 0; i < encryptLength; i += 8)
                    cipher.encrypt(outBuffer, encryptOffset + i, outBuffer, encryptOffset + i);

            }
        }
        output.write(outBuffer);
        // Releases flushPending, which waits on this flag before writing buffered input events.
        packetSent = true;
    }

    // stores the XOR of the header nibbles in the high nibble of the second byte
    void computeChecksum(byte buffer[], int offset)
    {
        // Uses the same nibble set as headerChecksum. For example, bytes 80 00 00 04 give
        // 8^0^0^0^0^0^4 = 0xC, so byte 1 becomes 0xC0 and keeps its length nibble.
        buffer[offset + 1] = (byte)(((buffer[offset] >>> 4 & 15 ^ buffer[offset] & 15 ^ buffer[offset + 1] & 15 ^ buffer[offset + 2] >>> 4 & 15 ^ buffer[offset + 2] & 15 ^ buffer[offset + 3] >>> 4 & 15 ^ buffer[offset + 3] & 15) << 4 & 240 | buffer[offset + 1] & 15) & 255);
    }

    /**
     * Writes the input messages gathered in eventBuffer as one write, but only when
     * viewer.detailsShown is set; otherwise the next event resets eventLength over them. It first
     * sleeps in 5 ms steps until packetSent is true, ignoring interrupts.
     */
    void flushPending()
        throws java.io.IOException
    {
        if(!viewer.detailsShown)
            return;
        while(!packetSent)
            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException e)
            {
            }
        output.write(eventBuffer, 0, eventLength);
    }

    /**
     * Builds a plain header with no extension. Like the other wrappers, it passes a one-element
     * dummy array that only the list form reads.
     */
    boolean beginPacket(byte flags, int length)
    {
        return beginPacketFull(flags, length, (byte)0, 0, new int[] {
            0
        }, 0);
    }

    boolean beginPacketSimple(byte flags, int length, byte headerType, int j)
    {
        return beginPacketFull(flags, length, headerType, j, new int[] {
            0
        }, 0);
    }

    boolean beginPacketWithArray(byte flags, int length, byte headerType, int values[], int j)
    {
        return beginPacketFull(flags, length, headerType, 0, values, j);
    }

    /**
     * Allocates outBuffer for the header, an optional 2-byte extension and the body, and records
     * where encryption starts. With flag 1 the body is padded to 8 bytes: sendUpdateRequest's
     * length 12 with flags 0xA5 gives encryptLength 16, a 22-byte buffer and encryptOffset 6, and
     * the last 4 of those bytes stay zero. Returns false, without allocating, for an unknown
     * extension type, an empty list or a sequence outside 1..255.
     */
    boolean beginPacketFull(byte flags, int length, byte headerType, int j, int values[], int k)
    {
        encryptOffset = 0;
        encryptLength = length;
        outPos = 0;
        if((flags & FLAG_ENCRYPTED) != 0)
            encryptLength = length + 7 >>> 3 << 3;
        // From here until sendPacket, flushPending holds back buffered input events.
        packetSent = false;
        if((flags & FLAG_EXTENDED_HEADER) == 0)
        {
            encryptOffset = 4;
            outBuffer = new byte[4 + encryptLength];
            writeHeader(flags, length);
            return true;
        }
        switch(headerType)
        {
        case EXT_HEADER_LIST:
            // The list form writes extension byte 0x10 and a zero byte, then the first k values as
            // 32-bit words.
            if(values != null && k != 0)
            {
                encryptOffset = k + 6;
                outBuffer = new byte[encryptLength + k + 6];
                writeHeader(flags, length);
                outBuffer[outPos++] = headerType;
                outBuffer[outPos++] = 0;
                for(int l = 0; l < k; l++)
                    writeInt32(values[l]);

                return true;
            } else
            {
                return false;
            }

        case EXT_HEADER_SEQUENCE:
            // Writes the type byte then the sequence, the same 0x20nn layout readHeader checks on
            // incoming messages.
            if(j <= 255 && j > 0)
            {
                encryptOffset = 6;
                outBuffer = new byte[encryptLength + 6];
                writeHeader(flags, length);
                outBuffer[outPos++] = headerType;
                outBuffer[outPos++] = (byte)j;
                return true;
            } else
            {
                return false;
            }

        // The reset form is type byte 0xF0 and a zero byte, with no sequence number.
        case EXT_HEADER_RESET:
            encryptOffset = 6;
            outBuffer = new byte[encryptLength + 6];
            writeHeader(flags, length);
            outBuffer[outPos++] = headerType;
            outBuffer[outPos++] = 0;
            return true;
        }
        return false;
    }

    /**
     * Writes the flags and the 20-bit length big-endian, leaving the high nibble of byte 1 zero
     * for computeChecksum. Length bits above bit 19 are dropped.
     */
    void writeHeader(byte flags, int length)
    {
        outBuffer[outPos++] = flags;
        outBuffer[outPos++] = (byte)(15 & (byte)((length & 983040) >>> 16));
        outBuffer[outPos++] = (byte)((length & 65280) >>> 8);
        outBuffer[outPos++] = (byte)(length & 255);
    }

    /**
     * Always writes 4 bytes: the type twice, matching the check in parseMessageType, then a 16-bit
     * argument. The WORD form stores j big-endian, the BYTE form stores its low byte then 0, and
     * the empty or unknown forms store two zeros.
     */
    void writeShortHeader(byte type, int i, int j)
    {
        outBuffer[outPos++] = type;
        outBuffer[outPos++] = type;
        switch(i)
        {
        case SHORT_HEADER_WORD:
            outBuffer[outPos++] = (byte)((j & 65280) >>> 8);
            outBuffer[outPos++] = (byte)(j & 255);
            break;

        case SHORT_HEADER_BYTE:
            outBuffer[outPos++] = (byte)(j & 255);
            outBuffer[outPos++] = 0;
            break;

        case SHORT_HEADER_EMPTY:
            outBuffer[outPos++] = 0;
            outBuffer[outPos++] = 0;
            break;

        default:
            outBuffer[outPos++] = 0;
            outBuffer[outPos++] = 0;
            break;
        }
    }

    /**
     * Sends an unencrypted 4-byte request (flags 0x80). It succeeds only if the next readable
     * message is type 48.
     */
    boolean sendConnectRequest()
        throws java.io.IOException
    {
        beginPacket((byte)-128, 4);
        writeShortHeader(MSG_CONNECT_REQUEST, SHORT_HEADER_EMPTY, 0);
        sendPacket();
        if(readUpdate() && messageType == MSG_CONNECT_REPLY)
            return true;
        else
            return false;
    }

    /**
     * Sends flags 0x20 with a 12-byte body: the type header, viewer.errorCode and
     * PROTOCOL_VERSION. Returns -1 if the reply is not type 6, otherwise the status byte. Only
     * status 0 carries a skipped byte, the 16-bit width and height that later bound
     * readFramebufferUpdate, and the server version.
     */
    byte handshake()
        throws java.io.IOException
    {
        beginPacket((byte)32, 12);
        writeShortHeader(MSG_HANDSHAKE_REQUEST, SHORT_HEADER_EMPTY, 0);
        writeInt32(viewer.errorCode);
        writeInt32(PROTOCOL_VERSION);
        sendPacket();
        readUpdate();
        if(messageType != MSG_HANDSHAKE_REPLY)
            return -1;
        byte status = inBuffer[inPos++];
        if(status == 0)
        {
            inPos++;
            screenWidth = (inBuffer[inPos++] & 255) << 8 | inBuffer[inPos++] & 255;
            screenHeight = (inBuffer[inPos++] & 255) << 8 | inBuffer[inPos++] & 255;
            serverVersion = readInt32();
            // Only a server reporting exactly 65537 is rejected; other older versions pass. The
            // next line caps newer versions at PROTOCOL_VERSION, so serverVersion holds the lower
            // of the two.
            if(serverVersion < PROTOCOL_VERSION && serverVersion == 65537)
                throw new FatalRdpError((new StringBuilder()).append("Version mismatch! Please get the newest ").append(com.zaldavex.rdp.RdpMsg.desktopProduct).append("software.").toString(), 0x2000001);
            serverVersion = serverVersion >= PROTOCOL_VERSION ? PROTOCOL_VERSION : serverVersion;
        }
        return status;
    }

    /**
     * Sends an unencrypted 8-byte message (flags 0x28) that carries only viewer.errorCode after
     * the type header.
     */
    void sendRefresh()
        throws java.io.IOException
    {
        beginPacket((byte)40, 8);
        writeShortHeader(MSG_REFRESH, SHORT_HEADER_EMPTY, 0);
        writeInt32(viewer.errorCode);
        sendPacket();
    }

    /**
     * Returns true only for a type 8 reply whose status byte is 0. Both paths step over the status
     * byte and the byte after it, so inPos ends at 4.
     */
    boolean readAck()
        throws java.io.IOException
    {
        readUpdate();
        if(messageType != MSG_ACK)
            return false;
        switch(inBuffer[inPos++])
        {
        case 0:
            inPos++;
            return true;
        }
        inPos++;
        return false;
    }

    // derives the session key from the password and the key bytes chosen by the server's nibble indices
    int prepareKeys(byte challenge[])
    {
        byte keyIndices[] = new byte[8];
        byte selected[] = new byte[8];
        String password = viewer.connectPanel.passwordField.getText();
        // An empty password stops here with status 4 and leaves cipher unchanged.
        if(password.length() == 0)
        {
            viewer.connectPanel.setStatus("Please enter a password.", true);
            return 4;
        }
        // GBK bytes are preferred. If that charset is unsupported, the platform-default bytes from
        // this line are kept.
        byte passwordBytes[] = password.getBytes();
        try
        {
            passwordBytes = password.getBytes("GBK");
        }
        catch(java.lang.Exception e)
        {
        }
        byte truncated[] = new byte[8];
        int passwordLength = passwordBytes.length <= 8 ? passwordBytes.length : 8;
        System.arraycopy(passwordBytes, 0, truncated, 0, passwordLength);
        byte expanded[] = new byte[8];
        // Expects the challenge message already decoded, with inPos at its fields: 16 challenge
        // bytes, then 4 bytes that each hold two 4-bit indices, low nibble first. For example,
        // 0x3A yields indices 10 then 3, and each index picks one of the 16 challenge bytes.
        for(int j = 0; j < 8; j += 2)
        {
            keyIndices[j] = (byte)(inBuffer[inPos + 16 + j / 2] & 15);
            keyIndices[j + 1] = (byte)((inBuffer[inPos + 16 + j / 2] & 240) >> 4);
        }

        // Also copies the 16 challenge bytes out for authenticate to encrypt.
        for(int k = 0; k < 8; k++)
        {
            selected[k] = inBuffer[inPos + keyIndices[k]];
            challenge[k] = inBuffer[inPos + k];
            challenge[k + 8] = inBuffer[(inPos + k) + 8];
        }

        // Passwords shorter than 8 bytes are extended by repeating them, adding 128 plus the
        // repetition count. For example, "ab" (97, 98) becomes 97, 98, 226, 227, 227, 228, 228,
        // 229.
        for(int l = 0; l < 8; l++)
            if(l < passwordLength)
                expanded[l] = truncated[l];
            else
                expanded[l] = (byte)((255 & truncated[l % passwordLength]) + 128 + l / passwordLength);

        byte key[] = new byte[8];
        for(int i1 = 0; i1 < 8; i1++)
            key[i1] = (byte)(expanded[i1] ^ selected[i1]);

        // authenticate uses this cipher once and then replaces it.
        cipher = new DesCipher(key);
        return 0;
    }

    /**
     * Requires prepareKeys to have set cipher and filled challenge. It encrypts the 16 challenge
     * bytes in place and sends them with flags 0x28 and body length 24 (4 header + 4 errorCode +
     * 16). It expects a type 10 reply: a status byte, one skipped byte, then an 8-byte session
     * key.
     */
    int authenticate(byte challenge[])
        throws java.io.IOException
    {
        cipher.encrypt(challenge, 0, challenge, 0);
        cipher.encrypt(challenge, 8, challenge, 8);
        beginPacket((byte)40, 24);
        writeShortHeader(MSG_AUTH_REQUEST, SHORT_HEADER_EMPTY, 0);
        writeInt32(viewer.errorCode);
        for(int i = 0; i < 16; i++)
            outBuffer[outPos++] = challenge[i];

        sendPacket();
        if(!readUpdate())
            return 4;
        if(messageType != MSG_AUTH_REPLY)
            return 4;
        byte status = (byte)(inBuffer[inPos++] & 255);
        inPos++;
        byte sessionKey[] = new byte[8];
        System.arraycopy(inBuffer, inPos, sessionKey, 0, 8);
        cipher.decrypt(sessionKey, 0, sessionKey, 0);
        // The decrypted session key becomes the cipher for all later traffic, even when the
        // returned status is not 0.
        cipher = new DesCipher(sessionKey);
        return status;
    }

    /**
     * Reads a fixed 16-byte type 27 message through readSecureHeader. The fields are the doubled
     * type, 2 skipped bytes, x, y, width and height as 16-bit values, and a 32-bit encoding of
     * which only the low byte is kept.
     */
    boolean readFramebufferUpdate()
        throws java.io.IOException
    {
        readSecureHeader();
        if(messageType != MSG_FRAMEBUFFER_UPDATE)
            return false;
        inPos += 2;
        rectX = readUInt16();
        rectY = readUInt16();
        rectWidth = readUInt16();
        rectHeight = readUInt16();
        encoding = readInt32() & 255;
        // Rectangles must lie inside the screen size from handshake. For example, x 1000 plus
        // width 100 with screenWidth 1024 throws.
        if(rectX + rectWidth > screenWidth || rectY + rectHeight > screenHeight)
        {
            throw new RdpError((new StringBuilder()).append("Framebuffer update rectangle too large: ").append(rectWidth).append("x").append(rectHeight).append(" at (").append(rectX).append(", ").append(rectY).append(")").toString(), 67108867);
        } else
        {
            // Areas over 2048 pixels, such as 64x64 = 4096, notify the display first.
            if(rectWidth * rectHeight > 2048)
                viewer.display.beginLargeUpdate();
            return true;
        }
    }

    /**
     * Reads 8 bytes straight from the socket, outside the header framing, and always decrypts them
     * with the current cipher. Only the first four bytes are used, as big-endian x and y.
     */
    void readPointerPosition()
        throws java.io.IOException
    {
        byte position[] = new byte[8];
        input.readFully(position);
        cipher.decrypt(position, 0, position, 0);
        pointerX = (position[0] & 255) << 8 | position[1] & 255;
        pointerY = (position[2] & 255) << 8 | position[3] & 255;
    }

    /**
     * Ignores inPos: takes a 16-bit length from bytes 2-3 of the last payload and decodes that
     * many bytes from offset 4 with the platform charset.
     */
    String readString()
        throws java.io.IOException
    {
        int length = (inBuffer[2] & 255) << 8 | inBuffer[3] & 255;
        return new String(inBuffer, 4, length);
    }

    /**
     * Sends an encrypted request with an extension (flags 0xA5). A reset sends the 0xF0 form and
     * sets sequenceNumber to 0. Otherwise the number advances 1, 2, ..., 255, then wraps to 1,
     * never reaching 0. The short header carries the incremental flag, followed by the rectangle.
     */
    void sendUpdateRequest(int x, int y, int width, int height, boolean incremental, boolean resetSequence)
        throws java.io.IOException
    {
        if(resetSequence)
        {
            sequenceNumber = 0;
            beginPacketSimple((byte)-91, 12, EXT_HEADER_RESET, 0);
        } else
        {
            sequenceNumber = sequenceNumber == 0 || sequenceNumber == 255 ? 1 : sequenceNumber + 1;
            beginPacketSimple((byte)-91, 12, EXT_HEADER_SEQUENCE, sequenceNumber);
        }
        writeShortHeader(MSG_UPDATE_REQUEST, SHORT_HEADER_BYTE, incremental ? 1 : 0);
        writeUInt16(x);
        writeUInt16(y);
        writeUInt16(width);
        writeUInt16(height);
        sendPacket();
    }

    /**
     * Sends an encrypted 8-byte message (flags 0x29) whose byte argument is the low byte of the
     * current sequence number, followed by viewer.errorCode.
     */
    void sendFrameRequest()
        throws java.io.IOException
    {
        beginPacket((byte)41, 8);
        writeShortHeader(MSG_FRAME_REQUEST, SHORT_HEADER_BYTE, sequenceNumber);
        writeInt32(viewer.errorCode);
        sendPacket();
    }

    /**
     * Returns the byte just after the doubled type of the last payload, not messageType.
     */
    byte getMessageType()
    {
        return inBuffer[2];
    }

    void sendFocusUpdate()
        throws java.io.IOException
    {
        // 11008 is 0x2B00, so OR-ing in the sequence number gives a word whose high byte is 43,
        // equal to the type, and whose low byte is the sequence. It is sent unencrypted with flags
        // 0xA8 and length 8, so the last 4 body bytes are zeros.
        int i = 11008;
        i |= sequenceNumber;
        beginPacket((byte)-88, 8);
        writeShortHeader(MSG_FOCUS_UPDATE, SHORT_HEADER_WORD, i);
        sendPacket();
    }

    // skips input until a 44,44 message carrying the 8-byte sync marker arrives
    boolean waitForSyncMarker()
        throws java.io.IOException
    {
        byte marker[] = {
            -2, -19, -66, -17, -2, -19, -66, -17
        };
        byte received[] = new byte[8];
        do
        {
            // A second byte is read only when the first is 44. After a pair matches, the next two
            // bytes are skipped and the following 8 are compared with the marker.
            if(input.readByte() == MSG_SYNC_MARKER && input.readByte() == MSG_SYNC_MARKER)
            {
                input.readByte();
                input.readByte();
                input.readFully(received);
                int i;
                // i reaches 8 only on a full match. A mismatch leaves those 8 bytes consumed, and
                // scanning resumes after them.
                for(i = 0; i < 8 && marker[i] == received[i]; i++);
                if(i == 8)
                {
                    // Consumes a trailing 32-bit word. The method never returns false; it ends
                    // only on a match or when a read throws, for example at end of stream.
                    input.readInt();
                    return true;
                }
            }
        } while(true);
    }

    /**
     * Sends an encrypted 8-byte message (flags 0x21), with j as the header's byte argument and i
     * as a 32-bit value.
     */
    void sendKeySetting(int i, int j)
        throws java.io.IOException
    {
        beginPacket((byte)33, 8);
        writeShortHeader(MSG_KEY_SETTING, SHORT_HEADER_BYTE, j);
        writeInt32(i);
        sendPacket();
    }

    void sendClipboardText(String text)
        throws java.io.IOException
    {
        byte textBytes[] = text.getBytes();
        if(!com.zaldavex.rdp.DesktopCanvas.inputEnabled)
            return;
        // Sends an encrypted message (flags 0x23) of the text's platform-encoded bytes, with their
        // count in the header word. beginPacketFull pads the body to whole 8-byte blocks.
        beginPacket((byte)35, textBytes.length + 4);
        writeShortHeader(MSG_CLIPBOARD_TEXT, SHORT_HEADER_WORD, textBytes.length);
        System.arraycopy(textBytes, 0, outBuffer, outPos, textBytes.length);
        sendPacket();
    }

    /**
     * Queues modifier changes, one pointer message and, after a release, modifier releases in
     * eventBuffer, then hands them to flushPending as a single write. Nothing is sent while
     * DesktopCanvas.inputEnabled is false.
     */
    void sendMouseEvent(MouseEvent event)
        throws java.io.IOException
    {
        byte scratch[] = new byte[6];
        if(!com.zaldavex.rdp.DesktopCanvas.inputEnabled)
            return;
        // A press picks the button from the AWT masks: 8 (button 2) gives 2 and 4 (button 3) gives
        // 4, checked in that order so button 3 wins; otherwise the value is 1. Moves and drags
        // keep the last state.
        if(event.getID() == MouseEvent.MOUSE_PRESSED)
        {
            buttonState = 1;
            if((event.getModifiers() & 8) != 0)
                buttonState = 2;
            if((event.getModifiers() & 4) != 0)
                buttonState = 4;
        } else
        if(event.getID() == MouseEvent.MOUSE_RELEASED)
            buttonState = 0;
        int modifiers = event.getModifiers();
        // -13 clears bits 4 and 8, which AWT also uses for META and ALT, so a click with button 2
        // or 3 does not send meta or alt key messages.
        modifiers &= -13;
        eventLength = 0;
        updateModifiers(modifiers);
        int x = event.getX();
        int y = event.getY();
        // Negative coordinates are clamped to 0. Larger ones are truncated to 16 bits by
        // bufferPointerEvent.
        if(event.getX() < 0)
            x = 0;
        if(event.getY() < 0)
            y = 0;
        bufferPointerEvent((byte)buttonState, x, y);
        if(buttonState == 0)
            updateModifiers(0);
        flushPending();
    }

    /**
     * Appends one 12-byte message: header 0x23 with length 8, type 24 twice, the button byte, a
     * zero, then 16-bit x and y. The checksum covers its own 4-byte header, and the 8-byte body is
     * encrypted as one block. The 128-byte eventBuffer fits the worst case of 4 modifier presses,
     * this message and 4 releases, which is 108 bytes.
     */
    void bufferPointerEvent(byte buttons, int x, int y)
    {
        eventBuffer[eventLength++] = 35;
        eventBuffer[eventLength++] = 0;
        eventBuffer[eventLength++] = 0;
        eventBuffer[eventLength++] = 8;
        eventBuffer[eventLength++] = MSG_POINTER_EVENT;
        eventBuffer[eventLength++] = MSG_POINTER_EVENT;
        eventBuffer[eventLength++] = buttons;
        eventBuffer[eventLength++] = 0;
        eventBuffer[eventLength++] = (byte)(x >>> 8 & 255);
        eventBuffer[eventLength++] = (byte)(x & 255);
        eventBuffer[eventLength++] = (byte)(y >>> 8 & 255);
        eventBuffer[eventLength++] = (byte)(y & 255);
        computeChecksum(eventBuffer, eventLength - 12);
        cipher.encrypt(eventBuffer, eventLength - 8, eventBuffer, eventLength - 8);
    }

    /**
     * Translates AWT events into keysym messages. Only Tab presses, Delete, typed characters, the
     * listed action keys and Escape are sent. Ordinary key presses and releases return early, so
     * plain characters arrive once, through KEY_TYPED.
     */
    void sendKeyEvent(KeyEvent event)
        throws java.io.IOException
    {
        boolean pressed = false;
        boolean typed = false;
        int key = event.getKeyCode();
        if(!com.zaldavex.rdp.DesktopCanvas.inputEnabled)
            return;
        // VK_TAB (9) is handled only on press; its release falls through every branch to the final
        // return.
        if(key == 9 && event.getID() == KeyEvent.KEY_PRESSED)
        {
            key = 65289;
            pressed = true;
            viewer.setTabEvent();
        } else
        if(key == 127)
        {
            if(event.getID() == KeyEvent.KEY_PRESSED)
                pressed = true;
            key = 65535;
        } else
        if(event.getID() == KeyEvent.KEY_TYPED)
        {
            // For KEY_TYPED, the character replaces the key code, and Escape is dropped.
            if(key == 127 || key == 27)
                return;
            key = event.getKeyChar();
            if(key == 27)
                return;
            typed = true;
            // Printable characters 32-126 pass through unchanged. Above that, only 127 and the
            // range 65280-65535 are kept, so a character such as é (233) is not sent.
            if(key < 32)
            {
                // Ctrl turns control characters back into lower-case letters: Ctrl+C arrives as
                // char 3 and is sent as 99, 'c'. Without Ctrl, newline, backspace and tab are
                // remapped, and other control characters pass through unchanged.
                if((event.getModifiers() & MODIFIER_CTRL) != 0)
                    key += 96;
                else
                    switch(key)
                    {
                    case 10:
                        key = 65293;
                        break;

                    case 8:
                        key = 65288;
                        break;

                    case 9:
                        key = 65289;
                        break;

                    case 27:
                        key = 65307;
                        break;
                    }
            } else
            if(key >= 127)
                if(key == 127)
                    key = 65535;
                else
                if(key < 65280 || key > 65535)
                    return;
        } else
        if(event.isActionKey())
        {
            // Action keys send both press and release. The cases follow AWT codes: Page Up/Down,
            // End, Home, the arrows with their keypad forms 224-227, and F1-F12. Other action keys
            // are not sent.
            if(event.getID() == KeyEvent.KEY_PRESSED)
                pressed = true;
            switch(key)
            {
            case 33:
                key = 65365;
                break;

            case 34:
                key = 65366;
                break;

            case 35:
                key = 65367;
                break;

            case 36:
                key = 65360;
                break;

            case 37:
            case 226:
                key = 65361;
                break;

            case 38:
            case 224:
                key = 65362;
                break;

            case 39:
            case 227:
                key = 65363;
                break;

            case 40:
            case 225:
                key = 65364;
                break;

            case 112:
                key = 65470;
                break;

            case 113:
                key = 65471;
                break;

            case 114:
                key = 65472;
                break;

            case 115:
                key = 65473;
                break;

            case 116:
                key = 65474;
                break;

            case 117:
                key = 65475;
                break;

            case 118:
                key = 65476;
                break;

            case 119:
                key = 65477;
                break;

            case 120:
                key = 65478;
                break;

            case 121:
                key = 65479;
                break;

            case 122:
                key = 65480;
                break;

            case 123:
                key = 65481;
                break;

            default:
                return;
            }
        } else
        if(key == 27)
        {
            // VK_ESCAPE is sent on both press and release.
            pressed = false;
            key = 65307;
            if(event.getID() == KeyEvent.KEY_PRESSED)
                pressed = true;
        } else
        {
            return;
        }
        eventLength = 0;
        int modifiers = event.getModifiers();
        // '*' and '+' typed with no modifiers get Shift added.
        if((key == 42 || key == 43) && modifiers == 0)
            modifiers = MODIFIER_SHIFT;
        updateModifiers(modifiers);
        bufferKeyEvent(key, pressed || typed);
        // Typed characters are sent as down only. After anything that is not a press, including a
        // typed character, all held modifiers are released.
        if(!pressed)
            updateModifiers(0);
        flushPending();
    }

    /**
     * Uses the same 12-byte layout as bufferPointerEvent, with type 23, a down flag and the 32-bit
     * keysym as the encrypted block.
     */
    void bufferKeyEvent(int keysym, boolean down)
    {
        eventBuffer[eventLength++] = 35;
        eventBuffer[eventLength++] = 0;
        eventBuffer[eventLength++] = 0;
        eventBuffer[eventLength++] = 8;
        eventBuffer[eventLength++] = MSG_KEY_EVENT;
        eventBuffer[eventLength++] = MSG_KEY_EVENT;
        eventBuffer[eventLength++] = (byte)(down ? 1 : 0);
        eventBuffer[eventLength++] = 0;
        eventBuffer[eventLength++] = (byte)(keysym >>> 24 & 255);
        eventBuffer[eventLength++] = (byte)(keysym >>> 16 & 255);
        eventBuffer[eventLength++] = (byte)(keysym >>> 8 & 255);
        eventBuffer[eventLength++] = (byte)(keysym & 255);
        computeChecksum(eventBuffer, eventLength - 12);
        cipher.encrypt(eventBuffer, eventLength - 8, eventBuffer, eventLength - 8);
    }

    // emits press/release events for shift, ctrl, meta and alt whose state changed
    void updateModifiers(int modifiers)
    {
        // Changes are queued in the order ctrl, shift, meta, alt. For example, from state 0,
        // modifiers 3 queue ctrl down and shift down, and a later call with 0 queues ctrl up and
        // shift up. The whole mask is stored, including bits not compared here.
        if((modifiers & MODIFIER_CTRL) != (modifierState & MODIFIER_CTRL))
            bufferKeyEvent(65507, (modifiers & MODIFIER_CTRL) != 0);
        if((modifiers & MODIFIER_SHIFT) != (modifierState & MODIFIER_SHIFT))
            bufferKeyEvent(65505, (modifiers & MODIFIER_SHIFT) != 0);
        if((modifiers & MODIFIER_META) != (modifierState & MODIFIER_META))
            bufferKeyEvent(65511, (modifiers & MODIFIER_META) != 0);
        if((modifiers & MODIFIER_ALT) != (modifierState & MODIFIER_ALT))
            bufferKeyEvent(65513, (modifiers & MODIFIER_ALT) != 0);
        modifierState = modifiers;
    }

    int readInt32()
    {
        // Reads big-endian and advances inPos. Reading past inBuffer throws
        // ArrayIndexOutOfBoundsException.
        return (inBuffer[inPos++] & 255) << 24 | (inBuffer[inPos++] & 255) << 16 | (inBuffer[inPos++] & 255) << 8 | inBuffer[inPos++] & 255;
    }

    int readUInt16()
    {
        return (inBuffer[inPos++] & 255) << 8 | inBuffer[inPos++] & 255;
    }

    void writeInt32(int value)
    {
        // Writes big-endian and advances outPos within the buffer sized by beginPacketFull.
        outBuffer[outPos++] = (byte)(value >>> 24 & 255);
        outBuffer[outPos++] = (byte)(value >>> 16 & 255);
        outBuffer[outPos++] = (byte)(value >>> 8 & 255);
        outBuffer[outPos++] = (byte)(value & 255);
    }

    void writeUInt16(int value)
    {
        outBuffer[outPos++] = (byte)(value >>> 8 & 255);
        outBuffer[outPos++] = (byte)(value & 255);
    }

    /**
     * Sent in handshake and used there as the upper bound for serverVersion.
     */
    static final int PROTOCOL_VERSION = 65539;
    static final byte RESULT_OK = 0;
    static final byte RESULT_REFUSED = 2;
    static final byte RESULT_FAILED = 4;
    static final byte CONTROL_DEFAULT = -127;
    static final byte CONTROL_NONE = 0;
    static final byte CONTROL_ENCRYPTED = -127;
    static final byte CONTROL_BIT1 = -126;
    static final byte CONTROL_EXTENDED = -124;
    static final byte MSG_TYPE_1 = 1;
    static final byte MSG_TYPE_2 = 2;
    static final byte MSG_TYPE_3 = 3;
    static final byte MSG_TYPE_4 = 4;
    static final byte MSG_HANDSHAKE_REQUEST = 5;
    static final byte MSG_HANDSHAKE_REPLY = 6;
    static final byte MSG_REFRESH = 7;
    static final byte MSG_ACK = 8;
    static final byte MSG_AUTH_REQUEST = 9;
    static final byte MSG_AUTH_REPLY = 10;
    static final byte MSG_TYPE_11 = 11;
    static final byte MSG_TYPE_12 = 12;
    static final byte MSG_TYPE_13 = 13;
    static final byte MSG_TYPE_14 = 14;
    static final byte MSG_TYPE_15 = 15;
    static final byte MSG_TYPE_16 = 16;
    static final byte MSG_TYPE_17 = 17;
    static final byte MSG_TYPE_18 = 18;
    static final byte MSG_TYPE_19 = 19;
    static final byte MSG_TYPE_20 = 20;
    static final byte MSG_KEY_SETTING = 21;
    static final byte MSG_UPDATE_REQUEST = 22;
    static final byte MSG_KEY_EVENT = 23;
    static final byte MSG_POINTER_EVENT = 24;
    static final byte MSG_CLIPBOARD_TEXT = 25;
    static final byte MSG_TYPE_26 = 26;
    static final byte MSG_FRAMEBUFFER_UPDATE = 27;
    static final byte MSG_TYPE_28 = 28;
    static final byte MSG_TYPE_29 = 29;
    static final byte MSG_TYPE_30 = 30;
    static final byte MSG_TYPE_31 = 31;
    static final byte MSG_TYPE_32 = 32;
    static final byte MSG_TYPE_33 = 33;
    static final byte MSG_TYPE_34 = 34;
    static final byte MSG_TYPE_35 = 35;
    static final byte MSG_TYPE_36 = 36;
    static final byte MSG_TYPE_37 = 37;
    static final byte MSG_TYPE_38 = 38;
    static final byte MSG_TYPE_39 = 39;
    static final byte MSG_DISCONNECT = 40;
    static final byte MSG_FRAME_REQUEST = 41;
    static final byte MSG_TYPE_42 = 42;
    static final byte MSG_FOCUS_UPDATE = 43;
    static final byte MSG_SYNC_MARKER = 44;
    static final byte MSG_CONNECT_REQUEST = 47;
    static final byte MSG_CONNECT_REPLY = 48;
    static final byte FLAG_BIT7 = -128;
    static final byte FLAG_BIT6 = 64;
    static final byte FLAG_BIT5 = 32;
    static final byte FLAG_BIT4 = 16;
    static final byte FLAG_BIT3 = 8;
    /**
     * These are the flag-byte bits tested by readHeader and beginPacketFull. Flags 0xA5 (-91) set
     * both.
     */
    static final byte FLAG_EXTENDED_HEADER = 4;
    static final byte FLAG_BIT1 = 2;
    static final byte FLAG_ENCRYPTED = 1;
    /**
     * Extension type bytes: each becomes the top byte of the 16-bit extension, so 32 gives 0x20nn,
     * which readHeader matches as 8192.
     */
    static final byte EXT_HEADER_LIST = 16;
    static final byte EXT_HEADER_SEQUENCE = 32;
    static final byte EXT_HEADER_RESET = -16;
    /**
     * Argument forms accepted by writeShortHeader.
     */
    static final int SHORT_HEADER_WORD = 0;
    static final int SHORT_HEADER_BYTE = 1;
    static final int SHORT_HEADER_EMPTY = 2;
    static final int OPTION_NONE = 0;
    static final int OPTION_BIT0 = 1;
    static final int OPTION_BIT1 = 2;
    static final int OPTION_BIT2 = 4;
    static final int OPTION_BIT3 = 8;
    static final int OPTION_BIT4 = 16;
    /**
     * These match the AWT InputEvent SHIFT, CTRL, META and ALT mask values, so getModifiers
     * results are compared with them directly.
     */
    static final int MODIFIER_SHIFT = 1;
    static final int MODIFIER_CTRL = 2;
    static final int MODIFIER_META = 4;
    static final int MODIFIER_ALT = 8;
    static final int MODIFIER_BUTTON1 = 16;
    String sessionName;
    int screenWidth;
    int screenHeight;
    int serverFlags;
    int clientFlags;
    boolean viewOnly;
    boolean shared;
    int cursorX;
    int cursorY;
    int cursorWidth;
    int cursorHeight;
    int hotspotX;
    int hotspotY;
    boolean closed = false;
    int serverVersion;
    /**
     * Set for each message by readHeader from flag 1. It decides whether readBody and
     * readEncryptedKey decrypt.
     */
    boolean encrypted = false;
    boolean suspended = false;
    /**
     * Low 20 bits of the last header: the body length before padding.
     */
    int payloadLength;
    /**
     * The last type byte read, sign-extended from a byte.
     */
    int messageType;
    int messageFlags;
    byte inBuffer[];
    byte outBuffer[];
    int outPos;
    int inPos;
    /**
     * Start and length of the encrypted region of outBuffer. An offset of 0 tells sendPacket that
     * the header was rejected.
     */
    int encryptOffset;
    int encryptLength;
    /**
     * Password-derived after prepareKeys and the session key after authenticate. It is shared by
     * packets and buffered input events.
     */
    com.zaldavex.rdp.DesCipher cipher;
    /**
     * 0 after a reset, otherwise 1-255; readHeader expects this value echoed back.
     */
    int sequenceNumber = 0;
    /**
     * Holds 12-byte input messages until flushPending writes them.
     */
    byte eventBuffer[] = new byte[128];
    int eventLength;
    /**
     * False from beginPacketFull until sendPacket writes, and also before the first packet.
     * flushPending waits on it.
     */
    boolean packetSent = false;
    int rectX;
    int rectY;
    int rectWidth;
    int rectHeight;
    int encoding;
    int rectCount;
    int pointerX;
    int pointerY;
    /**
     * The last mouse button value sent, held across moves and drags.
     */
    int buttonState = 0;
    /**
     * The modifier mask last announced to the server through updateModifiers.
     */
    int modifierState;
}
