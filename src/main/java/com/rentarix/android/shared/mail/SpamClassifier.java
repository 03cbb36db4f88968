/*
 * Scores a message by adding fixed points. Each listed phrase found in the lower-cased subject and
 * body adds 2, an all-capital subject adds 2, "!!!" adds 2, and a sender address that is missing
 * or has no "@" adds 3. A sender found in the linked ContactManager subtracts 6 instead. A total
 * of 5 or more is spam, and classifyAndMark writes that verdict onto the message. The enabled and
 * autoMoveToSpam flags are only stored here.
 */
package com.rentarix.android.shared.mail;

import java.util.List;

/**
 * Scores a message with a few rules and calls it spam from a threshold on. A sender known to the
 * linked ContactManager lowers the score.
 */
public class SpamClassifier {

    static final double SPAM_THRESHOLD = 5.0;
    static final double PHRASE_SCORE = 2.0;
    static final double SHOUTING_SCORE = 2.0;
    static final double EXCLAMATION_SCORE = 2.0;
    static final double NO_SENDER_SCORE = 3.0;
    /**
     * A known sender reaches the threshold only with six two-point hits, since 12 − 6 = 6, while
     * five hits give only 4.
     */
    static final double KNOWN_CONTACT_BONUS = -6.0;

    private static final List<String> SPAM_PHRASES = List.of(
        "viagra", "lottery", "you have won", "winner", "free money", "click here", "act now",
        "limited time offer", "risk free", "claim your prize", "casino", "wire transfer");

    /** A subject shouts when it has at least this many letters and all of them are capitals. */
    private static final int SHOUTING_MIN_LETTERS = 8;

    public static class ClassificationResult {
        private final double score;
        private final boolean spam;

        ClassificationResult(double score) {
            this.score = score;
            this.spam = score >= SPAM_THRESHOLD;
        }

        public double getScore() { return score; }
        public boolean isSpam() { return spam; }
    }

    private boolean enabled = true;
    private boolean autoMoveToSpam = true;
    private ContactManager contactManager;

    public ClassificationResult classify(MailMessage message) {
        String subject = message.getSubject() != null ? message.getSubject() : "";
        String body = message.getBodyText() != null ? message.getBodyText() : "";
        // The newline between subject and body stops a phrase from matching across the end of the
        // subject and the start of the body.
        String text = (subject + "\n" + body).toLowerCase();
        double score = 0;
        for (String phrase : SPAM_PHRASES) {
            // Each phrase counts at most once, however often it appears, so "claim your prize,
            // winner" scores 4 from two phrases.
            if (text.contains(phrase)) {
                score += PHRASE_SCORE;
            }
        }
        if (isShouting(subject)) {
            score += SHOUTING_SCORE;
        }
        if (text.contains("!!!")) {
            score += EXCLAMATION_SCORE;
        }
        String sender = message.getFromEmail();
        // The contact check runs only when the address contains "@", so the missing-sender penalty
        // and the contact bonus never apply together.
        if (sender == null || !sender.contains("@")) {
            score += NO_SENDER_SCORE;
        } else if (contactManager != null && contactManager.isKnownContact(sender)) {
            score += KNOWN_CONTACT_BONUS;
        }
        return new ClassificationResult(score);
    }

    /**
     * Classifies the message and sets its spam flag to the result.
     */
    public boolean classifyAndMark(MailMessage message) {
        boolean spam = classify(message).isSpam();
        message.setSpam(spam);
        return spam;
    }

    private static boolean isShouting(String subject) {
        long letters = subject.chars().filter(Character::isLetter).count();
        // "FREE MONEY NOW" has 12 letters and all of them are capitals, so it shouts; "SALE!" has
        // only 4 letters, so it does not.
        return letters >= SHOUTING_MIN_LETTERS
            && subject.chars().filter(Character::isLetter).allMatch(Character::isUpperCase);
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isAutoMoveToSpam() { return autoMoveToSpam; }
    public void setAutoMoveToSpam(boolean autoMoveToSpam) { this.autoMoveToSpam = autoMoveToSpam; }

    public void setContactManager(ContactManager contactManager) { this.contactManager = contactManager; }
}
