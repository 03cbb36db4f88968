/*
 * Holds one account's identity and connection settings in mutable fields with getters and setters,
 * and has no logic of its own. A new instance starts as an enabled IMAP account that is not the
 * default. It has a random UUID as its id, null hosts and logins, ports and lastSyncTime at zero,
 * and every TLS flag false.
 */
package com.rentarix.android.shared.mail;

import java.util.UUID;

/**
 * A mail account: IMAP/SMTP settings, or an account on the RentaRix relay. Passwords are held in
 * their encrypted form once MailManager has stored the account.
 */
public class MailAccount {

    /**
     * The type decides which fields matter. The example fills the host, port and login fields for
     * an IMAP account but sets only the address on a RENTARIX one.
     */
    public enum AccountType { IMAP, RENTARIX }

    /**
     * Each instance gets its own random id, and the example passes it to syncAccount and
     * getFoldersForAccount. setAccountId replaces it.
     */
    private String accountId = UUID.randomUUID().toString();
    private String accountName;
    private String emailAddress;
    private AccountType accountType = AccountType.IMAP;
    private String imapHost;
    private int imapPort;
    private boolean imapSsl;
    private String imapUsername;
    /**
     * Both password fields store whatever string they are given; this class neither encrypts nor
     * decrypts them.
     */
    private String imapPasswordEncrypted;
    private String smtpHost;
    private int smtpPort;
    /**
     * SMTP has separate SSL and STARTTLS flags, while IMAP has only an SSL flag.
     */
    private boolean smtpSsl;
    private boolean smtpStartTls;
    private String smtpUsername;
    private String smtpPasswordEncrypted;
    /**
     * Backs isDefault() and setDefault(); nothing here keeps only one account marked as the
     * default.
     */
    private boolean isDefault;
    private boolean enabled = true;
    /**
     * Starts at zero, and the setter stores any long without checks.
     */
    private long lastSyncTime;

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }

    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

    public AccountType getAccountType() { return accountType; }
    public void setAccountType(AccountType accountType) { this.accountType = accountType; }

    public String getImapHost() { return imapHost; }
    public void setImapHost(String imapHost) { this.imapHost = imapHost; }

    public int getImapPort() { return imapPort; }
    public void setImapPort(int imapPort) { this.imapPort = imapPort; }

    public boolean isImapSsl() { return imapSsl; }
    public void setImapSsl(boolean imapSsl) { this.imapSsl = imapSsl; }

    public String getImapUsername() { return imapUsername; }
    public void setImapUsername(String imapUsername) { this.imapUsername = imapUsername; }

    public String getImapPasswordEncrypted() { return imapPasswordEncrypted; }
    public void setImapPasswordEncrypted(String imapPasswordEncrypted) { this.imapPasswordEncrypted = imapPasswordEncrypted; }

    public String getSmtpHost() { return smtpHost; }
    public void setSmtpHost(String smtpHost) { this.smtpHost = smtpHost; }

    public int getSmtpPort() { return smtpPort; }
    public void setSmtpPort(int smtpPort) { this.smtpPort = smtpPort; }

    public boolean isSmtpSsl() { return smtpSsl; }
    public void setSmtpSsl(boolean smtpSsl) { this.smtpSsl = smtpSsl; }

    public boolean isSmtpStartTls() { return smtpStartTls; }
    public void setSmtpStartTls(boolean smtpStartTls) { this.smtpStartTls = smtpStartTls; }

    public String getSmtpUsername() { return smtpUsername; }
    public void setSmtpUsername(String smtpUsername) { this.smtpUsername = smtpUsername; }

    public String getSmtpPasswordEncrypted() { return smtpPasswordEncrypted; }
    public void setSmtpPasswordEncrypted(String smtpPasswordEncrypted) { this.smtpPasswordEncrypted = smtpPasswordEncrypted; }

    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public long getLastSyncTime() { return lastSyncTime; }
    public void setLastSyncTime(long lastSyncTime) { this.lastSyncTime = lastSyncTime; }
}
