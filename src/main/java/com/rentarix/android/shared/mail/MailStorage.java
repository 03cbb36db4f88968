/*
 * Stores mail accounts, filters, folders, a cascade send queue, a set of deleted ids and single
 * messages as files under a mail folder of the app's data directory. Every save turns its records
 * into text, encrypts the whole text with encrypt and overwrites one file; every load reads that
 * file, opens it with decrypt and parses the text back, dropping records it cannot read. Accounts,
 * folders and the queue use pipe-separated lines, filters use JSON-like blocks, and messages use
 * keyed header lines with marked body sections. Sealed text is Base64 of an HmacSHA256 tag, then a
 * random 16-byte IV, then AES-CBC ciphertext, with one 32-byte key serving both the MAC and the
 * cipher. Failures are printed to stderr and become empty lists, null or skipped writes; only key
 * loading and key derivation throw.
 */
package com.rentarix.android.shared.mail;

import com.rentarix.android.shared.browser.DataDirectory;
import com.rentarix.android.shared.ijl.IJLCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances cache nothing but the key: every load reads the disk again and every save replaces the
 * whole file, so the last save of a list wins.
 */
public class MailStorage {

    /**
     * Each path getter asks DataDirectory afresh on every call instead of keeping the path, so
     * files always follow the directory it returns at that moment.
     */
    private static String getMailDir() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail";
    }

    private static String getAccountsFile() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/accounts.enc";
    }

    private static String getMessagesDir() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/messages";
    }

    private static String getFiltersFile() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/filters.enc";
    }

    private static String getFoldersFile() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/folders.enc";
    }

    private static String getCascadeFile() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/cascade.enc";
    }

    private static String getDeletedFile() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/deleted.enc";
    }

    /**
     * The install key sits in the same folder as the data it seals, written as Base64 text rather
     * than raw bytes.
     */
    private static String getKeyFile() {
        return DataDirectory.getDataDirectory().getAbsolutePath() + "/mail/storage.key";
    }

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * AES works on 16-byte blocks, and CBC needs an IV of exactly one block.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Only sets how many random bytes a new install key gets; the AES key is always 32 bytes
     * because deriveKey hashes whatever it is given with SHA-256, which makes the cipher AES-256.
     */
    private static final int KEY_LENGTH = 32;
    private static final String KEY_ALGORITHM = "AES";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    /**
     * Size of an HmacSHA256 tag; decrypt takes exactly this many leading bytes as the stored tag.
     */
    private static final int HMAC_LENGTH = 32;
    /**
     * Matches a backslash and the single character after it; DOTALL lets that character be any
     * character at all, a raw line break included.
     */
    private static final Pattern ESCAPED = Pattern.compile("\\\\(.)", Pattern.DOTALL);

    /**
     * The key every install shares: relay message bodies are sealed with it, and so was the app's
     * storage before each install had a key of its own.
     */
    static final byte[] SHARED_KEY = "DEFAULT_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    private IJLCore ijlCore;
    /**
     * SHA-256 of the raw key, set by both constructors and used for both AES and HMAC.
     */
    private byte[] encryptionKey;
    /**
     * Set only by the IJLCore constructor; when true, decrypt tries the shared key after the
     * install key's tag fails to match. The byte[] constructor leaves it false, so that instance
     * opens only data sealed with its own key.
     */
    private boolean readsSharedKey;

    /**
     * The app's storage, sealed with the install's own key. It still reads what the shared key
     * sealed, and each save seals that again with the install's key.
     */
    public MailStorage(IJLCore ijlCore) {
        this.ijlCore = ijlCore;
        // Must run before loadInstallKey, because the key file lives in the mail folder and
        // Files.write does not create missing parent folders.
        initializeStorage();
        // New data is always sealed with the install key; the shared key is only ever tried when
        // reading.
        this.encryptionKey = deriveKey(loadInstallKey());
        this.readsSharedKey = true;
    }

    public MailStorage(byte[] key) {
        // The order here does not matter, since deriving the key touches no file.
        this.encryptionKey = deriveKey(key);
        initializeStorage();
    }

    private void initializeStorage() {
        // createDirectories does nothing when the folder already exists; if it fails, the failure
        // is only logged and later writes fail and log on their own.
        try {
            Files.createDirectories(Paths.get(getMailDir()));
            Files.createDirectories(Paths.get(getMessagesDir()));
        } catch (IOException e) {
            System.err.println("[MailStorage] Error creating directories: " + e.getMessage());
        }
    }

    private byte[] deriveKey(byte[] key) {
        try {
            // Hashing maps a key of any length to 32 bytes, e.g. a 5-byte key and a 100-byte key
            // both give a 32-byte AES-256 key.
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            return digest.digest(key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to derive key", e);
        }
    }

    /**
     * The install's own key: random, made on the first start and kept in the app's data folder.
     */
    private static synchronized byte[] loadInstallKey() {
        try {
            // The method is static and synchronized, so two instances starting at once inside one
            // process cannot each create and write a different key.
            Path path = Paths.get(getKeyFile());
            if (!Files.exists(path)) {
                // First start only: 32 random bytes, stored as Base64 text.
                byte[] key = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(key);
                Files.write(path, Base64.getEncoder().encode(key));
            }
            // The key is read back from the file in both cases, so the caller always gets what
            // disk holds; a file that is not valid Base64 makes the constructor throw.
            return Base64.getDecoder().decode(Files.readAllBytes(path));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load the storage key", e);
        }
    }

    private byte[] getKey() {
        // Both constructors set this field, so the shared-key digest below is returned only when
        // no key was ever derived.
        if (encryptionKey != null) {
            return encryptionKey;
        }
        return deriveKey(SHARED_KEY);
    }

    public String encrypt(String data) {
        // Null and empty both give "", and decrypt turns "" back into "", so an empty payload is
        // stored as an empty file and loads as an empty result.
        if (data == null || data.isEmpty()) return "";

        try {
            byte[] key = getKey();
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for every call makes the same text seal to different output each time.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(CIPHER);
            SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // PKCS5 padding rounds up to the next multiple of 16 and always adds at least one
            // byte, e.g. 20 bytes of text give 32 bytes and 32 bytes give 48.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // The tag is computed over the IV and the ciphertext together, so a changed IV is
            // caught as well.
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(MAC_ALGORITHM);
            SecretKeySpec macKey = new SecretKeySpec(key, MAC_ALGORITHM);
            mac.init(macKey);
            byte[] hmac = mac.doFinal(combined);

            // Layout is tag, IV, ciphertext; e.g. 20 bytes of text give 32 + 16 + 32 = 80 bytes,
            // which Base64 turns into 108 characters.
            byte[] result = new byte[hmac.length + combined.length];
            System.arraycopy(hmac, 0, result, 0, hmac.length);
            System.arraycopy(combined, 0, result, hmac.length, combined.length);

            return Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            // Null tells callers to skip the write, which leaves the previous file untouched.
            System.err.println("[MailStorage] Encryption failed: " + e.getMessage());
            return null;
        }
    }

    public String decrypt(String encryptedData) {
        if (encryptedData == null || encryptedData.isEmpty()) return "";

        try {
            byte[] key = getKey();
            byte[] decoded = Base64.getDecoder().decode(encryptedData);

            // At least one byte must follow the tag and IV; shorter input is refused before any
            // MAC work, and longer input that is still not whole blocks fails in doFinal and is
            // caught.
            if (decoded.length < IV_LENGTH + HMAC_LENGTH + 1) {
                System.err.println("[MailStorage] Encrypted data too short");
                return null;
            }

            // Slices in the same order encrypt wrote them: tag first, then IV and ciphertext.
            byte[] storedHmac = Arrays.copyOfRange(decoded, 0, HMAC_LENGTH);
            byte[] combined = Arrays.copyOfRange(decoded, HMAC_LENGTH, decoded.length);

            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(MAC_ALGORITHM);
            SecretKeySpec macKey = new SecretKeySpec(key, MAC_ALGORITHM);
            mac.init(macKey);
            byte[] expectedHmac = mac.doFinal(combined);
            // On a mismatch, an instance that reads shared-key data recomputes the tag with the
            // shared key; if that matches, key stays set to the shared key, so the cipher below
            // also opens the data with it.
            if (!Arrays.equals(storedHmac, expectedHmac) && readsSharedKey) {
                key = deriveKey(SHARED_KEY);
                mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
                expectedHmac = mac.doFinal(combined);
            }

            // The tag is checked before anything is decrypted, so altered bytes or data sealed
            // under another key never reach the cipher.
            if (!Arrays.equals(storedHmac, expectedHmac)) {
                System.err.println("[MailStorage] HMAC verification failed - data may be tampered");
                return null;
            }

            byte[] iv = Arrays.copyOfRange(combined, 0, IV_LENGTH);
            byte[] encrypted = Arrays.copyOfRange(combined, IV_LENGTH, combined.length);

            Cipher cipher = Cipher.getInstance(CIPHER);
            SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // A padding error here throws and is caught below, giving null.
            byte[] decrypted = cipher.doFinal(encrypted);

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[MailStorage] Decryption failed: " + e.getMessage());
            // Null means the data could not be read, which callers treat differently from the ""
            // returned for empty input.
            return null;
        }
    }

    // ==================== Account Persistence ====================

    public void saveAccounts(List<MailAccount> accounts) {
        try {
            // An empty list is written too, so removing the last account lasts
            if (accounts == null) {
                // Null leaves the file as it was, while an empty list still goes on to write an
                // empty file.
                System.err.println("[MailStorage] WARNING: saveAccounts called with no list - skipping write");
                return;
            }
            // Only backup if the file exists and has content
            Path accountsPath = Paths.get(getAccountsFile());
            // Each save overwrites the single .bak copy with the file as it stood before, so only
            // one earlier version is kept, and only for accounts.
            if (Files.exists(accountsPath) && Files.size(accountsPath) > 0) {
                Path backupPath = Paths.get(getAccountsFile() + ".bak");
                Files.copy(accountsPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            }
            
            // One newline-ended line per account; escape turns line breaks in the escaped fields
            // into the two characters backslash and n, so loading can split on raw line breaks.
            StringBuilder sb = new StringBuilder();
            for (MailAccount account : accounts) {
                sb.append(accountToLine(account)).append("\n");
            }
            // The whole list is sealed as one blob; if encryption fails nothing is written and the
            // old file stays in place.
            String encrypted = encrypt(sb.toString());
            if (encrypted != null) {
                // Recreates the folder in case it was removed after the constructor ran.
                Files.createDirectories(Paths.get(getAccountsFile()).getParent());
                Files.write(Paths.get(getAccountsFile()), encrypted.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error saving accounts: " + e.getMessage());
        }
    }

    public List<MailAccount> loadAccounts() {
        List<MailAccount> accounts = new ArrayList<>();
        try {
            Path path = Paths.get(getAccountsFile());
            // No file means no accounts, the same as a first start.
            if (!Files.exists(path)) return accounts;

            String encrypted = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String decrypted = decrypt(encrypted);
            // A file that cannot be read gives an empty list, which callers cannot tell apart from
            // having no accounts.
            if (decrypted == null || decrypted.isEmpty()) {
                return accounts;
            }

            String[] lines = decrypted.split("\n");
            for (String line : lines) {
                // Lines are parsed one at a time, so a line that fails to parse loses only that
                // account.
                if (line.trim().isEmpty()) continue;
                MailAccount account = accountFromLine(line);
                if (account != null) {
                    accounts.add(account);
                }
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error loading accounts: " + e.getMessage());
        }
        return accounts;
    }

    private String accountToLine(MailAccount account) {
        // Position is the format: accountFromLine reads these 17 fields by index, so a change here
        // needs the same change there. escape turns null into "", so null strings come back as
        // empty strings.
        return String.join("|",
                account.getAccountId(),
                escape(account.getAccountName()),
                escape(account.getEmailAddress()),
                account.getAccountType().name(),
                escape(account.getImapHost()),
                String.valueOf(account.getImapPort()),
                String.valueOf(account.isImapSsl()),
                escape(account.getImapUsername()),
                escape(account.getImapPasswordEncrypted()),
                escape(account.getSmtpHost()),
                String.valueOf(account.getSmtpPort()),
                String.valueOf(account.isSmtpSsl()),
                String.valueOf(account.isSmtpStartTls()),
                escape(account.getSmtpUsername()),
                escape(account.getSmtpPasswordEncrypted()),
                String.valueOf(account.isDefault()),
                String.valueOf(account.isEnabled())
        );
    }

    private MailAccount accountFromLine(String line) {
        try {
            // splitFields keeps escaped separators inside their field; each field is unescaped
            // only after the line has been split.
            String[] parts = splitFields(line);
            // Lines with 16 fields are still read; anything shorter is dropped.
            if (parts.length < 16) return null;

            MailAccount account = new MailAccount();
            account.setAccountId(parts[0]);
            account.setAccountName(unescape(parts[1]));
            account.setEmailAddress(unescape(parts[2]));
            // valueOf pairs with name() in accountToLine; an unknown name throws and the line is
            // dropped.
            account.setAccountType(MailAccount.AccountType.valueOf(parts[3]));
            account.setImapHost(unescape(parts[4]));
            account.setImapPort(Integer.parseInt(parts[5]));
            account.setImapSsl(Boolean.parseBoolean(parts[6]));
            account.setImapUsername(unescape(parts[7]));
            account.setImapPasswordEncrypted(unescape(parts[8]));
            account.setSmtpHost(unescape(parts[9]));
            account.setSmtpPort(Integer.parseInt(parts[10]));

            // With 17 fields, index 11 is smtpSsl. A 16-field line has no smtpSsl, so index 11 is
            // StartTls and every later field sits one place earlier, e.g. isDefault at 14 rather
            // than 15; smtpSsl then keeps the MailAccount default.
            if (parts.length >= 17) {
                account.setSmtpSsl(Boolean.parseBoolean(parts[11]));
                account.setSmtpStartTls(Boolean.parseBoolean(parts[12]));
                account.setSmtpUsername(unescape(parts[13]));
                account.setSmtpPasswordEncrypted(unescape(parts[14]));
                account.setDefault(Boolean.parseBoolean(parts[15]));
                account.setEnabled(Boolean.parseBoolean(parts[16]));
            } else {
                account.setSmtpStartTls(Boolean.parseBoolean(parts[11]));
                account.setSmtpUsername(unescape(parts[12]));
                account.setSmtpPasswordEncrypted(unescape(parts[13]));
                account.setDefault(Boolean.parseBoolean(parts[14]));
                account.setEnabled(Boolean.parseBoolean(parts[15]));
            }

            return account;
        } catch (Exception e) {
            // A bad port number or unknown type name ends up here, and the null makes loadAccounts
            // skip the line.
            System.err.println("[MailStorage] Error parsing account: " + e.getMessage());
            return null;
        }
    }

    // ==================== Filter Persistence ====================

    public void saveFilters(List<MailFilter> filters) {
        try {
            // An empty list is written too, so removing the last filter lasts
            if (filters == null) {
                // Null leaves the file as it was; an empty list writes an empty file.
                System.err.println("[MailStorage] WARNING: saveFilters called with no list - skipping write");
                return;
            }
            
            StringBuilder sb = new StringBuilder();
            for (MailFilter filter : filters) {
                // Each block ends with a separator line; values are escaped so they hold no raw
                // line break, and so none of them can form the separator line.
                sb.append(filterToJson(filter)).append("\n===FILTER===\n");
            }
            String encrypted = encrypt(sb.toString());
            if (encrypted != null) {
                Files.createDirectories(Paths.get(getFiltersFile()).getParent());
                Files.write(Paths.get(getFiltersFile()), encrypted.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error saving filters: " + e.getMessage());
        }
    }

    public List<MailFilter> loadFilters() {
        List<MailFilter> filters = new ArrayList<>();
        try {
            Path path = Paths.get(getFiltersFile());
            if (!Files.exists(path)) return filters;

            String encrypted = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String decrypted = decrypt(encrypted);
            if (decrypted == null || decrypted.isEmpty()) {
                return filters;
            }

            // split drops the empty piece after the last separator, and any blank piece is skipped
            // anyway.
            String[] parts = decrypted.split("\n===FILTER===\n");
            for (String part : parts) {
                if (part.trim().isEmpty()) continue;
                MailFilter filter = filterFromJson(part);
                if (filter != null) {
                    filters.add(filter);
                }
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error loading filters: " + e.getMessage());
        }
        return filters;
    }

    private String filterToJson(MailFilter filter) {
        // Each condition and action is written on a line of its own that starts with an opening
        // brace, which is what filterFromJson looks for. escape also puts a backslash before a
        // pipe, and unescape removes it again on load.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"id\": \"").append(escape(filter.getFilterId())).append("\",\n");
        sb.append("  \"name\": \"").append(escape(filter.getName())).append("\",\n");
        sb.append("  \"description\": \"").append(escape(filter.getDescription())).append("\",\n");
        sb.append("  \"enabled\": ").append(filter.isEnabled()).append(",\n");
        sb.append("  \"matchAll\": ").append(filter.isMatchAllConditions()).append(",\n");
        sb.append("  \"priority\": ").append(filter.getPriority()).append(",\n");
        sb.append("  \"stopProcessing\": ").append(filter.isStopProcessing()).append(",\n");
        sb.append("  \"conditions\": [\n");
        for (int i = 0; i < filter.getConditions().size(); i++) {
            MailFilter.Condition c = filter.getConditions().get(i);
            // Enum names are written unescaped and read back with valueOf.
            sb.append("    {\"field\": \"").append(c.getField().name())
              .append("\", \"op\": \"").append(c.getOperator().name())
              .append("\", \"value\": \"").append(escape(c.getValue())).append("\"}");
            // Commas go only between items, never after the last one.
            if (i < filter.getConditions().size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("  ],\n");
        sb.append("  \"actions\": [\n");
        for (int i = 0; i < filter.getActions().size(); i++) {
            MailFilter.Action a = filter.getActions().get(i);
            sb.append("    {\"type\": \"").append(a.getType().name())
              .append("\", \"value\": \"").append(escape(a.getValue())).append("\"}");
            if (i < filter.getActions().size() - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("  ]\n");
        sb.append("}");
        return sb.toString();
    }

    private MailFilter filterFromJson(String json) {
        // Created before the try, so a parse error part way through still returns the filter with
        // the fields set up to that point, never null.
        MailFilter filter = new MailFilter();
        try {
            // Each key is looked up at its first occurrence in the block; the top-level keys come
            // before both arrays, so they are not confused with the keys inside the arrays.
            filter.setFilterId(extractJsonString(json, "id"));
            filter.setName(extractJsonString(json, "name"));
            filter.setDescription(extractJsonString(json, "description"));
            filter.setEnabled(extractJsonBoolean(json, "enabled"));
            filter.setMatchAllConditions(extractJsonBoolean(json, "matchAll"));
            filter.setPriority(extractJsonInt(json, "priority"));
            filter.setStopProcessing(extractJsonBoolean(json, "stopProcessing"));
            // Conditions are read from the text between the conditions key and the actions key,
            // one condition per line that starts with a brace; if either key is missing, substring
            // throws and the catch below ends the parse.
            for (String line : json.substring(json.indexOf("\"conditions\""), json.indexOf("\"actions\"")).split("\n")) {
                if (line.trim().startsWith("{")) {
                    filter.getConditions().add(new MailFilter.Condition(MailFilter.Field.valueOf(extractJsonString(line, "field")),
                            MailFilter.Operator.valueOf(extractJsonString(line, "op")), extractJsonString(line, "value")));
                }
            }
            // Actions run from the actions key to the end of the block.
            for (String line : json.substring(json.indexOf("\"actions\"")).split("\n")) {
                if (line.trim().startsWith("{")) {
                    filter.getActions().add(new MailFilter.Action(MailFilter.ActionType.valueOf(extractJsonString(line, "type")),
                            extractJsonString(line, "value")));
                }
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error parsing filter: " + e.getMessage());
        }
        return filter;
    }

    // ==================== Message Persistence ====================

    public void saveMessage(MailMessage message) {
        try {
            // messageFile throws for ids that resolve outside the messages folder; that is caught
            // below, so nothing is written. An existing file for the same id is overwritten.
            Path file = messageFile(message.getMessageId());
            String data = messageToString(message);
            String encrypted = encrypt(data);
            if (encrypted != null) {
                // No folder is created here; this relies on initializeStorage having made the
                // messages folder.
                Files.write(file, encrypted.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error saving message: " + e.getMessage());
        }
    }

    public MailMessage loadMessage(String messageId) {
        try {
            Path path = messageFile(messageId);
            // A missing file and an unreadable one both give null.
            if (!Files.exists(path)) return null;

            String encrypted = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String decrypted = decrypt(encrypted);
            if (decrypted != null) {
                return messageFromString(decrypted);
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error loading message: " + e.getMessage());
        }
        return null;
    }

    public void deleteMessage(String messageId) {
        try {
            // A missing file is not an error here.
            Files.deleteIfExists(messageFile(messageId));
        } catch (Exception e) {
            System.err.println("[MailStorage] Error deleting message: " + e.getMessage());
        }
    }

    private Path messageFile(String messageId) throws IOException {
        // normalize resolves dot segments first, e.g. the id "../accounts" gives
        // messages/../accounts.enc, which becomes mail/accounts.enc; that is not under base, so it
        // is refused. An absolute id also resolves outside base and is refused.
        Path base = Paths.get(getMessagesDir()).toAbsolutePath().normalize();
        Path file = base.resolve(messageId + ".enc").normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IOException("Invalid message id: " + messageId);
        }
        return file;
    }

    public List<String> listMessageIds() {
        List<String> ids = new ArrayList<>();
        try {
            Path dir = Paths.get(getMessagesDir());
            if (!Files.exists(dir)) return ids;

            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                // Ids are file names without the four-character ".enc", e.g. "abc.enc" gives
                // "abc"; Files.list gives no set order.
                files.filter(p -> p.toString().endsWith(".enc"))
                        .forEach(p -> {
                            String name = p.getFileName().toString();
                            ids.add(name.substring(0, name.length() - 4));
                        });
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error listing messages: " + e.getMessage());
        }
        return ids;
    }

    private String messageToString(MailMessage msg) {
        StringBuilder sb = new StringBuilder();
        // The version line is written but messageFromString has no branch for it, so it is ignored
        // on load.
        sb.append("MESSAGE_VERSION:1\n");
        // Id, account and folder are written unescaped; the other text fields go through escape.
        sb.append("ID:").append(msg.getMessageId()).append("\n");
        sb.append("ACCOUNT:").append(msg.getAccountId()).append("\n");
        sb.append("FOLDER:").append(msg.getFolderId()).append("\n");
        sb.append("SUBJECT:").append(escape(msg.getSubject())).append("\n");
        sb.append("FROM:").append(escape(msg.getFrom())).append("\n");
        sb.append("FROM_EMAIL:").append(escape(msg.getFromEmail())).append("\n");
        // Recipients are joined with a semicolon; loading splits on it and drops empty entries.
        sb.append("TO:").append(escape(String.join(";", msg.getTo()))).append("\n");
        // Optional fields are written only when set, so on load they keep MailMessage's defaults.
        if (msg.getCc() != null && !msg.getCc().isEmpty()) {
            sb.append("CC:").append(escape(String.join(";", msg.getCc()))).append("\n");
        }
        if (msg.getReplyTo() != null && !msg.getReplyTo().isEmpty()) {
            sb.append("REPLYTO:").append(escape(msg.getReplyTo())).append("\n");
        }
        // A null date is stored as 0, and loading turns that into Date(0) rather than null.
        sb.append("SENT:").append(msg.getSentDate() != null ? msg.getSentDate().getTime() : 0).append("\n");
        sb.append("RECEIVED:").append(msg.getReceivedDate() != null ? msg.getReceivedDate().getTime() : 0).append("\n");
        sb.append("READ:").append(msg.isRead()).append("\n");
        sb.append("FLAGGED:").append(msg.isFlagged()).append("\n");
        sb.append("DELETED:").append(msg.isDeleted()).append("\n");
        sb.append("DRAFT:").append(msg.isDraft()).append("\n");
        sb.append("ENCRYPTED:").append(msg.isEncrypted()).append("\n");
        sb.append("HTML_FLAG:").append(msg.isHtml()).append("\n");
        sb.append("SPAM:").append(msg.isSpam()).append("\n");
        sb.append("REPLIED:").append(msg.isReplied()).append("\n");
        sb.append("FORWARDED:").append(msg.isForwarded()).append("\n");
        sb.append("PRIORITY:").append(msg.getPriority()).append("\n");
        if (msg.getServerMessageId() != null && !msg.getServerMessageId().isEmpty()) {
            sb.append("SERVER_MSGID:").append(escape(msg.getServerMessageId())).append("\n");
        }
        if (msg.getInReplyTo() != null && !msg.getInReplyTo().isEmpty()) {
            sb.append("INREPLYTO:").append(escape(msg.getInReplyTo())).append("\n");
        }
        if (msg.getThreadId() != null && !msg.getThreadId().isEmpty()) {
            sb.append("THREADID:").append(escape(msg.getThreadId())).append("\n");
        }
        // The body is written raw between marker lines; the reader ends it at the first line equal
        // to BODY_END.
        sb.append("BODY_START\n");
        // A newline is always added after the body, and loading trims the body, so leading and
        // trailing whitespace do not survive a round trip.
        sb.append(msg.getBodyText() != null ? msg.getBodyText() : "").append("\n");
        sb.append("BODY_END\n");
        if (msg.getBodyHtml() != null) {
            sb.append("HTML_START\n");
            sb.append(msg.getBodyHtml()).append("\n");
            sb.append("HTML_END\n");
        }
        if (msg.getAttachments() != null && !msg.getAttachments().isEmpty()) {
            sb.append("ATTACHMENTS_START\n");
            for (MailAttachment att : msg.getAttachments()) {
                sb.append("ATTACHMENT{\n");
                sb.append("FILENAME:").append(escape(att.getFilename())).append("\n");
                sb.append("CONTENTTYPE:").append(escape(att.getContentType())).append("\n");
                sb.append("SIZE:").append(att.getSize()).append("\n");
                sb.append("CONTENTID:").append(att.getContentId() != null ? escape(att.getContentId()) : "").append("\n");
                sb.append("INLINE:").append(att.isInline()).append("\n");
                if (att.getData() != null && att.getData().length > 0) {
                    // The basic Base64 encoder emits no line breaks, so all the data stays on a
                    // single DATA line; null or empty data is left out.
                    sb.append("DATA:").append(Base64.getEncoder().encodeToString(att.getData())).append("\n");
                }
                sb.append("}ATTACHMENT\n");
            }
            sb.append("ATTACHMENTS_END\n");
        }
        return sb.toString();
    }

    private MailMessage messageFromString(String data) {
        MailMessage msg = new MailMessage();
        // Runs as a small state machine: exact marker lines switch the section, and every other
        // line is read by the rules of the current section. Marker lines are checked first, so a
        // marker is never taken as content.
        String[] lines = data.split("\n");
        String section = "header";
        StringBuilder bodyText = new StringBuilder();
        StringBuilder bodyHtml = new StringBuilder();
        MailAttachment currentAttachment = null;

        for (String line : lines) {
            if (line.equals("BODY_START")) {
                section = "body";
            } else if (line.equals("BODY_END")) {
                section = "header";
                // Body text is set only when BODY_END is seen, so text cut off before that marker
                // is never set.
                msg.setBodyText(bodyText.toString().trim());
            } else if (line.equals("HTML_START")) {
                section = "html";
            } else if (line.equals("HTML_END")) {
                section = "header";
                msg.setBodyHtml(bodyHtml.toString().trim());
            } else if (line.equals("ATTACHMENTS_START")) {
                section = "attachments";
            } else if (line.equals("ATTACHMENTS_END")) {
                section = "header";
            } else if (line.equals("ATTACHMENT{")) {
                // An attachment is added to the message only at its closing line, so one without a
                // closing line is lost.
                currentAttachment = new MailAttachment();
                section = "attachment";
            } else if (line.equals("}ATTACHMENT")) {
                if (currentAttachment != null) {
                    msg.addAttachment(currentAttachment);
                }
                currentAttachment = null;
                section = "attachments";
            } else if (section.equals("body")) {
                bodyText.append(line).append("\n");
            } else if (section.equals("html")) {
                bodyHtml.append(line).append("\n");
            } else if (section.equals("attachment")) {
                if (currentAttachment != null) {
                    if (line.startsWith("FILENAME:")) {
                        // Each substring offset is the length of its prefix, e.g. "FILENAME:" is 9
                        // characters and "CONTENTTYPE:" is 12.
                        currentAttachment.setFilename(unescape(line.substring(9)));
                    } else if (line.startsWith("CONTENTTYPE:")) {
                        currentAttachment.setContentType(unescape(line.substring(12)));
                    } else if (line.startsWith("SIZE:")) {
                        try {
                            // A bad number leaves the size at its default without a log entry.
                            currentAttachment.setSize(Long.parseLong(line.substring(5).trim()));
                        } catch (Exception e) {
                        }
                    } else if (line.startsWith("CONTENTID:")) {
                        String cid = unescape(line.substring(10));
                        // An empty content id means none, which mirrors the "" written for null.
                        if (!cid.isEmpty()) currentAttachment.setContentId(cid);
                    } else if (line.startsWith("INLINE:")) {
                        currentAttachment.setInline(Boolean.parseBoolean(line.substring(7).trim()));
                    } else if (line.startsWith("DATA:")) {
                        try {
                            byte[] attData = Base64.getDecoder().decode(line.substring(5));
                            currentAttachment.setData(attData);
                        } catch (Exception e) {
                            System.err.println("[MailStorage] Error decoding attachment data: " + e.getMessage());
                        }
                    }
                }
            } else if (section.equals("header")) {
                // Keys the reader does not know, such as the version line, fall through and are
                // ignored. FROM: never matches a FROM_EMAIL line, because that line has an
                // underscore where FROM: has its colon.
                if (line.startsWith("ID:")) {
                    msg.setMessageId(line.substring(3));
                } else if (line.startsWith("ACCOUNT:")) {
                    msg.setAccountId(line.substring(8));
                } else if (line.startsWith("FOLDER:")) {
                    msg.setFolderId(line.substring(7));
                } else if (line.startsWith("SUBJECT:")) {
                    msg.setSubject(unescape(line.substring(8)));
                } else if (line.startsWith("FROM:")) {
                    msg.setFrom(unescape(line.substring(5)));
                } else if (line.startsWith("FROM_EMAIL:")) {
                    msg.setFromEmail(unescape(line.substring(11)));
                } else if (line.startsWith("TO:")) {
                    // A TO: line with nothing after it adds no recipient, because empty entries
                    // are skipped.
                    String[] tos = unescape(line.substring(3)).split(";");
                    for (String to : tos) {
                        if (!to.isEmpty()) msg.addToRecipient(to);
                    }
                } else if (line.startsWith("CC:")) {
                    String[] ccs = unescape(line.substring(3)).split(";");
                    for (String cc : ccs) {
                        if (!cc.isEmpty()) msg.addCcRecipient(cc);
                    }
                } else if (line.startsWith("REPLYTO:")) {
                    String replyTo = unescape(line.substring(8));
                    if (!replyTo.isEmpty()) msg.setReplyTo(replyTo);
                } else if (line.startsWith("SENT:")) {
                    try {
                        // The stored value is milliseconds since the epoch; a bad number leaves
                        // the date unset.
                        msg.setSentDate(new Date(Long.parseLong(line.substring(5))));
                    } catch (Exception e) {
                    }
                } else if (line.startsWith("RECEIVED:")) {
                    try {
                        msg.setReceivedDate(new Date(Long.parseLong(line.substring(9))));
                    } catch (Exception e) {
                    }
                } else if (line.startsWith("READ:")) {
                    // parseBoolean gives true only for "true" in any case, so every other value
                    // reads as false.
                    msg.setRead(Boolean.parseBoolean(line.substring(5)));
                } else if (line.startsWith("FLAGGED:")) {
                    msg.setFlagged(Boolean.parseBoolean(line.substring(8)));
                } else if (line.startsWith("DELETED:")) {
                    msg.setDeleted(Boolean.parseBoolean(line.substring(8)));
                } else if (line.startsWith("DRAFT:")) {
                    msg.setDraft(Boolean.parseBoolean(line.substring(6)));
                } else if (line.startsWith("ENCRYPTED:")) {
                    msg.setEncrypted(Boolean.parseBoolean(line.substring(10)));
                } else if (line.startsWith("HTML_FLAG:")) {
                    msg.setHtml(Boolean.parseBoolean(line.substring(10)));
                } else if (line.startsWith("SPAM:")) {
                    msg.setSpam(Boolean.parseBoolean(line.substring(5)));
                } else if (line.startsWith("REPLIED:")) {
                    msg.setReplied(Boolean.parseBoolean(line.substring(8)));
                } else if (line.startsWith("FORWARDED:")) {
                    msg.setForwarded(Boolean.parseBoolean(line.substring(10)));
                } else if (line.startsWith("PRIORITY:")) {
                    try {
                        msg.setPriority(Integer.parseInt(line.substring(9).trim()));
                    } catch (Exception e) {
                    }
                } else if (line.startsWith("SERVER_MSGID:")) {
                    msg.setServerMessageId(unescape(line.substring(13)));
                } else if (line.startsWith("INREPLYTO:")) {
                    msg.setInReplyTo(unescape(line.substring(10)));
                } else if (line.startsWith("THREADID:")) {
                    msg.setThreadId(unescape(line.substring(9)));
                }
            }
        }

        return msg;
    }

    // ==================== Folder Persistence ====================

    public void saveFolders(List<MailFolder> folders) {
        try {
            // Skip write if folders list is empty - prevents accidental data loss
            if (folders == null || folders.isEmpty()) {
                System.err.println("[MailStorage] WARNING: saveFolders called with empty list - skipping write to prevent data loss");
                return;
            }
            
            // Same line format as accounts; a null list and an empty list both return above
            // without writing.
            StringBuilder sb = new StringBuilder();
            for (MailFolder folder : folders) {
                sb.append(folderToLine(folder)).append("\n");
            }
            String encrypted = encrypt(sb.toString());
            if (encrypted != null) {
                Files.createDirectories(Paths.get(getFoldersFile()).getParent());
                Files.write(Paths.get(getFoldersFile()), encrypted.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error saving folders: " + e.getMessage());
        }
    }

    public List<MailFolder> loadFolders() {
        List<MailFolder> folders = new ArrayList<>();
        try {
            Path path = Paths.get(getFoldersFile());
            if (!Files.exists(path)) return folders;

            String encrypted = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String decrypted = decrypt(encrypted);
            // Empty decrypted text splits into a single blank line, which is skipped, so the
            // result is an empty list.
            if (decrypted == null) return folders;

            String[] lines = decrypted.split("\n");
            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                MailFolder folder = folderFromLine(line);
                if (folder != null) {
                    folders.add(folder);
                }
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error loading folders: " + e.getMessage());
        }
        return folders;
    }

    private String folderToLine(MailFolder folder) {
        // Seven fields read back by position in folderFromLine; a null account id is stored as an
        // empty field and restored as unset.
        return String.join("|",
                folder.getFolderId(),
                escape(folder.getName()),
                escape(folder.getDisplayName()),
                folder.getFolderType().name(),
                folder.getAccountId() != null ? folder.getAccountId() : "",
                String.valueOf(folder.getMessageCount()),
                String.valueOf(folder.getUnreadCount())
        );
    }

    private MailFolder folderFromLine(String line) {
        try {
            String[] parts = splitFields(line);
            // Fewer than 7 fields is refused; splitFields keeps a trailing empty field, so an
            // empty account id still counts.
            if (parts.length < 7) return null;

            MailFolder folder = new MailFolder();
            folder.setFolderId(parts[0]);
            folder.setName(unescape(parts[1]));
            folder.setDisplayName(unescape(parts[2]));
            folder.setFolderType(MailFolder.FolderType.valueOf(parts[3]));
            if (!parts[4].isEmpty()) {
                folder.setAccountId(parts[4]);
            }
            folder.setMessageCount(Integer.parseInt(parts[5]));
            folder.setUnreadCount(Integer.parseInt(parts[6]));

            return folder;
        } catch (Exception e) {
            // Any parse error drops this folder without a log entry, unlike accounts.
            return null;
        }
    }

    // ==================== Cascade Queue Persistence ====================

    public void saveCascadeQueue(List<CascadeEmail> queue) {
        try {
            // An empty queue is written too, so dropped cascades stay dropped
            if (queue == null) {
                // Null leaves the file as it was.
                System.err.println("[MailStorage] WARNING: saveCascadeQueue called with no list - skipping write");
                return;
            }
            
            StringBuilder sb = new StringBuilder();
            for (CascadeEmail email : queue) {
                sb.append(cascadeToLine(email)).append("\n");
            }
            String encrypted = encrypt(sb.toString());
            if (encrypted != null) {
                Files.createDirectories(Paths.get(getCascadeFile()).getParent());
                Files.write(Paths.get(getCascadeFile()), encrypted.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error saving cascade queue: " + e.getMessage());
        }
    }

    public List<CascadeEmail> loadCascadeQueue() {
        List<CascadeEmail> queue = new ArrayList<>();
        try {
            Path path = Paths.get(getCascadeFile());
            if (!Files.exists(path)) return queue;

            String encrypted = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String decrypted = decrypt(encrypted);
            if (decrypted == null) return queue;

            String[] lines = decrypted.split("\n");
            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                CascadeEmail email = cascadeFromLine(line);
                if (email != null) {
                    queue.add(email);
                }
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error loading cascade queue: " + e.getMessage());
        }
        return queue;
    }

    private String cascadeToLine(CascadeEmail email) {
        // Status is stored as its ordinal, so changing the order of CascadeStatus constants
        // changes what stored numbers mean. The html flag is written last as a ninth field.
        return String.join("|",
                email.getId(),
                email.getAccountId(),
                escape(String.join(";", email.getRecipients())),
                escape(email.getSubject()),
                escape(email.getBody()),
                String.valueOf(email.getScheduledTime()),
                String.valueOf(email.getDelaySeconds()),
                String.valueOf(email.getStatus().ordinal()),
                String.valueOf(email.isHtml())
        );
    }

    private CascadeEmail cascadeFromLine(String line) {
        try {
            String[] parts = splitFields(line);
            // Eight fields are enough; the ninth, html, is read only when present and otherwise
            // keeps the CascadeEmail default.
            if (parts.length < 8) return null;

            CascadeEmail email = new CascadeEmail();
            email.setId(parts[0]);
            email.setAccountId(parts[1]);
            // Recipients are joined with a semicolon when saved; empty entries are dropped here.
            String[] recipients = unescape(parts[2]).split(";");
            for (String r : recipients) {
                if (!r.isEmpty()) email.addRecipient(r);
            }
            email.setSubject(unescape(parts[3]));
            email.setBody(unescape(parts[4]));
            email.setScheduledTime(Long.parseLong(parts[5]));
            email.setDelaySeconds(Integer.parseInt(parts[6]));
            // An ordinal outside the enum's range throws, and the line is dropped.
            email.setStatus(CascadeEmail.CascadeStatus.values()[Integer.parseInt(parts[7])]);
            if (parts.length > 8) email.setHtml(Boolean.parseBoolean(parts[8]));

            return email;
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== Utilities ====================

    private String escape(String s) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again, e.g. a|b\c becomes a\|b\\c.
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("|", "\\|")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private String unescape(String s) {
        // Reverses escape: e.g. a\|b\\c becomes a|b\c. The letters n and r become a line feed and
        // a carriage return, and any other escaped character stands for itself; quoteReplacement
        // is needed because replaceAll treats a dollar sign or backslash in its replacement as
        // special.
        if (s == null) return "";
        // One pass, so an escaped backslash is never read as the start of another escape
        return ESCAPED.matcher(s).replaceAll(m -> m.group(1).equals("r") ? "\r"
                : m.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(m.group(1)));
    }

    /** Splits a stored line at each separator, leaving escaped ones in their field. */
    private String[] splitFields(String line) {
        // Unlike String.split, empty fields are kept, including a trailing one: "a|" gives "a" and
        // "", and an empty line gives one empty field. e.g. a\|b|c gives a\|b and c.
        List<String> fields = new ArrayList<>();
        int start = 0;
        int end;
        do {
            end = indexOfBare(line, '|', start);
            fields.add(line.substring(start, end));
            start = end + 1;
        } while (end < line.length());
        return fields.toArray(new String[0]);
    }

    /** The first c from index from on that escape() left bare, or the length of s when there is none. */
    private int indexOfBare(String s, char c, int from) {
        int i = from;
        while (i < s.length() && s.charAt(i) != c) {
            // Stepping two places past a backslash skips the escaped character, so an escaped
            // separator never counts.
            i += s.charAt(i) == '\\' ? 2 : 1;
        }
        // A lone backslash at the very end can push i one past the end; min brings it back to the
        // length, which means not found.
        return Math.min(i, s.length());
    }

    private String extractJsonString(String json, String key) {
        try {
            // Matches the first occurrence of the quoted key anywhere in the text.
            int start = json.indexOf("\"" + key + "\"");
            if (start < 0) return "";
            int valueStart = json.indexOf(":", start) + 1;
            while (valueStart < json.length() && json.charAt(valueStart) == ' ') {
                valueStart++;
            }
            // Steps past the opening quote of the value.
            if (json.startsWith("\"", valueStart)) valueStart++;
            // indexOfBare finds the closing quote while skipping escaped quotes inside the value.
            int end = indexOfBare(json, '"', valueStart);
            // With no closing quote the value counts as missing.
            if (end >= json.length()) return "";
            return unescape(json.substring(valueStart, end));
        } catch (Exception e) {
            return "";
        }
    }

    private boolean extractJsonBoolean(String json, String key) {
        try {
            int start = json.indexOf("\"" + key + "\"");
            if (start < 0) return false;
            int valueStart = json.indexOf(":", start) + 1;
            while (valueStart < json.length() && json.charAt(valueStart) == ' ') {
                valueStart++;
            }
            // True only when the text right after the colon starts with "true"; a missing key or
            // anything else gives false.
            return json.substring(valueStart).startsWith("true");
        } catch (Exception e) {
            return false;
        }
    }

    private int extractJsonInt(String json, String key) {
        try {
            int start = json.indexOf("\"" + key + "\"");
            if (start < 0) return 0;
            int valueStart = json.indexOf(":", start) + 1;
            while (valueStart < json.length() && json.charAt(valueStart) == ' ') {
                valueStart++;
            }
            int end = valueStart;
            // Reads the run of digits and minus signs, e.g. "priority": -5, gives -5; an empty
            // run, a stray minus or a number too large for int makes parseInt throw, which gives
            // 0.
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
                end++;
            }
            return Integer.parseInt(json.substring(valueStart, end));
        } catch (Exception e) {
            return 0;
        }
    }

    public void saveDeletedIds(Set<String> deletedIds) {
        try {
            StringBuilder sb = new StringBuilder();
            // One id per line, written unescaped; an empty set seals to "" and writes an empty
            // file.
            for (String id : deletedIds) {
                sb.append(id).append("\n");
            }
            String encrypted = encrypt(sb.toString());
            if (encrypted != null) {
                // No folder is created here; this relies on the constructor having made the mail
                // folder.
                Files.write(Paths.get(getDeletedFile()), encrypted.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error saving deleted IDs: " + e.getMessage());
        }
    }

    public Set<String> loadDeletedIds() {
        Set<String> ids = new HashSet<>();
        try {
            Path path = Paths.get(getDeletedFile());
            if (!Files.exists(path)) return ids;

            String encrypted = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            String decrypted = decrypt(encrypted);
            if (decrypted != null) {
                for (String line : decrypted.split("\n")) {
                    // Lines are trimmed and blank ones skipped; the HashSet drops duplicate ids.
                    line = line.trim();
                    if (!line.isEmpty()) {
                        ids.add(line);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[MailStorage] Error loading deleted IDs: " + e.getMessage());
        }
        return ids;
    }
}
