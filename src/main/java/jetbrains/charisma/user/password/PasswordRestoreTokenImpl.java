/*
 * Creates a persistent password-restore token for a user and emails that user a letter containing
 * a restore link. The static constructor looks up the instance registered by run() for the entity
 * type and delegates to _constructor. _constructor sets the user, an expiry 30 minutes after
 * creation and a 16-character random uppercase hex token, plus the client IP when a servlet
 * request is available. sendPasswordRestoreInstructions reads the user's email and, only if it is
 * non-empty, renders RestorePasswordLetter_HtmlTemplateComponent for the token and sends it.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;
import org.springframework.mail.SimpleMailMessage;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;

public class PasswordRestoreTokenImpl extends BasePersistentClassImpl {

  /**
   * Entity type name, used both to register this instance and to create the entity.
   */
  private static String __ENTITY_TYPE__ = "PasswordRestoreToken";

  /**
   * Number of hex digits in a token; each digit carries 4 random bits, so 64 bits in total.
   */
  private static final int ID_LENGTH = 16;

  /**
   * Added to the creation time, so a token created at 10:00 expires at 10:30.
   */
  private static final Period EXPIRATION_PERIOD = Period.minutes(30);

  /**
   * Registers this object for the entity type; constructor() finds it through this registration,
   * so run() must have been called before any token is created.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String _entityType_) {
    Entity self = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(self, "user", user);
    // Stored as epoch milliseconds; the letter later formats this value as the link's expiry time.
    PrimitiveAssociationSemantics.set(self, "expirationTime", DateTimeArithmetics.plus(System.currentTimeMillis(), EXPIRATION_PERIOD));
    PrimitiveAssociationSemantics.set(self, "token", generateId(), String.class);
    // ip
    HttpServletRequest request = BaseApplication.getRequest();
    // With no current request, for example outside web handling, "ip" stays unset and the letter
    // leaves out the IP sentence.
    if (request != null) {
      PrimitiveAssociationSemantics.set(self, "ip", request.getRemoteAddr(), String.class);
    }
    return self;
  }

  public void sendPasswordRestoreInstructions(final Entity token) {
    String email = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(token, "user"), "email", String.class, null);
    // A null or empty email sends nothing and raises no error.
    if (StringUtils.isNotEmpty(email)) {
      MailMessageBuilder messageBuilder = new MailMessageBuilder();
      messageBuilder.setService((MailingService) ServiceLocator.getBean("mailingService"));
      // Sender address comes from the templateMessage bean, with the application name as its
      // display name.
      messageBuilder.setFrom(((SimpleMailMessage) ServiceLocator.getBean("templateMessage")).getFrom(), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
      messageBuilder.addTo((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(token, "user"), "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(token, "user"), "User")).getVisibleName(AssociationSemantics.getToOne(token, "user")));
      messageBuilder.setSubject(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + ": Restore Password Instructions");
      // The template gets an empty parameter map; the token reaches it only through append$Token.
      String __body__ = new RestorePasswordLetter_HtmlTemplateComponent(new HashMap()).append$Token(token).asString();
      messageBuilder.setText(__body__, true);
      messageBuilder.send();
    }
  }


  /**
   * Fails if run() has not registered an instance, because the looked-up instance is cast and then
   * used directly.
   */
  public static Entity constructor(Entity user) {
    return ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }

  private static String generateId() {
    Random random = new SecureRandom();
    // create id of uppercase hex digits
    final StringBuilder tokenId = new StringBuilder(ID_LENGTH);
    for (int i = 0; i < ID_LENGTH; ++i) {
      // Draws a value from 0 to 15; 7 becomes '7', and 11 becomes 11 - 10 + 'A' = 'B'.
      char digit = (char) random.nextInt(16);
      if (digit < 10) {
        digit += '0';
      } else {
        digit = (char) (digit - 10 + 'A');
      }
      tokenId.append(digit);
    }
    return tokenId.toString();
  }
}
