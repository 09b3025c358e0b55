package com.zaldavex.linuxinstall.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zaldavex.rdp.DesCipher;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The VNC password file the installer writes (its writing to /root/.vnc is never run here). */
class InstallerTest {

    @Test
    void passwordFileHoldsTheFirstEightCharactersUpToNulEncryptedWithDes() {
        DesCipher des = new DesCipher(Installer.PASSWORD_KEY);
        for (String[] c : new String[][] {{"secret12xyz", "secret12"}, {"abcdef", "abcdef\0\0"}, {"abc\0defgh", "abc\0\0\0\0\0"}}) {
            byte[] file = Installer.encryptPassword(c[0]);
            byte[] plain = new byte[8];
            des.decrypt(file, 0, plain, 0);
            assertEquals(c[1], new String(plain, StandardCharsets.ISO_8859_1));
            assertNotEquals(c[1], new String(file, StandardCharsets.ISO_8859_1));
        }
    }
}
