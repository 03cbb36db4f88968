/*
 * Describes a folder and builds the standard folder set. createStandardFolders makes the six
 * system folders for one account with random ids. createUnifiedFolders makes the same six with no
 * account, giving each the lower-cased type name as its id. compareTo orders folders by FolderType
 * declaration order and then by name, ignoring case, so INBOX sorts before SENT and CUSTOM folders
 * come last in alphabetical order.
 */
package com.rentarix.android.shared.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A mail folder of one account, or a unified folder (no account) that the combined view uses.
 * Folders sort by type, then by name.
 */
public class MailFolder implements Comparable<MailFolder> {

    /**
     * The declaration order is the sort order used by compareTo, so reordering these constants
     * changes how folders sort.
     */
    public enum FolderType { INBOX, SENT, DRAFTS, SPAM, TRASH, ARCHIVE, CUSTOM }

    /** The standard folders, in the order and with the names that every account gets. */
    private static final FolderType[] STANDARD_TYPES = {
        FolderType.INBOX, FolderType.SENT, FolderType.DRAFTS,
        FolderType.SPAM, FolderType.TRASH, FolderType.ARCHIVE
    };

    /**
     * Set to a random UUID by the three-argument constructor, and left null by the no-argument
     * one.
     */
    private String folderId;
    private String name;
    private String displayName;
    private FolderType folderType;
    private String accountId;
    private String parentId;
    private int messageCount;
    private int unreadCount;

    /** For loading from storage: every field is set afterwards. */
    public MailFolder() {}

    /**
     * The display name starts equal to the name, the counts start at zero and there is no parent.
     */
    public MailFolder(String name, FolderType folderType, String accountId) {
        this.folderId = UUID.randomUUID().toString();
        this.name = name;
        this.displayName = name;
        this.folderType = folderType;
        this.accountId = accountId;
    }

    /**
     * Inbox, Sent, Drafts, Spam, Trash and Archive for one account.
     */
    public static List<MailFolder> createStandardFolders(String accountId) {
        List<MailFolder> folders = new ArrayList<>();
        for (FolderType type : STANDARD_TYPES) {
            folders.add(new MailFolder(standardName(type), type, accountId));
        }
        return folders;
    }

    /**
     * The same six folders with no account. Their ids are the type names in lower case, so the
     * unified spam folder has the id "spam".
     */
    public static List<MailFolder> createUnifiedFolders() {
        List<MailFolder> folders = createStandardFolders(null);
        for (MailFolder folder : folders) {
            // Replaces the random ids, so every call returns folders with the same six ids.
            folder.setFolderId(folder.getFolderType().name().toLowerCase());
        }
        return folders;
    }

    /** INBOX becomes "Inbox", ARCHIVE becomes "Archive". */
    private static String standardName(FolderType type) {
        // Only the first letter stays a capital, so SPAM gives "Spam"; every standard type name is
        // a single word.
        return type.name().charAt(0) + type.name().substring(1).toLowerCase();
    }

    public boolean isSystemFolder() {
        // Every type except CUSTOM counts as a system folder, unified folders included.
        return folderType != FolderType.CUSTOM;
    }

    @Override
    public int compareTo(MailFolder other) {
        int byType = folderType.compareTo(other.folderType);
        // String.valueOf turns a null name into the text "null", so an unnamed folder sorts as
        // that text instead of throwing. folderType must not be null on either side.
        return byType != 0 ? byType : String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public FolderType getFolderType() { return folderType; }
    public void setFolderType(FolderType folderType) { this.folderType = folderType; }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public void setParentId(String parentId) { this.parentId = parentId; }

    public int getMessageCount() { return messageCount; }
    public void setMessageCount(int messageCount) { this.messageCount = messageCount; }

    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
}
