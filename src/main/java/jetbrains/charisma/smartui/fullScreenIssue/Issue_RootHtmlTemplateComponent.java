/*
 * Renders and runs the full-screen page for one issue. onEnter resolves the issue from the issueId
 * parameter, records the visit, runs the saved search, registers an entity listener and binds the
 * issue executor. onEnter therefore has to run before renderTemplate or doBuildComponentTree,
 * which read the filterData, view and searchRequest fields it fills. renderTemplate builds a fixed
 * set of child components by ref name and writes HTML plus JavaScript that wires their widgets
 * into the client objects. Widget events, callbacks handed to the children and listener
 * notifications answer by queuing refreshes of children found through chains of ref names, or
 * JavaScript snippets. The methods from newIssueClick through getCurrentIssueExecutor each run
 * their body inside the executor's session, either reusing the thread's session or opening their
 * own.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.AddComment_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.update.FeatureType;
import jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Header_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Extends TemplateComponent and uses its inherited executor field, which createExecutor sets to a
 * CustomIssueExecutor. Every transaction wrapper below starts by reading that field, so those
 * methods need createExecutor to have run before they are called.
 */
public class Issue_RootHtmlTemplateComponent extends TemplateComponent {

  protected static Log log = LogFactory.getLog(Issue_RootHtmlTemplateComponent.class);

  /**
   * Result of the search that onEnter runs for the stored query and context project.
   * renderTemplate and doBuildComponentTree call filterData.getProject() without a null check, so
   * both need onEnter to have run first. The same object is also passed to the search bar and to
   * the main content.
   */
  private FilterData filterData;
  /**
   * The current user's search request. getIssue loads it lazily the first time it finds the field
   * null and keeps it afterwards. The search in onEnter runs against it, the status line reads
   * resultsPerPage from it, and the search bar and main content both receive it as a parameter.
   */
  private Entity searchRequest;
  /**
   * Project of myIssue as seen by the most recent getIssue call, which reassigns it on every call.
   * onCommandSubmit compares the issue's project after a command against this value to decide
   * whether the toolbar must be re-rendered too.
   */
  private Entity oldIssueProject;

