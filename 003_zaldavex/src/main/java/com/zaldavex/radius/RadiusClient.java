package com.zaldavex.radius;

import com.zaldavex.radius.exception.InvalidParameterException;
import com.zaldavex.radius.exception.RadiusException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RADIUS client over UDP (RFC 2865): sends an Access-Request with the User-Password hidden by the
 * shared secret and a Message-Authenticator (RFC 3579), and checks the Response Authenticator.
 * The accounting port is taken for the callers' signature; no accounting is sent.
 */
public class RadiusClient {

    private static final int USER_PASSWORD = 2;
    private static final int MESSAGE_AUTHENTICATOR = 80;
    private static final int MAX_PACKET = 4096;
    private static final int TIMEOUT = 3000;
    private static final int RETRIES = 3;
    private static final SecureRandom random = new SecureRandom();
    private static int nextIdentifier = random.nextInt(256);

    private final String hostName;
    private final int authPort;
    private final byte[] sharedSecret;

    public RadiusClient(final String p_hostName, final int p_authPort, final int p_acctPort, final String p_sharedSecret)
            throws InvalidParameterException {

        if (p_hostName == null || p_hostName.length() == 0 || p_sharedSecret == null || p_sharedSecret.length() == 0) {
            throw new InvalidParameterException("A host name and a shared secret are required");
        }
        this.hostName = p_hostName;
        this.authPort = p_authPort > 0 ? p_authPort : 1812;
        this.sharedSecret = p_sharedSecret.getBytes();
    }

    /** Sends the Access-Request and returns the answer (Access-Accept, -Reject or -Challenge). */
    public RadiusPacket authenticate(final RadiusPacket p_request) throws RadiusException, IOException {

        int identifier;
        synchronized (RadiusClient.class) {
            identifier = nextIdentifier;
            nextIdentifier = (nextIdentifier + 1) & 0xff;
        }
        byte[] authenticator = new byte[16];
        random.nextBytes(authenticator);
        byte[] request = encode(p_request, identifier, authenticator);

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT);
            InetAddress address = InetAddress.getByName(hostName);
            DatagramPacket answer = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
            for (int i = 0; i < RETRIES; i++) {
                socket.send(new DatagramPacket(request, request.length, address, authPort));
                try {
                    while (true) {
                        socket.receive(answer);
                        byte[] data = Arrays.copyOf(answer.getData(), answer.getLength());
                        if (data.length >= 20 && (data[1] & 0xff) == identifier) {
                            return decode(data, authenticator);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // send again
                }
            }
            throw new RadiusException("No answer from RADIUS server " + hostName + ":" + authPort);
        } finally {
            socket.close();
        }
    }

    private byte[] encode(final RadiusPacket p_packet, final int p_identifier, final byte[] p_authenticator)
            throws RadiusException {

        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        for (Iterator it = p_packet.getAttributes().iterator(); it.hasNext();) {
            RadiusAttribute attribute = (RadiusAttribute) it.next();
            if (attribute.getType() == MESSAGE_AUTHENTICATOR) {
                continue;
            }
            byte[] value = attribute.getValue();
            if (attribute.getType() == USER_PASSWORD) {
                value = hidePassword(value, p_authenticator);
            }
            writeAttribute(attributes, attribute.getType(), value);
        }
        int macOffset = 20 + attributes.size() + 2;
        writeAttribute(attributes, MESSAGE_AUTHENTICATOR, new byte[16]);

        byte[] packet = header(p_packet.getPacketType(), p_identifier, attributes.size());
        System.arraycopy(p_authenticator, 0, packet, 4, 16);
        System.arraycopy(attributes.toByteArray(), 0, packet, 20, attributes.size());
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(sharedSecret, "HmacMD5"));
            System.arraycopy(mac.doFinal(packet), 0, packet, macOffset, 16);
        } catch (GeneralSecurityException e) {
            throw new RadiusException(e.getMessage());
        }
        return packet;
    }

    private RadiusPacket decode(final byte[] p_data, final byte[] p_requestAuthenticator) throws RadiusException {

        int length = ((p_data[2] & 0xff) << 8) | (p_data[3] & 0xff);
        if (length < 20 || length > p_data.length) {
            throw new RadiusException("Malformed RADIUS answer");
        }
        MessageDigest md5 = md5();
        md5.update(p_data, 0, 4);
        md5.update(p_requestAuthenticator);
        md5.update(p_data, 20, length - 20);
        md5.update(sharedSecret);
        if (!MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(p_data, 4, 20))) {
            throw new RadiusException("Bad Response Authenticator: wrong shared secret?");
        }
        RadiusPacket packet = new RadiusPacket(p_data[0] & 0xff);
        int pos = 20;
        while (pos + 2 <= length) {
            int type = p_data[pos] & 0xff;
            int len = p_data[pos + 1] & 0xff;
            if (len < 2 || pos + len > length) {
                throw new RadiusException("Malformed RADIUS attribute");
            }
            packet.addAttribute(new RadiusAttribute(type, Arrays.copyOfRange(p_data, pos + 2, pos + len)));
            pos += len;
        }
        return packet;
    }

    /** RFC 2865 section 5.2: c(1) = p(1) xor MD5(S + RA), c(i) = p(i) xor MD5(S + c(i-1)). */
    private byte[] hidePassword(final byte[] p_password, final byte[] p_authenticator) throws RadiusException {

        if (p_password.length > 128) {
            throw new RadiusException("Password longer than 128 bytes");
        }
        int len = Math.max(16, (p_password.length + 15) / 16 * 16);
        byte[] hidden = Arrays.copyOf(p_password, len);
        byte[] previous = p_authenticator;
        for (int i = 0; i < len; i += 16) {
            MessageDigest md5 = md5();
            md5.update(sharedSecret);
            md5.update(previous);
            byte[] b = md5.digest();
            for (int j = 0; j < 16; j++) {
                hidden[i + j] ^= b[j];
            }
            previous = Arrays.copyOfRange(hidden, i, i + 16);
        }
        return hidden;
    }

    private static void writeAttribute(final ByteArrayOutputStream p_out, final int p_type, final byte[] p_value)
            throws RadiusException {

        if (p_value.length > 253) {
            throw new RadiusException("Attribute " + p_type + " longer than 253 bytes");
        }
        p_out.write(p_type);
        p_out.write(p_value.length + 2);
        p_out.write(p_value, 0, p_value.length);
    }

    private static byte[] header(final int p_code, final int p_identifier, final int p_attributesLength)
            throws RadiusException {

        int length = 20 + p_attributesLength;
        if (length > MAX_PACKET) {
            throw new RadiusException("RADIUS packet too long");
        }
        byte[] packet = new byte[length];
        packet[0] = (byte) p_code;
        packet[1] = (byte) p_identifier;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        return packet;
    }

    private static MessageDigest md5() throws RadiusException {

        try {
            return MessageDigest.getInstance("MD5");
        } catch (GeneralSecurityException e) {
            throw new RadiusException(e.getMessage());
        }
    }

} // End class RadiusClient
