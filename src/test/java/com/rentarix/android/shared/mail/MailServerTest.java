/*
 * Runs MailManager against a GreenMail server that serves SMTP and IMAP on free ports and is
 * started before each test. The server has one user whose login and address are the same, and an
 * account points at it. Tests check what reached the server, what the manager stored, and which
 * listener events and toasts fired. The cascade test uses await to wait for the background
 * scheduler.
 */
package com.rentarix.android.shared.mail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rentarix.android.shared.ijl.IJLCore;
import com.rentarix.android.shared.mail.CascadeEmail.CascadeStatus;
import com.rentarix.android.shared.mail.MailFolder.FolderType;

import android.os.Looper;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test settings, SMTP send, IMAP sync with server delete, and cascades, against GreenMail.
 */
public class MailServerTest extends MailTestSupport {

    /**
     * Fresh for each test: the server, its one mailbox user, and the manager's account for that
     * user.
     */
    private GreenMail mail;
    private GreenMailUser me;
    private MailAccount account;

    @Before
    public void startServer() {
        // dynamicPort picks free ports, so this server does not need fixed ports.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mail.start();
        // The login and the email are both the address, matching how account() sets the usernames.
        me = mail.setUser("me@localhost", "me@localhost", "secret");
        account = account(mail, "me@localhost", "secret");
        manager.addAccount(account);
    }

    @After
    public void stopServer() {
        mail.stop();
    }

    @Test
    public void testSettingsSucceedsAndFailsOnAWrongPassword() {
        MailConnectionTestResult ok = manager.testAccountSettings(account);
        assertTrue(ok.isImapSuccess());
        assertTrue(ok.isSmtpSuccess());

        // A second account with the wrong password, whose IMAP check must fail with a message
        // starting with Failed.
        MailAccount wrong = account(mail, "me@localhost", "wrong");
        manager.addAccount(wrong);
        MailConnectionTestResult failed = manager.testAccountSettings(wrong);
        assertFalse(failed.isImapSuccess());
        assertTrue(failed.getImapMessage().startsWith("Failed"));
    }

    @Test
    public void sendsHtmlWithInlineImageAndAttachmentAndFilesItInSent() throws Exception {
        MailMessage message = new MailMessage();
        message.addToRecipient("friend@localhost");
        message.addCcRecipient("copy@localhost");
        message.getBcc().add("hidden@localhost");
        message.setSubject("Pictures");
        message.setHtml(true);
        // The data: URI image is expected to become a related part with content id inline_img_0
        // and the bytes 1, 2, 3, as asserted below.
        message.setBodyHtml("<p>Look</p><img alt=\"dot\" src=\"data:image/png;base64,AQID\">");
        message.addAttachment(new MailAttachment("notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8)));

        assertTrue(manager.sendEmail(message, account));
        // The To, Cc and Bcc addresses each get a copy, so the test waits for three deliveries.
        assertTrue(mail.waitForIncomingEmail(5000, 3));
        MimeMessage got = mail.getReceivedMessages()[0];
        // The expected structure is multipart/mixed holding a multipart/related part (the HTML,
        // then the image), followed by the attachment.
        assertTrue(got.isMimeType("multipart/mixed"));
        assertEquals("copy@localhost", got.getRecipients(Message.RecipientType.CC)[0].toString());
        MimeMultipart mixed = (MimeMultipart) got.getContent();
        assertTrue(mixed.getBodyPart(0).isMimeType("multipart/related"));
        MimeMultipart related = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(related.getBodyPart(0).getContent().toString().contains("src=\"cid:inline_img_0\""));
        MimeBodyPart image = (MimeBodyPart) related.getBodyPart(1);
        assertEquals("<inline_img_0>", image.getContentID());
        assertArrayEquals(new byte[] {1, 2, 3}, image.getInputStream().readAllBytes());
        assertEquals("notes.txt", mixed.getBodyPart(1).getFileName());

        String sent = folderOf(account.getAccountId(), FolderType.SENT).getFolderId();
        // The sent object itself is filed in Sent and announced to listeners.
        assertTrue(manager.getMessagesForFolder(sent).contains(message));
        assertTrue(events.sent.contains(message));

        MailAccount down = account(mail, "me@localhost", "secret");
        // Nothing answers on port 1, so sendEmail must return false.
        down.setSmtpPort(1);
        manager.addAccount(down);
        assertFalse(manager.sendEmail(message, down));
    }

    /**
     * Builds a message from the given sender to me@localhost; the content is either a multipart or
     * plain text.
     */
    private MimeMessage incoming(String from, String subject, Object content) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, "me@localhost");
        message.setSubject(subject);
        if (content instanceof MimeMultipart) {
            message.setContent((MimeMultipart) content);
        } else {
            message.setText((String) content);
        }
        // saveChanges fills in headers such as Message-ID and the content type before delivery.
        message.saveChanges();
        return message;
    }

