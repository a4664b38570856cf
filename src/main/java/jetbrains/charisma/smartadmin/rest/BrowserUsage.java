/*
 * Wraps one browser's usage count as a JAXB bean for the browserUsage element. The constructor
 * takes a mapping from browser name to hit count, plus the total of all hits, and derives three
 * attributes from them: the name, the count widened to long, and its share of the total as a
 * formatted percentage. All values are computed once at construction.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.mps.internal.collections.runtime.IMapping;

@XmlRootElement(name = "browserUsage")
@XmlType(name = "BrowserUsage", propOrder = {
    "percent",
    "usage",
    "browser"
})
public class BrowserUsage {

  @XmlAttribute(name = "browser")
  private String browser;
  @XmlAttribute(name = "usage")
  private long usage;
  @XmlAttribute(name = "percent")
  private String percent;

  public BrowserUsage() {
  }

  public BrowserUsage(final IMapping<String, Integer> mapping, final int total) {
    this.browser = evalBrowser(mapping, total);
    this.usage = evalUsage(mapping, total);
    this.percent = evalPercent(mapping, total);
  }

  /**
   * Gets the value of the browser property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getBrowser() {
    return browser;
  }

  /**
   * Gets the value of the usage property.
   * 
   */
  public long getUsage() {
    return usage;
  }

  /**
   * Gets the value of the percent property.
   * 
   * @return possible object is
   *         {@link String }
   *         
   */
  public String getPercent() {
    return percent;
  }

  private String evalBrowser(final IMapping<String, Integer> mapping, final int total) {
    return mapping.key();
  }

  private long evalUsage(final IMapping<String, Integer> mapping, final int total) {
    return mapping.value().longValue();
  }

  // The share is computed in double arithmetic. For example, 25 hits of 200 gives 0.125, which is
  // passed to the formatter. A total of 0 yields NaN or Infinity rather than an exception.
  private String evalPercent(final IMapping<String, Integer> mapping, final int total) {
    return MaintenanceUtil.formatFractionInPercents(((double) mapping.value()) / ((double) total));
  }

}
