/*
 * Renders the body of one comment as processed wiki markup inside a span in the mobile issue view.
 * onEnter defaults the "all" parameter to false, and getCommentText depends on it: unless "all" is
 * true, the text is cut to 200 characters and "[...]" is appended. The text is read through the
 * executor that createExecutor installs. Before rendering, the result is given to the wiki
 * processor set for mobile output, with the comment's issue attached for issue links.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * MobileCommentsContent builds this component for each comment, passing "comment", "issue" and
 * "all".
 */
public class MobileComment_HtmlTemplateComponent extends TemplateComponent {
  public MobileComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MobileComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MobileComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileComment_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "MobileComment", templateParameters);
  }
  public MobileComment_HtmlTemplateComponent() {
    super(null, null, "MobileComment");
  }

  /**
   * Sets the executor field that getCommentText uses to find or open its store session.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // A missing or null "all" becomes false here. Without this, the Boolean unboxing in
    // getCommentText would have no value to read.
    if((getTemplateParameters().get("all")) == null) {
      getTemplateParameters().put("all", false);
    }

  }

  @Override
  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {

    // write html
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"m-comment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The possibly shortened text is processed with exceptions collapsed and mobile mode on. The
    // comment's "issue" association is set as the issue for issue links. processSafe is given
    // builderContext, and its return value is appended at the current indent.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((MobileComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommentText())).setCharismaWikiProcessor_exceptionsExpanded(false).setCharismaWikiProcessor_mobile(true).setIssueLinkissue(AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue")).processSafe(builderContext));
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();

  }

  // methods
  public String getCommentText() {
    // getCommentText reuses the thread's session when it is already the executor's session. If
    // there is no thread session, or it belongs to something else, the method opens its own with
    // prolog and start.
    ITransactionExecutor transactionExecutor=executor;
    TransientStoreSession transactionSession=transactionExecutor.getThreadSession();
    boolean useExecutor = transactionSession == null ||
            transactionSession != transactionExecutor.getSession();
    if (useExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      final String text = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) (getTemplateParameters().get("comment")), "IssueComment")).getText((Entity) (getTemplateParameters().get("comment")));
      // Worked example with "all" false: a 250-character text returns its first 200 characters
      // plus "[...]", 205 in total, while a text of exactly 200 characters comes back unchanged.
      // With "all" true, the full text is always returned.
      return !((Boolean) getTemplateParameters().get("all")) ? text.length() <= 200 ? text : StringUtils.substring(text, 0, 200) + "[...]" : text;
    } catch (Throwable ex) {
      // If this call opened the session, the failure goes to handleException and is replaced by
      // DoNothingException. Inside an inherited session, runtime exceptions are rethrown unchanged
      // and checked ones are wrapped, so the outer caller sees the original error.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Only a session opened by this call is ended here, using the session that prolog returned.
      // An inherited session is left for its owner to close.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

}
