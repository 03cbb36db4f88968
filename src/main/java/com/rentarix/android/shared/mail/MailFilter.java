/*
 * A user-defined rule built from Conditions and Actions. matches combines the conditions with AND
 * or OR, as matchAllConditions says. apply carries out each Action in list order through
 * MailManager's move, read, save and delete calls. Each Condition lower-cases both its value and
 * the message text, so matching ignores case. enabled, priority and stopProcessing are only stored
 * here; nothing in this class reads them.
 */
package com.rentarix.android.shared.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A user rule: when a message meets all (or any) of its conditions, its actions run through
 * MailManager, so each change is saved.
 */
public class MailFilter {

    public enum Field { FROM, TO, SUBJECT, BODY }

    public enum Operator { CONTAINS, EQUALS, STARTS_WITH, ENDS_WITH }

    public enum ActionType { MOVE_TO_FOLDER, MARK_READ, FLAG, DELETE }

    /**
     * One test, made of a message field, a comparison and a value, and immutable once built.
     */
    public static class Condition {
        private final Field field;
        private final Operator operator;
        private final String value;

        public Condition(Field field, Operator operator, String value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        public Field getField() { return field; }
        public Operator getOperator() { return operator; }
        public String getValue() { return value; }

        /** Case-insensitive test of one field of the message; a recipient field matches on any recipient. */
        boolean matches(MailMessage message) {
            // Collects every string the field covers. FROM checks both the display name and the
            // address, TO covers To and Cc but not Bcc, and BODY checks both the text and the HTML
            // body.
            List<String> candidates = new ArrayList<>();
            switch (field) {
                case FROM:
                    candidates.add(message.getFrom());
                    candidates.add(message.getFromEmail());
                    break;
                case TO:
                    candidates.addAll(message.getTo());
                    candidates.addAll(message.getCc());
                    break;
                case SUBJECT:
                    candidates.add(message.getSubject());
                    break;
                case BODY:
                    candidates.add(message.getBodyText());
                    candidates.add(message.getBodyHtml());
                    break;
            }
            // The value must not be null. It is lower-cased once here, and each candidate is
            // lower-cased in the test below, so "Invoice" with STARTS_WITH matches the subject
            // "INVOICE 42".
            String expected = value.toLowerCase();
            Predicate<String> test;
            switch (operator) {
                case EQUALS: test = s -> s.equals(expected); break;
                case STARTS_WITH: test = s -> s.startsWith(expected); break;
                case ENDS_WITH: test = s -> s.endsWith(expected); break;
                // CONTAINS, and any operator not listed above, falls back to a substring test.
                default: test = s -> s.contains(expected); break;
            }
            // Null candidates, such as a missing HTML body, are skipped, and one matching
            // candidate is enough.
            return candidates.stream().anyMatch(s -> s != null && test.test(s.toLowerCase()));
        }
    }

    /**
     * An action type plus its value. Only MOVE_TO_FOLDER reads the value, which it passes to
     * moveMessage after the message id.
     */
    public static class Action {
        private final ActionType type;
        private final String value;

        public Action(ActionType type, String value) {
            this.type = type;
            this.value = value;
        }

        public ActionType getType() { return type; }
        public String getValue() { return value; }
    }

    private String filterId = UUID.randomUUID().toString();
    private String name;
    private String description;
    private boolean enabled = true;
    /**
     * Defaults to AND across all conditions.
     */
    private boolean matchAllConditions = true;
    private int priority;
    private boolean stopProcessing;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();

    /**
     * All conditions when matchAllConditions, else any of them. A filter without conditions never
     * matches.
     */
    public boolean matches(MailMessage message) {
        // Without this check allMatch would return true on an empty list, and an empty filter in
        // AND mode would then match every message.
        if (conditions.isEmpty()) {
            return false;
        }
        return matchAllConditions
            ? conditions.stream().allMatch(c -> c.matches(message))
            : conditions.stream().anyMatch(c -> c.matches(message));
    }

    /**
     * Runs each action through the manager's own calls, so every change is saved.
     */
    public void apply(MailMessage message, MailManager manager) {
        // Actions run in list order, so a DELETE listed before a MOVE_TO_FOLDER is carried out
        // first.
        for (Action action : actions) {
            switch (action.getType()) {
                case MOVE_TO_FOLDER:
                    manager.moveMessage(message.getMessageId(), action.getValue());
                    break;
                case MARK_READ:
                    manager.setMessageRead(message.getMessageId(), true);
                    break;
                case FLAG:
                    // Flagging changes the message object directly and then saves it, while the
                    // other actions go through the manager by message id.
                    message.setFlagged(true);
                    manager.saveMessage(message);
                    break;
                case DELETE:
                    manager.deleteMessage(message.getMessageId());
                    break;
            }
        }
    }

    public String getFilterId() { return filterId; }
    public void setFilterId(String filterId) { this.filterId = filterId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isMatchAllConditions() { return matchAllConditions; }
    public void setMatchAllConditions(boolean matchAllConditions) { this.matchAllConditions = matchAllConditions; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public boolean isStopProcessing() { return stopProcessing; }
    public void setStopProcessing(boolean stopProcessing) { this.stopProcessing = stopProcessing; }

    public List<Condition> getConditions() { return conditions; }
    public List<Action> getActions() { return actions; }
}
