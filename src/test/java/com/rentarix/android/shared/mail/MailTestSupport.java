/*
 * Shared base for the mail tests. Before each test it sets up DataDirectory on Robolectric's
 * application, initializes the MailManager singleton and attaches a Recorder. After each test it
 * detaches the Recorder, clears the toast callback and shuts the manager down. Helpers build
 * accounts, messages and folder lookups, and restart() lets tests check what was written to
 * storage.
 */
package com.rentarix.android.shared.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.rentarix.android.shared.browser.DataDirectory;
import com.rentarix.android.shared.ijl.IJLCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts MailManager as the app does, in a fresh data folder for each test. The manager is a
 * process-wide singleton, so messages and listeners of earlier tests may still be in memory.
 * Test accounts are disabled: only the test's own calls sync them, never a start-up sync pass
 * that could still be saving while the test restarts the manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MailTestSupport {

    /**
     * Set in startManager; every test gets the same singleton.
     */
    protected MailManager manager;
    /**
     * A new Recorder for each test instance, so its lists hold only this test's events.
     */
    protected final Recorder events = new Recorder();

    @Before
    public void startManager() {
        // Runs before initialize, so the data directory is set before the manager starts.
        DataDirectory.init(RuntimeEnvironment.getApplication());
        manager = MailManager.getInstance();
        manager.initialize(new IJLCore());
        manager.addListener(events);
    }

    @After
    public void stopManager() {
        // The singleton lives on, so dropping the listener and the toast callback keeps this
        // test's Recorder from hearing the next test.
        manager.removeListener(events);
        manager.setToastCallback(null);
        manager.shutdown();
    }

    /**
     * Shuts down and initializes again with a new IJLCore, so the state that follows is what the
     * manager reloads at start.
     */
    protected void restart() {
        manager.shutdown();
        manager.initialize(new IJLCore());
    }

    /** An IMAP/SMTP account of a GreenMail user whose login is its address. */
    protected static MailAccount account(GreenMail mail, String email, String password) {
        MailAccount account = new MailAccount();
        account.setAccountName(email);
        account.setEmailAddress(email);
        account.setImapHost("127.0.0.1");
        // The ports come from the running server, which picked them dynamically.
        account.setImapPort(mail.getImap().getPort());
        account.setImapUsername(email);
        // The passwords go in as plaintext, which addAccount seals.
        account.setImapPasswordEncrypted(password);
        account.setSmtpHost("127.0.0.1");
        account.setSmtpPort(mail.getSmtp().getPort());
        account.setSmtpUsername(email);
        account.setSmtpPasswordEncrypted(password);
        account.setEnabled(false);
        return account;
    }

    /**
     * sent is milliseconds since the epoch and becomes the sent date that listings sort by.
     */
    protected static MailMessage message(String accountId, String folderId, String subject, long sent) {
        MailMessage message = new MailMessage();
        message.setAccountId(accountId);
        message.setFolderId(folderId);
        message.setSubject(subject);
        message.setFromEmail("sender@example.org");
        message.setBodyText("Body of " + subject);
        message.setSentDate(new java.util.Date(sent));
        return message;
    }

    protected MailFolder folderOf(String accountId, MailFolder.FolderType type) {
        // Searches all folders and fails the test if the account has no folder of this type.
        return manager.getFolders().stream()
            .filter(f -> accountId.equals(f.getAccountId()) && f.getFolderType() == type)
            .findFirst().orElseThrow();
    }

    /** Waits up to 30 s for a background pass. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms until the condition holds or 30 seconds pass, and the final check
        // fails with "timed out".
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Records what listeners hear. */
    protected static class Recorder implements MailManager.MailListener {
        /**
         * Copy-on-write lists, so listener calls from background threads don't clash with the
         * test's reads.
         */
        final List<MailMessage> received = new CopyOnWriteArrayList<>();
        final List<MailMessage> sent = new CopyOnWriteArrayList<>();
        final List<MailAccount> synced = new CopyOnWriteArrayList<>();
        final List<String> cascades = new CopyOnWriteArrayList<>();
        final List<MailFolder> folders = new CopyOnWriteArrayList<>();

        @Override public void onMessageReceived(MailMessage message) { received.add(message); }
        @Override public void onMessageSent(MailMessage message) { sent.add(message); }
        @Override public void onFolderUpdated(MailFolder folder) { folders.add(folder); }
        @Override public void onAccountSynced(MailAccount account) { synced.add(account); }
        @Override public void onCascadeProgress(CascadeEmail cascade) {
            // The status is recorded as text at call time, as id:STATUS, because the cascade
            // object keeps changing.
            cascades.add(cascade.getId() + ":" + cascade.getStatus());
        }
    }
}
