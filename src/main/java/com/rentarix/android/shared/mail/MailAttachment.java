/*
 * Carries an attachment's metadata and bytes. The size is derived from the data whenever setData
 * runs, though setSize can also set it on its own. The no-argument constructor leaves every field
 * unset for a loader to fill.
 */
package com.rentarix.android.shared.mail;

/**
 * A file attached to a message, or an inline image referenced by its Content-ID.
 */
public class MailAttachment {

    private String filename;
    private String contentType;
    private long size;
    private String contentId;
    private boolean inline;
    private byte[] data;

    /** For loading from storage: every field is set afterwards. */
    public MailAttachment() {}

    /**
     * Goes through setData so that the size matches the array from the start; a 2048-byte array
     * gives a size of 2048.
     */
    public MailAttachment(String filename, String contentType, byte[] data) {
        this.filename = filename;
        this.contentType = contentType;
        setData(data);
    }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    public String getContentId() { return contentId; }
    public void setContentId(String contentId) { this.contentId = contentId; }

    public boolean isInline() { return inline; }
    public void setInline(boolean inline) { this.inline = inline; }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() { return data; }

    /** The size follows the data. */
    public void setData(byte[] data) {
        this.data = data;
        // Null data gives a size of 0 instead of throwing.
        this.size = data != null ? data.length : 0;
    }
}
