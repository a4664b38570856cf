package jetbrains.mps.webr.notifications.runtime.spring;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends the mails that MailMessageBuilder puts together, through Spring's JavaMailSender (the
 * "mailSender" bean unless one is set). A mail without a sender gets the From of the
 * "templateMessage" bean, where the settings put the configured sender address.
 */
public class MailingService {
  private static final String ENCODING = "UTF-8";
  private JavaMailSender mailSender;
  private SimpleMailMessage templateMessage;

  public void setMailSender(JavaMailSender mailSender) {
    this.mailSender = mailSender;
  }

  public void setTemplateMessage(SimpleMailMessage templateMessage) {
    this.templateMessage = templateMessage;
  }

  protected JavaMailSender getMailSender() {
    return mailSender != null ? mailSender : (JavaMailSender) ServiceLocator.getBean("mailSender");
  }

  private String getDefaultFrom() {
    if (templateMessage != null) {
      return templateMessage.getFrom();
    }
    SimpleMailMessage template = ServiceLocator.isInited() ? (SimpleMailMessage) ServiceLocator.getOptionalBean("templateMessage") : null;
    return template == null ? null : template.getFrom();
  }

  /**
   * Builds the MIME message (multipart when it has both a plain and an HTML text) and sends it.
   */
  public void send(MailMessageBuilder message) throws MessagingException, UnsupportedEncodingException {
    if (message.getTo().isEmpty()) {
      throw new MessagingException("Mail has no recipients");
    }
    JavaMailSender sender = getMailSender();
    MimeMessage mime = sender.createMimeMessage();
    boolean alternative = message.getPlainText() != null && message.getHtmlText() != null;
    MimeMessageHelper helper = new MimeMessageHelper(mime, alternative, ENCODING);
    String from = message.getFromEmail() != null ? message.getFromEmail() : getDefaultFrom();
    if (from != null && from.length() > 0) {
      helper.setFrom(message.getFromName() == null ? new InternetAddress(from) : new InternetAddress(from, message.getFromName(), ENCODING));
    }
    helper.setTo(message.getTo().toArray(new InternetAddress[message.getTo().size()]));
    if (message.getSubject() != null) {
      helper.setSubject(message.getSubject());
    }
    if (alternative) {
      helper.setText(message.getPlainText(), message.getHtmlText());
    } else if (message.getHtmlText() != null) {
      helper.setText(message.getHtmlText(), true);
    } else {
      helper.setText(message.getPlainText() == null ? "" : message.getPlainText(), false);
    }
    // JavaMailSenderImpl keeps an explicit Message-ID when it saves the message
    for (Map.Entry<String, String> header : message.getHeaders().entrySet()) {
      if (header.getValue() != null) {
        mime.setHeader(header.getKey(), header.getValue());
      }
    }
    sender.send(mime);
  }
}
