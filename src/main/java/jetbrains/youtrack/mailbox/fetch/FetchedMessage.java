/*
 * Wraps one mail message with lazily computed, cached fields: sender, subject, received date, text
 * body and attachments. Each getter reads the message on first use and reuses the stored value
 * afterwards. The text body and attachment getters share the hasAttachments flag, so calling
 * getTextBody first can save work later. Static helpers pull an issue id such as "PRJ-12" out of a
 * subject and normalise a subject by removing reply prefixes, bracketed tags and outer whitespace.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.regexp.runtime.RegexpOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class FetchedMessage {
  public static String MIME_TEXT = "text/*";
  public static String MIME_MULTIPART = "multipart/*";
  public static String MESSAGE_RFC822 = "message/rfc822";
  public static String TEXT_PLAIN = "text/plain";
  public static String TEXT_HTML = "text/html";

  /*Finite-state machine */
  private final static int PARSE_DASH = 0;
  private final static int PARSE_NUMBER_HEAD = 1;
  private final static int PARSE_NUMBER_TAIL = 2;
  /**
   * Must remain the largest state because the parser loops while the state is below FINISH.
   */
  private final static int FINISH = 3;

  /**
   * Stays null until a traversal learns something. getTextBody only ever sets it to true, and
   * getAttacments sets it to either value.
   */
  private Boolean hasAttachments = null;
  private String fromEmail;
  private String fromName;
  /**
   * Cached as a Long so null can mean not yet computed.
   */
  private Long recievedDate = null;
  private String subject;
  private String rawSubject;
  private String textBody;
  private String myId;
  private Message myMessage;
  // Reply/forward prefixes, matched case-insensitively
  private static Pattern SUBJECT_PREFIX_PATTERN = Pattern.compile("^(?:\\s*(?:Re|Fwd):)+", Pattern.CASE_INSENSITIVE);

  public FetchedMessage(Message message, String id) throws MessagingException {
    super();
    setId(id);
    setMessage(message);
  }

  /**
   * When the sender has no personal name, fromName stays null, so each call reads the From header
   * again.
   */
  public String getFromName() throws MessagingException {
    if (fromName == null) {
      fetchFrom();
    }
    return fromName;
  }

  public String getFromEmail() throws MessagingException {
    if (fromEmail == null) {
      fetchFrom();
    }
    return fromEmail;
  }

  public String getSubject() throws MessagingException {
    if (subject == null) {
      subject = stripSubject(getRawSubject());
    }
    return subject;
  }

  public String getRawSubject() throws MessagingException {
    if (rawSubject == null) {
      rawSubject = getMessage().getSubject();
    }
    return rawSubject;
  }

  /**
   * A message without a received date gets the current time. It is cached, so later calls return
   * the same value.
   */
  public Long getRecievedDate() throws MessagingException {
    if (recievedDate == null) {
      Date date = getMessage().getReceivedDate();
      recievedDate = (date == null ? System.currentTimeMillis() : date.getTime());
    }
    return recievedDate;
  }

  public Iterable<String> getRelatedIds() throws MessagingException {
    return MessageIdUtils.getRelatedMessagesId(getMessage());
  }

  /**
   * Keeps only internet addresses with a non-empty address part, in header order; duplicates are
   * kept and no recipients gives an empty list.
   */
  public Iterable<String> getRecipients() throws MessagingException {
    Address[] addresses = getMessage().getAllRecipients();
    List<String> recipients = ListSequence.fromList(new ArrayList<String>());
    if (addresses != null) {
      for (Address address : addresses) {
        if (address instanceof InternetAddress) {
          String email = ((InternetAddress) address).getAddress();
          if (StringUtils.isNotEmpty(email)) {
            ListSequence.fromList(recipients).addElement(email);
          }
        }
      }
    }
    return recipients;
  }

  /**
   * Traverses the message until the first plain or HTML body. An attachment met before that body
   * marks hasAttachments as true. A message with no text body yields an empty string, not null.
   */
  @Nullable
  public String getTextBody() throws MessagingException {
    if (textBody == null) {
      TextBodyPartsVisitor visitor = new TextBodyPartsVisitor();
      MessagePartsUtil.traverseParts(getMessage(), visitor);
      if (visitor.hasAttachment() != null) {
        hasAttachments = visitor.hasAttachment();
      }
      textBody = StringUtils.defaultString(visitor.getDescription());
    }
    return textBody;
  }

  /**
   * Returns null without traversing when an earlier call found no attachments. Otherwise it
   * collects the attachments, possibly an empty list, and records whether any were found. Names
   * are taken from and added to usedNames.
   */
  public Iterable<Entity> getAttacments(Set<String> usedNames) throws MessagingException {
    List<Entity> attachments = null;
    // Should extract to know the result
    if (hasAttachments == null || hasAttachments) {
      AttachmentCollectorPartsVisitor visitor = new AttachmentCollectorPartsVisitor(usedNames);
      MessagePartsUtil.traverseParts(getMessage(), visitor);
      attachments = visitor.getAttachments();
      hasAttachments = !(QueryOperations.isEmpty(attachments));
    }
    return attachments;
  }

  /**
   * Takes the first From entry that is an internet address with a non-empty address, and throws
   * when none qualifies.
   */
  private void fetchFrom() throws MessagingException {
    Address[] from = getMessage().getFrom();
    if ((from == null) || from.length == 0) {
      throw new MessagingException("From address not found");
    }
    for (int i = 0; i < from.length; ++i) {
      Address address = from[i];
      if (address instanceof InternetAddress) {
        InternetAddress internetAddress = (InternetAddress) address;
        if (StringUtils.isNotEmpty(internetAddress.getAddress())) {
          this.fromEmail = internetAddress.getAddress();
          this.fromName = internetAddress.getPersonal();
          return;
        }
      }
    }
    throw new MessagingException("Valid from address not found");
  }

  public String getId() {
    return myId;
  }

  private void setId(String value) {
    myId = value;
  }

  public Message getMessage() {
    return myMessage;
  }

  private void setMessage(Message value) {
    myMessage = value;
  }

  /**
   * Finds the first issue id for the given project in a subject. The project name is matched
   * case-insensitively and must not follow a letter or digit. It must be followed by "-", at least
   * one digit, and then the end or a character that is not a letter or digit. The text is returned
   * as written in the subject. For project "JT", "Re: jt-42 crash" gives "jt-42", while "XJT-5",
   * "JT-" and "JT-12a" give no match. Returns null when nothing matches or either input is empty.
   */
  public static String getSubjectIssueId(String projectShortName, String subject) {
    if (StringUtils.isNotEmpty(subject) && StringUtils.isNotEmpty(projectShortName)) {
      int start = 0;
      while ((start = subject.toLowerCase().indexOf(projectShortName.toLowerCase(), start)) >= 0) {
        if (start <= 0 || !Character.isLetterOrDigit(subject.charAt(start - 1))) {
          // Parse project ID
          int state = PARSE_DASH;
          int currentEnd = start + projectShortName.length();
          while (state < FINISH) {
            // -1 marks the end of the subject. It matches no digit and is not a letter or digit,
            // so a number at the very end is accepted.
            int ch = (currentEnd < subject.length()) ? subject.charAt(currentEnd) : -1;
            switch (state) {
              case PARSE_DASH:
                if (ch == '-') {
                  state = PARSE_NUMBER_HEAD;
                  ++currentEnd;
                } else {
                  state = FINISH;
                }
                break;
              case PARSE_NUMBER_HEAD:
                if ('0' <= ch && ch <= '9') {
                  state = PARSE_NUMBER_TAIL;
                  ++currentEnd;
                } else {
                  state = FINISH;
                }
                break;
              case PARSE_NUMBER_TAIL:
                if ('0' <= ch && ch <= '9') {
                  ++currentEnd;
                } else if (Character.isLetterOrDigit(ch)) {
                  state = FINISH;
                } else {
                  // The digits ended at a separator or at the end, so the id is complete.
                  return StringUtils.substring(subject, start, currentEnd);
                }
                break;
              default:
                break;
            }
          }
          // Resumes the search after the parsed text, so a rejected candidate such as "JT-12a" is
          // not re-examined.
          start = currentEnd;
        } else {
          // Leading letter or digit
          start += projectShortName.length();
        }
      }
    }
    return null;
  }

  /**
   * Removes leading Re:/Fwd: chains, then every bracketed tag, then outer whitespace. For example,
   * "Re: Fwd: [list] Hello" becomes "Hello". A null or empty input gives "".
   */
  public static String stripSubject(String rawSubj) {
    String subject;
    if (StringUtils.isNotEmpty(rawSubj)) {
      subject = rawSubj;
      // Strip reply/forward prefixes
      subject = RegexpOperations.replace(subject, SUBJECT_PREFIX_PATTERN, new SubjectPrefixReplacer());
      // Strip brackets
      subject = stripBrackets(subject);
      // Strip redundant spaces
      subject = StringUtils.trim(subject);
    } else {
      subject = "";
    }
    return subject;
  }

  /**
   * Removes each balanced [...] group, nested groups included, and keeps the text between groups.
   * A '[' with no matching ']' is put back with the text after it. For example, "a[b]c" gives
   * "ac", "[x[y]z]w" gives "w" and "a[b" stays "a[b".
   */
  private static String stripBrackets(String input) {
    // What already parsed
    final int[] offset = {0};
    // Result
    StringBuilder builder = new StringBuilder();
    do {
      int open = input.indexOf('[', offset[0]);
      if (open != -1) {
        // Parse inner brackets
        if (offset[0] < open) {
          builder.append(StringUtils.substring(input, offset[0], open));
        }
        offset[0] = open + 1;
        // The one-element array lets the callee move the shared read position. On return it points
        // at the closing ']', or at the end of the input if the group never closed.
        StringBuilder innerBuilder = stripBracketsPart(input, offset);
        // A position before the end means a ']' was found, so it is stepped over; the group's
        // collected text is dropped.
        if (offset[0] < input.length()) {
          ++offset[0];
        } else {
          // Put open back
          builder.append('[').append(innerBuilder);
        }
      } else {
        // No more brackets
        builder.append(StringUtils.substring(input, offset[0]));
        offset[0] = input.length();
      }
    } while (offset[0] < input.length());
    return builder.toString();
  }

  /**
   * Scans one bracket group whose opening '[' is already consumed and stops at its closing ']',
   * leaving outOffset on it. The returned text is only used when the group turns out unclosed, so
   * it can be restored.
   */
  private static StringBuilder stripBracketsPart(String input, final int[] outOffset) {
    // Result
    StringBuilder builder = new StringBuilder();
    int close;
    do {
      // Parse sub-bracket only if it's present and it precedes parent close
      int open = input.indexOf('[', outOffset[0]);
      close = input.indexOf(']', outOffset[0]);
      if (open != -1 && close != -1 && open < close) {
        if (outOffset[0] < open) {
          builder.append(StringUtils.substring(input, outOffset[0], open));
        }
        // Skip brackets and parse sub-bracket
        outOffset[0] = open + 1;
        StringBuilder innerBuilder = stripBracketsPart(input, outOffset);
        if (outOffset[0] < input.length()) {
          // Skip close bracket
          ++outOffset[0];
        } else {
          // Put open back
          builder.append('[').append(innerBuilder.toString());
        }
      } else if (close != -1) {
        // No more sub-brackets but parent bracket is ended
        outOffset[0] = close;
      } else {
        // No close bracket
        builder.append(StringUtils.substring(input, outOffset[0]));
        outOffset[0] = input.length();
      }
    } while ((outOffset[0] < input.length()) && outOffset[0] != close);
    return builder;
  }
}
