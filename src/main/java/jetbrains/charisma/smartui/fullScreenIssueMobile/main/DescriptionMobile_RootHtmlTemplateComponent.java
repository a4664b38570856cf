/*
 * Renders a mobile page that shows the wiki-processed description of one issue, held under the
 * "issue" template parameter. When an action controller drives it, initTemplateParameters turns
 * the "issue" request parameter into an Entity and throws PageNotFoundException if none is found.
 * fillLayoutParameters gives the layout a body class, a title built from the issue's summary and
 * id, and the issue itself. doHasAccess allows rendering only with READ permission on the issue.
 * Every method reads the issue through builderContext.getCurrentTemplateComponent(), so this
 * component must be the current one while they run; the controller arranges this by pushing it
 * first.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class DescriptionMobile_RootHtmlTemplateComponent extends TemplateComponent {
  public DescriptionMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Takes the fixed template name "DescriptionMobile", with no action controller or parent
   * component.
   */
  public DescriptionMobile_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DescriptionMobile", templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent() {
    super(null, null, "DescriptionMobile");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Writes into the map the caller supplies, not into this component's own parameters.
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-full-decription");
    // The title is the summary, " : " and the issue id; for example, summary "Crash on start" and
    // id "ABC-12" give "Crash on start : ABC-12".
    MapSequence.fromMap(templateParameters).put("title", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // The same issue entity is handed on, so the layout sees the issue this page shows.
    MapSequence.fromMap(templateParameters).put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Only READ permission on this specific issue counts; a false result makes the controller's
    // createTemplateComponent return null instead of a layout.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.READ.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The description blob is read as a string and run through the wiki processor in mobile mode,
    // with issue links resolved against this issue; processSafe's output goes out on one indented
    // line.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))).setCharismaWikiProcessor_mobile(true).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    // With no action controller the component was built inside another template, so it takes its
    // parameters from the superclass.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The typeConvertManager bean turns the raw "issue" request string into an Entity.
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issue"), Entity.class.getName()));
      // Rejects a missing issue here, so the later methods never see a null issue from the request
      // path.
      if (rootMap.get("issue") == null) {
        throw new PageNotFoundException("Issue [ " + action.getActionParameters().get("issue") + " ] was not found or has been removed");
      }
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
