/*
 * Exercises mail filters end to end. Before each test a disabled account is added. Each message is
 * saved into its inbox, run through applyFilters as sync would, and then read back from the
 * manager to see the effect. The tests cover a filter surviving a restart, case-insensitive
 * subject matching, all-versus-any conditions, priority order, disabled filters and
 * stop-processing.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.mail.MailFilter.Action;
import com.rentarix.android.shared.mail.MailFilter.ActionType;
import com.rentarix.android.shared.mail.MailFilter.Condition;
import com.rentarix.android.shared.mail.MailFilter.Field;
import com.rentarix.android.shared.mail.MailFilter.Operator;
import com.rentarix.android.shared.mail.MailFolder.FolderType;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FiltersTest extends MailTestSupport {

    /**
     * Set fresh before each test: the new account's id and the id of its inbox folder.
     */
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

    private String customFolder(String name) {
        // The new folder's id is found by name among the account's folders, and orElseThrow fails
        // the test if no folder has that name.
        manager.createFolder(name, null, accountId);
        return manager.getFoldersForAccount(accountId).stream()
            .filter(f -> f.getName().equals(name)).findFirst().orElseThrow().getFolderId();
    }

    /**
     * Builds a filter with one subject-contains condition and one action; the value is a folder id
     * for moves and empty for the other actions used here.
     */
    private static MailFilter filter(int priority, String word, ActionType type, String value) {
        MailFilter filter = new MailFilter();
        filter.setPriority(priority);
        filter.getConditions().add(new Condition(Field.SUBJECT, Operator.CONTAINS, word));
        filter.getActions().add(new Action(type, value));
        return filter;
    }

    /** Saves a new message and filters it, as sync does. */
    private MailMessage arrive(String subject, String fromEmail) {
        MailMessage message = message(accountId, inbox, subject, System.currentTimeMillis());
        message.setFromEmail(fromEmail);
        manager.saveMessage(message);
        manager.applyFilters(message);
        // Returns the manager's copy, which is where the filter's move and marks are checked.
        return manager.getMessage(message.getMessageId());
    }

    @Test
    public void aSavedFilterStillFilesAndMarksReadAfterARestart() {
        String invoices = customFolder("Invoices");
        // The quotes are part of the word, so the subject "Your \"Invoice\" 7" matches only if the
        // contains test ignores case.
        MailFilter filter = filter(0, "\"invoice\"", ActionType.MOVE_TO_FOLDER, invoices);
        filter.getActions().add(new Action(ActionType.MARK_READ, ""));
        // An empty description must come back as an empty string after the restart.
        filter.setDescription("");
        manager.addFilter(filter);

        restart();
        assertEquals("", manager.getFilters().get(0).getDescription());
        MailMessage matching = arrive("Your \"Invoice\" 7", "billing@shop.example");
        MailMessage other = arrive("Lunch", "friend@example.org");
        assertEquals(invoices, matching.getFolderId());
        assertTrue(matching.isRead());
        assertEquals(inbox, other.getFolderId());
        assertFalse(other.isRead());
    }

    @Test
    public void allOrAnyConditionsDecideAMatch() {
        MailFilter filter = filter(0, "report", ActionType.FLAG, "");
        // In the default all-conditions mode, the subject must contain "report" and the sender
        // must end with the domain: Report Q3 from boss matches, while Q4 from another domain does
        // not.
        filter.getConditions().add(new Condition(Field.FROM, Operator.ENDS_WITH, "@corp.example"));
        manager.addFilter(filter);
        assertTrue(arrive("Report Q3", "boss@corp.example").isFlagged());
        assertFalse(arrive("Report Q4", "someone@other.example").isFlagged());

        // The filter is changed after addFilter and the next arrival is expected to see the
        // change, so the manager must keep this same instance.
        filter.setMatchAllConditions(false);
        assertTrue(arrive("Report Q4", "someone@other.example").isFlagged());
        // A filter with no conditions is expected to match nothing, even in any mode.
        filter.getConditions().clear();
        assertFalse(arrive("Report Q5", "boss@corp.example").isFlagged());
    }

    @Test
    public void enabledFiltersRunByPriorityUntilOneStops() {
        String first = customFolder("First");
        String second = customFolder("Second");
        MailFilter early = filter(1, "weekly", ActionType.MOVE_TO_FOLDER, first);
        MailFilter late = filter(5, "weekly", ActionType.MOVE_TO_FOLDER, second);
        MailFilter disabled = filter(9, "weekly", ActionType.MOVE_TO_FOLDER, first);
        disabled.setEnabled(false);
        // The filters are given out of order. They run by ascending priority, so early (1) moves
        // to First, then late (5) moves to Second, and the disabled one (9) never runs.
        manager.setFilters(List.of(late, early, disabled));
        assertEquals(second, arrive("Weekly digest", "news@example.org").getFolderId());

        // Once early stops processing, late never runs and the message stays in First.
        early.setStopProcessing(true);
        assertEquals(first, arrive("Weekly digest", "news@example.org").getFolderId());
    }
}
