/*
 * Runs the mail layer end to end inside Robolectric. It points DataDirectory at the test
 * application, initializes the MailManager singleton and prints what its toast callback and
 * listener report. It then builds an IMAP/SMTP account from system properties, tests the
 * connection, sends a message to the account's own address, syncs, and prints the account's
 * folders with their messages. Finally it adds a RENTARIX account, sends through it and shuts the
 * manager down. DataDirectory.init has to run first, because getDataDirectory dereferences the
 * Context it stores.
 */
import com.rentarix.android.shared.browser.DataDirectory;
import com.rentarix.android.shared.ijl.IJLCore;
import com.rentarix.android.shared.mail.CascadeEmail;
import com.rentarix.android.shared.mail.MailAccount;
import com.rentarix.android.shared.mail.MailConnectionTestResult;
import com.rentarix.android.shared.mail.MailFolder;
import com.rentarix.android.shared.mail.MailManager;
import com.rentarix.android.shared.mail.MailMessage;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example, not a test: the app's part, with Robolectric as the Android host. Start the mail server
 * and the relay stand-in first, then run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class MailExample {

    @Test
    public void run() {
        DataDirectory.init(RuntimeEnvironment.getApplication());
        MailManager manager = MailManager.getInstance();
        manager.initialize(new IJLCore());
        manager.setToastCallback((title, message, id) -> System.out.println("[toast] " + title + ": " + message));
        // Only the received, sent and synced events are printed; folder updates and cascade
        // progress are ignored.
        manager.addListener(new MailManager.MailListener() {
            @Override public void onMessageReceived(MailMessage m) { System.out.println("[received] " + m.getSubject()); }
            @Override public void onMessageSent(MailMessage m) { System.out.println("[sent] " + m.getSubject()); }
            @Override public void onFolderUpdated(MailFolder folder) { }
            @Override public void onAccountSynced(MailAccount a) { System.out.println("[synced] " + a.getEmailAddress()); }
            @Override public void onCascadeProgress(CascadeEmail cascade) { }
        });

        // Every setting can be overridden with a -D system property; the defaults here are used
        // when a property is absent.
        String email = System.getProperty("example.email", "me@localhost");
        String password = System.getProperty("example.password", "secret");
        MailAccount account = new MailAccount();
        account.setAccountName("Example");
        account.setEmailAddress(email);
        account.setImapHost(System.getProperty("example.host", "127.0.0.1"));
        // Integer.getInteger falls back to the given default when the property is missing or is
        // not a valid integer.
        account.setImapPort(Integer.getInteger("example.imap.port", 3143));
        account.setImapUsername(email);
        // The password goes in exactly as given, through the setter named for the encrypted form,
        // and the same value is used for SMTP below.
        account.setImapPasswordEncrypted(password);
        // SMTP reuses the IMAP host, so one example.host property moves both.
        account.setSmtpHost(account.getImapHost());
        account.setSmtpPort(Integer.getInteger("example.smtp.port", 3025));
        account.setSmtpUsername(email);
        account.setSmtpPasswordEncrypted(password);
        manager.addAccount(account);

        // IMAP and SMTP are reported separately, so one can succeed while the other fails.
        MailConnectionTestResult result = manager.testAccountSettings(account);
        System.out.println("IMAP: " + result.isImapSuccess() + " - " + result.getImapMessage());
        System.out.println("SMTP: " + result.isSmtpSuccess() + " - " + result.getSmtpMessage());

        MailMessage hello = new MailMessage();
        hello.addToRecipient(email);
        hello.setSubject("Hello from the example");
        hello.setBodyText("Sent to myself through SMTP.");
        // The message is addressed to the account itself so that the sync below has a message to
        // show.
        System.out.println("Sent over SMTP: " + manager.sendEmail(hello, account));

        manager.syncAccount(account.getAccountId());
        // Idling the Robolectric main looper runs every task posted to it, so work handed to the
        // main thread during the sync finishes before the folders are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Mail from the account's own address is filed in its Sent folder.
        for (MailFolder folder : manager.getFoldersForAccount(account.getAccountId())) {
            // Folders that carry another account's id, or no account id, are skipped.
            if (account.getAccountId().equals(folder.getAccountId())) {
                System.out.println(folder.getName() + " (" + folder.getMessageCount() + " messages):");
                for (MailMessage m : manager.getMessagesForFolder(folder.getFolderId())) {
                    System.out.println("  " + m.getSentDate() + "  " + m.getFrom() + "  " + m.getSubject());
                }
            }
        }

        // Only the type and address are set on the relay account; none of the host, port or login
        // fields are filled.
        MailAccount relay = new MailAccount();
        relay.setAccountType(MailAccount.AccountType.RENTARIX);
        relay.setEmailAddress("example@rentarix");
        manager.addAccount(relay);
        MailMessage note = new MailMessage();
        note.addToRecipient("user-1");
        note.setSubject("Hello relay");
        note.setBodyText("Encrypted on the way.");
        System.out.println("Relay accepted: " + manager.sendEmail(note, relay));

        manager.shutdown();
    }
}
