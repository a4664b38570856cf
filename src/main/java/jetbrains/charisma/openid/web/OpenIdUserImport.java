/*
 * Turns an OpenID response into a user entity, using either an Attribute Exchange fetch response
 * or a Simple Registration response. Each variant reads email, first name and last name, derives a
 * full name and a dotted login name from them, and then finds or creates the user through
 * UserImportUtil. A user-data creator built from the settings with the identifier and the provider
 * URL entity is passed to UserImportUtil. When no email or no full name can be derived, a
 * RuntimeException is thrown instead.
 */
package jetbrains.charisma.openid.web;

import java.util.List;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegResponse;

public class OpenIdUserImport {
  protected static Log log = LogFactory.getLog(OpenIdUserImport.class);

  /**
   * Email values are tried under three AX type URIs in the order shown, and the first list that
   * passes badValueList is used whole, otherwise emails stays null; first and last name take only
   * the first value of their lists.
   */
  public static Entity importUser(FetchResponse resp, String identifier, Entity opUrl) {
    List<String> emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://schema.openid.net/contact/email"));
    if (badValueList(emailValues)) {
      emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/contact/email"));
    }
    if (badValueList(emailValues)) {
      emailValues = resp.getAttributeValues(resp.getAttributeAlias("http://openid.net/schema/contact/email"));
    }
    Iterable<String> emails = badValueList(emailValues) ? null : emailValues;
    List<String> firstNameValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/namePerson/first"));
    String firstName = badValueList(firstNameValues) ? null : firstNameValues.get(0);
    List<String> lastNameValues = resp.getAttributeValues(resp.getAttributeAlias("http://axschema.org/namePerson/last"));
    String lastName = badValueList(lastNameValues) ? null : lastNameValues.get(0);

    if (log.isInfoEnabled()) {
      log.info("Identifier: " + identifier + ", email: " + emails + ", first name: " + firstName + ", last name: " + lastName);
    }

    String fullName;
    // Traced: first name "Ann" with last name "Lee" gives "Ann Lee" and the login "Ann.Lee"; with
    // no names but an email, the part before "@" is used; with no names and no email, fullName
    // stays null and the exception is thrown.
    if (firstName == null) {
      if (lastName != null || emails == null) {
        fullName = lastName;
      } else {
        String eml = Sequence.fromIterable(emails).first();
        fullName = StringUtils.substring(eml, 0, eml.indexOf("@"));
      }
    } else {
      if (lastName == null) {
        fullName = firstName;
      } else {
        fullName = firstName + " " + lastName;
      }
    }
    String loginName = fullName == null ? fullName : fullName.replace(" ", ".");
    if (emails != null && fullName != null) {
      // Every accepted email is passed to findOrCreateUserFiltered.
      return UserImportUtil.findOrCreateUserFiltered(null, emails, loginName, fullName, OpenIdSettingsImpl.getUserDataCreator(identifier, opUrl), true);
    } else {
      throw new RuntimeException("Can't fetch openId user data!");
    }
  }

  public static Entity importUser(SRegResponse resp, String identifier, Entity opUrl) {
    String email = resp.getAttributeValue("Email");
    String firstName = resp.getAttributeValue("FirstName");
    String lastName = resp.getAttributeValue("LastName");
    if (log.isInfoEnabled()) {
      log.info("Identifier: " + identifier + ", email: " + email + ", first name: " + firstName + ", last name: " + lastName);
    }
    String fullName;
    // The naming follows the AX variant, but StringUtils.isEmpty treats empty strings like null
    // here, and there is only one email.
    if (StringUtils.isEmpty(firstName)) {
      if (StringUtils.isEmpty(lastName) && StringUtils.isNotEmpty(email)) {
        String eml = email;
        fullName = StringUtils.substring(eml, 0, eml.indexOf("@"));
      } else {
        fullName = lastName;
      }
    } else {
      if (StringUtils.isEmpty(lastName)) {
        fullName = firstName;
      } else {
        fullName = firstName + " " + lastName;
      }
    }
    String loginName = StringUtils.isEmpty(fullName) ? fullName : fullName.replace(" ", ".");
    if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(fullName)) {
      // A single email and a query over all OpenIdUserData entities are passed to
      // findOrCreateUser.
      return UserImportUtil.findOrCreateUser(loginName, email, fullName, QueryOperations.queryGetAll("OpenIdUserData"), OpenIdSettingsImpl.getUserDataCreator(identifier, opUrl), true);
    } else {
      throw new RuntimeException("Can't fetch openId user data!");
    }
  }

  /**
   * A list counts as bad when it is null, empty, or holds any null or empty element, so one blank
   * value rejects the whole list.
   */
  private static boolean badValueList(List<String> list) {
    if (list == null || list.isEmpty()) {
      return true;
    }
    for (String element : ListSequence.fromList(list)) {
      if (StringUtils.isEmpty(element)) {
        return true;
      }
    }
    return false;
  }
}
