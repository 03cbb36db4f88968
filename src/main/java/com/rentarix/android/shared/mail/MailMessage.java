/*
 * Holds one message's headers, flags, bodies and attachments in mutable fields. matchesSearch
 * provides a free-text test, and compareTo gives newest-first ordering. A new message gets a
 * random UUID as its messageId, empty To, Cc, Bcc and attachment lists, and every flag set to
 * false. The getters return the live lists, so anything added through them, or through
 * addToRecipient and the other add methods, changes the message itself.
 */
package com.rentarix.android.shared.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One mail message as the app holds it. Messages sort newest first by their sent date.
 */
public class MailMessage implements Comparable<MailMessage> {

    /**
     * The message's own id, kept apart from serverMessageId; MailFilter actions pass this id to
     * the manager.
     */
    private String messageId = UUID.randomUUID().toString();
    private String accountId;
    private String folderId;
    private String subject;
    private String from;
    private String fromEmail;
    /**
     * To and Cc can be replaced through their setters, but Bcc has only a getter, so it is always
     * the list created here.
     */
    private List<String> to = new ArrayList<>();
    private List<String> cc = new ArrayList<>();
    private List<String> bcc = new ArrayList<>();
    private String replyTo;
    private Date sentDate;
    private Date receivedDate;
    private boolean read;
    private boolean flagged;
    private boolean deleted;
    private boolean draft;
    private boolean encrypted;
    private String encryptionType;
    private boolean html;
    private boolean spam;
    private boolean replied;
    private boolean forwarded;
    private int priority;
    private String serverMessageId;
    private String inReplyTo;
    private String threadId;
    private String bodyText;
    private String bodyHtml;
    private List<MailAttachment> attachments = new ArrayList<>();

    /**
     * Case-insensitive match of the subject, sender, recipients and text body.
     */
    public boolean matchesSearch(String query) {
        // The query must not be null. Example: "report" matches a message whose subject is "Weekly
        // Report".
        String needle = query.toLowerCase();
        // String.valueOf turns a null field into the text "null" instead of throwing. bodyHtml and
        // replyTo are not searched.
        List<String> fields = new ArrayList<>(List.of(String.valueOf(subject), String.valueOf(from),
            String.valueOf(fromEmail), String.valueOf(bodyText)));
        // Every recipient entry is searched on its own, Bcc included.
        fields.addAll(to);
        fields.addAll(cc);
        fields.addAll(bcc);
        return fields.stream().anyMatch(f -> f.toLowerCase().contains(needle));
    }

    /** Newest first; messages without a date come last. */
    @Override
    public int compareTo(MailMessage other) {
        // A missing date becomes Long.MIN_VALUE, the smallest possible time, so it sorts after
        // every dated message.
        long mine = sentDate != null ? sentDate.getTime() : Long.MIN_VALUE;
        long theirs = other.sentDate != null ? other.sentDate.getTime() : Long.MIN_VALUE;
        // The arguments are swapped to sort in descending order. With this message at 2000 ms and
        // the other at 1000 ms, Long.compare(1000, 2000) is negative, so the newer message comes
        // first.
        return Long.compare(theirs, mine);
    }

    /**
     * Appends to the live list without checking for duplicates or null.
     */
    public void addToRecipient(String address) { to.add(address); }
    public void addCcRecipient(String address) { cc.add(address); }
    public void addAttachment(MailAttachment attachment) { attachments.add(attachment); }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getFromEmail() { return fromEmail; }
    public void setFromEmail(String fromEmail) { this.fromEmail = fromEmail; }

    public List<String> getTo() { return to; }
    public void setTo(List<String> to) { this.to = to; }

    public List<String> getCc() { return cc; }
    public void setCc(List<String> cc) { this.cc = cc; }

    public List<String> getBcc() { return bcc; }

    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }

    public Date getSentDate() { return sentDate; }
    public void setSentDate(Date sentDate) { this.sentDate = sentDate; }

    public Date getReceivedDate() { return receivedDate; }
    public void setReceivedDate(Date receivedDate) { this.receivedDate = receivedDate; }

    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }

    public boolean isFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public boolean isDraft() { return draft; }
    public void setDraft(boolean draft) { this.draft = draft; }

    public boolean isEncrypted() { return encrypted; }
    public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }

    public void setEncryptionType(String encryptionType) { this.encryptionType = encryptionType; }

    public boolean isHtml() { return html; }
    public void setHtml(boolean html) { this.html = html; }

    public boolean isSpam() { return spam; }
    public void setSpam(boolean spam) { this.spam = spam; }

    public boolean isReplied() { return replied; }
    public void setReplied(boolean replied) { this.replied = replied; }

    public boolean isForwarded() { return forwarded; }
    public void setForwarded(boolean forwarded) { this.forwarded = forwarded; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public String getServerMessageId() { return serverMessageId; }
    public void setServerMessageId(String serverMessageId) { this.serverMessageId = serverMessageId; }

    public String getInReplyTo() { return inReplyTo; }
    public void setInReplyTo(String inReplyTo) { this.inReplyTo = inReplyTo; }

    public String getThreadId() { return threadId; }
    public void setThreadId(String threadId) { this.threadId = threadId; }

    public String getBodyText() { return bodyText; }
    public void setBodyText(String bodyText) { this.bodyText = bodyText; }

    public String getBodyHtml() { return bodyHtml; }
    public void setBodyHtml(String bodyHtml) { this.bodyHtml = bodyHtml; }

    /**
     * Returns the live list that addAttachment appends to.
     */
    public List<MailAttachment> getAttachments() { return attachments; }
}
