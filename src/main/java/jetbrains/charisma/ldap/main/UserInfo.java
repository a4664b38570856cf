/*
 * Two-element tuple for an LDAP lookup: element 0 holds the emails and element 1 the full name,
 * and getUserInfo may leave either null. One-argument accessors set an element, no-argument
 * accessors read it, and assignFrom casts the result of assign back.
 */
package jetbrains.charisma.ldap.main;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class UserInfo extends MultiTuple._2<Iterable<String>, String> {
  public UserInfo() {
  }

  public UserInfo(Iterable<String> emails, String fullName) {
    super(emails, fullName);
  }

  public Iterable<String> emails(Iterable<String> value) {
    return super._0(value);
  }

  public String fullName(String value) {
    return super._1(value);
  }

  public Iterable<String> emails() {
    return super._0();
  }

  public String fullName() {
    return super._1();
  }

  public UserInfo assignFrom(Tuples._2<Iterable<String>, String> from) {
    return (UserInfo) super.assign(from);
  }
}
