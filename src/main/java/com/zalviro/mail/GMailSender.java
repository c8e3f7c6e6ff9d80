/*
 * Acts as its own Authenticator: the constructor builds a Session with SMTP authentication on and
 * passes this object, so the Session asks getPasswordAuthentication for the stored user and
 * password when it sends. sendMail builds a two-part multipart message, the plain-text body
 * followed by the file, and hands it to Transport.send.
 */
package com.zalviro.mail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with one attached file over SMTP. The server comes from the system properties
 * gmail.smtp.host, gmail.smtp.port and gmail.smtp.ssl, by default Gmail's SSL server.
 */
public class GMailSender extends Authenticator {

	private String user;
	private String password;
	private Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		// System properties are read only here, so changing them later does not affect a sender
		// that already exists.
		props.setProperty("mail.smtp.host", System.getProperty("gmail.smtp.host", "smtp.gmail.com"));
		props.setProperty("mail.smtp.port", System.getProperty("gmail.smtp.port", "465"));
		props.setProperty("mail.smtp.ssl.enable", System.getProperty("gmail.smtp.ssl", "true"));
		props.setProperty("mail.smtp.auth", "true");
		// Session.getInstance creates a new session each time, unlike getDefaultInstance, so each
		// sender keeps its own credentials.
		session = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * recipients is a comma-separated address list.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients,
			String attachmentPath) throws MessagingException {
		// The one sender address is used for both the Sender and From headers.
		MimeMessage message = new MimeMessage(session);
		message.setSender(new InternetAddress(sender));
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject);
		// InternetAddress.parse throws an AddressException, which is a MessagingException, when
		// the list is malformed.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));

		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		MimeBodyPart attachment = new MimeBodyPart();
		// The file is read only when the message is written out during sending, not at this point.
		FileDataSource file = new FileDataSource(attachmentPath);
		attachment.setDataHandler(new DataHandler(file));
		// The attachment is named after the last segment of the file's path.
		attachment.setFileName(file.getName());
		MimeMultipart content = new MimeMultipart();
		content.addBodyPart(text);
		content.addBodyPart(attachment);
		message.setContent(content);

		Transport.send(message);
	}
}
