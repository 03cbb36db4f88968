/*
 * Checks folder handling in MailManager. Per-account listings come back sorted, with custom
 * folders after the twelve standard ones. Renames and deletes apply to custom folders but are
 * refused for standard ones, and counts reflect the stored messages. A duplicate standard folder
 * written into storage while the manager is down is dropped on the next start.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.ijl.IJLCore;
import com.rentarix.android.shared.mail.MailFolder.FolderType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FoldersTest extends MailTestSupport {

    /**
     * Returns the account's folder with exactly this name, or null when there is none.
     */
    private MailFolder named(String accountId, String name) {
        return manager.getFoldersForAccount(accountId).stream()
            .filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    @Test
    public void foldersAreSortedCountedEditedAndSurviveARestart() {
        MailAccount account = new MailAccount();
        account.setEnabled(false);
        manager.addAccount(account);
        String id = account.getAccountId();
        manager.createFolder("Work", null, id);
        manager.createFolder("Receipts", null, id);

        List<MailFolder> listed = manager.getFoldersForAccount(id);
        // Twelve standard folders plus the two created here.
        assertEquals(14, listed.size());
        List<MailFolder> sorted = new ArrayList<>(listed);
        // Sorting by MailFolder's natural order must leave the list unchanged, so the listing is
        // already sorted, with the two custom folders last and in name order.
        sorted.sort(null);
        assertEquals(sorted, listed);
        assertEquals(List.of("Receipts", "Work"), listed.subList(12, 14).stream()
            .map(MailFolder::getName).collect(Collectors.toList()));

        String work = named(id, "Work").getFolderId();
        manager.renameFolder(work, "Projects");
        MailFolder inbox = folderOf(id, FolderType.INBOX);
        // Renaming and deleting the inbox are both expected to be refused, so it keeps the name
        // Inbox.
        manager.renameFolder(inbox.getFolderId(), "Renamed");
        manager.deleteFolder(inbox.getFolderId());
        assertEquals("Inbox", manager.getFolder(inbox.getFolderId()).getName());

        MailMessage read = message(id, work, "read", 1);
        read.setRead(true);
        manager.saveMessage(read);
        manager.saveMessage(message(id, work, "unread", 2));

        restart();
        MailFolder projects = manager.getFolder(work);
        // After the restart, the rename shows in the display name.
        assertEquals("Projects", projects.getDisplayName());
        // The counts reflect the two saved messages: one read and one unread.
        assertEquals(2, projects.getMessageCount());
        assertEquals(1, projects.getUnreadCount());
        assertEquals(14, manager.getFoldersForAccount(id).size());

        // Deleting a custom folder removes it for good and leaves the other custom folder
        // untouched.
        manager.deleteFolder(work);
        restart();
        assertNull(manager.getFolder(work));
        assertEquals("Receipts", named(id, "Receipts").getName());
    }

    @Test
    public void aSecondFolderOfAStandardTypeIsCutAtStart() {
        MailAccount account = new MailAccount();
        account.setEnabled(false);
        manager.addAccount(account);
        // The manager is shut down first so that the folder list written next is what the
        // following initialize reads.
        manager.shutdown();
        List<MailFolder> saved = manager.getFolders();
        // Adds a second INBOX for the same account, which the start-up load is expected to
        // discard.
        saved.add(new MailFolder("Inbox 2", FolderType.INBOX, account.getAccountId()));
        new MailStorage(new IJLCore()).saveFolders(saved);

        manager.initialize(new IJLCore());
        // The accountId check leaves out folders that belong to no account.
        assertEquals(1, manager.getFoldersForAccount(account.getAccountId()).stream()
            .filter(f -> f.getFolderType() == FolderType.INBOX && f.getAccountId() != null).count());
        assertNull(named(account.getAccountId(), "Inbox 2"));
    }
}
