/*
 * Serves the page a bookmarklet opens to file an issue: it edits the current user's draft issue
 * and then reports that draft as a real issue. onEnter decides whether the user may create issues
 * and whether any project exists, fetches the draft and attaches an entity listener to it.
 * renderTemplate and doBuildComponentTree both use those two flags to build the same child
 * components: the properties panel, the attachment panel and the screenshot and attachment
 * dialogs, or a no-project notice instead. Browser events reach the handlers registered in
 * initEventHandlers, which call the public methods. Each method runs inside the executor's
 * transaction and answers with JavaScript evaluated in the page or with refreshes of child
 * components.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template component of the bookmarklet page. It holds the per-page state that the render
 * pass, the event handlers and the listener all read: the two permission flags, the draft entity
 * and the listener registered on it. onEnter must run before rendering, because the markup and the
 * child parameters depend on these fields, and onDestroy undoes the listener registration.
 */
@SuppressWarnings("unused")
public class Bookmarklet_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Used only by submit, to trace the moment the draft is reported.
   */
  protected static Log log = LogFactory.getLog(Bookmarklet_RootHtmlTemplateComponent.class);
  /**
   * Set in onEnter from the user's global CREATE_ISSUE permission. When false, the page renders no
   * form and its script immediately triggers the login method.
   */
  private boolean canCreateIssue;
  /**
   * True when at least one Project entity exists at all, whatever the user may see. It selects
   * between the issue form and the no-project notice, and it also gates the Clear and Create Issue
   * buttons.
   */
  private boolean projectsCreated;
  private boolean hasException;
  /**
   * The current user's draft issue, which every bound input and child component edits. It is
   * assigned only when both flags are true in onEnter; otherwise it stays null and the children
   * that use it are never built.
   */
  private Entity draft;
  /**
   * Listener attached to the draft so that changes the user makes elsewhere refresh the properties
   * panel. It stays null when onEnter skips draft setup, and stopListener checks for that.
   */
  private IEntityListener listener;


  /**
   * The constructors only pass the controller, parent, name and parameters on to
   * TemplateComponent. The overloads without a template name fix it as "Bookmarklet".
   */
  public Bookmarklet_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root use without a controller or parent, with preset parameters.
   */
  public Bookmarklet_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Bookmarklet", templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent() {
    super(null, null, "Bookmarklet");
  }

  /**
   * Binds each widget event and each named method-call path to its action. The path strings here
   * must match the ones that renderTemplate writes into the page script, or the browser calls
   * would find no handler.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void initEventHandlers() {
    // Fires when the user picks a different project in the combobox.
    addEventHandler(new TemplateEventHandler(getWidget("project").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the chosen project from the widget that raised the event and links the draft to
        // it, keeping the project's "issues" side of the many-to-one pair in step.
        AggregationAssociationSemantics.setManyToOne(ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class), "issues", "project", draft);
        // Flushes the project change to the store while keeping the session open, before the
        // properties panel is rebuilt from the draft.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The "props" child exists only after a render in which the user could create issues and
        // projects existed, so it can be absent here.
        if (((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")) != null) {
          Widget.addCommandResponseSafe(((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")), HtmlTemplate.refresh(((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"))));
        }
      }
    }));
    // Empties the user's draft on the server and then brings the browser view in line with it.
    addEventHandler(new TemplateEventHandler(getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).clearDraft(CurrentUserResidence.getResident());
        // Clearing the draft does not touch text already typed into the browser fields, so this
        // script blanks the summary and description inputs directly by their widget ids.
        Bookmarklet_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "description"))));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
        // Re-renders the properties and attachment panels so they show the cleared draft. Unlike
        // the project handler, this does not check that the children exist.
        Widget.addCommandResponseSafe(((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")), HtmlTemplate.refresh(((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"))));
        Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap"))));
      }
    }));
    // Lazy-load request from the project combobox. The response is the script built by
    // getprojectData, evaluated in the page to fill the list.
    addEventHandler(new TemplateEventHandler(getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both values come from the event's own parameters.
        String data = Bookmarklet_RootHtmlTemplateComponent.this.getprojectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        Bookmarklet_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The handlers below answer to the Webr.Event.callMethod calls emitted in renderTemplate, one
    // path for each public action method.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.login();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_takeScreenshot")) {
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.takeScreenshot();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_pasteImageFromClipboardNoPreview")) {
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.pasteImageFromClipboardNoPreview();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_pasteImageFromClipboard")) {
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.pasteImageFromClipboard();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_addFile")) {
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.addFile();
      }
    });
  }

  /**
   * Installs an issue executor for the "bookmarklet" context. Its two callbacks show a popup when
   * saving the issue fails because a required field is missing, and hide that popup again once the
   * long transaction commits.
   */
  @Override
  protected void createExecutor() {
    executor = new CustomIssueExecutor("bookmarklet") {
      // Runs when a required field blocks the save. The exception's message is escaped as a
      // JavaScript string literal and shown in the inline popup after the "Issue is not saved:"
      // prefix.
      public void onSwitchToLongTransaction(final FieldRequiredException fre) {
        Bookmarklet_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"Issue is not saved: \" + \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(fre.getMessage()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
      }

      // Hides the popup shown by onSwitchToLongTransaction once the pending changes are committed.
      public void onCommitLongTransaction() {
        Bookmarklet_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Gives the page body the class "bookmarklet" so the layout can style this page apart from
   * others.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClass", "bookmarklet");
  }

  /**
   * Sets up the page state before any rendering. The order matters: the listener object is created
   * first, then the draft is fetched, and only then is the listener registered on that draft.
   */
  @Override
  protected void onEnter() {
    // A global check for the CREATE_ISSUE permission. The per-project check happens later, in
    // submit.
    canCreateIssue = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
    // Looks at all Project entities, not only those visible to the user, so a user with no
    // accessible projects still gets the form, with an empty project list.
    projectsCreated = !(QueryOperations.isEmpty(QueryOperations.queryGetAll("Project")));
    // The draft and its listener are set up only when the form will be shown. In every other case
    // draft and listener stay null.
    if (canCreateIssue && projectsCreated) {
      listener = createListener();
      draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraft(CurrentUserResidence.getResident());
      startListener();
    }
    // The executor is always initialised, even when draft is null because the form is not shown.
    CustomIssueExecutor.getExecutor(this).init(this, draft);
  }

  /**
   * Releases the executor and detaches the draft listener. The finally block makes sure the base
   * teardown still runs when either of these throws.
   */
  @Override
  protected void onDestroy() {
    try {
      CustomIssueExecutor.getExecutor(this).dispose();
      stopListener();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the page markup and its script. The form part is chosen by canCreateIssue and
   * projectsCreated, and the initialising script at the end is written in every case.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root element's id can be overridden by an "id" parameter; otherwise it is this
    // component's labeled input name for "bookmarklet".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bookmarklet"));
    // Refresh responses for this component replace the element with this id, so it must match the
    // id written on the root div below.
    setRefreshElementId(id);
    // When the framework renders the component hidden, it writes its own placeholder and nothing
    // more is needed here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bookmarklet"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bookmarklet"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Empty hidden field. Its widget is handed to the client script as fromUrl, which fills it in
    // on the browser side.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromUrl"))));
    builderContext.append("\"");
    builderContext.append(" type=\"hidden\"");
    builderContext.append(" value=\"\"");
    builderContext.append("></input>");
    builderContext.appendNewLine();
    // The casts read the flags from the component currently being built, which is this instance
    // during its own render.
    if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateIssue) {
      if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectsCreated) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"bm-header\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shot"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shot"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The link title shows the keyboard shortcut bound to the TakeScreenshot action, so the
        // user learns the key for the same command.
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Attach screenshot</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("file"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("file"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Attach file</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The user's visible name is HTML-escaped, since it is entered by users.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
        builderContext.append(". <a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
        builderContext.append("\"");
        builderContext.append(" class=\"bm-logout\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // A guest sees "Log in" and a signed-in user sees "Log out". Both labels trigger the same
        // login method, which logs out and then redirects to the login page.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) ? "Log in" : "Log out"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"bm-content\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"bm-project\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The label's for attribute uses the same id rule as the combobox, so it points at that
        // element.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")));
        builderContext.append("\">Project</label>");
        builderContext.appendNewLine();
        // Registers the draft's current project as the value of the "project" input and returns it
        // for display. The populator writes a posted value back into the draft when the form is
        // processed.
        final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(
          BoundValue.create(
            AssociationSemantics.getToOne(draft, "project"),
            new ValuePopulator() {
              // Called with the posted project. It relinks the draft the same way the change
              // handler does and records a binding to the draft's "project" field, so errors on
              // that field can be tied to this input.
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Entity> typedBound = (BoundValue<Entity>) boundValue;
                AggregationAssociationSemantics.setManyToOne(typedBound.getParameterValue(Entity.class), "issues", "project", draft);
                typedBound.addFieldBinding(EntityFieldHandler.create(draft.getId(), "project"));
              }
            }),
          ParameterUtil.getParameterStringWithPost(
            builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"),
            true,
            new Object[]{}
          ),
          false
        );
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("project"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
        builderContext.append("\"");
        // The selected project's id is written twice, as _valueId on the wrapper and as valueId on
        // the input. For a draft with no project, both come from converting null, and the input
        // also gets the class "empty".
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The tab order across the form goes project 1, summary 2, description 3, Create Issue 4,
        // Close 5.
        builderContext.append("<input tabindex=\"");
        builderContext.append(HtmlStringUtil.html(1));
        builderContext.append("\" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        if (EntityOperations.equals(value, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // Shows the project's name, or "<undefined>" when the name is unset. With no project the
        // field is left blank.
        builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity entity) {
            return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
          }
        }.invoke(value)));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"summary\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summaryLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summaryLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary")));
        builderContext.append("\">Summary</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summary"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(2));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // Summary input bound to the draft's "summary" property. It shows the stored value and
        // writes the posted string back with a field binding, in the same way as the project
        // input.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
          BoundValue.create(
            (String) PrimitiveAssociationSemantics.get(draft, "summary", String.class, null),
            new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<String> typedBound = (BoundValue<String>) boundValue;
                PrimitiveAssociationSemantics.set(draft, "summary", typedBound.getParameterValue(String.class), String.class);
                typedBound.addFieldBinding(EntityFieldHandler.create(draft.getId(), "summary"));
              }
            }),
          ParameterUtil.getParameterStringWithPost(
            builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"),
            true,
            new Object[]{}
          ),
          false
        )));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")));
        builderContext.append("\">Description</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<textarea");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(3));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input description\"");
        builderContext.append(">");
        // Description is stored as a blob. On post it is saved with its newlines fixed, and it is
        // read back as a string for the textarea's body.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
          BoundValue.create(
            PrimitiveAssociationSemantics.getBlobAsString(draft, "description"),
            new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<String> typedBound = (BoundValue<String>) boundValue;
                PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "description", typedBound.getParameterValue(String.class));
                typedBound.addFieldBinding(EntityFieldHandler.create(draft.getId(), "description"));
              }
            }),
          ParameterUtil.getParameterStringWithPost(
            builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"),
            true,
            new Object[]{}
          ),
          false
        )));
        builderContext.append("</textarea>");
        builderContext.appendNewLine();
        {
          // The properties panel edits the same draft, passed in as its "issue" parameter.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          {
            childTemplateParameters.put("issue", draft);
          }
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "props";
            // A child kept from the previous build is reused with fresh parameters, so that its
            // state survives a refresh. A new child is created only when none was kept.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssuePropertiesBookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssuePropertiesBookmarklet_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The ref name "props" is the key under which the event handlers and the listener find
          // this child among this component's children.
          childTemplateComponent.setRefName("props");
          {
            TemplateComponent propsRegisterParent = builderContext.getCurrentTemplateComponent();
            if (propsRegisterParent != null) {
              // Registering under the current component is what lets
              // getChildrenTemplateComponents(this).get("props") return this child after the
              // render.
              propsRegisterParent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          // Renders the child's markup at this point in the output.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        {
          // The attachment panel for the draft is shown with fullList set to true. onAttachAdd and
          // the Clear handler refresh it under the name "ap".
          Map<String, Object> attachmentParameters = new StringHashMap();
          {
            attachmentParameters.put("issue", draft);
            attachmentParameters.put("fullList", true);
          }
          TemplateComponent attachmentParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent attachmentComponent;
          if (attachmentParent != null) {
            String childTemplateName = "ap";
            attachmentComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (attachmentComponent == null) {
              attachmentComponent = new AttachmentPanel_HtmlTemplateComponent(attachmentParent, childTemplateName, attachmentParameters);
            } else {
              attachmentComponent.setTemplateParameters(attachmentParameters);
            }
          } else {
            attachmentComponent = new AttachmentPanel_HtmlTemplateComponent();
            attachmentComponent.setTemplateParameters(attachmentParameters);
          }
          attachmentComponent.setRefName("ap");
          {
            TemplateComponent attachmentRegisterParent = builderContext.getCurrentTemplateComponent();
            if (attachmentRegisterParent != null) {
              attachmentRegisterParent.addChildTemplateComponent(attachmentComponent.getTemplateName(), attachmentComponent);
            }
          }
          TemplateComponent.buildTemplateComponent(attachmentComponent, builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        {
          // The screenshot dialog takes no parameters. The draft is passed to it later, per call,
          // by takeScreenshot and the two paste methods, which find it under "as".
          Map<String, Object> screenshotParameters = new StringHashMap();
          TemplateComponent screenshotParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent screenshotComponent;
          if (screenshotParent != null) {
            String childTemplateName = "as";
            screenshotComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (screenshotComponent == null) {
              screenshotComponent = new AddScreenshotDialog_HtmlTemplateComponent(screenshotParent, childTemplateName, screenshotParameters);
            } else {
              screenshotComponent.setTemplateParameters(screenshotParameters);
            }
          } else {
            screenshotComponent = new AddScreenshotDialog_HtmlTemplateComponent();
            screenshotComponent.setTemplateParameters(screenshotParameters);
          }
          screenshotComponent.setRefName("as");
          {
            TemplateComponent screenshotRegisterParent = builderContext.getCurrentTemplateComponent();
            if (screenshotRegisterParent != null) {
              screenshotRegisterParent.addChildTemplateComponent(screenshotComponent.getTemplateName(), screenshotComponent);
            }
          }
          // The anonymous wrapper answers false to shouldRenderUnWrapped. The instance is not
          // stored, so any effect comes from its constructor receiving the dialog component.
          new AbstractWrapper(screenshotComponent) {
            @Override
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(screenshotComponent, builderContext);
        }
        {
          // The file attachment dialog, found under "ad" by addFile, is built the same way as the
          // screenshot dialog.
          Map<String, Object> attachmentDialogParameters = new StringHashMap();
          TemplateComponent attachmentDialogParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent attachmentDialogComponent;
          if (attachmentDialogParent != null) {
            String childTemplateName = "ad";
            attachmentDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (attachmentDialogComponent == null) {
              attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent(attachmentDialogParent, childTemplateName, attachmentDialogParameters);
            } else {
              attachmentDialogComponent.setTemplateParameters(attachmentDialogParameters);
            }
          } else {
            attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent();
            attachmentDialogComponent.setTemplateParameters(attachmentDialogParameters);
          }
          attachmentDialogComponent.setRefName("ad");
          {
            TemplateComponent attachmentDialogRegisterParent = builderContext.getCurrentTemplateComponent();
            if (attachmentDialogRegisterParent != null) {
              attachmentDialogRegisterParent.addChildTemplateComponent(attachmentDialogComponent.getTemplateName(), attachmentDialogComponent);
            }
          }
          new AbstractWrapper(attachmentDialogComponent) {
            @Override
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(attachmentDialogComponent, builderContext);
        }
      } else {
        // Shown instead of the form when the user may create issues but no project exists.
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "npf";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new NoProjectFound_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("npf");
          {
            TemplateComponent npfRegisterParent = builderContext.getCurrentTemplateComponent();
            if (npfRegisterParent != null) {
              npfRegisterParent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendNewLine();
      }
      // The footer appears whenever the user may create issues. Clear and Create Issue appear only
      // when projects exist, while Close is always present.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"bm-footer\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"align-center\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Only the form needs the Clear and Create Issue buttons.
      if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectsCreated) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clear"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Clear</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(4));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button bm-submit\"");
        builderContext.append(">Create Issue</button>");
        builderContext.appendNewLine();
      }
      // The client script gets this link as its close control, and submit clicks it three seconds
      // after a successful report.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeBookmarklet"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeBookmarklet"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(5));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Close");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // A user without the permission gets no form. The script calls the login method as soon as
      // the page runs, which logs the user out and redirects to the login page.
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_login")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Creates the client-side bookmarklet object from the widget ids and four callbacks. Each
    // callback posts one of the action method paths registered in initEventHandlers.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("CreateIssueBookmarklet.Bookmarklet = CreateIssueBookmarklet.getInstance({container: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bookmarklet"))));
    builderContext.append("\", []), close: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeBookmarklet"))));
    builderContext.append("\", []), fromUrl: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fromUrl"))));
    builderContext.append("\", []), projectCombobox: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
    // preventDoubleSubmit keeps a repeated click from sending a second call. The return false
    // stops the link from acting on the page.
    builderContext.append("\", []), takeScreenshot: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_takeScreenshot")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, pasteImageFromClipboardNoPreview: function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_pasteImageFromClipboardNoPreview")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, pasteImageFromClipboard: function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_pasteImageFromClipboard")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, addFile: function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_addFile")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child component tree without writing markup. It uses the same flags, ref names
   * and parameters as renderTemplate, so the children found by name after a rebuild match those a
   * render would create.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateIssue) {
      if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectsCreated) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          {
            childTemplateParameters.put("issue", draft);
          }
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "props";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            // As in renderTemplate, a child kept from the previous build gets new parameters
            // instead of being replaced.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssuePropertiesBookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // In this pass the child is always registered under the current component, which is
            // where later lookups by name search.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a parent, a detached child is built with the parameters passed straight to
            // its constructor.
            childTemplateComponent = new IssuePropertiesBookmarklet_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> attachmentParameters = new StringHashMap();
          {
            attachmentParameters.put("issue", draft);
            attachmentParameters.put("fullList", true);
          }
          TemplateComponent attachmentParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent attachmentComponent;
          if (attachmentParent != null) {
            String childTemplateName = "ap";
            attachmentComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (attachmentComponent != null) {
              attachmentComponent.setTemplateParameters(attachmentParameters);
            } else {
              attachmentComponent = new AttachmentPanel_HtmlTemplateComponent(attachmentParent, childTemplateName, attachmentParameters);
            }
            attachmentParent.addChildTemplateComponent(attachmentComponent.getTemplateName(), attachmentComponent);
          } else {
            attachmentComponent = new AttachmentPanel_HtmlTemplateComponent(attachmentParameters);
          }
          TemplateComponent.buildComponentTree(attachmentComponent, builderContext);
        }
        {
          Map<String, Object> screenshotParameters = new StringHashMap();
          TemplateComponent screenshotParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent screenshotComponent;
          if (screenshotParent != null) {
            String childTemplateName = "as";
            screenshotComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (screenshotComponent != null) {
              screenshotComponent.setTemplateParameters(screenshotParameters);
            } else {
              screenshotComponent = new AddScreenshotDialog_HtmlTemplateComponent(screenshotParent, childTemplateName, screenshotParameters);
            }
            screenshotParent.addChildTemplateComponent(screenshotComponent.getTemplateName(), screenshotComponent);
          } else {
            screenshotComponent = new AddScreenshotDialog_HtmlTemplateComponent(screenshotParameters);
          }
          TemplateComponent.buildComponentTree(screenshotComponent, builderContext);
        }
        {
          Map<String, Object> attachmentDialogParameters = new StringHashMap();
          TemplateComponent attachmentDialogParent = builderContext.getCurrentTemplateComponent();
          TemplateComponent attachmentDialogComponent;
          if (attachmentDialogParent != null) {
            String childTemplateName = "ad";
            attachmentDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (attachmentDialogComponent != null) {
              attachmentDialogComponent.setTemplateParameters(attachmentDialogParameters);
            } else {
              attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent(attachmentDialogParent, childTemplateName, attachmentDialogParameters);
            }
            attachmentDialogParent.addChildTemplateComponent(attachmentDialogComponent.getTemplateName(), attachmentDialogComponent);
          } else {
            attachmentDialogComponent = new AddAttachmentDialog_HtmlTemplateComponent(attachmentDialogParameters);
          }
          TemplateComponent.buildComponentTree(attachmentDialogComponent, builderContext);
        }
      } else {
        {
          // No-project notice, mirroring the branch in renderTemplate.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "npf";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Logs the current user out and sends the browser to the login page. The logout carries a return
   * address back to the Bookmarklet page with the current "p" parameter, and the redirect carries
   * bookmarklet=true.
   */
  public void login() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Every action method uses this wrapper. When the thread already runs in the executor's own
    // session, the method joins it and leaves begin, error handling and end to the owner.
    // Otherwise it opens and starts its own transaction and must close it in finally.
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout(UrlUtil.getHtmlTemplateUri("Bookmarklet", "p", new QueryParameter("p", (String) getTemplateParameters().get("p"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
      // Redirects this component's page to the Login template rather than returning markup.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter("bookmarklet", Boolean.valueOf(true), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    } catch (Throwable ex) {
      // An owned transaction passes the failure to the executor and then throws DoNothingException
      // to end the request. A joined transaction rethrows to its owner, wrapping checked
      // exceptions in RuntimeException.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, on both success and failure.
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Turns the draft into a real issue and tells the user. The steps are: re-enable the submit
   * button, check the project permission, flush pending edits, report the draft, then show a link
   * to the new issue and close the bookmarklet three seconds later.
   */
  public void submit() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Queued first, so the button is enabled again whatever happens later in this method,
      // whether it returns early or throws.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submit"))));
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
      // The permission is checked against the draft's project, unlike the global check in onEnter.
      // A user without it gets a SecurityException before any change is made.
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), AssociationSemantics.<Entity>getToOne(draft, "project"), CurrentUserResidence.getResident()))) {
        throw new SecurityException("No access");
      }
      // The listener is detached while the draft is reported, so updates made during reporting do
      // not trigger refreshes of the properties panel. The finally below re-attaches it on every
      // path out of this block.
      stopListener();
      try {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(draft, "Issue")).checkSummary(draft);
        // When the executor cannot flush the pending changes, the method stops without reporting,
        // and the re-enabled button lets the user retry.
        if (!(CustomIssueExecutor.getExecutor(this).tryFlush())) {
          return;
        }
        if (log.isTraceEnabled()) {
          log.trace("Report draft");
        }
        try {
          ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).reportDraft(CurrentUserResidence.getResident());
        } catch (LogicException e) {
          // A workflow logic error while reporting is wrapped with a message that names the draft
          // as reported with errors.
          throw new RuntimeException("Draft with workflow errors was reported.", e);
        }
      } finally {
        // Runs even on the early return, so the draft is always watched again after a submit
        // attempt.
        startListener();
      }
      // The project's name is stored in the "p" template parameter, which login includes in its
      // return address to the Bookmarklet page.
      getTemplateParameters().put("p", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(draft, "project"), "name", String.class, "<undefined>"));
      // The new issue's id is taken from the "lastCreated" link on the user's profile, which is
      // followed twice here: once for the Issue instance and once as the argument.
      final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated"), "Issue")).getId(AssociationSemantics.<Entity>getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated"));
      // getNewIssueURL builds the address of the Issue page for this id.
      final String link = getNewIssueURL(id);
      final String msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          // top.location.replace opens the issue in the topmost window, leaving the frame that
          // hosts the bookmarklet, and adds no history entry. The URL is HTML-escaped and quoted
          // with &quot; because it sits inside the onclick attribute.
          builderContext.append("Issue <a href=\"javascript:void(0)\" onclick=\"top.location.replace(&quot;");
          builderContext.append(HtmlStringUtil.html(link));
          builderContext.append("&quot;)\">");
          builderContext.append(HtmlStringUtil.html(id));
          builderContext.append("</a> was reported");
          builderContext.appendNewLine();
        }
      }, false);
      // The message carries a link to the new issue. Both the URL and the id are HTML-escaped.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, msg));
      // After 3000 ms the page clicks its own Close link, so the bookmarklet closes once the user
      // has had time to see the message.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeBookmarklet"))));
          builderContext.append("\", [])).click();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 3000);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Takes a screenshot for the draft through the "as" dialog. The callback from onAttachAdd
   * refreshes the attachment panel when the image is attached.
   */
  public void takeScreenshot() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // While the executor holds a long transaction, for example after a required field failed,
      // the request is ignored. pasteImageFromClipboard, pasteImageFromClipboardNoPreview and
      // addFile use the same guard.
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).takeScreenshot(draft, null, onAttachAdd());
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Pastes an image from the clipboard into the draft through the "as" dialog, without a preview
   * step, with the same guard and refresh callback as takeScreenshot.
   */
  public void pasteImageFromClipboardNoPreview() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).pasteFromClipboardNoPreview(draft, null, onAttachAdd());
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Same as pasteImageFromClipboardNoPreview, but calls the dialog's paste with its preview.
   */
  public void pasteImageFromClipboard() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).pasteFromClipboard(draft, null, onAttachAdd());
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Opens the file attachment dialog "ad" for the draft, with the same refresh callback as the
   * screenshot actions.
   */
  public void addFile() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (CustomIssueExecutor.isInLongTransaction(this)) {
        return;
      }
      ((AddAttachmentDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ad")).showDlg(draft, null, onAttachAdd());
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns the callback the dialogs run after adding an attachment. It ignores the issue it is
   * given and queues a refresh of the "ap" attachment panel.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Only the closure is built inside the transaction. It looks up "ap" when it runs, so it
      // refreshes whichever panel is registered at that moment.
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap"))));
        }
      };
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds the address of the Issue page, with issueId as its query parameter.
   */
  private String getNewIssueURL(final String id) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      try {
        // URL building needs a builder thread context. This sets up a non-local one for the call
        // and closes it in finally, even when building fails.
        BuilderThreadContext.initNonLocalBuilderThreadContext();
        return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
      } finally {
        BuilderThreadContext.close();
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds the draft listener. The current user is captured now, so later updates are compared
   * with the user who opened the page, not with whoever is current when an event fires.
   */
  private IEntityListener createListener() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      final Entity currentUser = CurrentUserResidence.getResident();
      return new EntityAdapter<Entity>() {
        public void updatedSync(Entity old, Entity current) {
          // ignore other updates
          if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(current, "updatedBy"), currentUser))) {
            // Only updates whose updatedBy is the captured user get past this point.
            return;
          }

          // The properties panel is refreshed only when the update changed issue properties, as
          // decided by hasPropertiesChanges on the old state, and not for other changes such as
          // edits to the summary text.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(currentUser, old)) {
            Widget.addCommandResponseSafe(((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")), HtmlTemplate.refresh(((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"))));
          }
        }
      };
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Registers the listener for events on the draft. It needs both draft and listener set, as
   * onEnter arranges before its call.
   */
  private void startListener() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      EventsMultiplexer.getInstance().addListener(draft, listener);
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Removes the listener from the draft if one was created. The null check makes it harmless in
   * onDestroy when onEnter skipped draft setup.
   */
  private void stopListener() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (listener != null) {
        EventsMultiplexer.removeListenerSafe(draft, listener);
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds a script that fills the project combobox with the projects where the user holds
   * CREATE_ISSUE, each as an object with a name, an id and empty: false.
   */
  public String getprojectData(String prefix, Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The list comes from the user's projects filtered by CREATE_ISSUE, which is the same
      // permission submit checks against the chosen project.
      final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
      boolean remote = false;
      int step = 20;
      // The window runs from 0 to size, so every record is emitted. For example, with 3 projects,
      // skip(records, 0) and take(3) give all three, while with none the script is "var a = [];".
      int size = QueryOperations.getSize(records);
      // Mutable wrappers let the anonymous builder below read the bounds through final references.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity entity) {
              return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
            }
          };
          // Commas are written between items only, using the first flag, so the array literal has
          // no trailing comma.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Names fall back to "<undefined>" when unset and are escaped as JavaScript string
            // literals.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id string comes from the same type converter that reads entity values back, so a
            // posted selection resolves to this project.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
          // The finished array replaces the options of the combobox found by its widget id.
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, Bookmarklet_RootHtmlTemplateComponent.this);
      return data;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * A page reached through an action takes its "p" parameter from the action's request parameters.
   * Otherwise the base class supplies the parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw string is passed through the type converter as a String, which is the same form
      // login writes into its return address.
      MapSequence.fromMap(rootMap).put("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
