/*
 * Checks the folders a first start makes, then restarts over a saved account that has no folders
 * yet and expects start-up to create them and to sync that account without being asked.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.ijl.IJLCore;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

public class StartStopTest extends MailTestSupport {

    @Test
    public void firstStartMakesUnifiedFoldersAndRestartRepairsAccountFoldersAndSyncsAtOnce() throws Exception {
        // With no accounts the manager holds only the six unified folders, in this order.
        assertEquals(List.of("inbox", "sent", "drafts", "spam", "trash", "archive"),
            manager.getFolders().stream().map(MailFolder::getFolderId).collect(Collectors.toList()));

        MailAccount account = new MailAccount();
        account.setEmailAddress("nobody@localhost");
        account.setImapHost("127.0.0.1");
        account.setImapPort(1);
        manager.shutdown();
        // a saved state from before the account had its folders, written while the manager is
        // stopped, so the start-up pass of the first start never sees the account
        new MailStorage(new IJLCore()).saveAccounts(List.of(account));

        manager.initialize(new IJLCore());
        // Twelve is the six unified folders plus six made for the restored account.
        assertEquals(12, manager.getFolders().size());
        assertEquals(6, manager.getFoldersForAccount(account.getAccountId()).stream()
            .filter(f -> account.getAccountId().equals(f.getAccountId())).count());
        // No syncAccount call is made, so this synced event has to come from start-up itself.
        await(() -> events.synced.stream().anyMatch(a -> a.getAccountId().equals(account.getAccountId())));
    }
}
