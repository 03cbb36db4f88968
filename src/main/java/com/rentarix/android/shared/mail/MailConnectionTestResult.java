/*
 * Holds two independent outcomes, one for IMAP and one for SMTP, each made of a success flag and a
 * message. The flags start false and the messages start null until they are set.
 */
package com.rentarix.android.shared.mail;

/**
 * What testAccountSettings found: whether IMAP and SMTP connected, and a message for each.
 */
public class MailConnectionTestResult {

    /**
     * Stays false unless it is set, so an unset result reads as a failure.
     */
    private boolean imapSuccess;
    private String imapMessage;
    private boolean smtpSuccess;
    private String smtpMessage;

    public boolean isImapSuccess() { return imapSuccess; }
    public void setImapSuccess(boolean imapSuccess) { this.imapSuccess = imapSuccess; }

    public String getImapMessage() { return imapMessage; }
    public void setImapMessage(String imapMessage) { this.imapMessage = imapMessage; }

    public boolean isSmtpSuccess() { return smtpSuccess; }
    public void setSmtpSuccess(boolean smtpSuccess) { this.smtpSuccess = smtpSuccess; }

    public String getSmtpMessage() { return smtpMessage; }
    public void setSmtpMessage(String smtpMessage) { this.smtpMessage = smtpMessage; }
}
