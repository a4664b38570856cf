/*
 * Collects per-item reports from one import request and tracks whether the request failed, either
 * because some item report is non-empty or because a general error was set.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "importReport")
public class ImportReport {
  @XmlElements({@XmlElement(name = "item")})
  private List<ItemReport> items;
  private boolean failed = false;
  @XmlAttribute
  private String generalError;

  public ImportReport() {
  }

  public void add(ItemReport errors) {
    if (items == null) {
      items = ListSequence.fromList(new ArrayList<ItemReport>());
    }

    ListSequence.fromList(items).addElement(errors);
    if (!errors.isEmpty()) {
      // Once set here, failed stays true through later add calls; only setGeneralError can reset
      // it.
      failed = true;
    }
  }

  public boolean isNotEmpty() {
    return ListSequence.fromList(items).isNotEmpty();
  }

  public boolean isFailed() {
    return failed;
  }

  public void setGeneralError(String generalError) {
    this.generalError = generalError;
    // Overwrites failed rather than combining it with the items, so a null or empty general error
    // clears a failure recorded by earlier item reports.
    failed = StringUtils.isNotEmpty(generalError);
  }
}
