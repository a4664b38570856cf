/*
 * Renders a popup block showing an issue's most recent comment: a heading with the author (drawn
 * by a UserInfo child component) and the creation time, then the comment text run through the wiki
 * processor. The issue must be supplied through append$Issue or set$Issue before rendering. The
 * before-render handler then loads the last comment into the comment field, which both
 * renderTemplate and doBuildComponentTree read. The comment lookup runs through the component's
 * executor and opens its own session only when the thread is not already inside the executor's
 * session.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LastIssueComment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by the before-render handler from getLastComment, so it is null when the issue has no
   * comments.
   */
  private jetbrains.exodus.database.Entity comment;
  /**
   * Source issue for the lookup and for wiki issue links; getLastComment resolves it as an "Issue"
   * persistent instance.
   */
  private jetbrains.exodus.database.Entity issue;

  public LastIssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LastIssueComment", templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent() {
    super(null, null, "LastIssueComment");
  }

  @Override
  protected void initEventHandlers() {
    // Reloading here on every render keeps the displayed comment in step with the issue's current
    // comments.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        LastIssueComment_HtmlTemplateComponent.this.comment = LastIssueComment_HtmlTemplateComponent.this.getLastComment();
      }
    };
  }

  @Override
  protected void createExecutor() {
    // getLastComment compares this executor's session with the thread's session to decide whether
    // to join it or open one.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Returns this so the setter can be chained while building the component.
   */
  public LastIssueComment_HtmlTemplateComponent append$Issue(jetbrains.exodus.database.Entity issue) {
    this.issue = issue;
    return this;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same id serves as the refresh target and as the rendered element id, so all three uses
    // stay consistent.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastComment"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastComment"))));
    builderContext.append("\"");
    builderContext.append(" class=\"last-comment-popup\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h4");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Last comment by ");
    // The child receives the issue and the comment's author, read from the comment loaded before
    // render.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    childTemplateParameters.put("user", AssociationSemantics.getToOne(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "author"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      // A UserInfo child kept from an earlier render is reused with fresh parameters; otherwise a
      // new one is created under this component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a standalone UserInfo is built and given the parameters
      // afterwards.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserInfo");
    TemplateComponent currentParentComponent = builderContext.getCurrentTemplateComponent();
    if (currentParentComponent != null) {
      // Registered under its template name, which is the name the lookup above uses on later
      // renders.
      currentParentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">(");
    // The comment's "created" value is converted to the current user's time zone, then formatted
    // with the "humanDateTime" formatter.
    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "created", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null));
    builderContext.append(")</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h4>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The comment text is resolved through its "IssueComment" persistent class, then processed as
    // wiki markup with this issue set for issue links. The output of processSafe is appended.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "IssueComment")).getText(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment))).setIssueLinkissue(issue).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same UserInfo child as renderTemplate but writes no markup, so its parameters and
   * reuse logic must stay in step with that method.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    childTemplateParameters.put("user", AssociationSemantics.getToOne(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "author"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a parent the child gets its parameters through the constructor rather than a later
      // setter.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns the last element of the issue's comments query, or null when that query is empty.
   */
  public jetbrains.exodus.database.Entity getLastComment() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // A session is opened and owned only when the thread has none or holds one that differs from
    // the executor's session; otherwise the call joins it.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // getComments is evaluated twice, once for the emptiness check and once to take the last
      // element.
      return (!QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getComments(this.issue))
          ? QueryOperations.getLast(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getComments(this.issue))
          : null);
    } catch (Throwable ex) {
      // In an owned transaction, the failure goes to the executor's handler and is replaced by
      // DoNothingException. When joining a session, runtime exceptions propagate unchanged and
      // checked ones are wrapped.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        // The epilog closes only sessions this call opened, leaving a joined session to its owner.
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Static accessor that tolerates a null instance by returning null.
   */
  public static jetbrains.exodus.database.Entity get$Issue(LastIssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  /**
   * Returns the stored value, or null without storing anything when the instance is null.
   */
  public static jetbrains.exodus.database.Entity set$Issue(LastIssueComment_HtmlTemplateComponent instance, jetbrains.exodus.database.Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }
}
