/*
 * Renders an issue's description as a div of class "description". The raw "description" blob is
 * read into a field before rendering. renderTemplate then either formats that text through the
 * wiki processor or, when it is empty, writes a "No description" placeholder. The field is the
 * only state shared between the before-render handler and renderTemplate, so the output reflects
 * the value the handler read last.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueDescription_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the text read from the issue's "description" blob. It is null until beforeRenderHandler
   * has run.
   */
  private String description;

  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueDescription", templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent() {
    super(null, null, "IssueDescription");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Each invocation overwrites the previous value with the current blob content of the issue
        // parameter.
        description = PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("issue")), "description");


      }
    };

  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is resolved from the "id" parameter together with the labeled name of "description".
    // If tryRenderHidden returns true, no markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" class=\"description\"");
    // The class and tcd attributes are fixed, while cn and id vary with the component's ref path
    // and labeled name.
    builderContext.append(" tcd=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isNotEmpty treats null and "" alike, so both get the placeholder. A description of only
    // spaces, such as " ", counts as non-empty and goes to the wiki processor.
    if (StringUtils.isNotEmpty(description)) {
      builderContext.appendIndent();
      // Exceptions are expanded unless the current user's profile has exceptionsCollapsed set.
      // That Boolean is unboxed for the negation, so it must be non-null here. The issue is passed
      // for issue links, and the result of processSafe is appended to the output.
      builderContext.append(((CharismaWikiProcessorMarkup) (CharismaWikiProcessor.getInstance().createProcessor(description))).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null))).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // The placeholder uses the lightText class instead of wiki formatting.
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">No description</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