  /**
   * The issue this page shows. getIssue loads it, and reloads it when the issueId template
   * parameter names another issue. Event handlers, the returned callbacks and the listener read
   * this field directly rather than calling getIssue again, so they see whatever was loaded last.
   */
  private Entity myIssue;
  /**
   * Listener created by createListener in onEnter and registered on myIssue. onDestroy passes this
   * same instance back when unregistering, so the field has to keep pointing at the registered
   * listener for the whole life of the page.
   */
  private IEntityListener listener;
  /**
   * Linked-issues view for myIssue, set in onEnter. renderTemplate passes it to the main content
   * as permittedLinkedIssues and writes its permitted-issue count into the page. The listener
   * captures the same object and reloads it when links change, so later renders read the reloaded
   * state.
   */
  private IssuesView view;
  /**
   * Last non-null comment wrapper that arrived with an UPLOAD_FILE action. onAttachAdd uses it to
   * find and refresh the add-comment attachment panel of that comment's issue. No code in this
   * class sets it back to null.
   */
  private CommentWrapper commentWrapper;

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Each constructor passes on a different mix of action controller, parent component, template
   * name and parameters. The two constructors that take no name use "Issue", which is also the
   * template name used by this page's own redirects to an issue.
   */
  public Issue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }

  public Issue_RootHtmlTemplateComponent() {
    super(null, null, "Issue");
  }

  /**
   * Registers the widget events this page answers. Each handler gets its event name from a widget
   * reached through a path of child ref names via FakeTemplateComponent.getChild, so renaming a
   * child or a widget in the templates breaks that binding. Some handlers carry a second closure
   * that returns a Boolean access check for the current user and the issue. The last three bind
   * methodCall_ event paths to deleteIssue, setTextCopierDescription and toggleExceptionExpand.
   */
  protected void initEventHandlers() {

    // A click on the addComment widget in the comment area re-renders only the ByProperties child,
    // reached under is and then bp. Its paired check asks whether the current user has
    // CREATE_COMMENT permission in the issue's project.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "it"), "c"), "ac").getWidget("addComment").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The same child lookup appears twice in this line: once as the component whose response
        // is queued and once as the target of HtmlTemplate.refresh. Both must name the same child.
        Widget.addCommandResponseSafe((ByProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("bp"), HtmlTemplate.refresh((ByProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("bp")));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getProject(myIssue), CurrentUserResidence.getResident());
      }
    }));

    // The edit link flips edit mode. The handler reads the IssueContainer child's current Edit
    // flag and passes its negation to setEditMode, so a click while the flag is false turns
    // editing on and the next click turns it off. The paired check requires UPDATE access to the
    // issue.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "tb").getWidget("editIssueLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setEditMode(!(IssueContainer_HtmlTemplateComponent.get$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr"))));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), myIssue);
      }
    }));

    // A change on the issueProject input moves the issue to the selected project. The project
    // entity comes from the labeled input of the widget that fired the event, via
    // HtmlComponentUtil.getSource(), and is set as the project side of the issues association. The
    // paired check requires UPDATE access.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp").getWidget("issueProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AggregationAssociationSemantics.setManyToOne(ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class), "issues", "project", myIssue);
        // The move is committed with intermediateCommit before the permittedGroup link is touched.
        // The refreshes below are queued only after both steps.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Guests leave the issue's permittedGroup as it is. For any other user the permittedGroup
        // link is set to null after the move.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
          UndirectedAssociationSemantics.setManyToOne(null, "securedIssues", "permittedGroup", myIssue);
        }

        // Both the side content under is and the main content under ic are re-rendered, so every
        // part of the page is drawn again from the moved issue.
        Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")));
        Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), myIssue);
      }
    }));

    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "tb").getWidget("printIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Print just redirects the browser to the PrintIssue template, with the issue converted to
        // a query parameter by the typeConvertManager bean. This handler has no paired access
        // check.
        Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("PrintIssue", "", new QueryParameter("issue", myIssue, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      }
    }));

    // Voting changes the issue, then refreshes four children: IssueVotersList and
    // IssueWatchersList under is, and Votes2 and Watches under ic and then icr. None of these
    // lookups is checked for null before use.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "ivl").getWidget("voteForIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).vote(myIssue);
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
        Widget.addCommandResponseSafe((Votes2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("v"), HtmlTemplate.refresh((Votes2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("v")));
        Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w")));
      }
    }));

    // Unvoting refreshes the same children as voting except Watches under the container, which is
    // not re-rendered by this handler.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "ivl").getWidget("unvoteIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).unvote(myIssue);
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
        Widget.addCommandResponseSafe((Votes2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("v"), HtmlTemplate.refresh((Votes2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("v")));
      }
    }));

    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "w").getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The watch click refreshes only the side watchers list. The lookup yields null when that
        // child is absent, and the check then skips the refresh.
        IssueWatchersList_HtmlTemplateComponent watcherSidebar = (IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl");
        if (watcherSidebar != null) {
          Widget.addCommandResponseSafe(watcherSidebar, HtmlTemplate.refresh(watcherSidebar));
        }
      }
    }));

    // A click on the poll widget refreshes only the voters list under is. Unlike the watch handler
    // above, this one does not check the child for null before using it.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "v").getWidget("poll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
      }
    }));

    // These three handlers map methodCall_ event paths directly to public methods. The JavaScript
    // written by renderTemplate fires methodCall_toggleExceptionExpand through
    // Webr.Event.callMethod.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_deleteIssue")) {
      public void handle() {
        deleteIssue();
      }
    });

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setTextCopierDescription")) {
      public void handle() {
        setTextCopierDescription();
      }
    });

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleExceptionExpand")) {
      public void handle() {
        toggleExceptionExpand();
      }
    });
  }

  /**
   * Installs a CustomIssueExecutor for this page and overrides three of its callbacks so the
   * client is updated. A FieldRequiredException shows an inline message. A LogicException reverts,
   * shows the error, re-renders and hides that inline message. A committed long transaction hides
   * the message as well.
   */
  protected void createExecutor() {
    executor = new CustomIssueExecutor("fsi") {
      // Receives the FieldRequiredException that stopped the save. Its message goes through
      // stringLiteral before being placed inside the quoted JavaScript string, after the fixed
      // prefix. For example, a message "Priority is required" is shown as "Issue is not saved:
      // Priority is required".
      public void onSwitchToLongTransaction(final FieldRequiredException fre) {
        Issue_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext tBuilderContext ) {
            tBuilderContext.appendIndent();
            tBuilderContext.appendIndent();
            tBuilderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"Issue is not saved: \" + \"");
            tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(fre.getMessage()));
            tBuilderContext.append("\");");
            tBuilderContext.appendNewLine();
            tBuilderContext.appendNewLine();
          }
        }, false, Issue_RootHtmlTemplateComponent.this)));
      }

      public void onLogicException(LogicException e ) {
        // revert runs first. The error text is then queued, the side and main content are
        // re-rendered from the reverted state, and any inline popup left by
        // onSwitchToLongTransaction is hidden.
        super.revert();
        Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Issue_RootHtmlTemplateComponent.this, e.getMessage()));
        Issue_RootHtmlTemplateComponent.this.refreshIssueContent();
        Issue_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext tBuilderContext ) {
            tBuilderContext.appendIndent();
            tBuilderContext.appendIndent();
            tBuilderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            tBuilderContext.appendNewLine();
            tBuilderContext.appendNewLine();
          }
        }, false, Issue_RootHtmlTemplateComponent.this)));
      }

      // Hides the inline system popup once the long transaction commits, closing whatever
      // onSwitchToLongTransaction showed earlier.
      public void onCommitLongTransaction() {
        Issue_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext tBuilderContext ) {
            tBuilderContext.appendIndent();
            tBuilderContext.appendIndent();
            tBuilderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            tBuilderContext.appendNewLine();
            tBuilderContext.appendNewLine();
          }
        }, false, Issue_RootHtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Gives the layout a title made of the summary, " : " and the issue id, and puts the issue
   * itself under "issue". For example, summary "Crash on start" and id "ABC-12" give the title
   * "Crash on start : ABC-12". It reads myIssue straight from the component, so getIssue must
   * already have loaded it.
   */
  public void fillLayoutParameters(Map<String, Object> params, TBuilderContext tBuilderContext ) {
    MapSequence.fromMap(params).put("title", (String) PrimitiveAssociationSemantics.get(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue, "summary", String.class, null) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue, "Issue")).getId(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue));
    MapSequence.fromMap(params).put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
  }

  /**
   * Allows the page only when the current user has READ access to the issue. The check goes
   * through getIssue, so it also loads the issue, and loads the search request if needed. It
   * throws PageNotFoundException when no issue matches issueId.
   */
  public boolean doHasAccess(TBuilderContext tBuilderContext ) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getIssue(), "Issue")).isAccessible(OperationImpl.READ.get(), ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getIssue());
  }

  /**
   * Sets up page state before rendering, and the order of steps matters. The issue must be loaded
   * before the canonical-id redirect, before the listener is registered and before the search
   * runs. The executor is bound last, once every lookup above has succeeded.
   */
  protected void onEnter() {

    // Defaults preventRedirect to false so the Boolean cast and negation in the mobile check below
    // never unbox a null value.
    if (getTemplateParameters().get("preventRedirect") == null) {
      getTemplateParameters().put("preventRedirect", false);
    }

    // Mobile browsers are redirected to IssueMobile with the raw issueId, unless preventRedirect
    // is true. The method does not return after queuing this redirect, so the rest of onEnter
    // still runs for the request.
    if (UserAgentUtil.isMobileBrowser() && !((Boolean) getTemplateParameters().get("preventRedirect"))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("IssueMobile", "issueId", new QueryParameter("issueId", (String) getTemplateParameters().get("issueId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    }

    final Entity issue = getIssue();

    String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    // QueryFetcher returns saved search context for the issue id, or null. query and projectKey
    // are filled from it only when the request left them empty, so explicit parameters take
    // precedence. For example, a request with a query but no projectKey takes only the projectKey
    // from the fetched info.
    QueryFetcher queryFetcher = new QueryFetcher();
    QueryFetcher.QueryInfo queryInfo = queryFetcher.fetch(id);
    if (StringUtils.isEmpty((String) getTemplateParameters().get("query")) && queryInfo != null) {
      getTemplateParameters().put("query", queryInfo.getQuery());
      if (log.isInfoEnabled()) {
        log.info("Fetched query: " + queryInfo.getQuery()); //NON-NLS
      }
    }
    if (StringUtils.isEmpty((String) getTemplateParameters().get("projectKey")) && queryInfo != null) {
      getTemplateParameters().put("projectKey", queryInfo.getProjectKey());
      if (log.isInfoEnabled()) {
        log.info("Fetched projectKey: " + queryInfo.getProjectKey()); //NON-NLS
      }
    }

    // Queues a redirect to the canonical issue URL when the requested issueId differs from the
    // issue's real id, and carries replyTo along. This test is case-sensitive, unlike the
    // equalsIgnoreCase test in getIssue, so issue ABC-12 requested as abc-12 is redirected to
    // ABC-12. When issueId was empty, getIssue has already filled it with the real id, so no
    // redirect happens.
    if (!(id.equals((String) getTemplateParameters().get("issueId")))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", (Entity) getTemplateParameters().get("replyTo"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    }

    // Records the visit for the current user through IssueChangeImpl.touch and updates the user's
    // last activity before anything is rendered.
    Entity loggedUser = CurrentUserResidence.getResident();
    IssueChangeImpl.touch(loggedUser, issue);
    ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).updateLastActivity(loggedUser);

    // The view is stored in the field and also captured by the listener. A reload triggered by a
    // link change is therefore seen by later renders, which read the same object.
    IssuesView view = IssuesView.get(issue);
    this.view = view;
    listener = createListener(view);
    // The listener is registered for this.myIssue, which getIssue set above. onDestroy removes the
    // same issue and listener pair.
    EventsMultiplexer.getInstance().addListener(this.myIssue, listener);

    // The context project comes from projectKey only when findProjectSecured allows it for
    // READ_ISSUE. The search then runs against the user's search request with that project and the
    // stored query, and the resulting FilterData is kept for rendering.
    final Entity contextProject = ProjectImpl.findProjectSecured((String) getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE.get());
    filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(this.searchRequest, "SearchRequest")).search(contextProject, (String) getTemplateParameters().get("query"), this.searchRequest);
    // The executor is bound to this component and the loaded issue last. Its callbacks and later
    // calls to getExecutor(this) depend on this binding.
    CustomIssueExecutor.getExecutor(this).init(this, this.myIssue);
  }

  /**
   * Unregisters the issue listener and disposes the executor. super.onDestroy runs in finally, so
   * the base cleanup still happens if either of those steps throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexer.removeListenerSafe(myIssue, listener);
      CustomIssueExecutor.getExecutor(this).dispose();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the page HTML and JavaScript and builds each child during the same pass. Every child
   * goes through the same steps: take the previous instance for its ref name or create one, set
   * its ref name, register it on the current component, then build it. The script block near the
   * end looks up widgets inside the h, sl and ic children, so those children must be registered
   * before it runs.
   */
  protected void renderTemplate(final Map<String, Object> topLevelMap, TBuilderContext tBuilderContext ) {
    // The refresh element id is read from the id parameter of the mainPanel input name and passed
    // to setRefreshElementId before anything is written. tryRenderHidden may then end rendering
    // here with nothing else written.
    String id = ParameterUtil.getParameterString("id", tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel"));
    setRefreshElementId(id);

    if (tryRenderHidden(topLevelMap, tBuilderContext, id)) {
      return;
    }

    tBuilderContext.appendIndent();
    tBuilderContext.appendNewLine();
    // Creates the client App object and marks it as the full-screen issue screen. Script lines
    // later in this method call setNewInlineIssue and setExceptionStateToggler on App.APP.
    tBuilderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    tBuilderContext.appendIndent();
    tBuilderContext.append("charisma.smartui.App.APP = new charisma.smartui.App();");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("charisma.smartui.App.APP.fullIssueScreen = true;");
    tBuilderContext.appendNewLine();
    tBuilderContext.endContentBlock();

    Map<String, Object> h = new StringHashMap<Object>();
    // projectKey is taken from the current component's parameters, which onEnter may have filled
    // from QueryFetcher when the request left it empty.
    h.put("projectKey", (String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    // A new closure is built by newIssueClick on every render and handed to the header as
    // onNewIssueClick.
    h.put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).newIssueClick());
    // reuse the child component from the previous render if there is one
    TemplateComponent parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent headerComponent;
    if (parent != null) {
      headerComponent = tBuilderContext.getOldChildTemplateComponent("h");
      if (headerComponent == null) {
        headerComponent = new Header_HtmlTemplateComponent(parent, "h", h);
      } else {
        headerComponent.setTemplateParameters(h);
      }
    } else {
      headerComponent = new Header_HtmlTemplateComponent();
      headerComponent.setTemplateParameters(h);
    }
    headerComponent.setRefName("h");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(headerComponent.getTemplateName(), headerComponent);
    }
    TemplateComponent.buildTemplateComponent(headerComponent, tBuilderContext);

    Map<String, Object> ni = new StringHashMap<Object>();
    // The new-issue panel receives onNewIssueFinish and the same file-action closure the content
    // gets. That closure targets the panel's draft whenever the panel is visible.
    ni.put("onFinish", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    ni.put("addFileAction", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getFileAction());
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent newIssueComponent;
    if (parent != null) {
      newIssueComponent = tBuilderContext.getOldChildTemplateComponent("ni");
      if (newIssueComponent == null) {
        newIssueComponent = new NewIssue_HtmlTemplateComponent(parent, "ni", ni);
      } else {
        newIssueComponent.setTemplateParameters(ni);
      }
    } else {
      newIssueComponent = new NewIssue_HtmlTemplateComponent();
      newIssueComponent.setTemplateParameters(ni);
    }
    newIssueComponent.setRefName("ni");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(newIssueComponent.getTemplateName(), newIssueComponent);
    }
    // The panel gets an AbstractWrapper whose shouldRenderUnWrapped returns false, and the wrapper
    // instance is not kept. The attachment and screenshot dialogs below are set up the same way.
    new AbstractWrapper(newIssueComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext tBuilderContext ) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(newIssueComponent, tBuilderContext);
    tBuilderContext.appendIndent();
    // The main panel div carries the mainPanel ref path in cn and an id from checkId.
    // setNewIssueVisible later finds this widget by the same mainPanel name to hide or show it.
    tBuilderContext.append("<div");
    tBuilderContext.append(" cn=\"");
    tBuilderContext.append(tBuilderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));
    tBuilderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(tBuilderContext);
    tBuilderContext.append(" id=\"");
    // The id value goes through checkId and then HtmlStringUtil.html before being written inside
    // the attribute quotes.
    tBuilderContext.append(HtmlStringUtil.html(tBuilderContext.checkId("id", tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel"))));
    tBuilderContext.append("\"");
    tBuilderContext.append(" class=\"jt-panel default-layout fsi-layout\"");
    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<div class=\"jt-bl-north north\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    // Search bar parameters come from the search run in onEnter, including
    // filterData.getProject(). This is one reason filterData must be set before rendering.
    Map<String, Object> sp = new StringHashMap<Object>();
    sp.put("searchRequest", searchRequest);
    sp.put("filterData", filterData);
    sp.put("project", filterData.getProject());
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent searchBarComponent;
    if (parent != null) {
      searchBarComponent = tBuilderContext.getOldChildTemplateComponent("sp");
      if (searchBarComponent == null) {
        searchBarComponent = new SearchBar_HtmlTemplateComponent(parent, "sp", sp);
      } else {
        searchBarComponent.setTemplateParameters(sp);
      }
    } else {
      searchBarComponent = new SearchBar_HtmlTemplateComponent();
      searchBarComponent.setTemplateParameters(sp);
    }
    searchBarComponent.setRefName("sp");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(searchBarComponent.getTemplateName(), searchBarComponent);
    }
    TemplateComponent.buildTemplateComponent(searchBarComponent, tBuilderContext);
    // The status line receives the issue plus the search context: projectKey, query,
    // resultsPerPage read from the search request, and the issueId the page was opened with as
    // fromIssueId. Its backToSearch widget is wired into FullScreenIssue below.
    Map<String, Object> sl = new StringHashMap<Object>();
    sl.put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
    sl.put("projectKey", (String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    sl.put("query", (String) ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getTemplateParameters().get("query"));
    sl.put("resultsPerPage", (Integer) PrimitiveAssociationSemantics.get(searchRequest, "resultsPerPage", Integer.class, null));
    sl.put("fromIssueId", (String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent statusLineComponent;
    if (parent != null) {
      statusLineComponent = tBuilderContext.getOldChildTemplateComponent("sl");
      if (statusLineComponent == null) {
        statusLineComponent = new FullScreenStatusLine_HtmlTemplateComponent(parent, "sl", sl);
      } else {
        statusLineComponent.setTemplateParameters(sl);
      }
    } else {
      statusLineComponent = new FullScreenStatusLine_HtmlTemplateComponent();
      statusLineComponent.setTemplateParameters(sl);
    }
    statusLineComponent.setRefName("sl");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(statusLineComponent.getTemplateName(), statusLineComponent);
    }
    TemplateComponent.buildTemplateComponent(statusLineComponent, tBuilderContext);
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<div class=\"jt-bl-wrapper\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<div class=\"jt-bl-west west\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    // The side column holds the IssueSubcontent child, which receives only the issue. Many
    // handlers reach its sub-children such as vp, ivl and iwl through this child's ref name.
    Map<String, Object> is = new StringHashMap<Object>();
    is.put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent subcontentComponent;
    if (parent != null) {
      subcontentComponent = tBuilderContext.getOldChildTemplateComponent("is");
      if (subcontentComponent == null) {
        subcontentComponent = new IssueSubcontent_HtmlTemplateComponent(parent, "is", is);
      } else {
        subcontentComponent.setTemplateParameters(is);
      }
    } else {
      subcontentComponent = new IssueSubcontent_HtmlTemplateComponent();
      subcontentComponent.setTemplateParameters(is);
    }
    subcontentComponent.setRefName("is");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(subcontentComponent.getTemplateName(), subcontentComponent);
    }
    TemplateComponent.buildTemplateComponent(subcontentComponent, tBuilderContext);
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<div class=\"jt-bl-center center\">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();

    // The new-features popup receives FeatureType.ISSUE as its type and is registered under the
    // ref name NewFeaturesPopup rather than a short key.
    Map<String, Object> fullScreen = new StringHashMap<Object>();
    fullScreen.put("type", FeatureType.ISSUE);
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent featuresPopupComponent;
    if (parent != null) {
      featuresPopupComponent = tBuilderContext.getOldChildTemplateComponent("NewFeaturesPopup");
      if (featuresPopupComponent == null) {
        featuresPopupComponent = new NewFeaturesPopup_HtmlTemplateComponent(parent, "NewFeaturesPopup", fullScreen);
      } else {
        featuresPopupComponent.setTemplateParameters(fullScreen);
      }
    } else {
      featuresPopupComponent = new NewFeaturesPopup_HtmlTemplateComponent();
      featuresPopupComponent.setTemplateParameters(fullScreen);
    }
    featuresPopupComponent.setRefName("NewFeaturesPopup");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(featuresPopupComponent.getTemplateName(), featuresPopupComponent);
    }
    TemplateComponent.buildTemplateComponent(featuresPopupComponent, tBuilderContext);
    // The main content receives the issue, the callbacks built by onEditFinish, onProjectChange,
    // voteChanged and getFileAction, plus replyTo, the search request, filterData and the
    // linked-issues view. The callbacks are created fresh on every render.
    Map<String, Object> ic = new StringHashMap<Object>();
    ic.put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
    ic.put("onEditFinish", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onEditFinish());
    ic.put("replyTo", (Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    ic.put("searchRequest", searchRequest);
    ic.put("onProjectChange", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onProjectChange());
    ic.put("voteChanged", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).voteChanged());
    ic.put("filterData", filterData);
    ic.put("permittedLinkedIssues", view);
    ic.put("addFileAction", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getFileAction());
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent contentComponent;
    if (parent != null) {
      contentComponent = tBuilderContext.getOldChildTemplateComponent("ic");
      if (contentComponent == null) {
        contentComponent = new IssueContent_HtmlTemplateComponent(parent, "ic", ic);
      } else {
        contentComponent.setTemplateParameters(ic);
      }
    } else {
      contentComponent = new IssueContent_HtmlTemplateComponent();
      contentComponent.setTemplateParameters(ic);
    }
    contentComponent.setRefName("ic");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(contentComponent.getTemplateName(), contentComponent);
    }
    TemplateComponent.buildTemplateComponent(contentComponent, tBuilderContext);
    tBuilderContext.appendIndent();
    tBuilderContext.appendNewLine();
    // The script hands FullScreenIssue the ids of widgets inside children built above: the edit
    // link, back-to-search, issue tabs, id container, summary and description. It also passes the
    // issue's string form from TypeConvertManager. These lookups only succeed because those
    // children were registered earlier in this method.
    tBuilderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    tBuilderContext.appendIndent();
    tBuilderContext.append("charisma.smartui.FullScreenIssue.getInstance({editButton: cr.findGlobal(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "ic"), "icr"), "tb"), "editIssueLink"))));
    tBuilderContext.append("\", []), goBackButton: cr.findGlobal(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "sl"), "backToSearch"))));
    tBuilderContext.append("\", []), issueTabs: cr.findGlobal(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "ic"), "it"), "issueTabs"))));
    tBuilderContext.append("\", []), issueId: \"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue)));
    tBuilderContext.append("\", issueIdContainer: cr.findGlobal(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "ic"), "icr"), "ii"), "iica"))));
    tBuilderContext.append("\", []), issueSummary: cr.findGlobal(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "ic"), "icr"), "it"), "issSum"))));
    tBuilderContext.append("\", []), issueDescription: ");
    // Whether a description element is passed is decided in the browser by a literal true or false
    // written here. With an empty or null description the script reads false ?cr.findGlobal(...)
    // :null, so null is passed. The description widget id is still computed on the server either
    // way.
    tBuilderContext.append(Boolean.toString(StringUtils.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue, "description"))));
    tBuilderContext.append(" ?cr.findGlobal(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "ic"), "icr"), "d"), "description"))));
    tBuilderContext.append("\", []) :null});");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("charisma.smartui.App.APP.setNewInlineIssue(cr.findGlobal(\"");
    // The header's newIssueLink widget id is passed to setNewInlineIssue, which is why the header
    // must be registered before this block.
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(tBuilderContext.getCurrentTemplateComponent(), "h"), "newIssueLink"))));
    tBuilderContext.append("\", []));");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // The exception-state toggler calls back into toggleExceptionExpand through the event path
    // registered in initEventHandlers.
    tBuilderContext.append("charisma.smartui.App.APP.setExceptionStateToggler(function () {");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("Webr.Event.callMethod(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(tBuilderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleExceptionExpand")));
    tBuilderContext.append("\", {});");
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("});");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // Defines getSelectedIssueId both on App and as a global variable. The command dialog's
    // focusedIssueGetter below is the expression getSelectedIssueId(), so it depends on this
    // global.
    tBuilderContext.append("charisma.smartui.App.getSelectedIssueId = charisma.smartui.FullScreenIssue.getIssueId;");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("var getSelectedIssueId = charisma.smartui.App.getSelectedIssueId;");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // Sets the link-count label from the view loaded in onEnter. For example, a view with 2
    // permitted linked issues produces the text (2).
    tBuilderContext.append("$(\"#\" + \"issueLinksCount\").text(\"(\" + ");
    tBuilderContext.append(String.valueOf(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).view.getPermittedIssuesSize()));
    tBuilderContext.append(" + \")\");");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    // Initialises the client text copier with the URI of a classpath resource. The text it copies
    // is supplied later by setTextCopierDescription.
    tBuilderContext.append("charisma.smartui.TextCopier.getInstance(\"");
    tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/clipboard/copier.swf", false)));
    tBuilderContext.append("\");");
    tBuilderContext.appendNewLine();
    tBuilderContext.endContentBlock();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</div>");
    tBuilderContext.appendNewLine();
    // The attachment and screenshot dialogs receive no parameters. getFileAction and onAttachAdd
    // call into them through their ref names aa and as.
    Map<String, Object> aa = new StringHashMap<Object>();
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent attachmentDialogComponent;
    if (parent != null) {
      attachmentDialogComponent = tBuilderContext.getOldChildTemplateComponent("aa");
      if (attachmentDialogComponent == null) {
        attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent(parent, "aa", aa);
      } else {
        attachmentDialogComponent.setTemplateParameters(aa);
      }
    } else {
      attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent();
      attachmentDialogComponent.setTemplateParameters(aa);
    }
    attachmentDialogComponent.setRefName("aa");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(attachmentDialogComponent.getTemplateName(), attachmentDialogComponent);
    }
    new AbstractWrapper(attachmentDialogComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext tBuilderContext ) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(attachmentDialogComponent, tBuilderContext);

    Map<String, Object> as = new StringHashMap<Object>();
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent screenshotDialogComponent;
    if (parent != null) {
      screenshotDialogComponent = tBuilderContext.getOldChildTemplateComponent("as");
      if (screenshotDialogComponent == null) {
        screenshotDialogComponent = new AddScreenshotDialog_HtmlTemplateComponent(parent, "as", as);
      } else {
        screenshotDialogComponent.setTemplateParameters(as);
      }
    } else {
      screenshotDialogComponent = new AddScreenshotDialog_HtmlTemplateComponent();
      screenshotDialogComponent.setTemplateParameters(as);
    }
    screenshotDialogComponent.setRefName("as");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(screenshotDialogComponent.getTemplateName(), screenshotDialogComponent);
    }
    new AbstractWrapper(screenshotDialogComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext tBuilderContext ) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(screenshotDialogComponent, tBuilderContext);

    // The command dialog reads the focused issue through the client expression defined above, runs
    // onCommandSubmit's closure after a submit, and asks getCurrentIssueExecutor's resolver which
    // executor to use.
    Map<String, Object> cd = new StringHashMap<Object>();
    cd.put("focusedIssueGetter", "getSelectedIssueId()");
    cd.put("onSubmit", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onCommandSubmit());
    cd.put("getExecutor", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getCurrentIssueExecutor());
    // The project is read through getIssue, which also reassigns oldIssueProject. As a result, the
    // value onCommandSubmit compares against is the project at render time.
    cd.put("project", AssociationSemantics.getToOne(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getIssue(), "project"));
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent commandDialogComponent;
    if (parent != null) {
      commandDialogComponent = tBuilderContext.getOldChildTemplateComponent("cd");
      if (commandDialogComponent == null) {
        commandDialogComponent = new CommandDialog_HtmlTemplateComponent(parent, "cd", cd);
      } else {
        commandDialogComponent.setTemplateParameters(cd);
      }
    } else {
      commandDialogComponent = new CommandDialog_HtmlTemplateComponent();
      commandDialogComponent.setTemplateParameters(cd);
    }
    commandDialogComponent.setRefName("cd");
    parent = tBuilderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(commandDialogComponent.getTemplateName(), commandDialogComponent);
    }
    TemplateComponent.buildTemplateComponent(commandDialogComponent, tBuilderContext);
  }

  /**
   * Rebuilds the same child tree as renderTemplate, in the same order and with identical parameter
   * maps, but writes no HTML or JavaScript. A parameter added to a child in one method has to be
   * added in the other. This method sets no ref names and attaches no AbstractWrapper. Without a
   * current component it builds children from the map constructor and does not register them.
   */
  protected void doBuildComponentTree(final Map<String, Object> topLevelMap, TBuilderContext tBuilderContext ) {

    Map<String, Object> h = new StringHashMap<Object>();
    h.put("projectKey", (String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    h.put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).newIssueClick());
    TemplateComponent parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent headerComponent;
    if (parent != null) {
      headerComponent = tBuilderContext.getOldChildTemplateComponent("h");
      if (headerComponent != null) {
        headerComponent.setTemplateParameters(h);
      } else {
        headerComponent = new Header_HtmlTemplateComponent(parent, "h", h);
      }
      parent.addChildTemplateComponent(headerComponent.getTemplateName(), headerComponent);
    } else {
      headerComponent = new Header_HtmlTemplateComponent(h);
    }
    // buildComponentTree walks into the child's own tree instead of rendering it. The parameters
    // set above are the ones the child builds with.
    TemplateComponent.buildComponentTree(headerComponent, tBuilderContext);
    Map<String, Object> ni = new StringHashMap<Object>();
    ni.put("onFinish", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    ni.put("addFileAction", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getFileAction());
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent newIssueComponent;
    if (parent != null) {
      newIssueComponent = tBuilderContext.getOldChildTemplateComponent("ni");
      if (newIssueComponent != null) {
        newIssueComponent.setTemplateParameters(ni);
      } else {
        newIssueComponent = new NewIssue_HtmlTemplateComponent(parent, "ni", ni);
      }
      parent.addChildTemplateComponent(newIssueComponent.getTemplateName(), newIssueComponent);
    } else {
      newIssueComponent = new NewIssue_HtmlTemplateComponent(ni);
    }
    TemplateComponent.buildComponentTree(newIssueComponent, tBuilderContext);
    Map<String, Object> sp = new StringHashMap<Object>();
    sp.put("searchRequest", searchRequest);
    sp.put("filterData", filterData);
    sp.put("project", filterData.getProject());
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent searchBarComponent;
    if (parent != null) {
      searchBarComponent = tBuilderContext.getOldChildTemplateComponent("sp");
      if (searchBarComponent != null) {
        searchBarComponent.setTemplateParameters(sp);
      } else {
        searchBarComponent = new SearchBar_HtmlTemplateComponent(parent, "sp", sp);
      }
      parent.addChildTemplateComponent(searchBarComponent.getTemplateName(), searchBarComponent);
    } else {
      searchBarComponent = new SearchBar_HtmlTemplateComponent(sp);
    }
    TemplateComponent.buildComponentTree(searchBarComponent, tBuilderContext);
    Map<String, Object> sl = new StringHashMap<Object>();
    sl.put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
    sl.put("projectKey", (String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    sl.put("query", (String) ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getTemplateParameters().get("query"));
    sl.put("resultsPerPage", (Integer) PrimitiveAssociationSemantics.get(searchRequest, "resultsPerPage", Integer.class, null));
    sl.put("fromIssueId", (String) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent statusLineComponent;
    if (parent != null) {
      statusLineComponent = tBuilderContext.getOldChildTemplateComponent("sl");
      if (statusLineComponent != null) {
        statusLineComponent.setTemplateParameters(sl);
      } else {
        statusLineComponent = new FullScreenStatusLine_HtmlTemplateComponent(parent, "sl", sl);
      }
      parent.addChildTemplateComponent(statusLineComponent.getTemplateName(), statusLineComponent);
    } else {
      statusLineComponent = new FullScreenStatusLine_HtmlTemplateComponent(sl);
    }
    TemplateComponent.buildComponentTree(statusLineComponent, tBuilderContext);
    Map<String, Object> is = new StringHashMap<Object>();
    is.put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent subcontentComponent;
    if (parent != null) {
      subcontentComponent = tBuilderContext.getOldChildTemplateComponent("is");
      if (subcontentComponent != null) {
        subcontentComponent.setTemplateParameters(is);
      } else {
        subcontentComponent = new IssueSubcontent_HtmlTemplateComponent(parent, "is", is);
      }
      parent.addChildTemplateComponent(subcontentComponent.getTemplateName(), subcontentComponent);
    } else {
      subcontentComponent = new IssueSubcontent_HtmlTemplateComponent(is);
    }
    TemplateComponent.buildComponentTree(subcontentComponent, tBuilderContext);
    Map<String, Object> fullScreen = new StringHashMap<Object>();
    fullScreen.put("type", FeatureType.ISSUE);
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent featuresPopupComponent;
    if (parent != null) {
      featuresPopupComponent = tBuilderContext.getOldChildTemplateComponent("NewFeaturesPopup");
      if (featuresPopupComponent != null) {
        featuresPopupComponent.setTemplateParameters(fullScreen);
      } else {
        featuresPopupComponent = new NewFeaturesPopup_HtmlTemplateComponent(parent, "NewFeaturesPopup", fullScreen);
      }
      parent.addChildTemplateComponent(featuresPopupComponent.getTemplateName(), featuresPopupComponent);
    } else {
      featuresPopupComponent = new NewFeaturesPopup_HtmlTemplateComponent(fullScreen);
    }
    TemplateComponent.buildComponentTree(featuresPopupComponent, tBuilderContext);
    Map<String, Object> ic = new StringHashMap<Object>();
    ic.put("issue", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).myIssue);
    ic.put("onEditFinish", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onEditFinish());
    ic.put("replyTo", (Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    ic.put("searchRequest", searchRequest);
    ic.put("onProjectChange", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onProjectChange());
    ic.put("voteChanged", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).voteChanged());
    ic.put("filterData", filterData);
    ic.put("permittedLinkedIssues", view);
    ic.put("addFileAction", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getFileAction());
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent contentComponent;
    if (parent != null) {
      contentComponent = tBuilderContext.getOldChildTemplateComponent("ic");
      if (contentComponent != null) {
        contentComponent.setTemplateParameters(ic);
      } else {
        contentComponent = new IssueContent_HtmlTemplateComponent(parent, "ic", ic);
      }
      parent.addChildTemplateComponent(contentComponent.getTemplateName(), contentComponent);
    } else {
      contentComponent = new IssueContent_HtmlTemplateComponent(ic);
    }
    TemplateComponent.buildComponentTree(contentComponent, tBuilderContext);
    Map<String, Object> aa = new StringHashMap<Object>();
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent attachmentDialogComponent;
    if (parent != null) {
      attachmentDialogComponent = tBuilderContext.getOldChildTemplateComponent("aa");
      if (attachmentDialogComponent != null) {
        attachmentDialogComponent.setTemplateParameters(aa);
      } else {
        attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent(parent, "aa", aa);
      }
      parent.addChildTemplateComponent(attachmentDialogComponent.getTemplateName(), attachmentDialogComponent);
    } else {
      attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent(aa);
    }
    TemplateComponent.buildComponentTree(attachmentDialogComponent, tBuilderContext);

    Map<String, Object> as = new StringHashMap<Object>();
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent screenshotDialogComponent;
    if (parent != null) {
      screenshotDialogComponent = tBuilderContext.getOldChildTemplateComponent("as");
      if (screenshotDialogComponent != null) {
        screenshotDialogComponent.setTemplateParameters(as);
      } else {
        screenshotDialogComponent = new AddScreenshotDialog_HtmlTemplateComponent(parent, "as", as);
      }
      parent.addChildTemplateComponent(screenshotDialogComponent.getTemplateName(), screenshotDialogComponent);
    } else {
      screenshotDialogComponent = new AddScreenshotDialog_HtmlTemplateComponent(as);
    }
    TemplateComponent.buildComponentTree(screenshotDialogComponent, tBuilderContext);

    Map<String, Object> cd = new StringHashMap<Object>();
    cd.put("focusedIssueGetter", "getSelectedIssueId()");
    cd.put("onSubmit", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).onCommandSubmit());
    cd.put("getExecutor", ((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getCurrentIssueExecutor());
    cd.put("project", AssociationSemantics.getToOne(((Issue_RootHtmlTemplateComponent) tBuilderContext.getCurrentTemplateComponent()).getIssue(), "project"));
    parent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent commandDialogComponent;
    if (parent != null) {
      commandDialogComponent = tBuilderContext.getOldChildTemplateComponent("cd");
      if (commandDialogComponent != null) {
        commandDialogComponent.setTemplateParameters(cd);
      } else {
        commandDialogComponent = new CommandDialog_HtmlTemplateComponent(parent, "cd", cd);
      }
      parent.addChildTemplateComponent(commandDialogComponent.getTemplateName(), commandDialogComponent);
    } else {
      commandDialogComponent = new CommandDialog_HtmlTemplateComponent(cd);
    }
    TemplateComponent.buildComponentTree(commandDialogComponent, tBuilderContext);
  }

  /**
   * Returns the closure given to the header as onNewIssueClick. Each call of that closure flips
   * the visibility of the new-issue panel.
   */
  public _FunctionTypes._void_P0_E0 newIssueClick() {
    // reuse the thread's session if it already belongs to this executor, otherwise run in a transaction of its own
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    // For closure-returning methods like this one, the session only covers creating the closure.
    // The closure's body runs later, whenever it is invoked, under whatever session is current
    // then.
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Visibility is read at each invocation and the second argument is fixed to true. A
          // first click shows the panel and a second click hides it.
          setNewIssueVisible(!(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible()), true);
        }
      };
    } catch (Throwable ex) {
      // Errors in a session opened by this call go to the executor's handleException and are
      // replaced by DoNothingException. Errors raised while reusing an outer session pass up
      // unchanged, and checked exceptions are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only the session this call opened with prolog. A reused outer session is
      // left to whoever opened it.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues a refresh of the history child, reached under ic, it and h, using the same session
   * handling as newIssueClick. The listener calls it on attachment changes or historyUpdated
   * changes.
   */
  public void refreshHistory() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The lookup yields null when that tab child was not built, and the check then skips the
      // refresh.
      IssueHistory_HtmlTemplateComponent history = (IssueHistory_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("it")).get("h");
      if (history != null) {
        Widget.addCommandResponseSafe(history, HtmlTemplate.refresh(history));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the single handler for file actions, shared by the new-issue panel and the main
   * content. Which issue a file goes to is decided each time the handler is invoked, not when it
   * is created.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super CommentWrapper, ? super FileAction> getFileAction() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P3_E0<Entity, CommentWrapper, FileAction>() {
        public void invoke(Entity e, CommentWrapper wrapper, FileAction action) {
          // Targets the new-issue draft while that panel is visible and the page's issue
          // otherwise. The entity argument e is not used.
          Entity issue = (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() ? ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).getDraft() : myIssue);

          switch (action) {
            case UPLOAD_FILE:
              // Only UPLOAD_FILE records the wrapper, and only when it is non-null. onAttachAdd
              // reads it to refresh the attachment panel of that comment's issue.
              if (wrapper != null) {
                commentWrapper = wrapper;
              }

              ((AddAttachmentDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("aa")).showDlg(issue, wrapper, onAttachAdd());
              break;
            // The three screenshot actions go to the screenshot dialog with the same target issue,
            // wrapper and onAttachAdd callback. Any other FileAction value falls to default and
            // does nothing.
            case TAKE_SCREENSHOT:
              ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("as")).takeScreenshot(issue, wrapper, onAttachAdd());
              break;
            case PASTE_IMAGE:
              ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboard(issue, wrapper, onAttachAdd());
              break;
            case PASTE_IMAGE_NO_PREVIEW:
              ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboardNoPreview(issue, wrapper, onAttachAdd());
              break;
            default:
              break;
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the closure the command dialog receives as onSubmit. The closure decides after each
   * submitted command which parts of the page to redraw.
   */
  public _FunctionTypes._void_P0_E0 onCommandSubmit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Only the first issue selected in the dialog's context is examined. A draft issue
          // refreshes the new-issue panel through refresh(false); any other issue re-renders the
          // side and main content.
          Entity issue = QueryOperations.getFirst(CommandDialog_HtmlTemplateComponent.get$Context((CommandDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("cd")).getSelectedIssues());
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
            ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
          } else {
            refreshIssueContent();
            // The toolbar is also refreshed when the issue's project no longer equals
            // oldIssueProject. For example, a command that moves the issue to another project
            // triggers this, and a command that leaves the project unchanged does not.
            if (!EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), oldIssueProject)) {
              Widget.addCommandResponseSafe((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tb"), HtmlTemplate.refresh((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tb")));
            }
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues re-rendering of the side content under is and the main content under ic. The executor's
   * LogicException handler and the command-submit closure both call it.
   */
  public void refreshIssueContent() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("is"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("is")));
      Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Loads and caches the issue for the issueId parameter, and prepares state other methods depend
   * on. That state is the search request, oldIssueProject and a filled-in issueId.
   */
  public Entity getIssue() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Reloads when nothing is cached, or when issueId is set and names another issue, compared
      // ignoring case. A cached ABC-12 with issueId abc-12 is kept, while issueId ABC-13 replaces
      // it through IssueImpl.fromId.
      if (EntityOperations.equals(myIssue, null) || ((String) getTemplateParameters().get("issueId") != null && !((String) getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getId(myIssue))))
        myIssue = IssueImpl.fromId(((String) getTemplateParameters().get("issueId")));
      // A lookup that finds nothing ends the request with PageNotFoundException, whose message
      // quotes the requested id.
      if (EntityOperations.equals(myIssue, null))
        throw new PageNotFoundException(("Issue [ " + (String) getTemplateParameters().get("issueId") + " ] was not found or has been removed"));
      // The search request is fetched for the current user only the first time. Later calls keep
      // the same entity.
      if (EntityOperations.equals(searchRequest, null))
        searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
      // Reassigned on every call, not only on reload, so it holds the project at the most recent
      // call.
      oldIssueProject = AssociationSemantics.getToOne(myIssue, "project");
      // Fills an empty issueId with the issue's real id, so the redirect check in onEnter and the
      // status line's fromIssueId both get a value.
      if (!(EntityOperations.equals(myIssue, null)) && StringUtils.isEmpty(((String) getTemplateParameters().get("issueId"))))
        getTemplateParameters().put("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getId(myIssue));
      return myIssue;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback handed to the main content as onEditFinish. A true argument means submit
   * and false means cancel.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The component is captured under a name so the closure can reach its executor and
      // setEditMode without qualifying this.
      final Issue_RootHtmlTemplateComponent component = this;
      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean submit) {
          if (submit) {
            // Submitting needs UPDATE access, which UserImpl.checkAccess tests with the given
            // message. After that the executor tries to flush the edits.
            UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
              public Boolean invoke() {
                return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), myIssue);
              }
            }, "You have no rights to update this issues.");
            // A failed flush returns before setEditMode(false), so edit mode stays on with the
            // user's input. The executor's own callbacks report the problem.
            if (!(CustomIssueExecutor.getExecutor(component).tryFlush())) {
              return;
            }
          } else {
            // Cancelling reverts the executor's pending changes instead of flushing them.
            CustomIssueExecutor.getExecutor(component).revert();
          }

          // Reached after a successful flush or after a revert. In both cases the container leaves
          // edit mode and the client is told.
          component.setEditMode(false);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback handed to the main content as onProjectChange. Only a true argument
   * triggers a refresh of the side content; false does nothing.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onProjectChange() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean projectChanged) {
          if (projectChanged) {
            Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sets the Edit flag on the IssueContainer child, re-renders that child, and tells the client
   * with FullScreenIssue.toggleEditMode. The flag is set before the refresh so the re-render uses
   * the new mode.
   */
  public void setEditMode(final boolean edit) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      IssueContainer_HtmlTemplateComponent.set$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), edit);
      Widget.addCommandResponseSafe((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), HtmlTemplate.refresh((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")));
      // The client call receives the literal true or false. For example, setEditMode(false) emits
      // toggleEditMode(false).
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext tBuilderContext ) {
          tBuilderContext.appendIndent();
          tBuilderContext.appendIndent();
          tBuilderContext.append("charisma.smartui.FullScreenIssue.toggleEditMode(");
          tBuilderContext.append(Boolean.toString(edit));
          tBuilderContext.append(");");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Parses the request's Referer header into a URL. Returns null when the header is missing or
   * empty, and also when parsing fails, after logging the MalformedURLException at error level.
   */
  private URL getRefererUrl() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      String refererUrl = servletRequest.getHeader("Referer");

      URL ref = null;
      if (StringUtils.isNotEmpty(refererUrl)) {
        try {
          ref = new URL(refererUrl);
        } catch (MalformedURLException e) {
          if (log.isErrorEnabled())
            log.error("Can't parse referer url", e);
        }
      }
      return ref;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes the issue and leaves the page. It is bound to the methodCall_deleteIssue event in
   * initEventHandlers.
   */
  public void deleteIssue() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // UserImpl.checkAccess receives the DELETE check and the denial message, and runs before
      // anything is removed.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(OperationImpl.DELETE.get(), myIssue);
        }
      }, "You can't delete issue");

      EntityOperations.remove(myIssue);
      // The removal is committed through intermediateCommit before the redirect is queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The redirect goes to the Issues template with the page's projectKey and with its query as
      // the q parameter.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) getTemplateParameters().get("projectKey"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) getTemplateParameters().get("query"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Shows or hides the new-issue panel, and toggles the main panel and the commands toolbar the
   * opposite way. Nothing happens when the panel reports it is not accessible. The
   * reflectNewIssuePanel argument is not read in this method.
   */
  public void setNewIssueVisible(final boolean visible, final boolean reflectNewIssuePanel) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible()) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext tBuilderContext ) {
            tBuilderContext.appendIndent();
            tBuilderContext.appendIndent();
            tBuilderContext.append("$(cr.findGlobal(\"");
            tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tBuilderContext.getCurrentTemplateComponent(), "mainPanel"))));
            tBuilderContext.append("\", [])).setVisible(");
            // The main panel receives the negation. Showing the panel (visible true) writes
            // setVisible(false) for the main panel, and hiding it writes setVisible(true).
            tBuilderContext.append(Boolean.toString(!visible));
            tBuilderContext.append(");");
            tBuilderContext.appendNewLine();
            tBuilderContext.appendNewLine();
          }
        }, false, this)));
        ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(visible);

        // The commands toolbar part, under ic, icr, tb and c, may be missing. When it is present
        // it is hidden while the new-issue panel shows and shown again afterwards.
        if ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")).get("tb")).get("c") != null) {
          ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")).get("tb")).get("c")).setVisible(!visible);
        }

        // Passes the panel's draft when showing it and null when hiding it.
        setForNewIssue(visible, (visible ? ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).getDraft() : null));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback handed to the new-issue panel as onFinish. A created issue redirects the
   * page to that issue by its id. Otherwise the panel is hidden again, with reflectNewIssuePanel
   * false.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(Entity issue, Boolean created) {
          if (created) {
            Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          } else {
            setNewIssueVisible(false, false);
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback the dialogs run after an attachment is added. It refreshes whichever
   * attachment panel currently belongs to the visible editor, then the comments.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity e) {

          AttachmentPanel_HtmlTemplateComponent attachmentPanel;
          // Picks the panel in priority order. First comes the editor inside the visible new-issue
          // panel, then the container's editor when its Edit flag is set, and otherwise the
          // container's panel under ap.
          if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            attachmentPanel = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch");
          } else if (IssueContainer_HtmlTemplateComponent.get$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr"))) {
            attachmentPanel = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ei")).get("atch");
          } else {
            attachmentPanel = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap");
          }
          // OutlineLast is set on the chosen panel before it is refreshed, so the flag is in
          // effect for that render.
          AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(attachmentPanel, true);
          Widget.addCommandResponseSafe(attachmentPanel, HtmlTemplate.refresh(attachmentPanel));
          // The comments child under ic, it and c is refreshed after every added attachment,
          // whichever panel was chosen above.
          Widget.addCommandResponseSafe((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("c"), HtmlTemplate.refresh((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("c")));
          // When an upload recorded a comment wrapper, the add-comment attachment panel for that
          // comment's issue is refreshed too. It is reached through the tabs and links content,
          // keyed by ParameterUtil.getParameterString for i and the wrapper's issue.
          if (commentWrapper != null) {
            Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinksContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("ilc")).get("ilc")).get(ParameterUtil.getParameterString("i", commentWrapper.getIssue()))).get("vi")).get("cs")).get("ac")).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((AddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinksContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("ilc")).get("ilc")).get(ParameterUtil.getParameterString("i", commentWrapper.getIssue()))).get("vi")).get("cs")).get("ac")).get("ap")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Tells the client which issue is the active new one and whether the command dialog catches
   * letters. Catching is off while the panel is visible, so setForNewIssue(true, draft) writes
   * setCatchLetters(false). App and FullScreenIssue receive the same string form of newIssue.
   */
  public void setForNewIssue(final boolean visible, final Entity newIssue) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext tBuilderContext ) {
          tBuilderContext.appendIndent();
          tBuilderContext.appendIndent();
          tBuilderContext.append("charisma.smartui.App.APP.setNewIssueActive(\"");
          tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(newIssue)));
          tBuilderContext.append("\");");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendIndent();
          tBuilderContext.append("charisma.smartui.CommandDialog.instance.setCatchLetters(");
          tBuilderContext.append(Boolean.toString(!visible));
          tBuilderContext.append(");");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendIndent();
          tBuilderContext.append("charisma.smartui.FullScreenIssue.instance.setNewIssueId(\"");
          tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(newIssue)));
          tBuilderContext.append("\");");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback handed to the main content as voteChanged. It refreshes Watches in the
   * container and the watchers and voters lists in the side content, the same children a vote
   * click refreshes apart from Votes2.
   */
  private _FunctionTypes._void_P0_E0 voteChanged() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w")));
          Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
          Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the listener for changes to the issue. loggedUser is captured once, when the listener
   * is created in onEnter. The two callbacks split changes by author: updatedSync handles edits
   * whose updatedBy is that user and updates the page in place, while updatedAsync handles
   * everyone else's and only shows a notice.
   */
  private IEntityListener createListener(final IssuesView view) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Entity loggedUser = CurrentUserResidence.getResident();
      final Issue_RootHtmlTemplateComponent template = this;
      return new EntityAdapter<Entity>() {
        public void updatedSync(Entity old, Entity current) {
          // Only changes made by the viewing user pass this point. Changes by others are left to
          // updatedAsync.
          if (!(EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), loggedUser))) {
            return;
          }

          // A change in resolved state re-renders the whole main content instead of doing the
          // finer refreshes below, and skips refreshTabs. The link, property, comment and
          // attachment checks that follow still run.
          if (IssueStateService.isResolved(current) != IssueStateService.isResolved(old)) {
            Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
          } else {
            // History is refreshed when the old entity shows attachment changes, or when the
            // current entity has a change to its historyUpdated property.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasAttachmentChanges(old) || EntityOperations.hasChanges(((TransientEntity) current), "historyUpdated")) {
              refreshHistory();
            }
            // Summary or description changes refresh the IssueTitle and IssueDescription children
            // of the container.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasSummaryOrDescriptionChanges(old)) {
              Widget.addCommandResponseSafe((IssueTitle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("it"), HtmlTemplate.refresh((IssueTitle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("it")));
              Widget.addCommandResponseSafe((IssueDescription_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("d"), HtmlTemplate.refresh((IssueDescription_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("d")));
            }
            // Tag changes, judged for this user, refresh the tags panel and Watches, and also the
            // side watchers list when that child exists.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasTagsChanges(loggedUser, old)) {
              Widget.addCommandResponseSafe((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp"), HtmlTemplate.refresh((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp")));
              Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w")));
              if ((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl") != null) {
                Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
              }
            }
            // Each visible plugin tab decides for itself, through shouldUpdate, whether this
            // change concerns it.
            refreshTabs(old, current);
          }
          // view.init() and view.load() must run before getPermittedIssuesSize is read (init leaves
          // that count as it was), or the client would get the count from before the link change.
          // For example, going from 2 to 3 links sets the text of #issueLinksCount to "(3)".
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasLinksChanges(old)) {
            view.init();
            view.load();
            template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tBuilderContext ) {
                tBuilderContext.appendIndent();
                tBuilderContext.appendIndent();
                tBuilderContext.append("$(\"#\" + \"issueLinksCount\").text(\"(\" + ");
                tBuilderContext.append(String.valueOf(view.getPermittedIssuesSize()));
                tBuilderContext.append(" + \")\");");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendNewLine();
              }
            }, false, template)));
            // After the count is sent, both the links tab content under ilc and the container's
            // LinkPanel under lp are re-rendered.
            Widget.addCommandResponseSafe((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("ilc"), HtmlTemplate.refresh((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("ilc")));
            Widget.addCommandResponseSafe((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("lp"), HtmlTemplate.refresh((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("lp")));
          }
          // Property changes, judged for this user, refresh only the VerticalProperties child of
          // the side content.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(loggedUser, old)) {
            Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp")));
          }
          // Newly added comment links refresh the container's attachment panel under ap.
          if (!(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks(((TransientEntity) old), "comments")))) {
            Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap")));
          }
          if ((((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).getAttachments(old) != ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getAttachments(current))) {
            Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap")));
            Widget.addCommandResponseSafe((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("c"), HtmlTemplate.refresh((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("c")));
          }
        }

        // Shows a notice about someone else's change. Changes made by the viewing user return here
        // at once.
        public void updatedAsync(final Entity old, final Entity current) {
          if (EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), loggedUser)) {
            return;
          }

          // msg is overwritten by each later match. When several kinds of change arrive together,
          // a link change wins over a new comment, and a new comment wins over a history change.
          String msg = null;
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasHistoryChanges(old)) {
            msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tBuilderContext ) {
                tBuilderContext.appendIndent();
                tBuilderContext.append("Issue is out of date. Change was made by ");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append("<b>");
                // The name and the time are escaped with HtmlStringUtil.html because the notice is
                // HTML. The time is converted to the viewing user's time zone and printed with the
                // humanDateTime formatter.
                tBuilderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdatedBy(current), "User")).getVisibleName(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdatedBy(current))));
                tBuilderContext.append("</b>");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append(" at ");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdated(current), ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).getTimeZone(loggedUser)), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
                tBuilderContext.appendNewLine();
              }
            }, false);
          }
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasNotOwnVisibleCommentsAdd(loggedUser, old)) {
            // Only the first added comment is named in the notice, even when several were added at
            // once.
            final Entity addedComment = QueryOperations.getFirst(AssociationSemantics.getAddedLinks(((TransientEntity) old), "comments"));

            msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tBuilderContext ) {
                tBuilderContext.appendIndent();
                tBuilderContext.append("New comment added by ");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append("<b>");
                tBuilderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdatedBy(addedComment), "User")).getVisibleName(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdatedBy(addedComment))));
                tBuilderContext.append("</b>");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append(" at ");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdated(addedComment), ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).getTimeZone(loggedUser)), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
                tBuilderContext.appendNewLine();
              }
            }, false);
          }
          // A link change gets a fixed message with no author or time.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasLinksChanges(old)) {
            msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tBuilderContext ) {
                tBuilderContext.appendIndent();
                tBuilderContext.append("Issue links have been changed. ");
                tBuilderContext.appendNewLine();
              }
            }, false);
          }

          // The notice is skipped while the new-issue panel exists and is visible. The script
          // checks NewIssueSwitcher again in the browser after a 100 ms timeout.
          if (msg != null && ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni") == null || !((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible())) {
            // A Refresh link that reloads the window is appended. The whole HTML then goes through
            // stringLiteral before it is placed inside the JavaScript string.
            final String html = msg + ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tBuilderContext ) {
                tBuilderContext.appendIndent();
                tBuilderContext.append("<a");
                tBuilderContext.append(" href=\"");
                tBuilderContext.append(HtmlStringUtil.html("javascript:window.location.reload();"));
                tBuilderContext.append("\">Refresh?</a>");
                tBuilderContext.appendNewLine();
              }
            }, false);
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tBuilderContext ) {
                tBuilderContext.appendIndent();
                tBuilderContext.appendIndent();
                tBuilderContext.append("//give 'new issue pane' a chance to appear ");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendIndent();
                tBuilderContext.append("window.setTimeout(function () {");
                tBuilderContext.appendNewLine();
                tBuilderContext.increaseIndent();
                tBuilderContext.appendIndent();
                tBuilderContext.append("if (charisma.smartui.NewIssueSwitcher.instance && !charisma.smartui.NewIssueSwitcher.instance.isVisible()) {");
                tBuilderContext.appendNewLine();
                tBuilderContext.increaseIndent();
                tBuilderContext.appendIndent();
                tBuilderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
                tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(html));
                tBuilderContext.append("\");");
                tBuilderContext.appendNewLine();
                tBuilderContext.decreaseIndent();
                tBuilderContext.appendIndent();
                tBuilderContext.append("}");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendNewLine();
                tBuilderContext.decreaseIndent();
                tBuilderContext.appendIndent();
                tBuilderContext.append("}, 100);");
                tBuilderContext.appendNewLine();
                tBuilderContext.appendNewLine();
              }
            }, false, template)));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Refreshes plugin tabs that ask for it. Each visible IssueTab is asked shouldUpdate(old,
   * current), and the matching child is looked up under the parameter string built from pluginTab
   * and the tab's template name.
   */
  private void refreshTabs(Entity old, Entity current) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      IssueTabs_HtmlTemplateComponent issueTabs = (IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("it");

      for (IssueTab tab : ListSequence.fromList(IssueTabs_HtmlTemplateComponent.get$VisibleIssueTabs(issueTabs))) {
        if (tab.shouldUpdate(old, current)) {
          TemplateComponent pluginTab = (TemplateComponent) TemplateComponent.getChildrenTemplateComponents(issueTabs).get(ParameterUtil.getParameterString("pluginTab", tab.getTemplateName()));
          // A tab that reports it should update but has no built child is skipped rather than
          // refreshed.
          if (pluginTab != null) {
            Widget.addCommandResponseSafe(pluginTab, HtmlTemplate.refresh(pluginTab));
          }
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sends the client text copier the issue description as plain text. It is bound to
   * methodCall_setTextCopierDescription.
   */
  public void setTextCopierDescription() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final String description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext tBuilderContext ) {
          tBuilderContext.appendIndent();
          // Wiki markup is removed by CharismaWikiProcessor's remove-markup processor, with the
          // issue set as the link context, and the output of processSafe is appended.
          tBuilderContext.append(((CharismaWikiProcessorRemoveMarkup) (CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(PrimitiveAssociationSemantics.getBlobAsString(myIssue, "description")))).setIssueLinkissue(myIssue).processSafe(tBuilderContext));
          tBuilderContext.appendNewLine();
        }
      }, false);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext tBuilderContext ) {
          tBuilderContext.appendIndent();
          tBuilderContext.appendIndent();
          tBuilderContext.append("charisma.smartui.TextCopier.TEXT = \"");
          // The description is written between saveBuffer and restoreBuffer with
          // ESCAPE_STRING_LITERAL. Only that span is escaped for the surrounding JavaScript
          // string, and the fixed text around it stays as written.
          tBuilderContext.saveBuffer();
          tBuilderContext.append(description);
          tBuilderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
          tBuilderContext.append("\";");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips the exception-view preference on the current user's profile and confirms the new setting
   * in a popup. It is called from the toggler wired in renderTemplate.
   */
  public void toggleExceptionExpand() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Entity userProfile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");
      ((UserProfileImpl) DnqUtils.getPersistentClassInstance(userProfile, "UserProfile")).toggleExceptionView(userProfile);

      // The flag is read after the toggle, so the message reports the new state. If
      // exceptionsCollapsed is now true, the text ends with "collapsed by default". The popup call
      // receives 2000 as its second argument.
      final String msg = "Exception stack traces are " + (((Boolean) PrimitiveAssociationSemantics.get(userProfile, "exceptionsCollapsed", Boolean.class, null)) ? "collapsed" : "expanded") + " by default";
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext tBuilderContext ) {
          tBuilderContext.appendIndent();
          tBuilderContext.appendIndent();
          tBuilderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
          tBuilderContext.append(BaseHtmlStringUtil.stringLiteral(msg));
          tBuilderContext.append("\", 2000);");
          tBuilderContext.appendNewLine();
          tBuilderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the resolver the command dialog uses to pick an executor. It picks the new-issue
   * panel's executor while that panel is visible, and this page's executor otherwise. The entity
   * argument does not influence the choice.
   */
  public _FunctionTypes._return_P1_E0<? extends ITransactionExecutor, ? super Entity> getCurrentIssueExecutor() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<CustomIssueExecutor, Entity>() {
        public CustomIssueExecutor invoke(Entity e) {
          return ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() ? CustomIssueExecutor.getExecutor((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")) : CustomIssueExecutor.getExecutor(Issue_RootHtmlTemplateComponent.this);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * When an action controller is present, builds the parameters from the request's action
   * parameters, converting each string through TypeConvertManager. issueId, projectKey and query
   * become strings, replyTo an entity and preventRedirect a boolean. Components without a
   * controller use the inherited parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (this.templateActionController != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) this.templateActionController.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) this.templateActionController.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("query", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) this.templateActionController.getActionParameters().get("query"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("replyTo", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) this.templateActionController.getActionParameters().get("replyTo"), Entity.class.getName()));
      // preventRedirect may come out null here when the request omits it. onEnter then replaces
      // that with false before reading it.
      MapSequence.fromMap(rootMap).put("preventRedirect", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) this.templateActionController.getActionParameters().get("preventRedirect"), boolean.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
