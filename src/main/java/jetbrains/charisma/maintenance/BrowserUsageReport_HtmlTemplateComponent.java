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
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext bd) {
    String id = ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("browserUsageReport"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, bd, id)) {
      return;
    }
    final Map<String, Integer> counts = new HashMap<String, Integer>();
    int total = 0;
    int mobile = 0;
    for (Entity userAgent : QueryOperations.queryGetAll("UserAgent")) {
      UserAgentImpl ua = (UserAgentImpl) DnqUtils.getPersistentClassInstance(userAgent, "UserAgent");
      String browser = ua.getBrowserWithMajorVersion(userAgent);
      if (browser == null) {
        continue;
      }
      total++;
      if (ua.isMobile(userAgent)) {
        mobile++;
      }
      Integer c = counts.get(browser);
      counts.put(browser, (c == null ? 1 : c + 1));
    }
    List<String> browsers = new ArrayList<String>(counts.keySet());
    Collections.sort(browsers, new Comparator<String>() {
      public int compare(String a, String b) {
        int byCount = counts.get(b).compareTo(counts.get(a));
        return (byCount != 0 ? byCount : a.compareTo(b));
      }
    });
    bd.appendIndent();
    bd.append("<div");
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath("browserUsageReport"));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("browserUsageReport"))));
    bd.append("\">");
    bd.appendNewLine();
    bd.increaseIndent();
    if (total == 0) {
      bd.appendIndent();
      bd.append("<p>No browser usage recorded yet.</p>");
      bd.appendNewLine();
    } else {
      bd.appendIndent();
      bd.append("<table class=\"jt-table\"><thead><tr><th>Browser</th><th>Visits</th><th>%</th></tr></thead><tbody>");
      bd.appendNewLine();
      for (String b : browsers) {
        bd.appendIndent();
        bd.append("<tr><td>" + HtmlStringUtil.html(b) + "</td><td>" + counts.get(b) + "</td><td>" + (counts.get(b) * 100 / total) + "</td></tr>");
        bd.appendNewLine();
      }
      bd.appendIndent();
      bd.append("</tbody></table>");
      bd.appendNewLine();
      bd.appendIndent();
      bd.append("<p>Total: " + total + ", from mobile devices: " + mobile + "</p>");
      bd.appendNewLine();
    }
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
  }
}
