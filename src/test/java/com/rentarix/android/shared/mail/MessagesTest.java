/*
 * Checks that saved messages are listed newest first per folder and found by a search that ignores
 * case. It also covers the unread count, moves, and the encrypted file on disk. After a restart
 * messages come back as new objects, and a delete removes the file and records the id as deleted.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.browser.DataDirectory;
import com.rentarix.android.shared.ijl.IJLCore;
import com.rentarix.android.shared.mail.MailFolder.FolderType;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends MailTestSupport {

    @Test
    public void messagesAreStoredEncryptedListedMovedAndSurviveARestart() throws Exception {
        MailAccount account = new MailAccount();
        account.setEnabled(false);
        manager.addAccount(account);
        String id = account.getAccountId();
        String inbox = folderOf(id, FolderType.INBOX).getFolderId();
        String archive = folderOf(id, FolderType.ARCHIVE).getFolderId();
        // A random tag keeps this test's messages apart from those that earlier tests left in the
        // singleton.
        String tag = UUID.randomUUID().toString();
        MailMessage older = message(id, inbox, tag + " older", 1000);
        MailMessage newer = message(id, inbox, tag + " newer", 2000);
        MailMessage outgoing = message(id, folderOf(id, FolderType.SENT).getFolderId(), tag + " sent", 3000);
        manager.saveMessage(older);
        manager.saveMessage(newer);
        manager.saveMessage(outgoing);

        // newer, sent at 2000, comes before older, sent at 1000.
        assertEquals(List.of(newer, older), manager.getMessagesForFolder(inbox));
        assertTrue(manager.getAllMessages().contains(older));
        // getAllMessages leaves out the message in Sent.
        assertFalse(manager.getAllMessages().contains(outgoing));
        // The upper-cased tag still finds all three, including the one in Sent, so search ignores
        // case.
        assertEquals(3, manager.searchMessages(tag.toUpperCase()).size());
        // Measured relative to the current count, because other tests' unread messages may still
        // be in memory.
        int unread = manager.getUnreadCount();
        manager.setMessageRead(older.getMessageId(), true);
        assertEquals(unread - 1, manager.getUnreadCount());
        manager.moveMessage(newer.getMessageId(), archive);
        assertEquals(List.of(older), manager.getMessagesForFolder(inbox));
        // Each message is stored in a file named after its id with .enc under mail/messages in the
        // data directory.
        Path file = DataDirectory.getDataDirectory().toPath().resolve("mail/messages/" + older.getMessageId() + ".enc");
        assertFalse(Files.readString(file).contains(tag));

        restart();
        MailMessage reloaded = manager.getMessage(older.getMessageId());
        // After the restart the message is a new object read from storage, and its read flag is
        // kept.
        assertNotSame(older, reloaded);
        assertEquals(tag + " older", reloaded.getSubject());
        assertTrue(reloaded.isRead());
        assertEquals(archive, manager.getMessage(newer.getMessageId()).getFolderId());

        manager.deleteMessage(older.getMessageId());
        assertNull(manager.getMessage(older.getMessageId()));
        assertFalse(Files.exists(file));
        // The deleted id is also recorded in storage.
        assertTrue(new MailStorage(new IJLCore()).loadDeletedIds().contains(older.getMessageId()));
    }
}
