/*
 * Renders a breadcrumb line into the template builder as one div. Entries from the "nav" parameter
 * are joined by an escaped ">" separator; an entry with a non-null second element becomes a link,
 * and any other entry becomes a span marking the current page. Both the text and the URL are
 * HTML-escaped.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Breadcrumb above an admin page. "nav" is a list of String arrays: {text, url} for a link, {text}
 * for the current page.
 */
public class AdminBreadcrumb_HtmlTemplateComponent extends TemplateComponent {
  public AdminBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AdminBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AdminBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AdminBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use takes the template name "AdminBreadcrumb", with no controller and no parent.
   */
  public AdminBreadcrumb_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminBreadcrumb", templateParameters);
  }

  public AdminBreadcrumb_HtmlTemplateComponent() {
    super(null, null, "AdminBreadcrumb");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-admin-breadcrumb\">");
    boolean first = true;
    // The "nav" parameter must be present and iterable, and each item must be a String array with
    // at least one element; a missing parameter or an item of another type fails here with a
    // runtime exception.
    for (Object item : (Iterable<Object>) templateParameters.get("nav")) {
      String[] entry = (String[]) item;
      // The first flag puts the separator only between entries, so {{"Admin", "/admin"},
      // {"Users"}} renders as a link, then " &gt; ", then the span.
      if (!(first)) {
        builderContext.append(" &gt; ");
      }
      first = false;
      // An entry of length one, or one with a null URL, is shown as the current page rather than
      // as a link.
      if (entry.length > 1 && entry[1] != null) {
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(entry[1]));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(entry[0]));
        builderContext.append("</a>");
      } else {
        builderContext.append("<span class=\"jt-admin-breadcrumb-current\">");
        builderContext.append(HtmlStringUtil.html(entry[0]));
        builderContext.append("</span>");
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
