/*
 * Renders a `div` summarizing a filter's result from three fields: `projectKey`, `count` and
 * `query`. A negative count prints "No filter selected.", a zero count prints "No matching
 * issues.", and a positive count prints a "Show" link to the Issues template followed by a
 * pluralized count. The fields are set either through chainable `append$` methods or through
 * static `get$`/`set$` accessors. Those accessors tolerate a null component by returning null or
 * 0.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FilterResults_HtmlTemplateComponent extends TemplateComponent {

  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(null, parentTemplateComponent, name, params);
  }

  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> params) {
    super(templateActionController, null, name, params);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, name, params);
  }

  public FilterResults_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "FilterResults", params);
  }

  public FilterResults_HtmlTemplateComponent() {
    super(null, null, "FilterResults");
  }

  /**
   * Each `append$` method stores one field and returns this, so calls can be chained before
   * rendering.
   */
  public FilterResults_HtmlTemplateComponent append$ProjectKey(String projectKey) {
    this.projectKey = projectKey;
    return this;
  }

  public FilterResults_HtmlTemplateComponent append$Count(int count) {
    this.count = count;
    return this;
  }

  public FilterResults_HtmlTemplateComponent append$Query(String query) {
    this.query = query;
    return this;
  }


  @Override
  protected void renderTemplate(Map<String, Object> params, TBuilderContext tBuilder) {

    // The "id" template parameter overrides the default labeled input name "result"; the result
    // also becomes the refresh element id.
    String cnId = ParameterUtil.getParameterString("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("result"));
    setRefreshElementId(cnId);

    // If the component is rendered hidden, the `div` and its body are skipped entirely.
    if (tryRenderHidden(params, tBuilder, cnId)) {
      return;
    }

    // tag begin
    tBuilder.appendIndent();
    tBuilder.append("<");
    tBuilder.append("div");

    // append attributes
    // append attribute
    tBuilder.append(" cn=\"");
    tBuilder.append(tBuilder.getCurrentTemplateComponent().getRefPath("result"));
    tBuilder.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(tBuilder);
    tBuilder.append(" id=\"");
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("result"))));
    tBuilder.append("\"");

    tBuilder.append(">");
    tBuilder.appendNewLine();

    // body begin
    tBuilder.increaseIndent();

    // body
    if (this.count >= 0) {
      if (this.count > 0) {
        tBuilder.appendIndent();
        tBuilder.append("<");
        tBuilder.append("a");


        // append attribute
        tBuilder.append(" href=\"");
        // Builds the Issues URL with "projectKey" as the named key parameter and the query as "q".
        // Both values are converted by the "typeConvertManager" bean, and the URL is escaped for
        // the `href` attribute.
        tBuilder.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", this.projectKey, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", this.query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        tBuilder.append("\"");


        tBuilder.append(">");
        tBuilder.append("Show");

        tBuilder.append("</");
        tBuilder.append("a");
        tBuilder.append(">");
        tBuilder.appendNewLine();

        tBuilder.appendIndent();
        // `PluralUtil.format` receives the count and the word "issue", and its text is
        // HTML-escaped.
        tBuilder.append(HtmlStringUtil.html(PluralUtil.format(" %d matching %s.", this.count, "issue")));
        tBuilder.appendNewLine();

      } else {
        tBuilder.appendIndent();
        // Constant text, so it is appended without escaping.
        tBuilder.append("No matching issues.");
        tBuilder.appendNewLine();

      }
    } else {
      tBuilder.appendIndent();
      tBuilder.append("No filter selected.");
      tBuilder.appendNewLine();

    }


    // body end
    tBuilder.decreaseIndent();

    // tag end
    tBuilder.appendIndent();
    tBuilder.append("</");
    tBuilder.append("div");
    tBuilder.append(">");
    tBuilder.appendNewLine();

  }


  // fields, accessors

  private String projectKey;

  /**
   * Returns null when the component is null.
   */
  public static String get$ProjectKey(FilterResults_HtmlTemplateComponent me) {
    return (me != null ? me.projectKey : null);
  }

  /**
   * Returns the stored value, or null without storing anything when the component is null.
   */
  public static String set$ProjectKey(FilterResults_HtmlTemplateComponent me, String _val) {
    if (me != null) {
      me.projectKey = _val;
      return _val;
    }
    return null;
  }

  private int count;

  /**
   * Returns 0 when the component is null, which the renderer treats as no matching issues.
   */
  public static int get$Count(FilterResults_HtmlTemplateComponent me) {
    return (me != null ? me.count : 0);
  }

  /**
   * Returns the stored count, or 0 when the component is null and nothing is stored.
   */
  public static int set$Count(FilterResults_HtmlTemplateComponent me, int _val) {
    if (me != null) {
      me.count = _val;
      return _val;
    }
    return 0;
  }

  private String query;

  /**
   * Returns null when the component is null.
   */
  public static String get$Query(FilterResults_HtmlTemplateComponent me) {
    return (me != null ? me.query : null);
  }

  /**
   * Returns the stored query, or null when the component is null and nothing is stored.
   */
  public static String set$Query(FilterResults_HtmlTemplateComponent me, String _val) {
    if (me != null) {
      me.query = _val;
      return _val;
    }
    return null;
  }
}
