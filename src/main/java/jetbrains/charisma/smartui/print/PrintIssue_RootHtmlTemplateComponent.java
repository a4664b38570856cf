/*
 * Renders the printable view of one issue: a header with the application logo and a link to the
 * issue's full page, followed by a nested PrintIssueContent component that shows the issue itself.
 * The issue entity comes from the "issue" action parameter, which initTemplateParameters converts
 * through the typeConvertManager bean; a null result ends the request with PageNotFoundException.
 * fillLayoutParameters passes the issue title to the surrounding layout, and doHasAccess requires
 * READ permission on the issue. renderTemplate and doBuildComponentTree create or reuse the child
 * in the same way, under the name "PrintIssueContent" with the same parameters, so the tree that
 * is built matches what is rendered.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component for the "PrintIssue" template; every method reads the issue from the current
 * template component's "issue" parameter, so that parameter must be set before layout filling,
 * access checks or rendering run.
 */
public class PrintIssue_RootHtmlTemplateComponent extends TemplateComponent {
  public PrintIssue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or an action controller, the template name is fixed to "PrintIssue".
   */
  public PrintIssue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssue", templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent() {
    super(null, null, "PrintIssue");
  }

  /**
   * Writes the issue's title under "title" into the map handed in by the caller, which is the
   * layout's parameter map, so the layout can show it.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getTitle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
  }

  /**
   * The issue's persistent class decides whether READ is allowed on this entity; when this returns
   * false the controller returns null instead of a page.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.READ.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  /**
   * Emits the header markup first, then builds the content child into the same builder context, so
   * the child's output follows the header div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"print-header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The logo URL is read from the applicationMetaData bean and HTML-escaped before it goes into
    // the src attribute.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // Width and height come from the logo's maximum-size constants rather than from the image
    // itself.
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_WIDTH));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.LOGO_MAX_HEIGHT));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    // The same fixed text serves as both alt and title, escaped so the ampersand becomes a valid
    // HTML entity.
    builderContext.append(HtmlStringUtil.html("Acme Issue & Bug Tracker"));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Acme Issue & Bug Tracker"));
    builderContext.append("\"");
    builderContext.append(" class=\"logo\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "fullVersion", and the id is
    // the labeled input name for "fullVersion" passed through checkId.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullVersion"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullVersion"))));
    builderContext.append("\"");
    builderContext.append(" class=\"link\"");
    builderContext.append(" href=\"");
    // The link targets the "Issue" template, with the issue's id as the issueId query parameter,
    // converted to text through typeConvertManager.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">Issue Full Version</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // The child receives the same issue entity plus fsi set to true; doBuildComponentTree builds
      // an identical map, and both must stay in step.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("fsi", true);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintIssueContent";
        // A child kept from a previous build is reused and only its parameters are replaced, so
        // its own state survives the rebuild.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created standalone with no parent and gets its
        // parameters afterwards.
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("PrintIssueContent");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name so a later build finds it through
        // getOldChildTemplateComponent.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Builds the same child as renderTemplate without writing any markup; in the branch with no
   * current component, the child gets its parameters through its constructor instead of
   * setTemplateParameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("fsi", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintIssueContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration here plays the same role as in renderTemplate: the next rebuild can find and
      // reuse this child.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Only a component driven by an action controller reads the request; any other component falls
   * back to the superclass parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw "issue" action parameter is a string, converted to an Entity by
      // typeConvertManager.
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issue"), Entity.class.getName()));
      // A null conversion result, for example an id that matches no issue, gives a not-found page
      // that quotes the raw parameter value.
      if (rootMap.get("issue") == null) {
        throw new PageNotFoundException("Issue [ " + action.getActionParameters().get("issue") + " ] was not found or has been removed");
      }
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
