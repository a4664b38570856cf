/*
 * Renders the 400 page for the BadRequest template: a heading, a plain link to the Login template,
 * an Issues link and a Back button. The BadRequest controller builds this component inside the
 * Error layout, and fillLayoutParameters gives the layout its title and root class. This class
 * overrides neither initEventHandlers nor createExecutor, so the two links work only through their
 * href values.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BadRequest_RootHtmlTemplateComponent extends TemplateComponent {
  

  /**
   * These constructors mirror the AccessDenied ones; the forms without a name argument fix the
   * template name to "BadRequest".
   */
  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadRequest", templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent() {
    super(null, null, "BadRequest");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The rootClass is "errorPage error404" even though the title says 400, so any styling tied to
    // that class matches the 404 look.
    MapSequence.fromMap(templateParameters).put("title", "| 400 - Bad request");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // As in AccessDenied, the refresh id is read from the "id" request parameter, with the Back
    // button's full labeled input name passed as the second argument.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"));

    setRefreshElementId(id);
    // Returns early, writing no markup, when tryRenderHidden handles the component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<h1>");
    // The apostrophe is written as the HTML entity &#39; directly in the literal, so it needs no
    // further processing.
    builderContext.append("Can&#39;t access malformed URL.");
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<h2 class=\"errorMenu\">");
    builderContext.appendNewLine();
    // The indent is raised for the links and lowered again before the closing h2, so the inner
    // line is nested one level deeper in the output.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The Login link has an href only, with no cn or id, so it is an ordinary link.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Login", "")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Login");
    builderContext.append("</a>    <a");
    {
      builderContext.append(" cn=\"");
      // The Issues anchor gets a cn ref path and an id like a widget, but it also has a real href,
      // so a click navigates even though this class registers no handler for "issues".
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issues"));
      builderContext.append("\"");
    }
    {
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issues"))));
      builderContext.append("\"");
    }
    builderContext.append(" href=\"");
    // This href targets the same Issues URI as the goToIssues redirect on the 403 page, built from
    // "Issues" and "projectKey".
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Issues");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
      builderContext.append("\"");
    }
    {
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    {
      builderContext.append(" id=\"");
      // The button's id comes from checkId on the "back" input name, the same name that supplies
      // the second argument to getParameterString when the refresh id is read.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
      builderContext.append("\"");
    }
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("Back");
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller the template starts from an empty StringHashMap; otherwise the
    // inherited parameters are used.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
