/*
 * Renders an issue's comments as an HTML widget: it resolves the issue from the "issueId"
 * parameter and, if a "login" parameter is given, signs that user in first. It then pages the
 * issue's accessible comments five at a time, starting at offset "p". onEnter fills issueComments,
 * amount, perPage and pagerInfo and registers a listener on the issue, which onDestroy removes;
 * renderTemplate and doBuildComponentTree read those fields, so both rely on onEnter having run
 * first. Both methods make the same children under the same three conditions: one Comment child
 * per comment on the page, an AddComment form when the user may create comments in the issue's
 * project, and a pager when there are more comments than fit on one page. renderTemplate also
 * writes the surrounding markup. The three data helpers open their own transaction only when the
 * thread has no session belonging to this component's executor.
 */
package comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import javax.servlet.http.Cookie;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.AddComment_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comment_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.CommentsIssueListener;
import jetbrains.charisma.smartui.issueCommon.CompositeCommentItem;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.constants.WebrConstants;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class CommentWidget_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached issue entity, filled by getIssue and reloaded there when the "issueId" parameter names
   * a different issue; onDestroy uses it to unregister the comments listener.
   */
  private Entity targetIssue;

  /**
   * Every accessible comment of the issue, read once in onEnter; getCommentsToShow slices the
   * current page out of it.
   */
  private Iterable<Entity> issueComments;

  /**
   * Size of issueComments, compared with perPage to decide whether the pager child is built.
   */
  private int amount;

  /**
   * Page size, fixed at 5 in onEnter; with amount 7 the pager appears, with amount 5 it does not,
   * because the test is strictly greater.
   */
  private int perPage;

  /**
   * Paging state built in onEnter and handed unchanged to the CommentsPager child.
   */
  private PagerInfo pagerInfo;

  /**
   * Listener created and registered on the issue in onEnter; the same instance must be passed to
   * onDestroy's removal so it actually detaches.
   */
  private IEntityListener commentsListener;

  public CommentWidget_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentWidget_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name defaults to "CommentWidget".
   */
  public CommentWidget_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentWidget", templateParameters);
  }

  public CommentWidget_RootHtmlTemplateComponent() {
    super(null, null, "CommentWidget");
  }

  /**
   * The executor set here is read by getIssue, getCommentsToShow and getIssueComments to decide
   * whether they need their own transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * The only layout parameter set is the page title.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "User Comments");
  }

  /**
   * Grants access only if the issue allows the READ operation; getIssue runs here too, so an
   * unknown issueId ends in PageNotFoundException or, when getIssue opened its own transaction, in
   * DoNothingException after the executor handles the error.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssue(), "Issue")).isAccessible(OperationImpl.READ.get(), ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssue());
  }

  protected void onEnter() {
    // Echoes the session id back as a cookie, or an empty value when the request has no session.
    Cookie cookie = new Cookie(WebrConstants.JSESSIONID(), BaseApplication.getRequest().getSession() == null ? "" : BaseApplication.getRequest().getSession().getId());
    // Path "/" makes the cookie apply to every path on the host; version 0 selects the original
    // cookie format.
    cookie.setPath("/");
    cookie.setVersion(0);
    BaseApplication.getResponse().addCookie(cookie);
    // Login happens only for a non-empty "login" parameter; a null or empty one keeps whoever is
    // already the current user.
    if (StringUtils.isNotEmpty((String)getTemplateParameters().get("login"))) {
      Entity user = ((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext((String)getTemplateParameters().get("login"), (String)getTemplateParameters().get("password")));
      // A null result from authorize means the credentials were rejected, and the request fails
      // before any comments are read.
      if (EntityOperations.equals(user, null)) {
        throw new PageNotFoundException("The username or password you entered is incorrect");
      }
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(user, false);
    }
    // Order matters: amount needs issueComments, and pagerInfo needs amount and perPage, so these
    // assignments cannot be reordered.
    issueComments = getIssueComments();
    amount = QueryOperations.getSize(issueComments);
    perPage = 5;
    // A missing "p" is treated as offset 0, the same default getCommentsToShow uses.
    pagerInfo = new PagerInfo((Integer)getTemplateParameters().get("p") != null ? (Integer)getTemplateParameters().get("p") : 0, amount, perPage, 5);
    commentsListener = new CommentsIssueListener(CurrentUserResidence.getResident(), this);
    // getIssue also fills targetIssue here, which onDestroy later needs to remove this listener.
    EventsMultiplexer.getInstance().addListener(getIssue(), commentsListener);
  }

  /**
   * The finally block makes super.onDestroy run even if removing the listener throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexer.removeListenerSafe(targetIssue, commentsListener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter overrides the generated element id; the same id is registered as
    // the refresh target before any output.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().<String>getRefPath("issue_comments_div"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute is HTML-escaped before it is written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issue_comments_div"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-comments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The frame and table are written only when there are comments; with none, the outer div holds
    // at most the add-comment form and the pager.
    if (!QueryOperations.isEmpty(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComments)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().<String>getRefPath("comment_content"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content"))));
      builderContext.append("\"");
      builderContext.append(" class=\"commentsFrame\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\" class=\"commentsContent\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Only the current page's slice is rendered, not all of issueComments.
      for (Entity comment : ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCommentsToShow()) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // Each comment is wrapped with its "created" value (null when unset), a null third
        // argument and its "author" link.
        childTemplateParameters.put("consolidatedContent", new CompositeCommentItem(comment, PrimitiveAssociationSemantics.<Long>get(comment, "created", null), null, AssociationSemantics.<Entity>getToOne(comment, "author")));
        childTemplateParameters.put("editMode", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          // The child name is built from "c" and the comment, so an already built child with that
          // name is reused and only its parameters are replaced.
          String childTemplateName = ParameterUtil.<String>getParameterString("c", comment);
          childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to attach to, so a fresh component is
          // made and its parameters are set afterwards.
          childTemplateComponent = new Comment_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("c");
        // The comment becomes the child's call parameter in addition to its template parameters.
        childTemplateComponent.setCallParam(comment);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name is what lets
          // getOldChildTemplateComponent find it on the next build.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      // These three decreases undo the three increases made after opening the frame div, table and
      // tbody.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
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
    // The form is shown only if the current user holds CREATE_COMMENT in the issue's project;
    // targetIssue is read directly, so it must already be set by getIssue in onEnter.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((IssueImpl)DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).targetIssue, "Issue")).getProject(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).targetIssue), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).targetIssue);
      // The add-comment form is told not to scroll and not to show settings.
      childTemplateParameters.put("scrollable", false);
      childTemplateParameters.put("showSettings", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ac";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AddComment_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ac");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // With amount 6 and perPage 5 the pager is built; with 5 or fewer it is skipped.
    if (((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).amount > ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).perPage) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The pager receives the widget's own "issueId" parameter unchanged, along with the shared
      // pagerInfo.
      childTemplateParameters.put("issueId", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      childTemplateParameters.put("pagerInfo", ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).pagerInfo);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "CommentsPager";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentsPager_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentsPager_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("CommentsPager");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // Closes the outer issue-comments div; this decrease pairs with the increase made right after
    // it was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate, using the same names and the same three
   * conditions, but writes no markup; if either method changes, the other must change too, or the
   * tree will not match what is rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!QueryOperations.isEmpty(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueComments)) {
      for (Entity comment : ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCommentsToShow()) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("consolidatedContent", new CompositeCommentItem(comment, PrimitiveAssociationSemantics.<Long>get(comment, "created", null), null, AssociationSemantics.<Entity>getToOne(comment, "author")));
        childTemplateParameters.put("editMode", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          // Same child name as in renderTemplate, so a child made here is found again there by
          // getOldChildTemplateComponent.
          String childTemplateName = ParameterUtil.<String>getParameterString("c", comment);
          childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a parent, the constructor that takes parameters is used, where renderTemplate
          // uses the no-argument one plus setTemplateParameters.
          childTemplateComponent = new Comment_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Same permission test as renderTemplate, so the add-comment child exists exactly when its
    // markup is rendered.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((IssueImpl)DnqUtils.getPersistentClassInstance(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).targetIssue, "Issue")).getProject(((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).targetIssue), CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).targetIssue);
      childTemplateParameters.put("scrollable", false);
      childTemplateParameters.put("showSettings", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ac";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AddComment_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same strict amount > perPage test as renderTemplate.
    if (((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).amount > ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).perPage) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issueId", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      childTemplateParameters.put("pagerInfo", ((CommentWidget_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).pagerInfo);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "CommentsPager";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentsPager_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentsPager_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns the issue named by "issueId", loading it only when nothing is cached or the cached
   * issue's id differs.
   */
  private Entity getIssue() {
    ITransactionExecutor transactionExecutor = executor;
    boolean startedTransaction;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // Opens and starts a transaction only when the thread has no session or one not owned by this
    // executor; otherwise it joins the existing one and leaves its cleanup to the owner.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      startedTransaction = true;
    } else {
      startedTransaction = false;
    }
    try {
      if (startedTransaction) {
        transactionExecutor.start();
      }
      // The id comparison ignores case, so an "issueId" differing from the cached id only in
      // letter case keeps the cached entity; a null "issueId" also keeps it.
      if (EntityOperations.equals(targetIssue, null) || (String)getTemplateParameters().get("issueId") != null && !((String)getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl)DnqUtils.getPersistentClassInstance(targetIssue, "Issue")).getId(targetIssue))) {
        targetIssue = IssueImpl.fromId((String)getTemplateParameters().get("issueId"));
      }
      if (EntityOperations.equals(targetIssue, null)) {
        // Both a lookup that finds nothing and a missing "issueId" with nothing cached end here.
        throw new PageNotFoundException("Issue [ " + (String)getTemplateParameters().get("issueId") + " ] was not found or has been removed");
      }
      return targetIssue;
    } catch (Throwable ex) {
      if (startedTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a transaction this call opened, and it runs even on failure.
      if (startedTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Returns one page of issueComments, with the same transaction handling as getIssue.
   */
  protected Iterable<Entity> getCommentsToShow() {
    ITransactionExecutor transactionExecutor = executor;
    boolean startedTransaction;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      startedTransaction = true;
    } else {
      startedTransaction = false;
    }
    try {
      if (startedTransaction) {
        transactionExecutor.start();
      }
      // "p" is an item offset, not a page number: with p = 10 it skips 10 and takes (10 + 5) - 10
      // = 5, giving comments 11 through 15; with no "p" it skips 0 and takes 5.
      return QueryOperations.<Entity>take(QueryOperations.skip(issueComments, (Integer)getTemplateParameters().get("p") != null ? (Integer)getTemplateParameters().get("p") : 0), ((Integer)getTemplateParameters().get("p") != null ? (Integer)getTemplateParameters().get("p") + perPage : perPage) - ((Integer)getTemplateParameters().get("p") != null ? (Integer)getTemplateParameters().get("p") : 0));
    } catch (Throwable ex) {
      if (startedTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (startedTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Reads the issue's accessible comments as a plain list, with the same transaction handling as
   * getIssue.
   */
  protected Iterable<Entity> getIssueComments() {
    ITransactionExecutor transactionExecutor = executor;
    boolean startedTransaction;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      startedTransaction = true;
    } else {
      startedTransaction = false;
    }
    try {
      if (startedTransaction) {
        transactionExecutor.start();
      }
      // getIssue is called twice, but the second call returns the cached targetIssue filled by the
      // first.
      return ((IssueImpl)DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).getAccessibleCommentsPlainList(getIssue());
    } catch (Throwable ex) {
      if (startedTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (startedTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * When a controller action started this component, its parameters come from the action's string
   * parameters: "p" is converted to an Integer, and the other three are converted as Strings.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("issueId", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<String>fromString((String)action.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("p", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Integer>fromString((String)action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("login", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<String>fromString((String)action.getActionParameters().get("login"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("password", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<String>fromString((String)action.getActionParameters().get("password"), String.class.getName()));
      return rootMap;
    }
    // Without an action controller, the base class supplies the parameters.
    return super.initTemplateParameters();
  }
}
