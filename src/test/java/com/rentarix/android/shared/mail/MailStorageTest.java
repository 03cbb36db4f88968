/*
 * Checks MailStorage encryption with a byte key: the output differs from the input and between
 * runs, and it decrypts back. A wrong key or tampered data gives null.
 */
package com.rentarix.android.shared.mail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class MailStorageTest extends MailTestSupport {

    @Test
    public void encryptsWithTheKeyAndRefusesTamperedData() {
        MailStorage storage = new MailStorage("secret key".getBytes(StandardCharsets.UTF_8));
        String sealed = storage.encrypt("Hello, mail");
        assertNotEquals("Hello, mail", sealed);
        // Encrypting the same text twice must give different output.
        assertNotEquals(sealed, storage.encrypt("Hello, mail"));
        assertEquals("Hello, mail", storage.decrypt(sealed));

        assertNull(new MailStorage("other key".getBytes(StandardCharsets.UTF_8)).decrypt(sealed));
        byte[] bytes = Base64.getDecoder().decode(sealed);
        // Flipping the low bit of the last byte must make decrypt return null rather than garbled
        // text.
        bytes[bytes.length - 1] ^= 1;
        assertNull(storage.decrypt(Base64.getEncoder().encodeToString(bytes)));
    }
}
