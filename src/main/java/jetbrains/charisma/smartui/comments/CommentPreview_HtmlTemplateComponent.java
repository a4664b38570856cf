/*
 * Renders a comment's wiki text as HTML inside a div that carries the component's refresh id. The
 * text comes from the "wrapper" template parameter, a CommentWrapper, and is run through the wiki
 * processor with that wrapper's issue set for issue links. getCssClass gives the div the extra
 * class "hidden" when the text is null or blank, so the element is still emitted and can be
 * refreshed later. Rendering uses an inheriting executor, and getCssClass opens its own
 * transaction only when the thread has no session matching that executor's session.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentPreview_HtmlTemplateComponent extends TemplateComponent {

  public CommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentPreview", templateParameters);
  }

  public CommentPreview_HtmlTemplateComponent() {
    super(null, null, "CommentPreview");
  }




  @Override
  protected void createExecutor() {
    // getCssClass uses this executor to decide whether it can run inside the current thread
    // session or must open and close its own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is resolved from the "id" parameter, with this component's full labeled input name
    // for "commentPreview" passed as the second argument.
    String id = ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview")));
    // The refresh id is registered before tryRenderHidden so it is already set when that call ends
    // rendering early.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentPreview"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same arguments as the lookup above, and its result is HTML-escaped because
    // it lands inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview")))));
    builderContext.append("\"");
    builderContext.append(" class=\"commentPreview ");
    // The class list always starts with "commentPreview". For example, text "  " yields
    // "commentPreview hidden", and text "ok" yields "commentPreview " with an empty suffix.
    builderContext.append(((CommentPreview_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCssClass());
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();builderContext.appendIndent();
    // The wrapper is read twice, once for its text and once for its issue. The processor result is
    // cast to the markup type so the issue can be set before processSafe. Its output is appended
    // without escaping because it is already HTML.
    builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getText())).setIssueLinkissue(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getIssue()).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * The component owns a transaction when the thread has no session or a different one. It then
   * calls prolog, start and, in finally, epilog. An owned failure goes to handleException and
   * becomes a DoNothingException. A borrowed failure is rethrown, and checked exceptions are
   * wrapped.
   */
  private String getCssClass() {
    final ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession transaction = txExecutor.getThreadSession();
    final boolean ownsTransaction = transaction == null || transaction != txExecutor.getSession();
    if (ownsTransaction) {
      transaction = txExecutor.prolog();
      
    }
    try {if (ownsTransaction) {
        txExecutor.start();
      }
      // A null text, or one that is empty after trimming such as "\n  ", gives "hidden". Any text
      // with a non-blank character gives an empty class.
      if (((CommentWrapper)this.getTemplateParameters().get("wrapper")).getText() == null || StringUtils.isEmpty(StringUtils.trim(((CommentWrapper)this.getTemplateParameters().get("wrapper")).getText()))) {
        return "hidden";
      }
      return "";
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(transaction);
      }
    }
  }
}
