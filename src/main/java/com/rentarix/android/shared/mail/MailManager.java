/*
 * Keeps the app's mail state in memory and persists every change through a MailStorage: accounts,
 * folders, messages, filters and a queue of cascade sends. It talks to IMAP and SMTP servers
 * through Jakarta Mail, and to an HTTP mail relay for RENTARIX accounts. The single instance comes
 * from getInstance and must be initialized; that loads stored state, repairs the folder set and
 * starts two single-thread schedulers. One scheduler syncs each enabled account every five
 * minutes, the other sends the next step of each ready cascade every five seconds. Incoming
 * messages pass through conversion, inbox routing, spam classification and user filters before
 * reaching listeners and a toast; outgoing ones are built as MIME and filed into a Sent folder.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.AndroidThreadHelper;
import com.rentarix.android.shared.ijl.IJLCore;
import com.rentarix.android.shared.mail.MailAccount.AccountType;
import com.rentarix.android.shared.mail.MailFolder.FolderType;
import com.rentarix.android.shared.security.SpikeGenerator;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.search.HeaderTerm;
import jakarta.mail.search.SearchTerm;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Obtain through getInstance and call initialize before anything else; until then storage is null,
 * and any method that saves, encrypts or decrypts throws a NullPointerException.
 */
public class MailManager {

    /**
     * Base address for RENTARIX accounts; the system property rentarix.mail.api overrides the
     * built-in default, and each call appends its own action query parameter (send or inbox).
     */
    private static final String RENTARIX_MAIL_API = System.getProperty("rentarix.mail.api", "https://api.mailrelay.example/api/mail.php");

    /**
     * Created lazily in getInstance and guarded by that method's class-level lock.
     */
    private static MailManager instance;

    private IJLCore ijlCore;
    /**
     * Null until initialize runs. It encrypts and decrypts account passwords and writes each kind
     * of state (accounts, folders, filters, cascades, deleted ids, single messages) separately.
     */
    private MailStorage storage;
    
    // Lists that the scheduler threads go through while UI calls change them copy on write
    private List<MailAccount> accounts = new CopyOnWriteArrayList<>();
    /**
     * Holds both unified folders (accountId null, used by the combined view) and per-account
     * folders; loadAll and ensureAccountFolders replace the whole list rather than editing it.
     */
    private List<MailFolder> folders = new CopyOnWriteArrayList<>();
    /**
     * Order here does not affect matching, because applyFilters sorts the enabled filters by
     * priority on every call.
     */
    private List<MailFilter> filters = new ArrayList<>();
    /**
     * Keyed by message id, which convertJavaMailMessage derives from the Message-ID header; a
     * second message with the same id overwrites the first.
     */
    private Map<String, MailMessage> messages = new ConcurrentHashMap<>();
    // Track deleted message IDs to prevent re-adding when syncing from IMAP
    private java.util.Set<String> deletedMessageIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    // Local contact manager
    private ContactManager contactManager;
    // Spam classifier for detecting and handling unwanted emails
    private SpamClassifier spamClassifier;
    /**
     * Cascades stay in this queue after completing until processCascadeQueue drops them 24 hours
     * past their completion time.
     */
    private List<CascadeEmail> cascadeQueue = new CopyOnWriteArrayList<>();
    
    /**
     * Both executors are single-threaded, so two passes of the same kind never overlap, but a sync
     * pass, a cascade pass and UI calls can all run at the same time.
     */
    private ScheduledExecutorService cascadeScheduler;
    private ScheduledExecutorService syncScheduler;

    // Optional callback for showing toast notifications
    private ToastNotificationCallback toastCallback;
    
    // Listeners for UI updates
    private List<MailListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Callbacks run synchronously on whichever thread raised the event: a scheduler thread for
     * sync and cascade events, the caller's thread otherwise. Implementations that touch UI must
     * post to the UI thread themselves.
     */
    public interface MailListener {
        void onMessageReceived(MailMessage message);
        void onMessageSent(MailMessage message);
        void onFolderUpdated(MailFolder folder);
        void onAccountSynced(MailAccount account);
        void onCascadeProgress(CascadeEmail cascade);
    }
    
    /**
     * Invoked through AndroidThreadHelper.postOnUiThread, so implementations run on the UI thread.
     */
    public interface ToastNotificationCallback {
        void showToast(String title, String message, String messageId);
    }
    
    /**
     * Private so the one instance can only come from getInstance.
     */
    private MailManager() {}
    
    /**
     * Synchronized so concurrent first calls cannot create two instances; the returned object
     * still needs initialize before storage-backed calls work.
     */
    public static synchronized MailManager getInstance() {
        if (instance == null) {
            instance = new MailManager();
        }
        return instance;
    }
    
    /**
     * Order matters here. Stored state is loaded before the default unified folders are
     * considered, and folders are repaired before the schedulers start. The sync scheduler fires
     * its first run immediately on its own thread, so it must already see complete account and
     * folder lists. Each call starts two new executors.
     */
    public void initialize(IJLCore ijlCore) {
        this.ijlCore = ijlCore;
        this.storage = new MailStorage(ijlCore);
        this.contactManager = new ContactManager(); // Local-only contact management
        this.spamClassifier = new SpamClassifier(); // Spam detection
        this.spamClassifier.setContactManager(contactManager); // Link to contacts for bonus
        // Overwrites accounts, folders, filters, the cascade queue and the deleted ids with stored
        // values, and fills the message map.
        loadAll();
        
        // Create default unified folders (for All/Combined view)
        if (folders.isEmpty()) {
            // Only taken when storage returned no folders at all; a store that has any folders
            // keeps exactly what it saved.
            folders = MailFolder.createUnifiedFolders();
            saveFolders();
        }
        
        // Ensure all accounts have their per-account folders (for customized folder controls)
        ensureAccountFolders();
        
        // Start schedulers
        startCascadeScheduler();
        // The first sync runs right away; later ones start five minutes after the previous one
        // finishes.
        startAutoSync();
        
        System.out.println("[MailManager] Initialized with " + accounts.size() + " accounts");
    }
    
    /**
     * Add a mail account. Credentials are encrypted before being stored locally.
     */
    public void addAccount(MailAccount account) {
        // Encrypt all credentials locally before storing them
        if (account.getImapPasswordEncrypted() != null) {
            // The incoming account carries plaintext in these fields despite the setter names;
            // after this call they hold ciphertext. Unlike updateAccount, no isEncrypted check is
            // made here.
            account.setImapPasswordEncrypted(storage.encrypt(account.getImapPasswordEncrypted()));
        }
        if (account.getSmtpPasswordEncrypted() != null) {
            account.setSmtpPasswordEncrypted(storage.encrypt(account.getSmtpPasswordEncrypted()));
        }
        
        // No duplicate check is made: adding an id that is already present leaves two entries, and
        // getAccount returns the earlier one.
        accounts.add(account);
        
        // Create standard folders for this account
        List<MailFolder> accountFolders = MailFolder.createStandardFolders(account.getAccountId());
        // The account's own folders are created here; on the next start ensureAccountFolders fills
        // in any required folder type that is still missing.
        folders.addAll(accountFolders);
        
        saveAccounts();
        saveFolders();
    }
    
    /**
     * The account's messages are removed from memory and storage. Folders are removed from the
     * list and saved.
     */
    public void removeAccount(String accountId) {
        // accountId must not be null, because the folder and message filters call
        // accountId.equals. Unified folders (accountId null) are untouched. The removed messages
        // are not recorded in deletedMessageIds, so re-adding an account with the same id would
        // sync them again.
        accounts.removeIf(a -> a.getAccountId().equals(accountId));
        folders.removeIf(f -> accountId.equals(f.getAccountId()));
        // Storage copies are deleted while the map still holds the messages, because the next
        // statement removes them from the map and they could no longer be found.
        messages.values().stream().filter(m -> accountId.equals(m.getAccountId()))
            .forEach(m -> storage.deleteMessage(m.getMessageId()));
        messages.entrySet().removeIf(e -> accountId.equals(e.getValue().getAccountId()));
        saveAccounts();
        saveFolders();
    }
    
    public List<MailAccount> getAccounts() {
        // A shallow copy: callers can change the list freely, but the MailAccount objects are the
        // managed ones.
        return new ArrayList<>(accounts);
    }
    
    /**
     * Get the local contact manager, creating it if needed.
     */
    public ContactManager getContactManager() {
        // Only creates a manager when initialize has not yet run; after initialize both objects
        // exist and are already linked.
        if (contactManager == null) {
            contactManager = new ContactManager();
            // Link to spam classifier if available
            if (spamClassifier != null) {
                spamClassifier.setContactManager(contactManager);
            }
        }
        return contactManager;
    }
    
    /**
     * Get the spam classifier for spam detection and handling.
     */
    public SpamClassifier getSpamClassifier() {
        // Mirrors getContactManager: a lazily created classifier is linked to an existing contact
        // manager so the two stay connected whichever is created first.
        if (spamClassifier == null) {
            spamClassifier = new SpamClassifier();
            if (contactManager != null) {
                spamClassifier.setContactManager(contactManager);
            }
        }
        return spamClassifier;
    }
    
    public MailAccount getAccount(String accountId) {
        // Returns null when no account has this id.
        return accounts.stream()
            .filter(a -> a.getAccountId().equals(accountId))
            .findFirst()
            .orElse(null);
    }
    
    public MailAccount getDefaultAccount() {
        // Falls back to the first account when none is flagged default, and returns null for an
        // empty list.
        return accounts.stream()
            .filter(MailAccount::isDefault)
            .findFirst()
            .orElse(accounts.isEmpty() ? null : accounts.get(0));
    }
    
