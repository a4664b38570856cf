// Stand-in for the CI server's REST data bean: written from this project's callers (TeamcityRest and the sync code).
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Full VCS change: author, date (yyyyMMdd'T'HHmmssZ), comment and changed files. */
@XmlRootElement(name = "change")
@XmlAccessorType(XmlAccessType.FIELD)
public class Change extends ChangeRef {
  @XmlAttribute
  public String username;
  @XmlAttribute
  public String date;
  @XmlElement
  public String comment;
  @XmlElement(name = "user")
  public UserRef user;
  @XmlElement(name = "files")
  public Files files = new Files();

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Files {
    @XmlElement(name = "file")
    public List<FileChange> files = new ArrayList<FileChange>();
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class FileChange {
    @XmlAttribute
    public String file;
    @XmlAttribute(name = "relative-file")
    public String relativeFile;
    @XmlAttribute(name = "before-revision")
    public String beforeRevision;
    @XmlAttribute(name = "after-revision")
    public String afterRevision;
  }
}
