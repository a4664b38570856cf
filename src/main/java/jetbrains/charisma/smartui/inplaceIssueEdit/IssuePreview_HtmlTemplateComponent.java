/*
 * Renders an issue preview block as HTML and re-renders it in place when its summary and
 * description change. renderTemplate reads the template parameters "issue", "summary" and
 * "description". It writes a div holding a two-cell table: the issue id on the left, and the
 * summary plus the wiki-processed description on the right. refresh stores new summary and
 * description values into those same parameters, then asks HtmlTemplate to re-render this
 * component and adds the result as a command response, so the parameter map is the state the two
 * methods share.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller and parent is supplied; the missing one is
   * passed to TemplateComponent as null.
   */
  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, templateName, templateParams);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParams) {
    super(controller, null, templateName, templateParams);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(controller, parentTemplateComponent, templateName, templateParams);
  }

  /**
   * Without a template name the component uses "IssuePreview", with neither a controller nor a
   * parent.
   */
  public IssuePreview_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "IssuePreview", templateParams);
  }

  public IssuePreview_HtmlTemplateComponent() {
    super(null, null, "IssuePreview");
  }


  /**
   * Fills the inherited executor field, which refresh reads to find or open a store session.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }


  @Override
  protected void renderTemplate(Map<String, Object> commandsResults, final TBuilderContext builderContext) {
    // The element id is built from the "id" parameter, the labeled input name "issuePreview" and
    // the issue entity; checkId below receives the same three inputs when it writes the id
    // attribute.
    String idAttr = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuePreview"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // The refresh element id is set before the hidden check, so a hidden render still records it.
    setRefreshElementId(idAttr);
    // When tryRenderHidden reports that it handled the output, nothing more is written.
    if (tryRenderHidden(commandsResults, builderContext, idAttr)) return;

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn carries the component's reference path for the "issuePreview" label, and p0 carries the
    // issue converted to text by the typeConvertManager bean and HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuePreview"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    // Template parameter attributes are written between p0 and id, inside the opening tag and
    // before its closing '>'.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuePreview"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-preview active\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    // Each increaseIndent below is matched by a decreaseIndent on the way back out, so the closing
    // div returns to the opening indent; any added element needs the same pairing.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"issueId\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"issueIdAnchor\"");
    builderContext.append(">");
    // The id is read through the persistent class instance registered for "Issue", cast to
    // IssueImpl, and HTML-escaped before it is written.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    // No indent change here, because the second cell is a sibling of the first at the same depth.
    builderContext.appendIndent();
    builderContext.append("<td class=\"preview\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"issue-summary\"");
    builderContext.append(">");
    // The summary is read from the template parameters, which refresh overwrites, so a refresh
    // shows the new text.
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summary")));
    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<table class=\"issue-details\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The description goes through the wiki processor rather than HtmlStringUtil.html. Exceptions
    // are shown expanded exactly when the current user's profile has exceptionsCollapsed set to
    // false, and the issue entity is handed to the processor for issue links. The value returned
    // by processSafe is appended.
    builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description")))).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)).booleanValue()).setIssueLinkissue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Replaces summary and description, then adds a re-render of this component as a command
   * response.
   */
  public void refresh(final String summary, final String description) {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean createdSession = false;
    // An existing thread session is reused only when it is the executor's own session. Otherwise
    // prolog opens a session that this call owns, starting it below and closing it in the finally
    // block.
    TransientStoreSession session = transactionExecutor.getThreadSession();
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      createdSession = true;
    }
    try {
      try {
        if (createdSession) {
          transactionExecutor.start();
        }
        // The parameters are written before HtmlTemplate.refresh, so the re-render reads the new
        // values.
        this.getTemplateParameters().put("summary", summary);
        this.getTemplateParameters().put("description", description);
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } catch (Throwable ex) {
        // With an owned session, handleException processes the failure and DoNothingException is
        // thrown in place of the original. With a borrowed session, runtime exceptions pass
        // through unchanged and any other Throwable, Errors included, is wrapped in a
        // RuntimeException.
        if (createdSession) {
          transactionExecutor.handleException(ex);
          throw new DoNothingException();
        } else if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, whether the body succeeded or failed.
      if (createdSession) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
