/*
 * Tracks a cascade as a small state machine. The recipients list works as a queue whose head is
 * the next address. isReadyForNext allows a send only while the status is PENDING and
 * scheduledTime has passed. markSent removes the head and then either reschedules the cascade
 * delaySeconds later or completes it. The caller drives the loop by reading getNextRecipient,
 * sending, and then calling markSent or markFailed. pause, resume and cancel change the status,
 * and setStatus stamps completedTime.
 */
package com.rentarix.android.shared.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One message mailed to its recipients one at a time, delaySeconds apart. The recipient list
 * holds only those still to send, so a restart resumes where the cascade stopped.
 */
public class CascadeEmail {

    public enum CascadeStatus { PENDING, SENDING, PAUSED, COMPLETED, CANCELLED, FAILED }

    private String id = UUID.randomUUID().toString();
    private String accountId;
    private final List<String> recipients = new ArrayList<>();
    private String subject;
    private String body;
    private boolean html;
    /**
     * Starts at the creation time, so a new cascade is ready at once.
     */
    private long scheduledTime = System.currentTimeMillis();
    private int delaySeconds;
    private CascadeStatus status = CascadeStatus.PENDING;
    private long completedTime;
    private String failureReason;

    /**
     * Returns null once no recipients remain.
     */
    public String getNextRecipient() {
        return recipients.isEmpty() ? null : recipients.get(0);
    }

    public boolean isReadyForNext() {
        return status == CascadeStatus.PENDING && !recipients.isEmpty()
            && System.currentTimeMillis() >= scheduledTime;
    }

    /**
     * Drops the recipient just sent and schedules the next one, or completes the cascade.
     */
    public void markSent() {
        if (!recipients.isEmpty()) {
            recipients.remove(0);
        }
        if (recipients.isEmpty()) {
            setStatus(CascadeStatus.COMPLETED);
        } else {
            // With delaySeconds 30, the next recipient becomes ready 30000 ms after this call. The
            // long multiplier keeps large delays from overflowing int.
            scheduledTime = System.currentTimeMillis() + delaySeconds * 1000L;
            // The status goes back to PENDING so that isReadyForNext can pick the cascade up again
            // once scheduledTime has passed.
            setStatus(CascadeStatus.PENDING);
        }
    }

    public void markFailed(String reason) {
        failureReason = reason;
        setStatus(CascadeStatus.FAILED);
    }

    public void pause() {
        // Only an active cascade can be paused; a finished or already paused one keeps its status.
        if (status == CascadeStatus.PENDING || status == CascadeStatus.SENDING) {
            setStatus(CascadeStatus.PAUSED);
        }
    }

    public void resume() {
        if (status == CascadeStatus.PAUSED) {
            setStatus(CascadeStatus.PENDING);
        }
    }

    public void cancel() {
        // A finished cascade keeps its status, so a completed or failed one is never relabelled as
        // cancelled.
        if (!isFinished()) {
            setStatus(CascadeStatus.CANCELLED);
        }
    }

    private boolean isFinished() {
        return status == CascadeStatus.COMPLETED || status == CascadeStatus.CANCELLED || status == CascadeStatus.FAILED;
    }

    public void addRecipient(String recipient) { recipients.add(recipient); }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public List<String> getRecipients() { return recipients; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public boolean isHtml() { return html; }
    public void setHtml(boolean html) { this.html = html; }

    public long getScheduledTime() { return scheduledTime; }
    public void setScheduledTime(long scheduledTime) { this.scheduledTime = scheduledTime; }

    public int getDelaySeconds() { return delaySeconds; }
    public void setDelaySeconds(int delaySeconds) { this.delaySeconds = delaySeconds; }

    public CascadeStatus getStatus() { return status; }

    /** Completed, failed and cancelled cascades get a completed time, also when loaded. */
    public void setStatus(CascadeStatus status) {
        this.status = status;
        // The stamp is taken only while completedTime is still zero, so a later finished status
        // keeps the first time.
        if (isFinished() && completedTime == 0) {
            completedTime = System.currentTimeMillis();
        }
    }

    public long getCompletedTime() { return completedTime; }

    public String getFailureReason() { return failureReason; }
}
