/*
 * Runs a RENTARIX account against RelayStub on the port of the rentarix.mail.api URI: one send is
 * checked for its sent event, encrypted storage and what the relay received, then an empty
 * recipient is refused and a sync is checked.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.ijl.IJLCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import relay.RelayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * A RENTARIX account against the relay stand-in, started where the rentarix.mail.api setting points.
 */
public class RelayTest extends MailTestSupport {

    /**
     * URI.create throws NullPointerException when the property is not set, so every test here
     * fails before startRelay runs.
     */
    private final URI api = URI.create(System.getProperty("rentarix.mail.api"));
    private RelayStub relay;

    @Before
    public void startRelay() throws Exception {
        relay = new RelayStub(api.getPort());
        relay.start();
    }

    @After
    public void stopRelay() {
        relay.stop();
    }

    /**
     * Returns the first "name": "value" match in the exact spacing the relay writes, so with
     * several messages it reads the first; the value stops at the first double quote, and a
     * missing field fails with the field name as message.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\": \"([^\"]*)\"").matcher(json);
        assertTrue(name, m.find());
        return m.group(1);
    }

    @Test
    public void sendsTheEncryptedBodyWithASpikeAndSyncsTheInbox() throws Exception {
        MailAccount account = new MailAccount();
        account.setAccountType(MailAccount.AccountType.RENTARIX);
        account.setEmailAddress("me@rentarix");
        manager.addAccount(account);
        MailMessage message = new MailMessage();
        message.addToRecipient("user-42");
        message.setSubject("Hello");
        message.setBodyText("Secret text");

        assertTrue(manager.sendEmail(message, account));
        assertTrue(events.sent.contains(message));
        MailStorage storage = new MailStorage(new IJLCore());
        assertTrue(storage.loadMessage(message.getMessageId()).isEncrypted());
        String inbox;
        // resolve replaces the URI's last path segment, so an API path ending in /api/ gives
        // /api/mail.php?action=inbox on the same host and port; the relay serves every path and
        // looks only at action.
        try (InputStream in = api.resolve("mail.php?action=inbox").toURL().openStream()) {
            inbox = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals("user-42", field(inbox, "to_user_id"));
        assertEquals("Secret text", new MailStorage(MailStorage.SHARED_KEY).decrypt(field(inbox, "body")));
        // The relay keeps the text "null" when no spike header came, so this proves the header was
        // sent.
        assertNotEquals("null", field(inbox, "spike"));

        MailMessage unaddressed = new MailMessage();
        unaddressed.addToRecipient("");
        unaddressed.setSubject("Refused");
        unaddressed.setBodyText("The relay answers 400");
        // The relay answers 400 for any empty form field, and this send is expected to come back
        // false.
        assertFalse(manager.sendEmail(unaddressed, account));

        manager.syncAccount(account.getAccountId());
        assertTrue(manager.getAccount(account.getAccountId()).getLastSyncTime() > 0);
        assertTrue(events.synced.contains(account));
    }
}
