/*
 * Serializes an issue as a bare <issue> element whose text is a REST URI. UrlUtil builds the URI
 * from the path segment "issue" and the issue's id, giving a link instead of IssueOld's full
 * content under the same root name.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@XmlRootElement(
  name = "issue"
)
@XmlType(
  name = "IssueRef",
  propOrder = {"value"}
)
public class IssueRef {
  @XmlValue
  private String value;

  public IssueRef() {
  }

  public IssueRef(final Entity i) {
    this.value = this.evalValue(i);
  }

  public String getValue() {
    return this.value;
  }

  private String evalValue(final Entity i) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("issue", ((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i))).toString();
  }
}
