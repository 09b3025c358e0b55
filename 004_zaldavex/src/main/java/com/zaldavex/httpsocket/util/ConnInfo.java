/*
 * Holds connection settings as string properties and converts them to and from one hex string
 * encrypted with RC4 under fixedKey. The string constructor decodes the hex, runs the cipher,
 * splits the text into name=value pairs, and then takes the ISO-8859-1 bytes of the ENCRYPT value
 * as the content key. toString goes the other way. RC4 xors with a keystream, so a fresh cipher
 * with the same key both encrypts and decrypts. Output from toString therefore parses back into
 * the same entries, as long as no value holds ';' and no name holds ';' or '='.
 */
package com.zaldavex.httpsocket.util;

import com.zaldavex.io.IoHelper;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConnInfo extends Properties {

    public static final String PLUGIN = "PLUGIN";

    public static final String ENCRYPT = "ENCRYPT";

    public static final String RELAY_PORT = "RELAY_PORT";

    // placeholder key
    private byte[] fixedKey = { 0x00, 0x00, 0x00, 0x00, 
        0x00, 0x00, 0x00, 0x00, 
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00 
       };
    
    private byte[] contentKey;

    public ConnInfo() {
    }
    
    /**
     * Parses hex encoded content that is RC4 encrypted with a fixed key
     * into semicolon separated key=value pairs.
     * 
     * @param content the encrypted content
     */
    public ConnInfo(String content) {
        this();
        
        // A new cipher is needed on every call because RC4 state advances with each byte, and the
        // text must be crypted from keystream position zero.
        RC4 rc4 = new RC4();
        rc4.engineInitEncrypt(this.fixedKey);

        String s = null;
        try {
            byte[] decrypted = rc4.crypt(IoHelper.toByteArray(content));
            s = new String(decrypted, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pairs are split on ';' and then at the first '=', so "a=b=c" stores name a with value
        // "b=c".
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            
            int i = token.indexOf('=');
            // Tokens with no '=', or with '=' first (an empty name), are dropped. A later
            // duplicate name overwrites an earlier one.
            if (i > 0) {
                String k = token.substring(0, i);
                String v = token.substring(i + 1);
                this.put(k, v);
            }
        }

        // contentKey stays null when there is no ENCRYPT entry.
        String key = (String) this.get(ENCRYPT);
        if (key != null) {
            try {
                this.contentKey = key.getBytes("ISO-8859-1");
            } catch (Exception e) {
            }
        }
    }

    public byte[] getContentKey() {
        return this.contentKey;
    }

    public String toString() {
        RC4 rc4 = new RC4(); 
        rc4.engineInitEncrypt(this.fixedKey);
        
        // Entries come out in hash-table order, so the text can vary, but it parses back to the
        // same pairs.
        Enumeration e = this.keys();
        
        boolean first = true;
        StringBuffer buf = new StringBuffer(); 
        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            String v = (String) this.get(k);
            if (first) {
                first = false;
            } else {
                buf.append(";");
            }
            buf.append(k);
            buf.append("=");
            buf.append(v);
        }
        
        byte[] bytes = null;
        
        try {
            bytes = buf.toString().getBytes("ISO-8859-1");
        } catch (Exception ex) {
        }

        // Crypted from keystream position zero, which is what the string constructor expects.
        return IoHelper.toHexString(rc4.crypt(bytes));
    }
}
