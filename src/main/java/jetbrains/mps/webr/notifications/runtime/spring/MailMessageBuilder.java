/*
 * Collects the sender, recipients, subject, body and headers of one mail. send() hands the whole
 * builder to MailingService, which reads them back through the package-level getters. An address
 * error from addTo is held back and thrown inside send(), so it reaches the adapter or the caller
 * like any other send failure.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Puts one mail together and sends it through a MailingService. Without an adapter a failed send
 * throws; with one, the adapter is told how it ended.
 */
public class MailMessageBuilder {
  private static final String ENCODING = "UTF-8";

  private final MailSendAdapter adapter;
  private MailingService service;
  private String fromEmail;
  private String fromName;
  private final List<InternetAddress> to = new ArrayList<InternetAddress>();
  private String subject;
  private String plainText;
  private String htmlText;
  private final Map<String, String> headers = new LinkedHashMap<String, String>();
  /**
   * Only the first malformed address is kept; later ones are dropped, and valid addresses added
   * around them are still collected.
   */
  private AddressException addressError;

  public MailMessageBuilder() {
    this(null);
  }

  public MailMessageBuilder(MailSendAdapter adapter) {
    this.adapter = adapter;
  }

  public void setService(MailingService service) {
    this.service = service;
  }

  public void setFrom(String email, String name) {
    this.fromEmail = email;
    this.fromName = name;
  }

  /**
   * The name may be null. A malformed address makes send() fail.
   */
  public void addTo(String email, String name) {
    try {
      InternetAddress address = name == null ? new InternetAddress(email, true) : new InternetAddress(email, name, ENCODING);
      // The named constructor does not check the address, so validate() is what rejects a
      // malformed one on both paths.
      address.validate();
      to.add(address);
    } catch (AddressException e) {
      if (addressError == null) {
        addressError = e;
      }
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * The text as the whole body, HTML when html is true.
   */
  public void setText(String text, boolean html) {
    // The other body is cleared, so a later call replaces the body rather than combining with it,
    // and MailingService sends a single part.
    if (html) {
      htmlText = text;
      plainText = null;
    } else {
      plainText = text;
      htmlText = null;
    }
  }

  /**
   * Both forms, sent as alternatives.
   */
  public void setText(String plainText, String htmlText) {
    this.plainText = plainText;
    this.htmlText = htmlText;
  }

  public void addCustomHeader(String name, String value) {
    // The LinkedHashMap keeps headers in insertion order; a repeated name replaces its earlier
    // value.
    headers.put(name, value);
  }

  public void addCustomHeaders(Map<String, String> customHeaders) {
    headers.putAll(customHeaders);
  }

  public void send() {
    if (service == null) {
      throw new IllegalStateException("No mailing service set");
    }
    String[] recipients = new String[to.size()];
    for (int i = 0; i < recipients.length; i++) {
      recipients[i] = to.get(i).getAddress();
    }
    try {
      if (addressError != null) {
        // Throwing inside the try sends a bad address down the same path as a service failure: it
        // is rethrown without an adapter, reported to adapter.error with one, and the mail is not
        // sent.
        throw addressError;
      }
      service.send(this);
    } catch (Exception e) {
      if (adapter == null) {
        // Checked exceptions such as MessagingException are wrapped, because send() declares none.
        throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
      }
      adapter.error(e);
      return;
    }
    if (adapter != null) {
      adapter.ok(recipients);
    }
  }

  String getFromEmail() {
    return fromEmail;
  }

  String getFromName() {
    return fromName;
  }

  /**
   * These getters return the live list and map, not copies.
   */
  List<InternetAddress> getTo() {
    return to;
  }

  String getSubject() {
    return subject;
  }

  String getPlainText() {
    return plainText;
  }

  String getHtmlText() {
    return htmlText;
  }

  Map<String, String> getHeaders() {
    return headers;
  }
}
