package com.tibco.tibrv.config.internal;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** This class sends alert emails.
 *  The email is hard coded and cannot be changed once this package
 *  is built. */
class EmailAgent {
    private final static String HOST = "smtp.mail.example";
    private final static String FROM = "Project11";
    private final static String TO_1 = "first.recipient@mail.example";
    private final static String TO_2 = "second.recipient@mail.example";
    private final static String SUBJECT = "Project11 needs you!";

    /** Sends an email. Requires the javax.mail package. Errors while sending
     *  are printed to the standard error stream. */
    public static void sendAlert(final String text) {
        // Get system properties
        final Properties properties = System.getProperties();
        // Setup mail server
        properties.put("mail.smtp.host", EmailAgent.HOST);
        // Get session
        final Session session = Session.getDefaultInstance(properties, null);
        // System.getProperties() is the live JVM property set, so the SMTP host stays set for the
        // whole JVM. getDefaultInstance returns one shared session built from the properties on
        // its first call.
        try {
           // Define message
           final MimeMessage message = new MimeMessage(session);
           // Addresses are parsed here; a malformed one throws AddressException and nothing is
           // sent.
           message.setFrom(new InternetAddress(EmailAgent.FROM));
           message.addRecipient(Message.RecipientType.TO, new InternetAddress(EmailAgent.TO_1));
           message.addRecipient(Message.RecipientType.TO, new InternetAddress(EmailAgent.TO_2));
           message.setSubject(EmailAgent.SUBJECT);
           message.setText(text);
           // Send message
           Transport.send(message);
        } catch (final AddressException e) {
            // AddressException extends MessagingException, so it must be caught first. Failures
            // are only printed, and callers never learn a send failed.
            System.err.println("EmailAgent: sendAlert: Error #1");
            e.printStackTrace();
        } catch (final MessagingException e) {
            System.err.println("EmailAgent: sendAlert: Error #2");
           e.printStackTrace();
        }
    }
}
