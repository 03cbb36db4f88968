/*
 * Checks, through MailManager, how account passwords are kept. Added accounts have their passwords
 * sealed with this install's key. On an edit, an empty password keeps the stored one, a plaintext
 * one is sealed and a sealed one passes through unchanged. Accounts, the default flag and names
 * containing a pipe must survive restarts, and removing an account must drop its messages and pass
 * the default on.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.ijl.IJLCore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountsTest extends MailTestSupport {

    /**
     * Builds a disabled account whose IMAP and SMTP password fields both hold the plaintext, so
     * only this test's own calls ever touch it.
     */
    private static MailAccount account(String email, String password) {
        MailAccount account = new MailAccount();
        account.setEmailAddress(email);
        account.setImapPasswordEncrypted(password);
        account.setSmtpPasswordEncrypted(password);
        account.setEnabled(false);
        return account;
    }

    @Test
    public void accountsKeepEncryptedCredentialsAndSurviveARestart() {
        // A storage built on a fresh IJLCore is expected to use the same per-install key as the
        // manager, so it can open what the manager sealed.
        MailStorage storage = new MailStorage(new IJLCore());
        MailAccount first = account("first@localhost", "first-pw");
        MailAccount second = account("second@localhost", "second-pw");
        second.setDefault(true);
        second.setAccountName("Home | Work");
        manager.addAccount(first);
        manager.addAccount(second);
        // addAccount replaces the plaintext in the caller's own account object, so this reference
        // already sees the sealed value.
        assertNotEquals("first-pw", first.getImapPasswordEncrypted());
        assertEquals("first-pw", storage.decrypt(first.getImapPasswordEncrypted()));
        // sealed with this install's own key, not the one every install shares; what that key
        // sealed before still reads
        MailStorage shared = new MailStorage(MailStorage.SHARED_KEY);
        assertNull(shared.decrypt(first.getImapPasswordEncrypted()));
        assertEquals("first-pw", storage.decrypt(shared.encrypt("first-pw")));
        // addAccount alone is expected to create twelve folders for the account.
        assertEquals(12, manager.getFoldersForAccount(first.getAccountId()).size());
        // second was marked default, so it is the default even though first was added before it.
        assertEquals(second, manager.getDefaultAccount());

        // an empty password keeps the stored one, a plaintext one is encrypted
        MailAccount edited = account("first@localhost", "");
        edited.setAccountId(first.getAccountId());
        edited.setSmtpPasswordEncrypted("new-pw");
        manager.updateAccount(edited);
        // The IMAP field, sent empty, still holds first's original sealed value in the stored
        // account.
        assertEquals(first.getImapPasswordEncrypted(), manager.getAccount(first.getAccountId()).getImapPasswordEncrypted());
        String sealed = edited.getSmtpPasswordEncrypted();
        assertEquals("new-pw", storage.decrypt(sealed));
        // an encrypted value is kept as it is
        MailAccount again = account("first@localhost", sealed);
        again.setAccountId(first.getAccountId());
        manager.updateAccount(again);
        // A value that already decrypts must not be sealed a second time, so the edit keeps the
        // exact string.
        assertEquals(sealed, again.getSmtpPasswordEncrypted());

        restart();
        assertEquals(2, manager.getAccounts().size());
        assertEquals("new-pw", storage.decrypt(manager.getAccount(first.getAccountId()).getSmtpPasswordEncrypted()));
        assertEquals(second.getAccountId(), manager.getDefaultAccount().getAccountId());
        // The pipe in the name must come back intact after the save and reload.
        assertEquals("Home | Work", manager.getDefaultAccount().getAccountName());

        MailMessage mail = message(second.getAccountId(), "inbox", "For the second account", 1);
        manager.saveMessage(mail);
        // Removing the default account is expected to delete its messages too and, as checked
        // after the restart, to make the remaining account the default.
        manager.removeAccount(second.getAccountId());
        restart();
        assertNull(manager.getAccount(second.getAccountId()));
        assertNull(manager.getMessage(mail.getMessageId()));
        assertEquals(first.getAccountId(), manager.getDefaultAccount().getAccountId());
        // With second's folders gone, all folders together count twelve again.
        assertEquals(12, manager.getFolders().size());

        manager.removeAccount(first.getAccountId());
        restart();
        assertTrue(manager.getAccounts().isEmpty());
    }
}