    @Test
    public void syncConvertsFilesAndAnnouncesNewMailAndFollowsDeletes() throws Exception {
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See you there");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<b>See you there</b>", "text/html; charset=utf-8");
        alternative.addBodyPart(text);
        alternative.addBodyPart(html);
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setContent("plan", "text/plain");
        attachment.setDisposition("attachment");
        attachment.setFileName("plan.txt");
        MimeMultipart mixed = new MimeMultipart("mixed", body, attachment);
        MimeMessage holiday = incoming("Friend <friend@example.org>", "Holiday", mixed);
        holiday.setReplyTo(InternetAddress.parse("replies@example.org"));
        // Reply-To is set after the first saveChanges, so the headers are saved again.
        holiday.saveChanges();
        me.deliver(holiday);
        me.deliver(incoming("other@example.org", "Second", "Plain note"));
        // The sender is the account's own address, and sync is expected to file this message in
        // Sent rather than Inbox.
        me.deliver(incoming("me@localhost", "Note to self", "Remember"));
        MimeMessage noId = incoming("list@example.org", "No Message-ID", "Digest");
        // The test expects this message to be counted among the four received even without a
        // Message-ID header.
        noId.removeHeader("Message-ID");
        me.deliver(noId);
        List<String> toasts = new CopyOnWriteArrayList<>();
        // Collects the message text of each toast.
        manager.setToastCallback((title, message, id) -> toasts.add(message));

        manager.syncAccount(account.getAccountId());
        assertEquals(4, events.received.size());
        MailMessage got = events.received.stream().filter(m -> m.getSubject().equals("Holiday")).findFirst().orElseThrow();
        assertEquals("Friend", got.getFrom());
        assertEquals("friend@example.org", got.getFromEmail());
        assertEquals(List.of("me@localhost"), got.getTo());
        assertEquals("replies@example.org", got.getReplyTo());
        assertEquals("See you there", got.getBodyText().trim());
        assertTrue(got.isHtml() && got.getBodyHtml().contains("<b>"));
        assertEquals("plan.txt", got.getAttachments().get(0).getFilename());
        assertEquals(folderOf(account.getAccountId(), FolderType.INBOX).getFolderId(), got.getFolderId());
        MailMessage own = events.received.stream().filter(m -> m.getSubject().equals("Note to self")).findFirst().orElseThrow();
        assertEquals(folderOf(account.getAccountId(), FolderType.SENT).getFolderId(), own.getFolderId());
        assertTrue(events.synced.contains(account));
        assertTrue(events.folders.contains(folderOf(account.getAccountId(), FolderType.INBOX)));
        assertFalse(events.folders.contains(folderOf(account.getAccountId(), FolderType.DRAFTS)));
        // Toasts are posted to the main looper, so none show until Robolectric runs the queued
        // tasks on idle().
        assertTrue(toasts.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts.contains("Holiday"));

        // A second sync must not announce the same four messages again.
        manager.syncAccount(account.getAccountId());
        assertEquals(4, events.received.size());

        // Deleting locally also removes the message on the server, leaving three there, and the
        // next sync must not bring it back.
        manager.deleteMessage(got.getMessageId());
        assertEquals(3, mail.getReceivedMessages().length);
        manager.syncAccount(account.getAccountId());
        assertNull(manager.getMessage(got.getMessageId()));