    /**
     * Update an account. IMPORTANT: Never encrypt empty or already-encrypted passwords.
     * Only encrypts if password is plaintext (not yet encrypted).
     */
    public void updateAccount(MailAccount account) {
        // Get the old account to check existing credentials
        MailAccount oldAccount = getAccount(account.getAccountId());
        
        // IMAP password - only encrypt if non-empty and not already encrypted
        String imapPwd = account.getImapPasswordEncrypted();
        // A null or empty value means keep the stored password: the else branch copies it from the
        // account currently in the list. A non-empty value is encrypted only when isEncrypted
        // judges it plaintext, so passing back the stored ciphertext leaves it unchanged.
        if (imapPwd != null && !imapPwd.isEmpty()) {
            // Check if already encrypted
            if (!isEncrypted(imapPwd)) {
                account.setImapPasswordEncrypted(storage.encrypt(imapPwd));
            }
            // If it's already encrypted, keep it as-is
        } else if (oldAccount != null) {
            // Empty password passed in - preserve the old existing password
            account.setImapPasswordEncrypted(oldAccount.getImapPasswordEncrypted());
        }
        
        // SMTP password - same logic
        String smtpPwd = account.getSmtpPasswordEncrypted();
        // Same three cases as the IMAP password: empty keeps the old value, plaintext is
        // encrypted, ciphertext is kept.
        if (smtpPwd != null && !smtpPwd.isEmpty()) {
            if (!isEncrypted(smtpPwd)) {
                account.setSmtpPasswordEncrypted(storage.encrypt(smtpPwd));
            }
        } else if (oldAccount != null) {
            account.setSmtpPasswordEncrypted(oldAccount.getSmtpPasswordEncrypted());
        }
        
        // Now replace in the list
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getAccountId().equals(account.getAccountId())) {
                accounts.set(i, account);
                saveAccounts();
                break;
            }
        }
    }
    
    /**
     * Check if a string is already encrypted.
     * Simple heuristic: the value must be valid base64 decoding to at least 48 bytes.
     */
    private boolean isEncrypted(String value) {
        // Base64 yields three bytes per four characters, so reaching 48 bytes needs at least 64
        // characters. A password such as secret12 decodes to 6 bytes and is treated as plaintext;
        // a value with characters outside the base64 alphabet throws and is also plaintext. A
        // plaintext of 64 or more base64-alphabet characters would be taken as already encrypted.
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            byte[] decoded = java.util.Base64.getDecoder().decode(value);
            return decoded.length >= 48; // At least some encrypted payload
        } catch (Exception e) {
            return false; // Not valid base64 = not encrypted
        }
    }
    
    // Folder Management
    
    public List<MailFolder> getFolders() {
        return new ArrayList<>(folders);
    }
    
    public List<MailFolder> getFoldersForAccount(String accountId) {
        // Includes the unified folders (accountId null) next to the account's own, ordered by
        // MailFolder's natural ordering. A null accountId throws, because the filter calls
        // accountId.equals.
        return folders.stream()
            .filter(f -> accountId.equals(f.getAccountId()) || f.getAccountId() == null)
            .sorted()
            .collect(Collectors.toList());
    }
    
    public MailFolder getFolder(String folderId) {
        // Linear scan; returns null when no folder has this id.
        return folders.stream()
            .filter(f -> f.getFolderId().equals(folderId))
            .findFirst()
            .orElse(null);
    }
    
    public void createFolder(String name, String parentId, String accountId) {
        // The folder is account-specific or unified depending on accountId; parentId is stored as
        // given, with no check that such a folder exists.
        MailFolder folder = new MailFolder(name, MailFolder.FolderType.CUSTOM, accountId);
        if (parentId != null) {
            folder.setParentId(parentId);
        }
        folders.add(folder);
        saveFolders();
    }
    
    public void deleteFolder(String folderId) {
        MailFolder folder = getFolder(folderId);
        // System folders cannot be deleted. Messages whose folderId points at a removed folder
        // stay in the map but are no longer counted by updateFolderCounts.
        if (folder != null && !folder.isSystemFolder()) {
            folders.remove(folder);
            saveFolders();
        }
    }
    
    public void renameFolder(String folderId, String newName) {
        MailFolder folder = getFolder(folderId);
        if (folder != null && !folder.isSystemFolder()) {
            // Name and display name are kept in step; system folders cannot be renamed.
            folder.setName(newName);
            folder.setDisplayName(newName);
            saveFolders();
        }
    }
    
    // Message Management
    
    public List<MailMessage> getMessagesForFolder(String folderId) {
        // Exact folderId match only, so a unified folder lists just the messages filed under its
        // own id, not those in per-account folders of the same type.
        return messages.values().stream()
            .filter(m -> folderId.equals(m.getFolderId()))
            .sorted()
            .collect(Collectors.toList());
    }
    
    /**
     * Excludes messages in every SENT folder, unified or per-account, but keeps spam, trash and
     * draft messages.
     */
    public List<MailMessage> getAllMessages() {
        // Get the Sent folder IDs to filter them out from "All Mailboxes" view
        Set<String> sentFolderIds = folders.stream()
            .filter(f -> f.getFolderType() == FolderType.SENT)
            .map(MailFolder::getFolderId)
            .collect(Collectors.toSet());
        
        // Return all messages EXCEPT those in Sent folders
        return messages.values().stream()
            .filter(m -> !sentFolderIds.contains(m.getFolderId()))
            .sorted()
            .collect(Collectors.toList());
    }
    
    public MailMessage getMessage(String messageId) {
        return messages.get(messageId);
    }
    
    /**
     * Replaces any stored message with the same id, persists at once, then recounts every folder,
     * so each call scans all messages once per folder.
     */
    public void saveMessage(MailMessage message) {
        messages.put(message.getMessageId(), message);
        storage.saveMessage(message);
        updateFolderCounts();
    }
    
    /**
     * Delete a message locally. Also deletes from IMAP server for IMAP accounts
     * to prevent re-sync from re-adding the deleted message.
     */
    public void deleteMessage(String messageId) {
        // An unknown id does nothing. The order matters: the id is recorded and persisted in
        // deletedMessageIds before the server delete, so even if the IMAP call fails the next
        // sync's messageExists check skips the message. The IMAP step blocks on the network for up
        // to a 10-second connection timeout.
        MailMessage message = messages.remove(messageId);
        if (message != null) {
            // Track deleted message ID to prevent re-sync from re-adding it
            deletedMessageIds.add(messageId);
            storage.saveDeletedIds(deletedMessageIds);
            
            // Delete from local storage
            storage.deleteMessage(messageId);
            updateFolderCounts();
            
            // Delete from IMAP server if this is an IMAP account
            // This prevents the message from being re-added during the next sync
            deleteMessageFromImap(message);
        }
    }
    
    /**
     * Delete a message from the IMAP server by setting the \Deleted flag and expunging.
     * This runs in the calling thread (should already be on a background thread).
     */
    private void deleteMessageFromImap(MailMessage message) {
        // RENTARIX and unknown accounts have no IMAP server, so for them only the local delete
        // applies.
        if (message == null || message.getAccountId() == null) return;
        
        MailAccount account = getAccount(message.getAccountId());
        // RENTARIX and unknown accounts have no IMAP server, so only the local delete applies.
        if (account == null || account.getAccountType() == AccountType.RENTARIX) {
            // RentaRix or unknown account - no IMAP to delete from
            return;
        }
        
        String messageId = message.getMessageId();
        if (messageId == null || messageId.isEmpty()) return;
        
        try {
            String imapPassword = storage.decrypt(account.getImapPasswordEncrypted());
            
            Properties props = new Properties();
            String protocol = account.isImapSsl() ? "imaps" : "imap";
            props.put("mail." + protocol + ".host", account.getImapHost());
            props.put("mail." + protocol + ".port", String.valueOf(account.getImapPort()));
            
            if (account.isImapSsl()) {
                props.put("mail." + protocol + ".ssl.enable", "true");
                props.put("mail." + protocol + ".ssl.checkserveridentity", "true");
            }
            
            props.put("mail." + protocol + ".connectiontimeout", "10000");
            
            Session session = Session.getInstance(props);
            session.setDebug(false);
            
            Store store = null;
            Folder inbox = null;
            
            try {
                store = session.getStore(protocol);
                // Logs in with the email address as the user name, as syncImapAccount does;
                // testAccountSettings instead uses getImapUsername and the stored port.
                store.connect(account.getImapHost(), account.getEmailAddress(), imapPassword);
                
                inbox = store.getFolder("INBOX");
                // Read-write, because setting the DELETED flag and expunging need a writable
                // folder.
                inbox.open(Folder.READ_WRITE);
                
                // Search for the specific message by Message-ID header
                SearchTerm searchTerm = new HeaderTerm("Message-ID", messageId);
                // HeaderTerm matches a case-insensitive substring of the header, so the stored id,
                // stripped of angle brackets, still finds the message. Only INBOX is searched, and
                // ids built from UIDs match no header, so for those messages nothing is flagged.
                Message[] messages = inbox.search(searchTerm);
                
                if (messages != null && messages.length > 0) {
                    for (Message msg : messages) {
                        msg.setFlag(Flags.Flag.DELETED, true);
                    }
                    // Expunge removes the flagged messages at once; close(true) in the finally
                    // block also expunges, so flags set before a failure are still applied.
                    inbox.expunge();
                    System.out.println("[MailManager] Deleted message " + messageId + " from IMAP server");
                }
                
            } finally {
                if (inbox != null && inbox.isOpen()) {
                    inbox.close(true); // true = expunge deleted messages
                }
                if (store != null) {
                    store.close();
                }
            }
            
        } catch (Exception e) {
            // Failures are only logged: the local delete and the deleted-id record already stand,
            // so sync will not bring the message back.
            System.err.println("[MailManager] Failed to delete message from IMAP: " + e.getMessage());
            // Don't throw - local delete already succeeded, IMAP delete is best-effort
        }
    }
    
    public void moveMessage(String messageId, String targetFolderId) {
        MailMessage message = messages.get(messageId);
        if (message != null) {
            // The target folder is not checked; an id that matches no folder leaves the message
            // counted in no folder.
            message.setFolderId(targetFolderId);
            saveMessage(message);
        }
    }
    
    public void setMessageRead(String messageId, boolean read) {
        MailMessage message = messages.get(messageId);
        if (message != null) {
            // Local only: the server's SEEN flag is unchanged, and a later sync does not overwrite
            // this value because messages already in the map are skipped.
            message.setRead(read);
            saveMessage(message);
        }
    }
    
    public List<MailMessage> searchMessages(String query) {
        // matchesSearch decides what matches; results span every folder, including Sent and spam,
        // in natural message order.
        return messages.values().stream()
            .filter(m -> m.matchesSearch(query))
            .sorted()
            .collect(Collectors.toList());
    }
    
    public int getUnreadCount() {
        // Counts across all accounts and folders, including spam and Sent, skipping only messages
        // flagged deleted.
        return (int) messages.values().stream()
            .filter(m -> !m.isRead() && !m.isDeleted())
            .count();
    }
    
    // Filter Management
    
    public List<MailFilter> getFilters() {
        return new ArrayList<>(filters);
    }
    
    /**
     * Replace all filters with the provided list (used in batch save scenarios).
     */
    public void setFilters(List<MailFilter> newFilters) {
        // Copies the argument, so later changes to the caller's list do not reach the manager.
        this.filters = new ArrayList<>(newFilters);
        saveFilters();
    }
    
    public void addFilter(MailFilter filter) {
        filters.add(filter);
        saveFilters();
    }
    
    public void removeFilter(String filterId) {
        // Saves even when no filter had this id.
        filters.removeIf(f -> f.getFilterId().equals(filterId));
        saveFilters();
    }
    
    public void updateFilter(MailFilter filter) {
        // An unknown filter id is ignored and nothing is saved.
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).getFilterId().equals(filter.getFilterId())) {
                filters.set(i, filter);
                saveFilters();
                return;
            }
        }
    }
    
    /**
     * Apply all enabled filters to a message, including spam detection.
     * 
     * Processing order:
     * 1. First runs spam classifier to detect spam
     * 2. Then applies user-defined filters in priority order
     */
    public void applyFilters(MailMessage message) {
        // 1. Run spam classifier first (if enabled)
        if (spamClassifier != null && spamClassifier.isEnabled() && !message.isSpam()) {
            // Messages already marked spam are not classified again, so running filters twice does
            // not reclassify them.
            boolean isSpam = spamClassifier.classifyAndMark(message);
            if (isSpam) {
                // classify runs a second time here only to log the score.
                System.out.println("[MailManager] Spam detected: score=" + 
                    spamClassifier.classify(message).getScore() + " - " + message.getSubject());
                
                // Move to spam folder if configured
                if (spamClassifier.isAutoMoveToSpam()) {
                    // The folder id is the fixed string spam, not a folder looked up in the list.
                    message.setFolderId("spam");
                }
                // Saved only when marked spam; for other messages any saving is left to the
                // filters.
                saveMessage(message);
            }
        }
        
        // 2. Apply user-defined filters
        List<MailFilter> sortedFilters = filters.stream()
            .filter(MailFilter::isEnabled)
            .sorted(Comparator.comparingInt(MailFilter::getPriority))
            .collect(Collectors.toList());
        
        // Filters run in ascending priority, so priority 1 runs before 5. Each matching filter
        // acts through this manager, and the first matching filter with stopProcessing set ends
        // the pass; filters that do not match never stop it.
        for (MailFilter filter : sortedFilters) {
            if (filter.matches(message)) {
                filter.apply(message, this);
                if (filter.isStopProcessing()) {
                    break;
                }
            }
        }
    }
    
    // Email Sending
    
    public boolean sendEmail(MailMessage message, MailAccount account) {
        // Returns false on any failure instead of throwing; the message is saved and filed only
        // when sending succeeds.
        try {
            if (account.getAccountType() == AccountType.RENTARIX) {
                return sendRentaRixMail(message, account);
            } else {
                return sendSmtpMail(message, account);
            }
        } catch (Exception e) {
            System.err.println("[MailManager] Send failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Builds a MIME message from the MailMessage, sends it with Transport.send, then files it in a
     * Sent folder and saves it. On any exception it logs the stack trace and returns false, and
     * the message is neither saved nor moved.
     */
    private boolean sendSmtpMail(MailMessage message, MailAccount account) {
        System.out.println("[MailManager] Sending SMTP mail via " + account.getSmtpHost());
        
        try {
            // Get SMTP credentials - try separate credentials first, fall back to IMAP
            String smtpUsername = account.getSmtpUsername();
            // The SMTP values fall back independently: a missing user name becomes the email
            // address and a missing SMTP password becomes the IMAP password, so an account with
            // one set of credentials can still send.
            String smtpPassword = storage.decrypt(account.getSmtpPasswordEncrypted());
            
            // Fall back to IMAP credentials if SMTP credentials not set
            if (smtpUsername == null || smtpUsername.isEmpty()) {
                smtpUsername = account.getEmailAddress();
            }
            if (smtpPassword == null || smtpPassword.isEmpty()) {
                smtpPassword = storage.decrypt(account.getImapPasswordEncrypted());
            }
            
            // Configure JavaMail properties
            Properties props = new Properties();
            props.put("mail.smtp.host", account.getSmtpHost());
            props.put("mail.smtp.port", String.valueOf(account.getSmtpPort()));
            
            // Implicit SSL takes precedence. STARTTLS is considered only when SSL is off, and is
            // then required rather than optional; with neither set, the connection is plain.
            if (account.isSmtpSsl()) {
                props.put("mail.smtp.ssl.enable", "true");
                props.put("mail.smtp.ssl.checkserveridentity", "true");
            } else if (account.isSmtpStartTls()) {
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.starttls.required", "true");
                props.put("mail.smtp.ssl.checkserveridentity", "true");
            }
            
            props.put("mail.smtp.auth", "true");
            
            // Set timeouts
            props.put("mail.smtp.connectiontimeout", "30000");
            // Connect, read and write each give up after 30 seconds, so a stalled server fails the
            // send instead of blocking the calling thread indefinitely.
            props.put("mail.smtp.timeout", "30000");
            props.put("mail.smtp.writetimeout", "30000");
            
            // Create authenticated session
            final String finalSmtpUser = smtpUsername;
            final String finalSmtpPass = smtpPassword;
            // The authenticator returns the resolved credentials through final locals, because the
            // anonymous class can only capture effectively final variables.
            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(finalSmtpUser, finalSmtpPass);
                }
            });
            
            // Disable JavaMail debug output
            session.setDebug(false);
            
            // Build the MimeMessage
            Message mimeMsg = new MimeMessage(session);
            // The From header is always the account's address, whatever the MailMessage's from
            // field holds.
            mimeMsg.setFrom(new InternetAddress(account.getEmailAddress()));
            
            // Set recipients
            if (message.getTo() != null && !message.getTo().isEmpty()) {
                // Use parse to properly handle comma-separated recipient lists
                StringBuilder toBuilder = new StringBuilder();
                List<String> toList = message.getTo();
                for (int i = 0; i < toList.size(); i++) {
                    if (i > 0) toBuilder.append(", ");
                    toBuilder.append(toList.get(i));
                }
                // Entries are joined with commas and parsed in one go, so an entry holding two
                // comma-separated addresses yields two recipients; a malformed address throws and
                // the send fails.
                Address[] toAddresses = InternetAddress.parse(toBuilder.toString());
                mimeMsg.setRecipients(Message.RecipientType.TO, toAddresses);
            }
            
            if (message.getCc() != null && !message.getCc().isEmpty()) {
                StringBuilder ccBuilder = new StringBuilder();
                List<String> ccList = message.getCc();
                for (int i = 0; i < ccList.size(); i++) {
                    if (i > 0) ccBuilder.append(", ");
                    ccBuilder.append(ccList.get(i));
                }
                Address[] ccAddresses = InternetAddress.parse(ccBuilder.toString());
                mimeMsg.setRecipients(Message.RecipientType.CC, ccAddresses);
            }
            
            if (message.getBcc() != null && !message.getBcc().isEmpty()) {
                StringBuilder bccBuilder = new StringBuilder();
                List<String> bccList = message.getBcc();
                for (int i = 0; i < bccList.size(); i++) {
                    if (i > 0) bccBuilder.append(", ");
                    bccBuilder.append(bccList.get(i));
                }
                Address[] bccAddresses = InternetAddress.parse(bccBuilder.toString());
                mimeMsg.setRecipients(Message.RecipientType.BCC, bccAddresses);
            }
            
            // Set subject
            mimeMsg.setSubject(message.getSubject());
            mimeMsg.setSentDate(new java.util.Date());
            
            // Build proper MIME structure based on content
            // For inline images (embedded in HTML), we use multipart/related with cid: references
            // For regular attachments, we use multipart/mixed
            
            String htmlContent = message.isHtml() ? message.getBodyHtml() : null;
            String textContent = message.getBodyText();
            
            // Extract inline image file paths and save as MailAttachment objects
            List<MailAttachment> inlineAttachments = new ArrayList<>();
            if (htmlContent != null) {
                // Pattern to match img tags with src as file:// URL or data:image
                java.util.regex.Pattern imgPattern = java.util.regex.Pattern.compile(
                    "<img\\s+([^>]*?)src=\"(data:image/[^;]+;base64,[^\"]*|file:[^\"]*)\"([^>]*?)(/?)>",
                    java.util.regex.Pattern.CASE_INSENSITIVE
                );
                
                // Group 1 holds the attributes before src, group 2 the data:image or file: source,
                // and group 3 the attributes after it; the closing-slash group is dropped on
                // rewrite. Example: <img alt="x" src="data:image/jpeg;base64,..."> becomes <img
                // alt="x" src="cid:inline_img_0" > plus an image/jpeg part. Only double-quoted
                // sources of these two kinds match, so other images are left untouched.
                java.util.regex.Matcher imgMatcher = imgPattern.matcher(htmlContent);
                StringBuffer sb = new StringBuffer();
                int cidCounter = 0;
                
                while (imgMatcher.find()) {
                    String beforeSrc = imgMatcher.group(1);
                    String imageSrc = imgMatcher.group(2);
                    String afterSrc = imgMatcher.group(3);
                    
                    // Numbered from zero per message, so ids are unique within one message:
                    // inline_img_0, inline_img_1 and so on.
                    String contentId = "inline_img_" + cidCounter;
                    cidCounter++;
                    
                    byte[] imageData = null;
                    String mimeType = "image/png";
                    
                    // Check if it's a data URL
                    if (imageSrc.startsWith("data:image/")) {
                        int semicolonIdx = imageSrc.indexOf(";");
                        int commaIdx = imageSrc.indexOf(",");
                        if (semicolonIdx > 0 && commaIdx > semicolonIdx) {
                            // substring(5, ...) skips the five characters of data:, so
                            // data:image/gif;base64,... gives image/gif. The index checks keep a
                            // source with no comma after the semicolon from being cut.
                            mimeType = imageSrc.substring(5, semicolonIdx);
                            String base64Data = imageSrc.substring(commaIdx + 1);
                            try {
                                // A decoding failure leaves imageData null, and the tag is then
                                // written back unchanged below.
                                imageData = java.util.Base64.getDecoder().decode(base64Data);
                            } catch (Exception e) {
                                System.err.println("[MailManager] Failed to decode base64 inline image: " + e.getMessage());
                            }
                        }
                    } else if (imageSrc.startsWith("file:")) {
                        // Read from file
                        try {
                            // Use URI to properly parse the file URL (handles spaces/special characters)
                            java.net.URI fileUri = new java.net.URI(imageSrc);
                            // new File(URI) needs an absolute file URI; other forms throw and are
                            // logged, which leaves imageData null so the tag is removed below.
                            java.io.File imgFile = new java.io.File(fileUri);
                            if (imgFile.exists()) {
                                imageData = java.nio.file.Files.readAllBytes(imgFile.toPath());
                                // Determine MIME type from extension
                                String lowerPath = imgFile.getName().toLowerCase();
                                // The extension decides the type; unknown extensions keep the
                                // image/png default.
                                if (lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")) {
                                    mimeType = "image/jpeg";
                                } else if (lowerPath.endsWith(".gif")) {
                                    mimeType = "image/gif";
                                } else if (lowerPath.endsWith(".png")) {
                                    mimeType = "image/png";
                                } else if (lowerPath.endsWith(".bmp")) {
                                    mimeType = "image/bmp";
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("[MailManager] Failed to read file:// inline image: " + e.getMessage());
                        }
                    }
                    
                    if (imageData != null) {
                        // The content id doubles as the attachment's filename.
                        MailAttachment inlineAtt = new MailAttachment(contentId, mimeType, imageData);
                        inlineAtt.setContentId(contentId);
                        inlineAtt.setInline(true);
                        inlineAttachments.add(inlineAtt);
                        
                        // Build new img tag with cid: reference
                        // Remove moz-do-not-send attribute
                        // Careful: beforeSrc may already contain spaces from regex
                        String cleanBefore = beforeSrc.replaceAll("(?i)moz-do-not-send=\"[^\"]*\"", "").trim();
                        
                        // moz-do-not-send is stripped only from the attributes before src. The
                        // rebuilt tag always ends with >, so a self-closing slash is not kept.
                        StringBuilder newImgTag = new StringBuilder();
                        newImgTag.append("<img ");
                        newImgTag.append(cleanBefore);
                        if (cleanBefore.length() > 0 && !cleanBefore.endsWith(" ")) {
                            newImgTag.append(" ");
                        }
                        newImgTag.append("src=\"cid:").append(contentId).append("\" ");
                        newImgTag.append(afterSrc.trim());
                        newImgTag.append(">");
                        
                        // quoteReplacement keeps any $ or backslash in attribute values from being
                        // read as a group reference.
                        imgMatcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(newImgTag.toString()));
                    } else if (imageSrc.startsWith("file:")) {
                        // File not readable - remove the img tag
                        imgMatcher.appendReplacement(sb, "");
                    } else {
                        // Keep data URL as-is
                        imgMatcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(imgMatcher.group(0)));
                    }
                }
                // Copies the HTML after the last match, completing the rewritten body.
                imgMatcher.appendTail(sb);
                htmlContent = sb.toString();
            }
            
            // Determine email structure based on content
            boolean hasInlineImages = !inlineAttachments.isEmpty();
            // Four layouts follow: a plain body; multipart/related holding the HTML and its inline
            // images; multipart/mixed wrapping such a related part plus attachments; and
            // multipart/mixed holding a body plus attachments.
            boolean hasRegularAttachments = message.getAttachments() != null && !message.getAttachments().isEmpty();
            
            if (!hasInlineImages && !hasRegularAttachments) {
                // Simple case: no attachments at all
                if (htmlContent != null) {
                    mimeMsg.setContent(htmlContent, "text/html; charset=utf-8");
                } else {
                    mimeMsg.setText(textContent);
                }
            } else if (hasInlineImages && !hasRegularAttachments) {
                // Only inline images: use multipart/related
                MimeMultipart relatedPart = new MimeMultipart("related");
                
                // HTML body part
                MimeBodyPart htmlBodyPart = new MimeBodyPart();
                // htmlContent is non-null here, because inline images are only ever extracted from
                // HTML.
                htmlBodyPart.setContent(htmlContent, "text/html; charset=utf-8");
                relatedPart.addBodyPart(htmlBodyPart);
                
                // Inline image parts
                for (MailAttachment inlineAtt : inlineAttachments) {
                    MimeBodyPart imagePart = new MimeBodyPart();
                    // The angle-bracketed Content-ID matches the cid:inline_img_N reference
                    // written into the HTML.
                    imagePart.setContentID("<" + inlineAtt.getContentId() + ">");
                    imagePart.setDisposition("inline");
                    // Use final copies for the anonymous data source
                    final byte[] imgData = inlineAtt.getData();
                    final String imgContentType = inlineAtt.getContentType();
                    final String imgFilename = inlineAtt.getFilename();
                    // An in-memory DataSource serves the bytes; each getInputStream call returns a
                    // fresh stream, so the part can be written more than once. getOutputStream is
                    // unsupported because the part is only read.
                    imagePart.setDataHandler(new DataHandler(
                        new DataSource() {
                            @Override
                            public java.io.InputStream getInputStream() {
                                return new java.io.ByteArrayInputStream(imgData);
                            }
                            @Override
                            public java.io.OutputStream getOutputStream() {
                                throw new UnsupportedOperationException();
                            }
                            @Override
                            public String getContentType() {
                                return imgContentType;
                            }
                            @Override
                            public String getName() {
                                return imgFilename;
                            }
                        }
                    ));
                    relatedPart.addBodyPart(imagePart);
                }
                
                mimeMsg.setContent(relatedPart);
            } else if (hasInlineImages && hasRegularAttachments) {
                // Both inline images and regular attachments: use multipart/mixed containing multipart/related
                MimeMultipart mixedPart = new MimeMultipart("mixed");
                
                // Create multipart/related for HTML + inline images
                MimeMultipart relatedPart = new MimeMultipart("related");
                MimeBodyPart htmlBodyPart = new MimeBodyPart();
                htmlBodyPart.setContent(htmlContent, "text/html; charset=utf-8");
                relatedPart.addBodyPart(htmlBodyPart);
                
                for (MailAttachment inlineAtt : inlineAttachments) {
                    MimeBodyPart imagePart = new MimeBodyPart();
                    imagePart.setContentID("<" + inlineAtt.getContentId() + ">");
                    imagePart.setDisposition("inline");
                    final byte[] imgData = inlineAtt.getData();
                    final String imgContentType = inlineAtt.getContentType();
                    final String imgFilename = inlineAtt.getFilename();
                    imagePart.setDataHandler(new DataHandler(
                        new DataSource() {
                            @Override
                            public java.io.InputStream getInputStream() {
                                return new java.io.ByteArrayInputStream(imgData);
                            }
                            @Override
                            public java.io.OutputStream getOutputStream() {
                                throw new UnsupportedOperationException();
                            }
                            @Override
                            public String getContentType() {
                                return imgContentType;
                            }
                            @Override
                            public String getName() {
                                return imgFilename;
                            }
                        }
                    ));
                    relatedPart.addBodyPart(imagePart);
                }
                
                // Add related part to mixed
                MimeBodyPart relatedBodyPart = new MimeBodyPart();
                // The related multipart becomes the first part of the mixed one, so the HTML with
                // its images forms the body and the remaining parts are attachments.
                relatedBodyPart.setContent(relatedPart);
                mixedPart.addBodyPart(relatedBodyPart);
                
                // Add regular attachments
                for (MailAttachment att : message.getAttachments()) {
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.setDisposition("attachment");
                    // The filename is set on the part and is also reported by the DataSource.
                    attachmentPart.setFileName(att.getFilename());
                    final byte[] attData = att.getData();
                    final String attContentType = att.getContentType();
                    final String attFilename = att.getFilename();
                    attachmentPart.setDataHandler(new DataHandler(
                        new DataSource() {
                            @Override
                            public java.io.InputStream getInputStream() {
                                return new java.io.ByteArrayInputStream(attData);
                            }
                            @Override
                            public java.io.OutputStream getOutputStream() {
                                throw new UnsupportedOperationException();
                            }
                            @Override
                            public String getContentType() {
                                return attContentType;
                            }
                            @Override
                            public String getName() {
                                return attFilename;
                            }
                        }
                    ));
                    mixedPart.addBodyPart(attachmentPart);
                }
                
                mimeMsg.setContent(mixedPart);
            } else {
                // Only regular attachments, no inline images: use multipart/mixed
                MimeMultipart mixedPart = new MimeMultipart("mixed");
                
                // Add body part
                MimeBodyPart bodyPart = new MimeBodyPart();
                // htmlContent may still be null in this layout, in which case the text body is
                // sent as utf-8.
                if (htmlContent != null) {
                    bodyPart.setContent(htmlContent, "text/html; charset=utf-8");
                } else {
                    bodyPart.setText(textContent, "utf-8");
                }
                mixedPart.addBodyPart(bodyPart);
                
                // Add regular attachments
                for (MailAttachment att : message.getAttachments()) {
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.setDisposition("attachment");
                    attachmentPart.setFileName(att.getFilename());
                    final byte[] attData = att.getData();
                    final String attContentType = att.getContentType();
                    final String attFilename = att.getFilename();
                    attachmentPart.setDataHandler(new DataHandler(
                        new DataSource() {
                            @Override
                            public java.io.InputStream getInputStream() {
                                return new java.io.ByteArrayInputStream(attData);
                            }
                            @Override
                            public java.io.OutputStream getOutputStream() {
                                throw new UnsupportedOperationException();
                            }
                            @Override
                            public String getContentType() {
                                return attContentType;
                            }
                            @Override
                            public String getName() {
                                return attFilename;
                            }
                        }
                    ));
                    mixedPart.addBodyPart(attachmentPart);
                }
                
                mimeMsg.setContent(mixedPart);
            }
            
            // Send the message
            Transport.send(mimeMsg);
            
            // Everything after this point runs only when the send succeeded.
            System.out.println("[MailManager] Email sent successfully");
            
            // Set sender info if not already set
            if (message.getFrom() == null || message.getFrom().isEmpty()) {
                // A blank from gets the account name, or the email address when there is no name.
                String senderName = account.getAccountName() != null ? account.getAccountName() : account.getEmailAddress();
                message.setFrom(senderName);
                message.setFromEmail(account.getEmailAddress());
            }
            
            // Move to Sent folder
            MailFolder sentFolder = folders.stream()
                .filter(f -> f.getFolderType() == FolderType.SENT && account.getAccountId().equals(f.getAccountId()))
                .findFirst()
                .orElse(null);
            
            // Prefers the account's own Sent folder; otherwise it takes the first SENT folder in
            // the list, which may be the unified one or another account's. If there is none, the
            // message keeps its folderId.
            if (sentFolder != null) {
                message.setFolderId(sentFolder.getFolderId());
            } else {
                // No Sent folder found for this specific account - this is a problem
                // Log warning but try to find ANY sent folder as fallback
                System.err.println("[MailManager] ERROR: No SENT folder found for account " + account.getAccountId());
                sentFolder = folders.stream()
                    .filter(f -> f.getFolderType() == FolderType.SENT)
                    .findFirst()
                    .orElse(null);
                if (sentFolder != null) {
                    message.setFolderId(sentFolder.getFolderId());
                }
            }
            
            // The account id is set so the stored copy belongs to the sending account; saveMessage
            // persists it and recounts the folders.
            message.setAccountId(account.getAccountId());
            message.setSentDate(new Date());
            saveMessage(message);
            
            notifyMessageSent(message);
            return true;
            
        } catch (Exception e) {
            System.err.println("[MailManager] SMTP send failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Posts the first To recipient, the subject and an encrypted body to the relay as a form. Only
     * the body text is encrypted, with MailStorage.SHARED_KEY instead of the instance's own
     * storage key. Any status other than 200 returns false without saving, and the HTML body, CC,
     * BCC and attachments are not sent.
     */
    private boolean sendRentaRixMail(MailMessage message, MailAccount account) {
        try {
            // Encrypt message content with the key the relay's users share
            String encryptedBody = new MailStorage(MailStorage.SHARED_KEY).encrypt(message.getBodyText());
            
            URL url = new URL(RENTARIX_MAIL_API + "?action=send");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            // Add spike header
            String encodedSpike = SpikeGenerator.getSpike();
            // The header is added only when getSpike returns a value.
            if (encodedSpike != null) {
                conn.setRequestProperty("X-RentaRix-Spike", encodedSpike);
            }
            
            // Build request body
            StringBuilder body = new StringBuilder();
            // getTo must hold at least one entry; an empty list throws, which the catch below
            // turns into a false result.
            body.append("to_user_id=").append(URLEncoder.encode(message.getTo().get(0), "UTF-8"));
            body.append("&subject=").append(URLEncoder.encode(message.getSubject(), "UTF-8"));
            body.append("&body=").append(URLEncoder.encode(encryptedBody, "UTF-8"));
            body.append("&type=message");
            
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            
            int responseCode = conn.getResponseCode();
            // The response body is never read; only the status code decides the result.
            conn.disconnect();
            
            if (responseCode == 200) {
                // Set only after a 200, so the stored copy records how it was sent.
                message.setEncrypted(true);
                message.setEncryptionType("LMNA3.2");
                saveMessage(message);
                notifyMessageSent(message);
                return true;
            }
        } catch (Exception e) {
            System.err.println("[MailManager] RentaRix mail send failed: " + e.getMessage());
        }
        return false;
    }
    
    // Cascade Email Management
    
    public void addCascadeEmail(CascadeEmail cascade) {
        // A queued cascade is picked up by the next scheduler pass, about five seconds after the
        // current one ends.
        cascadeQueue.add(cascade);
        saveCascadeQueue();
    }
    
    public List<CascadeEmail> getCascadeQueue() {
        return new ArrayList<>(cascadeQueue);
    }
    
    public CascadeEmail getCascade(String cascadeId) {
        return cascadeQueue.stream()
            .filter(c -> c.getId().equals(cascadeId))
            .findFirst()
            .orElse(null);
    }
    
    public void pauseCascade(String cascadeId) {
        CascadeEmail cascade = getCascade(cascadeId);
        if (cascade != null) {
            // pause, resume and cancel change the shared CascadeEmail object, which the scheduler
            // thread checks through isReadyForNext on its next pass.
            cascade.pause();
            saveCascadeQueue();
        }
    }
    
    public void resumeCascade(String cascadeId) {
        CascadeEmail cascade = getCascade(cascadeId);
        if (cascade != null) {
            cascade.resume();
            saveCascadeQueue();
        }
    }
    
    public void cancelCascade(String cascadeId) {
        CascadeEmail cascade = getCascade(cascadeId);
        if (cascade != null) {
            cascade.cancel();
            saveCascadeQueue();
        }
    }
    
    private void startCascadeScheduler() {
        // Fixed delay: each pass starts five seconds after the previous one ends, so a slow SMTP
        // send stretches the interval instead of stacking passes. As with any
        // ScheduledExecutorService task, an exception escaping processCascadeQueue would stop all
        // later runs.
        cascadeScheduler = Executors.newSingleThreadScheduledExecutor();
        cascadeScheduler.scheduleWithFixedDelay(this::processCascadeQueue, 5, 5, TimeUnit.SECONDS);
    }
    
    private void processCascadeQueue() {
        // Iterates a snapshot of the copy-on-write list, so UI calls may add or remove cascades
        // meanwhile. A ready cascade sends to one recipient per pass.
        for (CascadeEmail cascade : cascadeQueue) {
            if (cascade.isReadyForNext()) {
                sendNextCascadeEmail(cascade);
            }
        }
        
        // Clean up completed cascades (keep for 24 hours)
        long cutoff = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
        // A completed time of 0 means the cascade is still running. 24*60*60*1000 is 86,400,000 ms
        // and fits in an int; a cascade completed 25 hours ago is removed, one completed 23 hours
        // ago stays.
        cascadeQueue.removeIf(c -> c.getCompletedTime() > 0 && c.getCompletedTime() < cutoff);
        // Written on every pass, even when nothing changed.
        saveCascadeQueue();
    }
    
    private void sendNextCascadeEmail(CascadeEmail cascade) {
        String recipient = cascade.getNextRecipient();
        // A null next recipient means nothing is left to send.
        if (recipient == null) return;
        
        MailAccount account = getAccount(cascade.getAccountId());
        if (account == null) {
            // An account removed after queuing fails the cascade.
            cascade.markFailed("Account not found");
            return;
        }
        
        cascade.setStatus(CascadeEmail.CascadeStatus.SENDING);
        
        // Create message for this recipient
        MailMessage message = new MailMessage();
        message.setAccountId(account.getAccountId());
        message.addToRecipient(recipient);
        message.setSubject(cascade.getSubject());
        
        // Pass HTML flag for proper sending: sendSmtpMail reads an HTML body from bodyHtml
        message.setBodyText(cascade.getBody());
        // RENTARIX accounts send only bodyText, so the body is always stored there as well as in
        // bodyHtml.
        if (cascade.isHtml()) message.setBodyHtml(cascade.getBody());
        message.setHtml(cascade.isHtml());

        message.setSentDate(new Date());
        
        // sendEmail saves each successful per-recipient message, so a cascade to N recipients
        // leaves N stored sent messages.
        boolean success = sendEmail(message, account);
        
        if (success) {
            cascade.markSent();
            notifyCascadeProgress(cascade);
        } else {
            cascade.markFailed("Send failed");
            notifyCascadeProgress(cascade);
        }
        
        saveCascadeQueue();
    }
    
    // Sync Operations
    
    public void syncAllAccounts() {
        // Accounts are synced one after another on the calling thread, and disabled ones are
        // skipped. The method is public, so a UI-triggered call can run at the same time as the
        // scheduled one.
        for (MailAccount account : accounts) {
            if (account.isEnabled()) {
                syncAccount(account.getAccountId());
            }
        }
    }
    
    public void syncAccount(String accountId) {
        MailAccount account = getAccount(accountId);
        if (account == null) return;
        
        System.out.println("[MailManager] Syncing account: " + account.getEmailAddress());
        
        // syncImapAccount and syncRentaRixAccount catch their own errors, so lastSyncTime is
        // updated and listeners are notified even when the server could not be reached. This catch
        // only sees errors raised around those calls.
        try {
            if (account.getAccountType() == AccountType.RENTARIX) {
                syncRentaRixAccount(account);
            } else {
                syncImapAccount(account);
            }
            
            account.setLastSyncTime(System.currentTimeMillis());
            saveAccounts();
            
            notifyAccountSynced(account);
            
        } catch (Exception e) {
            System.err.println("[MailManager] Sync failed: " + e.getMessage());
        }
    }
    
    /**
     * Only the status code is checked and logged; no response body is read, so this call adds no
     * messages.
     */
    private void syncRentaRixAccount(MailAccount account) {
        try {
            URL url = new URL(RENTARIX_MAIL_API + "?action=inbox");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            
            // Add spike header
            String encodedSpike = SpikeGenerator.getSpike();
            if (encodedSpike != null) {
                conn.setRequestProperty("X-RentaRix-Spike", encodedSpike);
            }
            
            if (conn.getResponseCode() == 200) {
                System.out.println("[MailManager] RentaRix mail synced");
            }
            
            conn.disconnect();
            
        } catch (Exception e) {
            System.err.println("[MailManager] RentaRix sync failed: " + e.getMessage());
        }
    }
    
    /**
     * Reads every message in the server's INBOX, adds those not known locally, then removes local
     * inbox copies that the server no longer has. Other server folders are not read.
     */
    private void syncImapAccount(MailAccount account) {
        // IMAP synchronization using JavaMail
        System.out.println("[MailManager] IMAP sync for " + account.getImapHost());
        
        try {
            // Get decrypted IMAP password
            String imapPassword = storage.decrypt(account.getImapPasswordEncrypted());
            
            Properties props = new Properties();
            String protocol = account.isImapSsl() ? "imaps" : "imap";
            props.put("mail." + protocol + ".host", account.getImapHost());
            props.put("mail." + protocol + ".port", String.valueOf(account.getImapPort()));
            
            // SSL enabled based on setting
            if (account.isImapSsl()) {
                props.put("mail." + protocol + ".ssl.enable", "true");
                props.put("mail." + protocol + ".ssl.checkserveridentity", "true");
            }
            
            // Set timeout to prevent hanging
            props.put("mail." + protocol + ".connectiontimeout", "10000");
            // 10-second connect and read timeouts keep the sync thread from hanging on an
            // unresponsive server.
            props.put("mail." + protocol + ".timeout", "10000");
            
            Session session = Session.getInstance(props);
            session.setDebug(false);
            
            Store store = null;
            Folder inbox = null;
            
            try {
                store = session.getStore(protocol);
                // The email address is the IMAP user name here.
                store.connect(account.getImapHost(), account.getEmailAddress(), imapPassword);
                
                // Open INBOX (most accounts have this as main inbox)
                inbox = store.getFolder("INBOX");
                // Open read-only for sync
                inbox.open(Folder.READ_ONLY);
                
                // Because the folder was opened read-only, fetching content does not mark messages
                // seen on the server. Every message is fetched and fully converted on each sync,
                // content and attachments included, even if it is already stored; only the exists
                // check below skips it.
                Message[] msgs = inbox.getMessages();
                System.out.println("[MailManager] Found " + msgs.length + " messages in INBOX");
                
                // Track server message IDs for stale message cleanup
                Set<String> serverMessageIds = new HashSet<>();
                int newCount = 0;
                
                for (Message msg : msgs) {
                    try {
                        MailMessage mailMsg = convertJavaMailMessage(msg, account.getAccountId());
                        // Every server id is recorded, known or not, because the stale check
                        // compares local messages against the full set.
                        serverMessageIds.add(mailMsg.getMessageId());
                        
                        // messageExists also checks deletedMessageIds, so messages deleted locally
                        // are not re-added even if the server delete failed.
                        if (!messageExists(mailMsg.getMessageId())) {
                            // Add to appropriate folder, not just inbox
                            addMessageToInbox(mailMsg);
                            newCount++;
                        }
                    } catch (Exception e) {
                        // A message that fails conversion never reaches serverMessageIds, so a
                        // local inbox copy of it is treated as stale below.
                        System.err.println("[MailManager] Error processing message: " + e.getMessage());
                    }
                }
                
                System.out.println("[MailManager] Added " + newCount + " new messages");
                
                // Remote stale cleanup: remove local INBOX messages that no longer exist on the server
                Set<String> inboxFolderIds = new HashSet<>();
                Set<String> nonInboxFolderIds = new HashSet<>();
                for (MailFolder f : folders) {
                    if (account.getAccountId().equals(f.getAccountId())) {
                        if (f.getFolderType() == MailFolder.FolderType.INBOX) {
                            inboxFolderIds.add(f.getFolderId());
                        } else {
                            nonInboxFolderIds.add(f.getFolderId());
                        }
                    }
                }
                // Also check unified INBOX
                for (MailFolder f : folders) {
                    // Only the first unified INBOX is included; this account's messages filed
                    // there also count as inbox copies.
                    if (f.getFolderType() == MailFolder.FolderType.INBOX 
                            && f.getAccountId() == null) {
                        inboxFolderIds.add(f.getFolderId());
                        break;
                    }
                }
                
                System.out.println("[MailManager] Stale cleanup: account=" + account.getEmailAddress()
                    + ", inboxFolderIds=" + inboxFolderIds.size()
                    + ", nonInboxFolderIds=" + nonInboxFolderIds.size()
                    + ", serverMessageIds=" + serverMessageIds.size()
                    + ", totalLocalMessages=" + messages.size());
                
                // Only this account's messages sitting in an inbox folder can be stale; messages
                // that a filter moved elsewhere, or that were routed to Sent, are never removed
                // here. Example: the local inbox holds ids A, B and C and the server returns A and
                // C, so B is removed.
                if (!inboxFolderIds.isEmpty()) {
                    List<String> staleIds = new ArrayList<>();
                    for (MailMessage localMsg : messages.values()) {
                        if (account.getAccountId().equals(localMsg.getAccountId())
                                && inboxFolderIds.contains(localMsg.getFolderId())
                                && !serverMessageIds.contains(localMsg.getMessageId())
                                && !deletedMessageIds.contains(localMsg.getMessageId())) {
                            // Message is in local INBOX but not on the server
                            staleIds.add(localMsg.getMessageId());
                            System.out.println("[MailManager] Stale message detected: id=" + localMsg.getMessageId()
                                + " subject=" + localMsg.getSubject()
                                + " folderId=" + localMsg.getFolderId());
                        }
                    }
                    if (!staleIds.isEmpty()) {
                        System.out.println("[MailManager] Removing " + staleIds.size() + " stale messages no longer on server");
                        for (String staleId : staleIds) {
                            messages.remove(staleId);
                            storage.deleteMessage(staleId);
                            // Not added to deletedMessageIds, so they can be synced again
                        }
                        updateFolderCounts();
                    } else {
                        System.out.println("[MailManager] No stale messages found for this account");
                    }
                }
                
            } finally {
                if (inbox != null && inbox.isOpen()) {
                    // false: a read-only folder has nothing to expunge.
                    inbox.close(false);
                }
                if (store != null) {
                    store.close();
                }
            }
            
        } catch (Exception e) {
            System.err.println("[MailManager] IMAP sync failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private boolean messageExists(String messageId) {
        // Check if message already exists locally OR was intentionally deleted
        return messages.containsKey(messageId) || deletedMessageIds.contains(messageId);
    }
    
    /**
     * Routes a newly synced message, saves it, runs spam classification and filters, then notifies
     * listeners. Listeners therefore see the folder the filters chose.
     */
    private void addMessageToInbox(MailMessage message) {
        // Add message to the messages map first (needed for filters)
        messages.put(message.getMessageId(), message);
        
        // Check if this is a "sent" message (from the account owner)
        // Messages fetched from INBOX that have from == our email should go to Sent folder
        MailAccount account = getAccount(message.getAccountId());
        boolean isSentByOwner = false;
        
        if (account != null && message.getFromEmail() != null) {
            String fromEmail = message.getFromEmail().toLowerCase().trim();
            String ownerEmail = account.getEmailAddress().toLowerCase().trim();
            // Letter case and surrounding spaces are ignored, so a From address matching the
            // account address in any case counts as sent by the owner.
            isSentByOwner = fromEmail.equals(ownerEmail);
            
            if (isSentByOwner) {
                System.out.println("[MailManager] Message appears to be sent by account owner: " + fromEmail);
            }
        }
        
        // Determine target folder
        String targetFolderId = null;
        
        if (isSentByOwner) {
            // Try to find account-specific Sent folder first
            for (MailFolder folder : folders) {
                // Only the account's own Sent folder is considered; without one, the message falls
                // through to the inbox search.
                if (folder.getFolderType() == FolderType.SENT 
                        && message.getAccountId().equals(folder.getAccountId())) {
                    targetFolderId = folder.getFolderId();
                    System.out.println("[MailManager] Routing sent message to Sent folder: " + folder.getName());
                    break;
                }
            }
        }
        
        // If not sent by owner OR no matching Sent folder found, route to the account's Inbox
        if (targetFolderId == null) {
            // First try to find account-specific Inbox
            for (MailFolder folder : folders) {
                // The inbox search has three stages: the account's INBOX, then the unified INBOX,
                // then any folder named Inbox in any letter case. If all fail, the message keeps
                // whatever folderId it has, and convertJavaMailMessage sets none.
                if (folder.getFolderType() == FolderType.INBOX 
                        && message.getAccountId() != null
                        && message.getAccountId().equals(folder.getAccountId())) {
                    targetFolderId = folder.getFolderId();
                    System.out.println("[MailManager] Routing message to account-specific Inbox: " + folder.getName() + " (accountId=" + folder.getAccountId() + ")");
                    break;
                }
            }
            
            // If no account-specific Inbox found, try the unified "All Accounts" Inbox
            if (targetFolderId == null) {
                for (MailFolder folder : folders) {
                    if (folder.getFolderType() == FolderType.INBOX && folder.getAccountId() == null) {
                        targetFolderId = folder.getFolderId();
                        System.out.println("[MailManager] Routing message to unified Inbox (no account-specific Inbox found)");
                        break;
                    }
                }
            }
            
            // Absolute last resort: look for ANY folder with name "Inbox"
            if (targetFolderId == null) {
                for (MailFolder folder : folders) {
                    if (folder.getName().equalsIgnoreCase("Inbox")) {
                        targetFolderId = folder.getFolderId();
                        System.out.println("[MailManager] Routing message to fallback Inbox: " + folder.getName());
                        break;
                    }
                }
            }
        }
        
        // Set the folder ID and save to storage
        if (targetFolderId != null) {
            message.setFolderId(targetFolderId);
        }
        // Saved before the filters run, so a stored copy exists even if a filter throws; filters
        // that move the message save it again.
        saveMessage(message);
        
        // Apply spam classification and filters
        applyFilters(message);
        
        // Fires once per new message, each time showing a toast and beeping, so a sync that adds
        // many messages raises that many notifications.
        notifyMessageReceived(message);
    }
    
    /**
     * Maps a Jakarta Mail message to a MailMessage: id, sender, TO, CC, Reply-To, subject, date,
     * bodies, attachments and the SEEN and FLAGGED flags. BCC is not read. Any fetch error is
     * thrown, and syncImapAccount catches it per message.
     */
    private MailMessage convertJavaMailMessage(Message msg, String accountId) throws Exception {
        MailMessage mailMsg = new MailMessage();
        mailMsg.setAccountId(accountId);
        
        // Get Message-ID for unique identification
        String messageId = null;
        String[] messageIdHeader = msg.getHeader("Message-ID");
        if (messageIdHeader != null && messageIdHeader.length > 0) {
            // Only the first header value is used, with angle brackets removed: <id-123> is stored
            // as id-123.
            messageId = messageIdHeader[0].replaceAll("[<>]", "");
        } else if (msg.getFolder() instanceof UIDFolder) {
            // Without a Message-ID header the folder's UID validity and the message's UID give an
            // id that every sync of this account repeats.
            UIDFolder folder = (UIDFolder) msg.getFolder();
            // For example, account acc1 with UID validity 42 and UID 7 gives acc1_42_7.
            messageId = accountId + "_" + folder.getUIDValidity() + "_" + folder.getUID(msg);
        } else {
            // Outside a UID folder a random UUID is used. That id is different on every
            // conversion.
            messageId = java.util.UUID.randomUUID().toString();
        }
        mailMsg.setMessageId(messageId);
        
        // Extract FROM - prefer personal name if available
        Address[] from = msg.getFrom();
        if (from != null && from.length > 0) {
            if (from[0] instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) from[0];
                // The personal name wins for display in from, while fromEmail always gets the bare
                // address, which addMessageToInbox compares with the account address.
                String personal = ia.getPersonal();
                String address = ia.getAddress();
                
                // Use personal name if available, otherwise use address
                if (personal != null && !personal.isEmpty()) {
                    mailMsg.setFrom(personal);
                } else if (address != null) {
                    mailMsg.setFrom(address);
                }
                
                // Also set the email address separately
                if (address != null) {
                    mailMsg.setFromEmail(address);
                }
            } else {
                String fromStr = from[0].toString();
                mailMsg.setFrom(fromStr);
                // Try to extract email from string like "Name <email@example.com>"
                int start = fromStr.indexOf('<');
                int end = fromStr.indexOf('>');
                if (start >= 0 && end > start) {
                    mailMsg.setFromEmail(fromStr.substring(start + 1, end));
                } else if (fromStr.contains("@")) {
                    mailMsg.setFromEmail(fromStr);
                }
            }
        }
        
        // Extract TO recipients - get raw addresses
        Address[] to = msg.getRecipients(Message.RecipientType.TO);
        if (to != null) {
            java.util.List<String> toList = new java.util.ArrayList<>();
            // Only addresses are kept: display names are dropped, and InternetAddress entries with
            // an empty address are skipped.
            for (Address addr : to) {
                if (addr instanceof InternetAddress) {
                    InternetAddress ia = (InternetAddress) addr;
                    String address = ia.getAddress();
                    if (address != null && !address.isEmpty()) {
                        toList.add(address);
                    }
                } else {
                    toList.add(addr.toString());
                }
            }
            mailMsg.setTo(toList);
        }
        
        // Extract CC recipients
        Address[] cc = msg.getRecipients(Message.RecipientType.CC);
        // Same rules as for TO.
        if (cc != null) {
            java.util.List<String> ccList = new java.util.ArrayList<>();
            for (Address addr : cc) {
                if (addr instanceof InternetAddress) {
                    InternetAddress ia = (InternetAddress) addr;
                    String address = ia.getAddress();
                    if (address != null && !address.isEmpty()) {
                        ccList.add(address);
                    }
                } else {
                    ccList.add(addr.toString());
                }
            }
            mailMsg.setCc(ccList);
        }
        
        // Extract Reply-To
        Address[] replyTo = msg.getReplyTo();
        // Only the first Reply-To address is kept.
        if (replyTo != null && replyTo.length > 0) {
            if (replyTo[0] instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) replyTo[0];
                String replyToAddr = ia.getAddress();
                if (replyToAddr != null && !replyToAddr.isEmpty()) {
                    mailMsg.setReplyTo(replyToAddr);
                }
            } else {
                String replyStr = replyTo[0].toString();
                int start = replyStr.indexOf('<');
                int end = replyStr.indexOf('>');
                if (start >= 0 && end > start) {
                    mailMsg.setReplyTo(replyStr.substring(start + 1, end));
                } else if (replyStr.contains("@")) {
                    mailMsg.setReplyTo(replyStr);
                }
            }
        }
        
        // A missing subject becomes (No Subject).
        mailMsg.setSubject(msg.getSubject() != null ? msg.getSubject() : "(No Subject)");
        // The server's received date is stored as the sent date; when it is absent, the conversion
        // time is used.
        mailMsg.setSentDate(msg.getReceivedDate() != null ? msg.getReceivedDate() : new Date());
        
        // Extract message content (HTML and text) and attachments
        Object content = msg.getContent();
        String bodyText = "";
        
        // A String content is a single-part message and is stored as plain text even if its type
        // is text/html; any other non-multipart content leaves the body empty.
        if (content instanceof String) {
            bodyText = (String) content;
            // Simple text message
        } else if (content instanceof Multipart) {
            MultipartResult result = processMultipart((Multipart) content);
            bodyText = result.text;
            
            // Set HTML body if present
            if (result.isHtml && result.html != null) {
                // HTML is set only when some part supplied it; bodyText then holds the plain text,
                // or the HTML itself when no plain part came first.
                mailMsg.setBodyHtml(result.html);
                mailMsg.setHtml(true);
            }
            
            // Add attachments
            for (MailAttachment att : result.attachments) {
                mailMsg.addAttachment(att);
            }
        }
        
        mailMsg.setBodyText(bodyText);
        
        // Set read status from IMAP flags
        mailMsg.setRead(msg.isSet(Flags.Flag.SEEN));
        // SEEN maps to read and FLAGGED to flagged; both are read once at import and not refreshed
        // by later syncs.
        mailMsg.setFlagged(msg.isSet(Flags.Flag.FLAGGED));
        
        return mailMsg;
    }
    
    /**
     * Walks one multipart level and recurses into nested ones. Inline text and HTML parts form the
     * body, parts with a Content-ID and no disposition become inline images, and parts with an
     * attachment or inline disposition become attachments. Branch order matters: a text part is
     * body text unless it is explicitly an attachment.
     */
    private MultipartResult processMultipart(Multipart multipart) throws Exception {
        MultipartResult result = new MultipartResult();
        StringBuilder textBuilder = new StringBuilder();
        
        int count = multipart.getCount();
        System.out.println("[MailManager] processMultipart: " + count + " parts, contentType=" + multipart.getContentType());
        
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);
            // Null when the part has no Content-Disposition header, which the branches below use
            // to tell inline images from attachments.
            String disposition = bodyPart.getDisposition();
            
            // Plain-text parts are concatenated in order; text parts sent as attachments are
            // attachments.
            if (bodyPart.isMimeType("text/plain") && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
                // Plain text part
                textBuilder.append(bodyPart.getContent().toString());
            } else if (bodyPart.isMimeType("text/html") && !Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
                // HTML part - store it
                result.html = bodyPart.getContent().toString();
                // When several HTML parts appear, the last one wins.
                result.isHtml = true;
                
                // Also use as fallback for text if no plain text
                if (textBuilder.length() == 0) {
                    // HTML is copied into the text only when no plain text came before it, so an
                    // alternative part that lists text/plain first keeps the plain text.
                    textBuilder.append(result.html);
                }
                if (textBuilder.length() == 0) {
                    textBuilder.append(bodyPart.getContent().toString());
                }
            } else if (bodyPart.getContent() instanceof Multipart) {
                // Nested multipart
                MultipartResult nested = processMultipart((Multipart) bodyPart.getContent());
                // Nested text is appended after the text already collected, and nested HTML
                // replaces HTML found earlier at this level.
                textBuilder.append(nested.text);
                result.attachments.addAll(nested.attachments);
                if (nested.html != null) {
                    result.html = nested.html;
                    result.isHtml = true;
                }
            } else if (disposition == null && 
                       bodyPart.getHeader("Content-ID") != null) {
                // Inline image with Content-ID (common in multipart/related)
                String cid = bodyPart.getHeader("Content-ID")[0];
                // Remove angle brackets if present
                if (cid.startsWith("<") && cid.endsWith(">")) {
                    // <img1> becomes img1, so it matches a cid:img1 reference in the HTML.
                    cid = cid.substring(1, cid.length() - 1);
                }
                
                String filename = bodyPart.getFileName();
                if (filename == null) {
                    // Index-based default names are unique only within one multipart level.
                    filename = "inline_image_" + i;
                }
                
                String contentType = bodyPart.getContentType();
                if (contentType != null && contentType.contains(";")) {
                    // Parameters are dropped: image/png; name=a.png becomes image/png.
                    contentType = contentType.substring(0, contentType.indexOf(";")).trim();
                }
                
                // Read attachment data
                java.io.InputStream is = bodyPart.getInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The decoded bytes are read in 4 KB chunks and held fully in memory.
                while ((bytesRead = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                byte[] data = bos.toByteArray();
                
                MailAttachment attachment = new MailAttachment(filename, contentType, data);
                attachment.setContentId(cid);
                attachment.setInline(true);
                result.attachments.add(attachment);
            } else if (disposition != null) {
                // Attachment
                // Only the attachment and inline dispositions are kept. Parts with any other
                // disposition are skipped.
                if (disposition.equalsIgnoreCase(Part.ATTACHMENT) || 
                    disposition.equalsIgnoreCase(Part.INLINE)) {
                    
                    String filename = bodyPart.getFileName();
                    if (filename == null) {
                        filename = "attachment_" + i;
                    }
                    
                    String contentType = bodyPart.getContentType();
                    if (contentType != null && contentType.contains(";")) {
                        contentType = contentType.substring(0, contentType.indexOf(";")).trim();
                    }
                    
                    // Read attachment data
                    java.io.InputStream is = bodyPart.getInputStream();
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] data = bos.toByteArray();
                    
                    MailAttachment attachment = new MailAttachment(filename, contentType, data);
                    
                    // Check for Content-ID (for inline images)
                    String[] cids = bodyPart.getHeader("Content-ID");
                    // A Content-ID marks the attachment inline with that id even under the
                    // attachment disposition, so cid references in the HTML can resolve it.
                    if (cids != null && cids.length > 0) {
                        String cid = cids[0];
                        if (cid.startsWith("<") && cid.endsWith(">")) {
                            cid = cid.substring(1, cid.length() - 1);
                        }
                        attachment.setContentId(cid);
                        attachment.setInline(true);
                    } else if (disposition.equalsIgnoreCase(Part.INLINE)) {
                        attachment.setInline(true);
                    }
                    
                    result.attachments.add(attachment);
                }
            }
        }
        
        result.text = textBuilder.toString();
        return result;
    }
    
    // Helper class for multipart results
    private static class MultipartResult {
        /**
         * text is never null; html stays null and isHtml false unless some HTML part was found.
         */
        String text = "";
        String html = null;
        boolean isHtml = false;
        List<MailAttachment> attachments = new ArrayList<>();
    }
    
    // Auto-sync every 5 minutes
    private void startAutoSync() {
        // Initial delay 0, so the first sync starts as soon as this is scheduled; later runs start
        // five minutes after the previous run ends.
        syncScheduler = Executors.newSingleThreadScheduledExecutor();
        syncScheduler.scheduleWithFixedDelay(this::syncAllAccounts, 0, 5, TimeUnit.MINUTES);
    }
    
    /**
     * Set a callback for showing toast notifications.
     * Called automatically when new messages arrive.
     */
    public void setToastCallback(ToastNotificationCallback callback) {
        // Can be set before or after initialize; a null callback disables toasts, but the beep
        // still plays.
        this.toastCallback = callback;
    }
    
    /**
     * Show toast notification for new message.
     */
    private void showToast(String title, String message, String messageId) {
        if (toastCallback != null) {
            // Posted to the UI thread because notifications are raised from scheduler threads.
            AndroidThreadHelper.postOnUiThread(() -> {
                toastCallback.showToast(title, message, messageId);
            });
        }
        // Play notification sound
        playNotificationSound();
    }
    
    /**
     * Play a notification sound.
     */
    private void playNotificationSound() {
        try {
            // Failures are swallowed so a missing sound never interrupts the notification.
            AndroidThreadHelper.beep();
        } catch (Exception e) {
            // Ignore - beep is best effort
        }
    }
    
    // Listeners
    
    public void addListener(MailListener listener) {
        // Copy-on-write, so listeners may be added or removed while a notification loop runs; the
        // loop sees the list as it was when it started.
        listeners.add(listener);
    }
    
    public void removeListener(MailListener listener) {
        listeners.remove(listener);
    }
    
    private void notifyMessageReceived(MailMessage message) {
        for (MailListener listener : listeners) {
            // Listeners run synchronously on the raising thread. An exception from one skips the
            // later listeners and the toast, and propagates to the caller, for example into the
            // sync loop's per-message catch.
            listener.onMessageReceived(message);
        }
        // Also show toast notification
        showToast("New Email", message.getSubject(), message.getMessageId());
    }
    
    private void notifyMessageSent(MailMessage message) {
        for (MailListener listener : listeners) {
            listener.onMessageSent(message);
        }
    }
    
    private void notifyFolderUpdated(MailFolder folder) {
        for (MailListener listener : listeners) {
            // Raised only by updateFolderCounts, and only for folders whose counts changed.
            listener.onFolderUpdated(folder);
        }
    }
    
    private void notifyAccountSynced(MailAccount account) {
        for (MailListener listener : listeners) {
            listener.onAccountSynced(account);
        }
    }
    
    private void notifyCascadeProgress(CascadeEmail cascade) {
        for (MailListener listener : listeners) {
            listener.onCascadeProgress(cascade);
        }
    }
    
    // Persistence
    
    private void loadAll() {
        // Runs before the schedulers exist, so replacing the collections here cannot race with
        // them. accounts and cascadeQueue are rewrapped as copy-on-write; folders, filters and
        // deleted ids take whatever collection storage returns, and folders is rewrapped later by
        // ensureAccountFolders.
        accounts = new CopyOnWriteArrayList<>(storage.loadAccounts());
        folders = storage.loadFolders();
        filters = storage.loadFilters();
        cascadeQueue = new CopyOnWriteArrayList<>(storage.loadCascadeQueue());
        deletedMessageIds = storage.loadDeletedIds();
        
        // Load messages
        for (String msgId : storage.listMessageIds()) {
            // Ids whose message fails to load are skipped rather than stopping the load.
            MailMessage message = storage.loadMessage(msgId);
            if (message != null) {
                messages.put(msgId, message);
            }
        }
        
        // Counts are derived from the messages, so they are rebuilt after loading.
        updateFolderCounts();
    }
    
    private void saveAccounts() {
        // Each save writes the whole collection.
        storage.saveAccounts(accounts);
    }
    
    private void saveFolders() {
        storage.saveFolders(folders);
    }
    
    /**
     * Ensure all accounts have their per-account folders (Inbox, Sent, Drafts, etc.)
     * This creates them if missing to allow customized folder controls per account.
     * Also removes orphaned folders and duplicate unified folders.
     */
    private void ensureAccountFolders() {
        // Repairs the folder list in four passes: drop orphans, drop duplicates, drop unified
        // custom folders shadowed by account ones, add missing required folders. changed records
        // whether any pass altered the list, so storage is written only when needed.
        boolean changed = false;
        
        // Build set of valid account IDs
        Set<String> validAccountIds = new HashSet<>();
        for (MailAccount account : accounts) {
            validAccountIds.add(account.getAccountId());
        }
        
        // STEP 1: Remove orphaned folders - folders with accountId that doesn't match any existing account
        List<MailFolder> orphanRemoved = new ArrayList<>();
        for (MailFolder folder : folders) {
            // Unified folders (null accountId) are never treated as orphans.
            if (folder.getAccountId() != null && !validAccountIds.contains(folder.getAccountId())) {
                System.out.println("[MailManager] Removing orphaned folder: " + folder.getName() + " (accountId=" + folder.getAccountId() + " no longer exists)");
                changed = true;
            } else {
                orphanRemoved.add(folder);
            }
        }
        folders = orphanRemoved;
        
        // STEP 1.5: Remove duplicate folders - same type+accountId (and name, for CUSTOM) appearing more than once
        // Keep the first occurrence
        Set<String> seenFolderKeys = new HashSet<>();
        List<MailFolder> deduped = new ArrayList<>();
        for (MailFolder folder : folders) {
            // Account-specific folders: key by accountId+folderType, plus the name for CUSTOM folders
            // Unified folders (accountId=null): key by folderType + name (to allow multiple custom top-level folders)
            String key;
            // Example keys are "acc1_INBOX" and "acc1_CUSTOM_Work" for account folders and
            // "unified_CUSTOM_Work" for unified ones. An account keeps one folder per standard
            // type and any number of differently named CUSTOM folders.
            if (folder.getAccountId() == null) {
                // Unified folders - include name to allow different custom folders at top level
                key = "unified_" + folder.getFolderType().name() + "_" + folder.getName();
            } else {
                // Account-specific folders - one per standard type per account, custom ones by name
                key = folder.getAccountId() + "_" + folder.getFolderType().name()
                    + (folder.getFolderType() == FolderType.CUSTOM ? "_" + folder.getName() : "");
            }
            
            // The first occurrence wins, so if acc1 has two INBOX folders, the one earlier in the
            // list survives with its id.
            if (!seenFolderKeys.contains(key)) {
                seenFolderKeys.add(key);
                deduped.add(folder);
            } else {
                System.out.println("[MailManager] Removing duplicate folder: " + folder.getName() 
                    + " (" + folder.getFolderType() + " accountId=" + folder.getAccountId() + ")");
                changed = true;
            }
        }
        folders = deduped;
        
        // STEP 1.6: Remove top-level duplicate CUSTOM folders that also exist under an account
        // Keep the account-specific one, remove the top-level dupe
        Set<String> accountCustomFolderNames = new HashSet<>();
        for (MailFolder folder : folders) {
            if (folder.getAccountId() != null && folder.getFolderType() == MailFolder.FolderType.CUSTOM) {
                // Names are compared lower-cased, so a unified custom folder Work is removed when
                // some account has a custom folder named work.
                accountCustomFolderNames.add(folder.getName().toLowerCase());
            }
        }
        
        List<MailFolder> afterDuplicateCleanup = new ArrayList<>();
        for (MailFolder folder : folders) {
            // Check if this is a top-level custom folder with a name that also exists under an account
            if (folder.getAccountId() == null && folder.getFolderType() == MailFolder.FolderType.CUSTOM) {
                if (accountCustomFolderNames.contains(folder.getName().toLowerCase())) {
                    System.out.println("[MailManager] Removing duplicate top-level custom folder: " + folder.getName() 
                        + " (exists under an account)");
                    changed = true;
                    continue; // Skip this folder
                }
            }
            afterDuplicateCleanup.add(folder);
        }
        // Rewrapped as copy-on-write because the scheduler threads iterate this list once they
        // start.
        folders = new CopyOnWriteArrayList<>(afterDuplicateCleanup);
        
        // STEP 2: Add missing per-account folders
        for (MailAccount account : accounts) {
            // Get existing folder types for this account
            Set<FolderType> existingTypes = new HashSet<>();
            for (MailFolder folder : folders) {
                if (account.getAccountId().equals(folder.getAccountId())) {
                    // Collects the types this account already has; CUSTOM folders are collected
                    // too but are not required.
                    existingTypes.add(folder.getFolderType());
                }
            }
            
            // Required folder types
            FolderType[] requiredTypes = {
                FolderType.INBOX, FolderType.SENT, FolderType.DRAFTS, 
                FolderType.SPAM, FolderType.TRASH, FolderType.ARCHIVE
            };
            
            // Check if any required types are missing
            boolean missing = false;
            for (FolderType type : requiredTypes) {
                if (!existingTypes.contains(type)) {
                    missing = true;
                    break;
                }
            }
            
            // Only the missing types are created; existing folders keep their ids.
            if (missing) {
                System.out.println("[MailManager] Creating missing folders for account: " + account.getEmailAddress());
                for (FolderType type : requiredTypes) {
                    if (!existingTypes.contains(type)) {
                        // The first letter is kept and the rest lower-cased: INBOX becomes Inbox,
                        // ARCHIVE becomes Archive.
                        String folderName = type.name().charAt(0) + type.name().substring(1).toLowerCase();
                        MailFolder folder = new MailFolder(folderName, type, account.getAccountId());
                        folders.add(folder);
                    }
                }
                changed = true;
            }
        }
        
        if (changed) {
            // An unchanged list is not written back.
            saveFolders();
        }
    }
    
    private void saveFilters() {
        storage.saveFilters(filters);
    }
    
    private void saveCascadeQueue() {
        storage.saveCascadeQueue(cascadeQueue);
    }
    
    private void updateFolderCounts() {
        // One stream per folder over all messages counts the total in acc[0] and the unread in
        // acc[1]; three messages with one unread give [3, 1]. Messages flagged deleted still
        // count, unlike in getUnreadCount. The combiner is only used by parallel streams.
        for (MailFolder folder : folders) {
            // Count total and unread messages in a single pass
            long[] counts = messages.values().stream()
                .filter(m -> folder.getFolderId().equals(m.getFolderId()))
                .collect(() -> new long[2],
                         (acc, m) -> { acc[0]++; if (!m.isRead()) acc[1]++; },
                         (a, b) -> { a[0] += b[0]; a[1] += b[1]; });
            
            // Listeners are told only when a count actually changed, so saving a message without a
            // count change raises no event.
            boolean changed = folder.getMessageCount() != counts[0] || folder.getUnreadCount() != counts[1];
            folder.setMessageCount((int) counts[0]);
            folder.setUnreadCount((int) counts[1]);
            if (changed) notifyFolderUpdated(folder);
        }
    }
    
    public void shutdown() {
        // shutdown stops future passes but does not wait for a running one to end. Messages and
        // deleted ids are not saved here because saveMessage and deleteMessage already persist
        // them as they change.
        if (cascadeScheduler != null) {
            cascadeScheduler.shutdown();
        }
        if (syncScheduler != null) {
            syncScheduler.shutdown();
        }
        saveAccounts();
        saveFolders();
        saveFilters();
        saveCascadeQueue();
        System.out.println("[MailManager] Shutdown complete");
    }
    
    /**
     * Test IMAP and SMTP connection settings for a mail account.
     * Returns a result object with success status and diagnostic messages.
     */
    public MailConnectionTestResult testAccountSettings(MailAccount account) {
        // Tests IMAP and then SMTP independently: a failure in one is recorded and the other still
        // runs, and each test only connects and closes. Unlike sync and send, IMAP logs in with
        // getImapUsername and the stored port, and SMTP uses only the SMTP credentials, with no
        // fallback to the email address or the IMAP password.
        MailConnectionTestResult result = new MailConnectionTestResult();
        
        // Get decrypted passwords
        String imapPassword = storage.decrypt(account.getImapPasswordEncrypted());
        // Both passwords are decrypted before the try blocks, so a decrypt failure throws from
        // this method instead of being recorded in the result.
        String smtpPassword = storage.decrypt(account.getSmtpPasswordEncrypted());
        
        // Test IMAP connection
        try {
            java.util.Properties props = new java.util.Properties();
            
            // Use appropriate protocol based on SSL setting
            String protocol = account.isImapSsl() ? "imaps" : "imap";
            props.put("mail." + protocol + ".host", account.getImapHost());
            props.put("mail." + protocol + ".port", String.valueOf(account.getImapPort()));
            
            if (account.isImapSsl()) {
                props.put("mail." + protocol + ".ssl.enable", "true");
                props.put("mail." + protocol + ".ssl.checkserveridentity", "true");
            }
            
            props.put("mail." + protocol + ".connectiontimeout", "10000");
            props.put("mail." + protocol + ".timeout", "10000");
            
            Session session = Session.getInstance(props);
            Store store = session.getStore(protocol);
            
            store.connect(account.getImapHost(), 
                         account.getImapPort(), 
                         account.getImapUsername(), 
                         imapPassword);
            
            // Closed right after connecting: success means the server accepted the login.
            store.close();
            
            result.setImapSuccess(true);
            result.setImapMessage("Connected successfully to " + account.getImapHost());
            
        } catch (Exception e) {
            result.setImapSuccess(false);
            result.setImapMessage("Failed: " + e.getMessage());
        }
        
        // Test SMTP connection
        try {
            String smtpUsername = account.getSmtpUsername();
            
            java.util.Properties props = new java.util.Properties();
            props.put("mail.smtp.host", account.getSmtpHost());
            props.put("mail.smtp.port", String.valueOf(account.getSmtpPort()));
            props.put("mail.smtp.ssl.checkserveridentity", "true");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.connectiontimeout", "10000");
            props.put("mail.smtp.timeout", "10000");
            
            if (account.isSmtpSsl()) {
                props.put("mail.smtp.ssl.enable", "true");
            } else if (account.isSmtpStartTls()) {
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.starttls.required", "true");
            }
            
            Session session = Session.getInstance(props, 
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // smtpUsername and smtpPassword are effectively final, so the anonymous
                        // class can capture them directly.
                        return new PasswordAuthentication(smtpUsername, smtpPassword);
                    }
                });
            
            Transport transport = session.getTransport("smtp");
            // Connects with explicit host, port and credentials; the authenticator above supplies
            // the same values if it is asked.
            transport.connect(account.getSmtpHost(), account.getSmtpPort(), smtpUsername, smtpPassword);
            transport.close();
            
            result.setSmtpSuccess(true);
            result.setSmtpMessage("Connected successfully to " + account.getSmtpHost());
            
        } catch (Exception e) {
            result.setSmtpSuccess(false);
            result.setSmtpMessage("Failed: " + e.getMessage());
        }
        
        return result;
    }
}
