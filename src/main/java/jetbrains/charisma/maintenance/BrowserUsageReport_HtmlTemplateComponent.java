/*
 * Counts the stored UserAgent entities by browser name with major version and renders the tally as
 * one div. renderTemplate does the whole job in order: it resolves the element id and stops early
 * when tryRenderHidden reports a hidden render. It then scans every UserAgent, sorts the browser
 * names, and writes either a table of visit counts with whole-number percentages or a placeholder
 * paragraph. The constructors only forward to TemplateComponent with different controller and
 * parent choices.
 */
package jetbrains.charisma.maintenance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Browser usage tab of the statistics page: how many recorded visits each browser (with major
 * version) made, most used first, and how many came from mobile devices.
 */
public class BrowserUsageReport_HtmlTemplateComponent extends TemplateComponent {
  public BrowserUsageReport_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserUsageReport_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BrowserUsageReport_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BrowserUsageReport_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors take no name and fix the template name as "BrowserUsageReport".
   */
  public BrowserUsageReport_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BrowserUsageReport", templateParameters);
  }

  public BrowserUsageReport_HtmlTemplateComponent() {
    super(null, null, "BrowserUsageReport");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browserUsageReport"));
    // The refresh id is registered before the hidden check, so it is set even when nothing is
    // rendered.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    final Map<String, Integer> counts = new HashMap<String, Integer>();
    int total = 0;
    int mobile = 0;
    for (Entity userAgent : QueryOperations.queryGetAll("UserAgent")) {
      UserAgentImpl ua = (UserAgentImpl) DnqUtils.getPersistentClassInstance(userAgent, "UserAgent");
      String browser = ua.getBrowserWithMajorVersion(userAgent);
      // Agents whose browser comes back null are skipped before any counting, so they count toward
      // neither total nor mobile.
      if (browser == null) {
        continue;
      }
      total++;
      if (ua.isMobile(userAgent)) {
        mobile++;
      }
      // A name seen for the first time starts at 1. Example: three agents reporting "Firefox 3"
      // and one reporting "Chrome 5" give counts {Firefox 3=3, Chrome 5=1} and a total of 4.
      Integer c = counts.get(browser);
      counts.put(browser, (c == null ? 1 : c + 1));
    }
    List<String> browsers = new ArrayList<String>(counts.keySet());
    Collections.sort(browsers, new Comparator<String>() {
      public int compare(String a, String b) {
        // Comparing b to a sorts by count, highest first; ties fall back to the name in ascending
        // order, so equal counts keep a fixed order between renders. Every sorted key is in
        // counts, so get never returns null here.
        int byCount = counts.get(b).compareTo(counts.get(a));
        return (byCount != 0 ? byCount : a.compareTo(b));
      }
    });
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("browserUsageReport"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browserUsageReport"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An empty tally writes the placeholder instead of the table, which also keeps the percentage
    // division below from dividing by zero.
    if (total == 0) {
      builderContext.appendIndent();
      builderContext.append("<p>No browser usage recorded yet.</p>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"jt-table\"><thead><tr><th>Browser</th><th>Visits</th><th>%</th></tr></thead><tbody>");
      builderContext.appendNewLine();
      for (String b : browsers) {
        builderContext.appendIndent();
        // The percentage uses integer division and truncates. With the example counts, 3*100/4
        // gives 75 and 1*100/4 gives 25, but three browsers with one visit each show 33 apiece, so
        // the column can add up to less than 100. Only the browser name is escaped; the other
        // cells are numbers.
        builderContext.append("<tr><td>" + HtmlStringUtil.html(b) + "</td><td>" + counts.get(b) + "</td><td>" + (counts.get(b) * 100 / total) + "</td></tr>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("</tbody></table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The mobile figure is counted only among agents with a known browser, so it never exceeds
      // the total.
      builderContext.append("<p>Total: " + total + ", from mobile devices: " + mobile + "</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
