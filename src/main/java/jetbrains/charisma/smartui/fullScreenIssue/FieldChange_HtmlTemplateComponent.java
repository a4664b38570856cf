/*
 * Renders one changed field as a single HTML line: the escaped field name, the old values, an
 * arrow, then the new values. Both sides are built by values, which joins the list form and falls
 * back to the single form. Each result is HTML-escaped before it is appended. The caller passes
 * the IssueFieldChange under the "change" parameter, and every other piece of data comes from it.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One changed field of an issue change: the field name, the values before and the values after.
 * "change" is the IssueFieldChange.
 */
public class FieldChange_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent. Where an argument is missing, the
   * controller or parent is null. The last two constructors use "FieldChange" as the template
   * name.
   */
  public FieldChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldChange", templateParameters);
  }

  public FieldChange_HtmlTemplateComponent() {
    super(null, null, "FieldChange");
  }

  /**
   * Joins the list values with ", " and drops nulls and the IssueFieldChange marker constants. For
   * example, [A, null, B] gives "A, B". The single value is used only when nothing is left after
   * this filter.
   */
  private static String values(Iterable<String> values, String single) {
    StringBuilder result = new StringBuilder();
    if (values != null) {
      for (String value : values) {
        // Marker constants can appear in the list next to real values. They are skipped so that
        // they never reach the page as text.
        if (value == null || value.equals(IssueFieldChange.ADDED) || value.equals(IssueFieldChange.REMOVED) || value.equals(IssueFieldChange.UNCHANGED) || value.equals(IssueFieldChange.SINGLE) || value.equals(IssueFieldChange.DELIMITER)) {
          continue;
        }
        if (result.length() > 0) {
          result.append(", ");
        }
        result.append(value);
      }
    }
    // A null list, or a list that holds only markers, falls back to single. If single is null or
    // "", the result stays empty.
    if (result.length() == 0 && single != null) {
      result.append(single);
    }
    // An empty side still shows "[empty]", so the arrow always has text on both sides.
    return (result.length() == 0 ? "[empty]" : result.toString());
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The "change" parameter is required, because its getters are called right away.
    IssueFieldChange change = (IssueFieldChange) templateParameters.get("change");
    builderContext.appendIndent();
    builderContext.append("<div class=\"field-change\"><span class=\"field-name\">");
    builderContext.append(HtmlStringUtil.html(change.getFieldName()));
    // The class names of the old and new spans come from the same REMOVED and ADDED constants that
    // values filters out of the text.
    builderContext.append(":</span> <span class=\"" + IssueFieldChange.REMOVED + "\">");
    builderContext.append(HtmlStringUtil.html(values(change.getPreviousValues(), change.getPreviousValue())));
    builderContext.append("</span> &rarr; <span class=\"" + IssueFieldChange.ADDED + "\">");
    builderContext.append(HtmlStringUtil.html(values(change.getNextValues(), change.getNextValue())));
    builderContext.append("</span></div>");
    builderContext.appendNewLine();
  }
}
