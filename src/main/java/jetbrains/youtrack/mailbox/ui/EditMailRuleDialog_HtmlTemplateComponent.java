/*
 * Edits one mail rule entity in a modal dialog: its project, mailbox, maintainer, folder, "to"
 * address, auto-reply filter, reporter policy, post-creation command and delete-after-fetch flag.
 * showDlg picks or creates the rule, stores it with a save callback, seeds two user fields and
 * queues the dialog's load. renderTemplate then writes the HTML and binds each input to the rule
 * or a field through BoundValue populators. Browser events come back through initEventHandlers as
 * change scripts, Load data from the get*Data methods, and save or cancel, which commit or abort
 * the transient session and hide the dialog.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.AutoCreateUserPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.DefaultUserPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.PredefinedUserPolicyImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * State lives in four instance fields that survive between requests, so one instance serves a
 * whole edit: showDlg fills them, renderTemplate and the event handlers read them, and save turns
 * them into persisted data. The component owns one child, registered as "maintainerInfo" and of
 * type MailRuleMaintainer_HtmlTemplateComponent. Both renderTemplate and doBuildComponentTree
 * build it with the same "rule" parameter, and the selectRuleMaintainer change handler casts the
 * child under that name back to this type.
 */
public class EditMailRuleDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The rule entity under edit. showDlg assigns it, either the entity passed in or a fresh
   * MailRuleImpl. renderTemplate reads its project, mailbox, maintainer, folder, to,
   * filterAutoReplies, command, deleteAfterFetch and fromPolicy as initial input values, and the
   * populators write submitted values back into it. save hangs the chosen reporter policy on it
   * before committing, and getFolders reads its mailbox to list folders.
   */
  private Entity mm;
  /**
   * Callback stored by showDlg and run only by save, after the commit and after the unload
   * response is queued, with mm as its argument. cancel drops the edit without calling it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * User shown for the PredefinedUserPolicy option. It is kept as a plain field rather than on mm
   * because no policy entity exists until save chooses one. showDlg seeds it from an existing
   * PredefinedUserPolicy's user or else the current user, the predefinedUser combo's populator
   * overwrites it, and save wraps it in a new PredefinedUserPolicyImpl.
   */
  private Entity predefinedUser;
  /**
   * User shown for the DefaultUserPolicy option, handled exactly like predefinedUser. showDlg
   * seeds it from an existing DefaultUserPolicy's user or else the current user, the defaultUser
   * combo's populator replaces it, and save passes it to DefaultUserPolicyImpl.constructor. A null
   * value at save time stops the save with a "Define user" highlight.
   */
  private Entity defaultUser;

  /**
   * Child form of the component: no action controller is passed, only the parent template
   * component, the template name and its parameters. renderTemplate and doBuildComponentTree use
   * the same shape of constructor for their own child.
   */
  public EditMailRuleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the previous form but without template parameters, which are left to the
   * TemplateComponent base class.
   */
  public EditMailRuleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form: the component hangs off an action controller and has no parent template
   * component.
   */
  public EditMailRuleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditMailRuleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "EditMailRuleDialog" with neither controller nor parent, so only
   * the given parameters are supplied.
   */
  public EditMailRuleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditMailRuleDialog", templateParameters);
  }

  /**
   * Parameterless form with the fixed template name "EditMailRuleDialog" and no controller, parent
   * or parameters.
   */
  public EditMailRuleDialog_HtmlTemplateComponent() {
    super(null, null, "EditMailRuleDialog");
  }

  /**
   * Registers the handlers for every event the dialog can send back. Five widgets have a change
   * handler (selectMailServer, selectProject, defaultUser, predefinedUser, selectRuleMaintainer),
   * six combo boxes have a Load handler (selectProject, selectMailServer, selectRuleMaintainer,
   * folder, defaultUser, predefinedUser), and two method-call paths reach save and cancel. Except
   * for the maintainer refresh and the two method calls, each handler answers with a JavaScript
   * eval response built by ContentBuilder, so only the affected widget changes in the browser and
   * the dialog is not re-rendered.
   */
  protected void initEventHandlers() {
    // When the mailbox changes, the folder combo box is reset with an empty list. Its choices come
    // from getfolderData through getFolders, which reads the rule's mailbox, so entries built for
    // the previous mailbox would no longer match.
    addEventHandler(new TemplateEventHandler(getWidget("selectMailServer").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.ComboBoxComponent.safeReset(cr.findGlobal(\"");
            // The widget id is looked up through the builder's current template component and
            // escaped by BaseHtmlStringUtil.stringLiteral, so it fits inside the double-quoted
            // JavaScript string that the appends around it open and close.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "folder"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // When the project changes, the command input gets a new charisma.CommandRest bound to the
    // short name of the project now on mm, and the same binding's underline() is then called. This
    // repeats the binding written once by the __JAVASCRIPT_CONTENT__ block in renderTemplate, so
    // the command field follows the current project instead of the one present at first render.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String commandValue = ControllerOperations.getLabeledInputValue(EditMailRuleDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("command")).getWidgetId(), String.class);
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.Rest.bind(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
            builderContext.append("\", []), new charisma.CommandRest(\"");
            // The project's "shortName" is read with a null default, then escaped for the
            // JavaScript string literal. It is read from mm when the handler runs, not from a
            // value captured at render time.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(EditMailRuleDialog_HtmlTemplateComponent.this.mm, "project"), "shortName", String.class, null)));
            builderContext.append("\", undefined, undefined, undefined, true));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.Rest.$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
            builderContext.append("\", [])).underline();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Picking a default user does two things in the browser: it rewrites the text of the
    // defaultUserLink anchor with the user's visible name, login and email, and it clicks the
    // DefaultUserPolicy radio so that option becomes the selected policy. The name comes from the
    // defaultUser field, the value the defaultUser combo's populator assigns.
    addEventHandler(new TemplateEventHandler(getWidget("defaultUser").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultUserLink"))));
            builderContext.append("\", [])).text(\"");
            // Rendered with getVisibleNameWithLoginAndEmail, the same method renderTemplate uses
            // for the link's first text and getdefaultUserData uses for list entries, so all three
            // show the same form of the name.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((UserImpl)DnqUtils.getPersistentClassInstance(EditMailRuleDialog_HtmlTemplateComponent.this.defaultUser,  "User")).getVisibleNameWithLoginAndEmail(EditMailRuleDialog_HtmlTemplateComponent.this.defaultUser)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "DefaultUserPolicy"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Mirror of the defaultUser handler for the predefined user. It rewrites predefinedUserLink
    // with the predefinedUser field's name, login and email, then clicks the PredefinedUserPolicy
    // radio so choosing a user also selects "Always set ... as a reporter".
    addEventHandler(new TemplateEventHandler(getWidget("predefinedUser").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "predefinedUserLink"))));
            builderContext.append("\", [])).text(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((UserImpl)DnqUtils.getPersistentClassInstance(EditMailRuleDialog_HtmlTemplateComponent.this.predefinedUser,  "User")).getVisibleNameWithLoginAndEmail(EditMailRuleDialog_HtmlTemplateComponent.this.predefinedUser)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "PredefinedUserPolicy"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // A maintainer change needs no script of its own. It looks up the child registered as
    // "maintainerInfo", casts it to MailRuleMaintainer_HtmlTemplateComponent and queues a refresh
    // of that child, so the maintainer details re-render with the rule. The cast holds because
    // renderTemplate and doBuildComponentTree both register that type under that name.
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMaintainer").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((MailRuleMaintainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("maintainerInfo")), HtmlTemplate.refresh(((MailRuleMaintainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("maintainerInfo"))));
      }
    }));
    // The six Load handlers share one shape. Each reads the "prefix" (String) and "skip" (Integer)
    // event parameters, passes them to the matching get*Data method, and evaluates the returned
    // script, which ends by calling update on that combo box with the new entries. Only the widget
    // name and the data method differ between them.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getselectProjectData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectMailServer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getselectMailServerData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMaintainer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getselectRuleMaintainerData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("folder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getfolderData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The defaultUser and predefinedUser lists go through their data methods with a page size of
    // 10, while the maintainer list uses 20. The project, mailbox and folder lists return every
    // entry in one response.
    addEventHandler(new TemplateEventHandler(getWidget("defaultUser").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getdefaultUserData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("predefinedUser").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getpredefinedUserData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // save and cancel are keyed by the event paths "methodCall_save" and "methodCall_cancel"
    // rather than by a widget event name. The anonymous handler overrides handle() and calls the
    // public method directly, so each method's own transaction wrapper applies.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        EditMailRuleDialog_HtmlTemplateComponent.this.save();
      }
    });
    // Routes "methodCall_cancel" to cancel(), which aborts pending changes and hides the dialog
    // without calling onSave.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        EditMailRuleDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Every action method below copies this.executor into a local variable, so the
   * LongTransactionExecutor created here supplies the prolog, start, handleException and epilog
   * behaviour that each of them relies on.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  /**
   * Writes the full dialog markup in document order: outer dialog div, close tools, title, a
   * four-tab panel (Main, Filter, Reporter, Postprocessing), the maintainerInfo child, a
   * JavaScript block, then the Save and Cancel buttons. Each input is registered with
   * registerInputValue while being written. The value that comes back, either the entity value or
   * one posted earlier, is what is displayed, and the populator attached to it decides where a
   * submitted value is stored.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final EditMailRuleDialog_HtmlTemplateComponent rootTemplateComponent = this;
    // The dialog's element id comes from the "id" parameter, falling back to the full labeled
    // input name of "editMailMappingDialog". It is stored as the refresh element id before
    // tryRenderHidden runs, so a render that returns early still records which element a refresh
    // targets.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailMappingDialog"));
    rootTemplateComponent.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id))
      return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Every named element below follows the same three steps: a cn attribute with the component's
    // ref path for that name, the template parameter attributes, and an id passed through checkId
    // and HTML-escaped. Only the name changes from one element to the next.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMailMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailMappingDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditTeamcityMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditTeamcityMappingDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Mail Rule</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel mailboxPanel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMailRuleTabPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailRuleTabPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // The panel opens with the tab whose tabid is "main", the value the first header cell below
    // also carries.
    builderContext.append(" activeTab=\"");
    builderContext.append(HtmlStringUtil.html("main"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("main"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Main</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Tab bodies are not written where they appear in code. Each header cell is written into the
    // navigation table, and its body goes into the content block
    // "__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel". All four bodies collect under that one name
    // and are emitted together at addContentPlaceholder inside jt-tabpanel-content, in the order
    // Main, Filter, Reporter, Postprocessing. Each body must end with endContentBlock before the
    // next separator and header are appended, or the header would land inside the block.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Project");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The project input starts from mm's current "project". Its populator sets that to-one link to
    // the submitted entity and adds a field binding for mm's id and "project". The posted
    // parameter name is derived from the "selectProject" input name, and the returned projectValue
    // is used three times below: in _valueId, in the empty class and in the visible text.
    final Entity projectValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "project"), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity>)_bv;
        DirectedAssociationSemantics.setToOne(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "project", __bv.<Entity>getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "project"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(projectValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null project gives the input the "empty" class and an empty value. Otherwise the text is
    // the project's "name", or "<undefined>" when that property is unset. valueId always carries
    // the converted entity, which is an empty id only when TypeConverterUtil renders null that
    // way.
    if (EntityOperations.equals(projectValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(projectValue, null) ? "" : new _FunctionTypes._return_P1_E0<String,Entity>() {
      public String invoke(Entity project) {
        return PrimitiveAssociationSemantics.<String>get(project, "name", String.class, "<undefined>");
      }
    }.invoke(projectValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(projectValue)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">New issues will be created in this project.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMailServerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServerLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer")));
    builderContext.append("\">Mailbox</label>");
    builderContext.appendNewLine();
    // Unlike project and maintainer, the mailbox is not set as a plain to-one link. The populator
    // calls setManyToOne on the submitted mailbox, adding mm to that mailbox's "rules" with
    // "mailbox" as the link back. The rule therefore joins the mailbox's rule aggregation, and
    // mm's "mailbox" field binding is recorded afterwards.
    final Entity mailboxValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "mailbox"), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity>)_bv;
        AggregationAssociationSemantics.setManyToOne(__bv.<Entity>getParameterValue(Entity.class), "rules", "mailbox", ((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm);
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "mailbox"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMailServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(mailboxValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(mailboxValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // Mailboxes are displayed by their getUrl, the same renderer getselectMailServerData uses for
    // list entries, so the selected text matches one of the offered items.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(mailboxValue, null) ? "" : new _FunctionTypes._return_P1_E0<String,Entity>() {
      public String invoke(Entity ms) {
        return ((MailboxImpl)DnqUtils.getPersistentClassInstance(ms,  "Mailbox")).getUrl(ms);
      }
    }.invoke(mailboxValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(mailboxValue)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Mailbox to fetch messages from.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRuleMaintainerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainerLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer")));
    builderContext.append("\">Maintainer</label>");
    builderContext.appendNewLine();
    // The maintainer is a direct to-one link on mm, set by its populator and bound to mm's
    // "maintainer" field. It is shown with getVisibleNameWithLogin, matching the entries
    // getselectRuleMaintainerData returns for this combo box.
    final Entity maintainerValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "maintainer"), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity>)_bv;
        DirectedAssociationSemantics.setToOne(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "maintainer", __bv.<Entity>getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "maintainer"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRuleMaintainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(maintainerValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(maintainerValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(maintainerValue, null) ? "" : new _FunctionTypes._return_P1_E0<String,Entity>() {
      public String invoke(Entity u) {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(u,  "User")).getVisibleNameWithLogin(u);
      }
    }.invoke(maintainerValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(maintainerValue)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Maintainer of this rule.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the Main tab body. The separator cell and the Filter header that follow go back into
    // the navigation row.
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("filter"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Filter</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Which emails should be fetched?</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("folderLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folderLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder")));
    builderContext.append("\">Folder</label>");
    builderContext.appendNewLine();
    // The folder is a string property, read with a null default. Null stands for the mailbox's
    // default folder, which the field description states and the "<default>" text below displays.
    // Its populator stores the submitted string in mm's "folder" and records the field binding.
    final String folderValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "folder", String.class, null), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<String> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<String>)_bv;
        PrimitiveAssociationSemantics.<String>set(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "folder", __bv.<String>getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "folder"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("folder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(folderValue)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // For a null folder the input is marked "empty" and shows the literal "<default>". That is the
    // same text getfolderData puts in its first list entry, whose id is an empty string, so the
    // field reads the same whether the default comes from the stored rule or from that entry. For
    // a non-null folder the identity renderer shows the string unchanged.
    if (folderValue == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((folderValue == null ? "<default>" : new _FunctionTypes._return_P1_E0<String,String>() {
      public String invoke(String it) {
        return it;
      }
    }.invoke(folderValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(folderValue)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Fetch messages from this folder only. Leave empty to use the default folder.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toEmailLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmailLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail")));
    builderContext.append("\">&#39;To&#39; address</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toEmail"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input mailboxField\"");
    builderContext.append(" type=\"text\" value=\"");
    // The 'To' address is a plain text input bound to mm's "to" property. The widget is named
    // "toEmail" while the entity field is "to", so the posted parameter and the id use the first
    // name and the populator and binding use the second. The registered value is HTML-escaped
    // straight into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "to", String.class, null), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<String> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<String>)_bv;
        PrimitiveAssociationSemantics.<String>set(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "to", __bv.<String>getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "to"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Accept emails sent to this address only. Leave empty to accept all emails.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(" style=\"padding-left: 8em\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterAutoReplies"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterAutoReplies"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterAutoReplies"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox's checked attribute depends on InputUtil.toBoolean of the registered
    // filterAutoReplies value. The populator asks for the posted value as boolean.class and stores
    // it as a Boolean on mm's "filterAutoReplies".
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "filterAutoReplies", Boolean.class, null), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Boolean> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Boolean>)_bv;
        PrimitiveAssociationSemantics.<Boolean>set(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "filterAutoReplies", __bv.<Boolean>getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "filterAutoReplies"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterAutoReplies"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterAutoRepliesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterAutoRepliesLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterAutoReplies")));
    builderContext.append("\">Ignore auto replies</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Do not process auto replies.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("reporter"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Reporter</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Who will be set as reporter?</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<dl");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<dt");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useSender"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSender"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("useSender"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The useSender radio has the name "useSender", while the three policy radios share the name
    // "policy". It starts checked when fromPolicy is either an AutoCreateUserPolicy or a
    // DefaultUserPolicy, both being ways of using the sender. Its value is a plain InputValue with
    // no populator, so a submitted state is not written to mm.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(DnqUtils._instanceOf(AssociationSemantics.getToOne(rootTemplateComponent.mm, "fromPolicy"), "AutoCreateUserPolicy") || DnqUtils._instanceOf(AssociationSemantics.getToOne(rootTemplateComponent.mm, "fromPolicy"), "DefaultUserPolicy"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSender"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dd");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useSenderLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSenderLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSender")));
    builderContext.append("\">Set email sender as reporter.</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("If no user with sender&#39;s email address found in ");
    // The application name comes from the "centralManager" bean at render time and is HTML-escaped
    // into the sentence.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(", then:");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("AutoCreateUserPolicy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicy"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("policy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // First of the three "policy" radios. It is checked when mm's fromPolicy is an
    // AutoCreateUserPolicy. save reads this widget's labeled input value first, so when it is true
    // the other two are not consulted.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(DnqUtils._instanceOf(AssociationSemantics.getToOne(rootTemplateComponent.mm, "fromPolicy"), "AutoCreateUserPolicy"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicy"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("AutoCreateUserPolicyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicyLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicy")));
    builderContext.append("\">Create new account for sender.</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DefaultUserPolicy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicy"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("policy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Second "policy" radio, checked when fromPolicy is a DefaultUserPolicy. save reads it only
    // after the AutoCreateUserPolicy radio has read false. The defaultUser change handler also
    // clicks this radio from the browser.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(DnqUtils._instanceOf(AssociationSemantics.getToOne(rootTemplateComponent.mm, "fromPolicy"), "DefaultUserPolicy"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicy"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DefaultUserPolicyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicyLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicy")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Set ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultUserLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUserLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // The link text comes from the defaultUser field, not from mm, so it shows the user seeded by
    // showDlg or last chosen. The defaultUser change handler rewrites this same anchor's text in
    // the browser.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(rootTemplateComponent.defaultUser,  "User")).getVisibleNameWithLoginAndEmail(rootTemplateComponent.defaultUser)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The default user combo is bound to a component field, not an entity property. Its populator
    // only assigns rootTemplateComponent.defaultUser and adds no field binding, so nothing reaches
    // mm until save builds a DefaultUserPolicyImpl from the field.
    final Entity defaultUserValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(rootTemplateComponent.defaultUser, new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity>)_bv;
        rootTemplateComponent.defaultUser = __bv.<Entity>getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUser"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultUser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUser"))));
    builderContext.append("\"");
    // The combo box div has the class "combobox bind". Its bid attribute carries the HTML
    // component id of defaultUserLink, tying it to the anchor just above, and _valueId carries the
    // current defaultUser.
    builderContext.append(" class=\"combobox bind\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(defaultUserValue)));
    builderContext.append("\" bid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUserLink"))));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("as reporter.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dd>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dt");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("PredefinedUserPolicy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicy"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("policy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The predefined-user radio sits in its own dt beside useSender rather than inside the sender
    // list, yet it shares the "policy" name with the other two. Example: a rule whose fromPolicy
    // is a PredefinedUserPolicy renders useSender, AutoCreateUserPolicy and DefaultUserPolicy
    // unchecked and only this radio checked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(DnqUtils._instanceOf(AssociationSemantics.getToOne(rootTemplateComponent.mm, "fromPolicy"), "PredefinedUserPolicy"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicy"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dd");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("PredefinedUserPolicyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicyLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicy")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Always set ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("predefinedUserLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUserLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // Shows the predefinedUser field's visible name with login and email. The predefinedUser
    // change handler later replaces this text in the browser.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(rootTemplateComponent.predefinedUser,  "User")).getVisibleNameWithLoginAndEmail(rootTemplateComponent.predefinedUser)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Same binding as the default user: the populator assigns rootTemplateComponent.predefinedUser
    // and nothing else. save reads the field only when the PredefinedUserPolicy radio is the first
    // policy radio reading true.
    final Entity predefinedUserValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(rootTemplateComponent.predefinedUser, new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Entity>)_bv;
        rootTemplateComponent.predefinedUser = __bv.<Entity>getParameterValue(Entity.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUser"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("predefinedUser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUser"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox bind\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(predefinedUserValue)));
    builderContext.append("\" bid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUserLink"))));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("as a reporter.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dd>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dl>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("command"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Postprocessing</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">What should be done when an issue is created?</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(" style=\"background-color: white\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command")));
    builderContext.append("\">Apply command</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("command"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input mailboxField\"");
    builderContext.append(" type=\"text\" value=\"");
    // The command text is bound to mm's "command" property. The same input is later bound to a
    // charisma.CommandRest, first in the __JAVASCRIPT_CONTENT__ block and again by the
    // selectProject change handler, and showDlg calls getSuggest and setWatcherDelay(0) on it.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "command", String.class, null), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<String> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<String>)_bv;
        PrimitiveAssociationSemantics.<String>set(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "command", __bv.<String>getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "command"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Type a command to apply to issues created from emails.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("You can use the");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertFrom"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertFrom"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html("${from}"));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("variable to access email sender&#39;s address.");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(" style=\"padding-left: 8em\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteafterFetch"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The widget is named "deleteafterFetch" with a lowercase a, while the entity property is
    // "deleteAfterFetch". The widget name builds the posted parameter, ref path and id, and the
    // property name is used by get, set and the field binding, so renaming either side must keep
    // this split.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "deleteAfterFetch", Boolean.class, null), new ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue _bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Boolean> __bv = (jetbrains.mps.webr.runtime.templateComponent.BoundValue<Boolean>)_bv;
        PrimitiveAssociationSemantics.<Boolean>set(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "deleteAfterFetch", __bv.<Boolean>getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm.getId(), "deleteAfterFetch"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteafterFetchLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetchLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch")));
    builderContext.append("\">Delete fetched email</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Delete fetched messages from mailbox.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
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
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The four tab bodies collected under "__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel" are written
    // here, inside jt-tabpanel-content and after the navigation table is closed.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The maintainerInfo child receives mm as "rule". Inside a current component, the old child of
    // that name is reused with its parameters replaced, so it keeps its state across re-renders;
    // otherwise a new child is created under the current component. With no current component a
    // standalone child gets the parameters by setter. The ref name is then set, the child is
    // registered and built inline at this point of the output.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("rule", rootTemplateComponent.mm);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "maintainerInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new MailRuleMaintainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new MailRuleMaintainer_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("maintainerInfo");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script collected into "__JAVASCRIPT_CONTENT__": it binds the command input to a
    // charisma.CommandRest for the short name of mm's project as it stands at render time. The
    // selectProject change handler writes the same binding again when the project changes.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.Rest.bind(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
    builderContext.append("\", []), new charisma.CommandRest(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(((EditMailRuleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mm, "project"), "shortName", String.class, null)));
    builderContext.append("\", undefined, undefined, undefined, true));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML and registers the same maintainerInfo child
   * with the same "rule" parameter as renderTemplate. There are two differences: no ref name is
   * set, and when there is no current component the child is made with the parameter constructor
   * and is not registered under any parent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final EditMailRuleDialog_HtmlTemplateComponent rootTemplateComponent = this;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("rule", rootTemplateComponent.mm);
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "maintainerInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new MailRuleMaintainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new MailRuleMaintainer_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Fixes the reporter policy, commits and closes the dialog. All input values have already been
   * applied to mm by their populators; only the policy is decided here. The transaction wrapper at
   * the top is shared by every action method below. If the thread already holds the executor's
   * session, the body runs inline. Otherwise prolog opens a session, start begins the work and
   * epilog closes that same session in finally.
   */
  public void save() {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // Example: save called from within another of this component's executor calls sees its own
    // session on the thread, sets useTxExecutor to false and skips start and epilog. A failure is
    // then rethrown unwrapped if it is a RuntimeException, or else wrapped in one, rather than
    // passed to handleException.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      // The three policy radios are tested in a fixed order: AutoCreateUserPolicy, then
      // DefaultUserPolicy, then PredefinedUserPolicy. The first one reading true wins. If none
      // reads true, fromPolicy keeps whatever mm already had and the save still commits.
      if (ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("AutoCreateUserPolicy")).getWidgetId(), Boolean.class)) {
        // setOneToOne puts a newly constructed policy entity on mm's "fromPolicy", with
        // "mailMapping" as the link from the policy back to the rule. Each save of an auto-create
        // choice therefore attaches a fresh AutoCreateUserPolicyImpl.
        AggregationAssociationSemantics.setOneToOne(this.mm, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
      } else if (ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("DefaultUserPolicy")).getWidgetId(), Boolean.class)) {
        // A default-user policy without a user stops the save. The defaultUser combo is
        // highlighted with "Define user" and the method returns before intermediateCommit, so the
        // dialog stays open, nothing is committed and onSave is not called. The finally block
        // still runs epilog when this call opened the session.
        if (EntityOperations.equals(this.defaultUser, null)) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("defaultUser")), jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("defaultUser")).getWidgetId(), "Define user"));
          return;
        }
        AggregationAssociationSemantics.setOneToOne(this.mm, "fromPolicy", "mailMapping", DefaultUserPolicyImpl.constructor(this.defaultUser));
      } else if (ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("PredefinedUserPolicy")).getWidgetId(), Boolean.class)) {
        // Same guard for the predefined user: a null field highlights the predefinedUser combo
        // with "Define user" and returns without committing, hiding or calling onSave.
        if (EntityOperations.equals(this.predefinedUser, null)) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("predefinedUser")), jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("predefinedUser")).getWidgetId(), "Define user"));
          return;
        }
        AggregationAssociationSemantics.setOneToOne(this.mm, "fromPolicy", "mailMapping", PredefinedUserPolicyImpl.constructor(this.predefinedUser));
      }
      // The commit covers everything pending in the current transient session: the values the
      // populators wrote into mm and the policy set above. Only after it are the hide and unload
      // responses queued and onSave invoked with mm, so the callback receives the rule after its
      // changes are committed.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailMappingDialog")), jetbrains.mps.webr.htmlComponent.bl.HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailMappingDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      onSave.invoke(this.mm);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Ends the edit without saving. intermediateAbort drops what is pending in the current transient
   * session, including values the populators wrote into mm, then the dialog is hidden and the
   * component unloaded. onSave is not called.
   */
  public void cancel() {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailMappingDialog")), jetbrains.mps.webr.htmlComponent.bl.HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailMappingDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Opens the dialog for a rule; null _mm starts a new one. The order matters: pending changes are
   * aborted first, then the rule is chosen or created, then mm and onSave are stored, then the
   * load, show, focus and command-suggest responses are queued, and finally the two user fields
   * are seeded from the rule's reporter policy.
   */
  public void showDlg(Entity _mm, _FunctionTypes._void_P1_E0<? super Entity> _onSave) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      // Aborting before the rule is chosen or created discards anything still pending in the
      // current transient session, such as values left by an earlier showing of this dialog, so
      // they are not committed by the next save.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      if (EntityOperations.equals(_mm, null)) {
        _mm = MailRuleImpl.constructor();
        // A new entity starts with the current user as maintainer. An existing entity keeps its
        // maintainer. The combo box shows this value, and save commits it unless the user picks
        // someone else.
        DirectedAssociationSemantics.setToOne(_mm, "maintainer", CurrentUserResidence.getResident());
      }
      this.mm = _mm;
      this.onSave = _onSave;
      // Queued responses, in order: load this component, make the editMailMappingDialog dialog
      // visible, and focus the project combo box. A script then calls getSuggest on the command
      // input and sets its watcher delay to 0.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailMappingDialog")), jetbrains.mps.webr.htmlComponent.bl.HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailMappingDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProject")), jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("selectProject")).getWidgetId()));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
          builderContext.append("\", []).getSuggest();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
          builderContext.append("\", []).setWatcherDelay(0);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      // Each user field takes its user from fromPolicy only when the policy has the matching type,
      // and otherwise falls back to the current user. Example: a rule with a DefaultUserPolicy for
      // user U gives defaultUser = U and predefinedUser = the current user, so both reporter links
      // show a name even though only one policy is stored.
      if (DnqUtils._instanceOf(AssociationSemantics.getToOne(this.mm, "fromPolicy"), "PredefinedUserPolicy")) {
        this.predefinedUser = AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(this.mm, "fromPolicy"), "PredefinedUserPolicy"), "user");
      } else {
        this.predefinedUser = CurrentUserResidence.getResident();
      }
      if (DnqUtils._instanceOf(AssociationSemantics.getToOne(this.mm, "fromPolicy"), "DefaultUserPolicy")) {
        this.defaultUser = AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(this.mm, "fromPolicy"), "DefaultUserPolicy"), "user");
      } else {
        this.defaultUser = CurrentUserResidence.getResident();
      }
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Lists folder names for the folder combo box. Without a mailbox on mm the list is the single
   * name "INBOX". With a mailbox, the list comes from that mailbox's getFolders, called with 100
   * and the mailbox, and replaces the default list.
   */
  private Iterable<String> getFolders() {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      // The starting list is built with one element, "INBOX", and is returned unchanged whenever
      // mm has no mailbox.
      Iterable<String> folders = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "INBOX");
      Entity mailbox = AssociationSemantics.getToOne(this.mm, "mailbox");
      if (!(EntityOperations.equals(mailbox, null))) {
        folders = ((MailboxImpl)DnqUtils.getPersistentClassInstance(mailbox,  "Mailbox")).getFolders(100, mailbox);
      }
      return folders;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Builds the script for the project combo box. The records are the projects of the current user
   * that carry the UPDATE_PROJECT permission, and each becomes one entry of a JavaScript array
   * passed to update on the selectProject widget.
   */
  public String getselectProjectData(final String prefix, final Integer skip) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),  "User")).getProjects(PermissionImpl.UPDATE_PROJECT.get(), CurrentUserResidence.getResident());
      final boolean remote = false;
      final int step = 20;
      // Here from stays 0 and to is the size, so take(skip(records, 0), size) covers every project
      // in one response. Example: with two projects the script is "var a = [{text: ..., id: ...,
      // empty: false},{...}];" followed by the update call.
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          // The first flag puts a comma before every entry except the first, so an empty record
          // set yields "var a = [];".
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity project) {
              return PrimitiveAssociationSemantics.<String>get(project, "name", String.class, "<undefined>");
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The entry's id is the entity converted by the "typeConvertManager" bean and escaped
            // for the string literal. The text is the project name, with "<undefined>" when the
            // name is unset.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProject"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Builds the mailbox list from every Mailbox entity, with no filter and no paging: from is 0 and
   * to is the count. Each entry's text is the mailbox URL, the same form renderTemplate shows in
   * the selectMailServer input.
   */
  public String getselectMailServerData(final String prefix, final Integer skip) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      final Iterable<Entity> records = QueryOperations.queryGetAll("Mailbox");
      final boolean remote = false;
      final int step = 20;
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity ms) {
              return ((MailboxImpl)DnqUtils.getPersistentClassInstance(ms,  "Mailbox")).getUrl(ms);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectMailServer"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Builds one page of the maintainer list. Non-banned users are searched through the
   * "userService" bean with the prefix, and a null prefix becomes "". Unlike the project and
   * mailbox lists, this one is paged, and update receives paging values along with the entries.
   */
  public String getselectRuleMaintainerData(final String prefix, final Integer skip) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>,String>() {
        public Iterable<Entity> invoke(String prefix) {
          return ((UserService)ServiceLocator.getBean("userService")).search(UserImpl.filterBanned(QueryOperations.queryGetAll("User"), false), prefix);
        }
      }.invoke((prefix == null ? "" : prefix));
      final boolean remote = true;
      final int step = 20;
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // The page bounds come from FilterUtil: to from the requested skip, the total size and the
      // page size 20, then from by subtracting 20 from to. take(skip(records, from), to - from)
      // then selects the entries of that page.
      to.value = FilterUtil.skip(skip, size, 20);
      from.value = FilterUtil.substract(to.value, 20);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return ((UserImpl)DnqUtils.getPersistentClassInstance(u,  "User")).getVisibleNameWithLogin(u);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRuleMaintainer"))));
          // update receives the entry array, the total size, from, to, and whether size is below
          // 20. Example: with 35 matching users the last argument is "false"; with 12 it is
          // "true".
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(size < 20));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Builds the folder list. getFolders is called inside this method's transaction wrapper; when
   * this call has put the executor's session on the thread, getFolders takes its inline branch
   * instead of opening a second session. All folders are sent in one response, after a leading
   * "<default>" entry.
   */
  public String getfolderData(final String prefix, final Integer skip) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      final Iterable<String> records = getFolders();
      final boolean remote = false;
      final int step = 20;
      // The records are plain strings rather than a query, so the size comes from Sequence.count
      // instead of QueryOperations.getSize.
      int size = Sequence.fromIterable(records).count();
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // The empty value is the non-empty literal "<default>", so the isNotEmpty test always
          // passes. The array therefore always starts with an entry whose id is "" and which has
          // the empty flag and the "empty" style class, and the first flag is cleared so the next
          // entry gets a comma.
          String emptyValue = "<default>";
          if (StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String it) {
              return it;
            }
          };
          // page(from, to) with from 0 and to equal to the count passes every folder. Example:
          // with no mailbox on mm the script holds two entries, "<default>" with id "" and then
          // "INBOX".
          for (String r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // A folder's id is the string itself converted through the "typeConvertManager" bean,
            // and its text comes from the identity renderer.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "folder"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Builds one page of the default-user list. The search matches the maintainer list (non-banned
   * users through "userService", a null prefix becoming ""), but pages are 10 long and entries
   * show the visible name with login and email. That is the same text the defaultUserLink anchor
   * displays, so a chosen entry and the link agree.
   */
  public String getdefaultUserData(final String prefix, final Integer skip) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>,String>() {
        public Iterable<Entity> invoke(String prefix) {
          return ((UserService)ServiceLocator.getBean("userService")).search(UserImpl.filterBanned(QueryOperations.queryGetAll("User"), false), prefix);
        }
      }.invoke((prefix == null ? "" : prefix));
      final boolean remote = true;
      final int step = 10;
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // The bounds are derived as in the maintainer list but with 10. The final update argument is
      // whether size is below 10: with 8 matches it is "true", with 25 it is "false".
      to.value = FilterUtil.skip(skip, size, 10);
      from.value = FilterUtil.substract(to.value, 10);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return ((UserImpl)DnqUtils.getPersistentClassInstance(u,  "User")).getVisibleNameWithLoginAndEmail(u);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultUser"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(size < 10));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }

  /**
   * Same search, page size of 10 and renderer as getdefaultUserData. The only difference is that
   * the script updates the predefinedUser combo box, whose choice its populator stores in the
   * predefinedUser field.
   */
  public String getpredefinedUserData(final String prefix, final Integer skip) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor)
        txExecutor.start();
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>,String>() {
        public Iterable<Entity> invoke(String prefix) {
          return ((UserService)ServiceLocator.getBean("userService")).search(UserImpl.filterBanned(QueryOperations.queryGetAll("User"), false), prefix);
        }
      }.invoke((prefix == null ? "" : prefix));
      final boolean remote = true;
      final int step = 10;
      int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // The page bounds come from FilterUtil with the requested skip, the total size and 10, and
      // take(skip(records, from), to - from) emits that slice of users.
      to.value = FilterUtil.skip(skip, size, 10);
      from.value = FilterUtil.substract(to.value, 10);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return ((UserImpl)DnqUtils.getPersistentClassInstance(u,  "User")).getVisibleNameWithLoginAndEmail(u);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "predefinedUser"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(size < 10));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor)
        txExecutor.epilog(txSession);
    }
  }
}
