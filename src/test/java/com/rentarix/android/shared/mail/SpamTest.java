/*
 * Drives spam filtering through the manager: messages are saved and filtered as if they had
 * arrived, then checked for their spam flag, their folder and folder counts. A disabled account
 * supplies the inbox folder. Each test uses the manager's single SpamClassifier, so a setting
 * changed on it holds for every later arrival in that test.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.mail.MailFolder.FolderType;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class SpamTest extends MailTestSupport {

    private String accountId;
    private String inbox;

    @Before
    public void addAccount() {
        MailAccount account = new MailAccount();
        account.setEnabled(false);
        manager.addAccount(account);
        accountId = account.getAccountId();
        inbox = folderOf(accountId, FolderType.INBOX).getFolderId();
    }

    private MailMessage mail(String subject, String body, String fromEmail) {
        MailMessage message = message(accountId, inbox, subject, System.currentTimeMillis());
        message.setBodyText(body);
        message.setFromEmail(fromEmail);
        return message;
    }

    /** Saves a new message and filters it, as sync does. */
    private MailMessage arrive(MailMessage message) {
        manager.saveMessage(message);
        manager.applyFilters(message);
        return message;
    }

    /**
     * An all-caps subject, a trailing "!!!" and prize wording together, which the end of
     * eachRuleRaisesTheScore shows is enough to count as spam.
     */
    private MailMessage promo() {
        return mail("WIN A FREE CRUISE NOW!!!", "Click here to claim your prize", "promo@spam.example");
    }

    @Test
    public void spamIsFiledAndCountedInTheSpamFolderAndStaysThereUnlessTheSenderIsAContact() {
        MailMessage spam = arrive(promo());
        assertTrue(spam.isSpam());
        // Spam is filed under the id "spam", one of the unified folders, not under a folder of
        // this account.
        assertEquals("spam", spam.getFolderId());
        assertTrue(manager.getMessagesForFolder("spam").contains(spam));
        assertEquals(manager.getMessagesForFolder("spam").size(), manager.getFolder("spam").getMessageCount());
        // Zero here shows filing moves the message rather than counting it in both folders.
        assertEquals(0, folderOf(accountId, FolderType.INBOX).getMessageCount());

        restart();
        MailMessage reloaded = manager.getMessage(spam.getMessageId());
        // A different instance after restart shows the flag and folder were read back from
        // storage.
        assertNotSame(spam, reloaded);
        assertTrue(reloaded.isSpam());
        assertEquals("spam", reloaded.getFolderId());

        // The contact differs from the sender only in case, so contact matching ignores case, and
        // a contact's mail stays out of spam and in the inbox.
        manager.getContactManager().addContact("Promo@Spam.example");
        MailMessage fromContact = arrive(promo());
        assertFalse(fromContact.isSpam());
        assertEquals(inbox, fromContact.getFolderId());
    }

    @Test
    public void eachRuleRaisesTheScore() {
        SpamClassifier classifier = manager.getSpamClassifier();
        MailMessage clean = mail("Lunch tomorrow", "See you at noon", "friend@example.org");
        // A delta of 0 demands a score of exactly zero for a message without any of the traits
        // below.
        assertEquals(0.0, classifier.classify(clean).getScore(), 0);
        assertFalse(classifier.classify(clean).isSpam());
        // Each differs from the clean message in one trait only (lottery wording, an all-caps
        // subject, "!!!", or no sender), so every rule is checked alone.
        MailMessage[] traits = {
            mail("Lunch tomorrow", "You have won the lottery", "friend@example.org"),
            mail("LUNCH TOMORROW", "See you at noon", "friend@example.org"),
            mail("Lunch tomorrow!!!", "See you at noon", "friend@example.org"),
            mail("Lunch tomorrow", "See you at noon", null),
        };
        for (MailMessage trait : traits) {
            assertTrue(trait.getSubject(), classifier.classify(trait).getScore() > 0);
        }
        assertTrue(classifier.classify(promo()).isSpam());
    }

    @Test
    public void aDisabledClassifierMarksNothingAndAutoMoveOffLeavesSpamInTheInbox() {
        SpamClassifier classifier = manager.getSpamClassifier();
        classifier.setEnabled(false);
        MailMessage ignored = arrive(promo());
        assertFalse(ignored.isSpam());
        assertEquals(inbox, ignored.getFolderId());

        classifier.setEnabled(true);
        // With auto-move off the message is still flagged but left in the inbox.
        classifier.setAutoMoveToSpam(false);
        MailMessage kept = arrive(promo());
        assertTrue(kept.isSpam());
        assertEquals(inbox, kept.getFolderId());
    }
}