        // Once the server holds nothing, messages that were synced before are dropped locally on
        // the next sync.
        mail.purgeEmailFromAllMailboxes();
        MailMessage second = events.received.stream().filter(m -> m.getSubject().equals("Second")).findFirst().orElseThrow();
        manager.syncAccount(account.getAccountId());
        assertNull(manager.getMessage(second.getMessageId()));
    }

    /**
     * Builds a cascade with the given recipients and queues it, after which the background
     * scheduler picks it up.
     */
    private CascadeEmail cascade(String accountId, String... recipients) {
        CascadeEmail cascade = new CascadeEmail();
        cascade.setAccountId(accountId);
        cascade.setSubject("Newsletter");
        cascade.setBody("News");
        for (String recipient : recipients) {
            cascade.addRecipient(recipient);
        }
        manager.addCascadeEmail(cascade);
        return cascade;
    }

    @Test
    public void schedulerSendsOneRecipientAPassAndHonoursPauseCancelAndFailure() throws Exception {
        CascadeEmail both = cascade(account.getAccountId(), "one@localhost", "two@localhost");
        CascadeEmail paused = cascade(account.getAccountId(), "three@localhost");
        CascadeEmail cancelled = cascade(account.getAccountId(), "four@localhost");
        // The account id does not exist, so the scheduler is expected to fail this cascade.
        CascadeEmail orphan = cascade("no-such-account", "five@localhost");
        // the app adds a cascade while a pass goes through the queue
        MailManager.MailListener adder = new Recorder() {
            @Override public void onCascadeProgress(CascadeEmail c) {
                // Fires on the PENDING report for both. Adding to the queue from inside a listener
                // during a pass must not break the pass. The new cascade is paused right away, so
                // nothing goes to six@localhost.
                if (c == both && c.getStatus() == CascadeStatus.PENDING) {
                    manager.pauseCascade(cascade(account.getAccountId(), "six@localhost").getId());
                }
            }
        };
        manager.addListener(adder);
        // Pause and cancel are applied before the scheduler sends anything for these two.
        manager.pauseCascade(paused.getId());
        // The flag and body are changed on the live object after pausing, and the resumed send
        // below uses them.
        paused.setHtml(true);
        paused.setBody("<p><b>Bold</b> notice</p>");
        manager.cancelCascade(cancelled.getId());
        // the stored queue keeps the HTML flag for a restart
        assertTrue(new MailStorage(new IJLCore()).loadCascadeQueue().stream()
            .anyMatch(c -> c.getId().equals(paused.getId()) && c.isHtml()));

        await(() -> events.cascades.contains(both.getId() + ":COMPLETED"));
        // With one recipient a pass, both reports PENDING after the first send and COMPLETED after
        // the second, and no other state.
        assertEquals(List.of(both.getId() + ":PENDING", both.getId() + ":COMPLETED"), events.cascades.stream()
            .filter(e -> e.startsWith(both.getId())).collect(Collectors.toList()));
        assertEquals(CascadeStatus.FAILED, orphan.getStatus());
        assertEquals("Account not found", orphan.getFailureReason());
        assertEquals(CascadeStatus.PAUSED, paused.getStatus());
        // Only one and two were mailed: orphan failed, paused and cancelled sent nothing, and six
        // was paused.
        assertEquals(2, mail.getReceivedMessages().length);

        manager.removeListener(adder);

        // Resuming lets a later pass send the paused cascade, now as HTML, while cancelled stays
        // cancelled.
        manager.resumeCascade(paused.getId());
        await(() -> paused.getStatus() == CascadeStatus.COMPLETED);
        assertEquals(CascadeStatus.CANCELLED, cancelled.getStatus());
        assertEquals(3, mail.getReceivedMessages().length);
        // The plain cascade went out as text/plain and the HTML one as text/html with its body
        // unchanged.
        assertTrue(mail.getReceivedMessages()[0].isMimeType("text/plain"));
        assertTrue(mail.getReceivedMessages()[2].isMimeType("text/html"));
        assertEquals("<p><b>Bold</b> notice</p>", mail.getReceivedMessages()[2].getContent().toString().trim());
    }
}
