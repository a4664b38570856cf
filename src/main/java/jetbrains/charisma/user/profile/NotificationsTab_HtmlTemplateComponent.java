/*
 * Renders a notification-settings panel for the profile entity reached through the "user" template
 * parameter, and writes clicks on its controls back to that profile. The two channel toggles and
 * the auto-watch checkbox are saved at once by click handlers. The other two checkboxes and the
 * e-mail format are saved by BoundValue populators when the form posts. The noNotifications field,
 * set by checkDisabled when both channels are disabled, makes canEditAndNotify false; that
 * disables the notify-only controls and is passed on to the nested ManageNotifications component.
 * Each helper method joins the executor's thread session or opens its own with prolog, start and
 * epilog.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The only field declared here is noNotifications. The user and its profile are looked up from
 * getTemplateParameters() at each use rather than cached, so a replaced parameter map takes effect
 * on the next call.
 */
public class NotificationsTab_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when checkDisabled last found both disableEmailNotifications and
   * disableJabberNotifications set on the profile. initTemplateProperties starts it at false and
   * onEnter can only set it. Only a later checkDisabled(true) clears it again. canEditAndNotify
   * returns false while it is true.
   */
  private boolean noNotifications;
  /**
   * The constructor variants differ only in which of action controller and parent component they
   * pass to the superclass. The variants that take no template name use "NotificationsTab".
   */
  public NotificationsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NotificationsTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NotificationsTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationsTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationsTab", templateParameters);
  }
  public NotificationsTab_HtmlTemplateComponent() {
    super(null, null, "NotificationsTab");
  }
  /**
   * Registers click handlers for the widgets written by renderTemplate, plus a Load handler for
   * the format combobox. Each click handler gets a second closure returning canEdit or
   * canEditAndNotify. That is the same check renderTemplate uses to emit the disabled attribute on
   * that widget, so handler and markup agree on which controls are live. The names passed to
   * getWidget are the same names renderTemplate uses for the cn and id attributes.
   */
  protected void initEventHandlers() {
    // A click here only warns when the user has no e-mail address. The recieveTouchNotifications
    // value itself is stored by the BoundValue populator registered in renderTemplate when the
    // form posts.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("notifyOnIssueNoticedCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotificationsTab_HtmlTemplateComponent.this.warnIfNoEmail();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEditAndNotify();
      }
    }));
    // Same as the handler above, for the own-changes checkbox. Its value reaches
    // notifyMeOnMychanges through its populator, not through this handler.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("notifyOnOwnCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotificationsTab_HtmlTemplateComponent.this.warnIfNoEmail();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEditAndNotify();
      }
    }));
    // Saves the e-mail toggle immediately: the checkbox state is read from the request and stored
    // inverted as disableEmailNotifications. Enabling it also runs the missing-address warning.
    // checkDisabled(true) then re-evaluates both channels. For example, with jabber already
    // disabled, unchecking e-mail sets noNotifications and queues a refresh, so the notify-only
    // checkboxes re-render disabled and the format shows as plain text.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableEmailNotifications").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Boolean enable = ControllerOperations.<Boolean>getLabeledInputValue(NotificationsTab_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("enableEmailNotifications")).getWidgetId(), Boolean.class);
        // The profile is resolved from the "user" parameter on each click. `!enable` unboxes the
        // value read from the request, so the request must carry a Boolean for this input.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", !enable, Boolean.class);
        if (enable) {
          NotificationsTab_HtmlTemplateComponent.this.warnIfNoEmail();
        }
        NotificationsTab_HtmlTemplateComponent.this.checkDisabled(true);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }));
    // Saves the jabber toggle the same way as the e-mail toggle, into disableJabberNotifications.
    // The value is stored even when the account name is missing. The error is only queued as a
    // command response, and checkDisabled(true) still runs afterwards.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableJabberNotifications").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Boolean enable = ControllerOperations.<Boolean>getLabeledInputValue(NotificationsTab_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("enableJabberNotifications")).getWidgetId(), Boolean.class);
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", !enable, Boolean.class);
        // jabberAccountName is read from the user entity itself, not from its profile.
        // StringUtils.isEmpty treats a null (the default passed to get) and an empty string alike.
        if (enable && StringUtils.isEmpty(PrimitiveAssociationSemantics.<String>get((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "jabberAccountName", String.class, null))) {
          Widget.addCommandResponseSafe(NotificationsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(NotificationsTab_HtmlTemplateComponent.this, "Jabber account is empty! Please set it at the \"General Settings\" tab."));
        }
        NotificationsTab_HtmlTemplateComponent.this.checkDisabled(true);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }));
    // The guard is canEdit rather than canEditAndNotify, so this checkbox stays editable after
    // both channels are switched off. No checkDisabled call follows, because this setting does not
    // touch the channel flags.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("watchCommentsAndVotesOnly").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The profile is looked up once and held in a local, because it is needed only for the
        // single write below.
        final Entity profile = AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile");
        Boolean onlyCommentsAndVotes = ControllerOperations.<Boolean>getLabeledInputValue(NotificationsTab_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("watchCommentsAndVotesOnly")).getWidgetId(), Boolean.class);
        // Stores the negation of the submitted checkbox state. A null input value throws on
        // unboxing.
        PrimitiveAssociationSemantics.set(profile, "autoWatchNotOnlyCommentsAndVotes", !onlyCommentsAndVotes, Boolean.class);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }));
    // Clicking the format combobox only checks for an e-mail address. The chosen format is written
    // to plainTextEmails by the BoundValue populator registered in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enablePlainTextEmailsOld").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotificationsTab_HtmlTemplateComponent.this.warnIfNoEmail();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEditAndNotify();
      }
    }));
    // Answers the combobox's Load event with its option list. The prefix and skip event parameters
    // go to getenablePlainTextEmailsOldData, and the JavaScript it returns is sent back as an eval
    // response. Unlike the click handlers, this handler has no guard closure.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enablePlainTextEmailsOld").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = NotificationsTab_HtmlTemplateComponent.this.getenablePlainTextEmailsOldData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        NotificationsTab_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));

  }
  /**
   * Each helper compares the executor's getThreadSession with getSession. That comparison decides
   * whether the helper runs inside a session already open on this thread or opens its own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  /**
   * Starts noNotifications at false; checkDisabled is the only code that sets it to true.
   */
  protected void initTemplateProperties() {
    noNotifications = false;
  }
  /**
   * Computes noNotifications on entry without queuing a refresh. With refreshIfChanged false,
   * checkDisabled can only set the flag: if both channels are off it becomes true, otherwise it
   * keeps its current value.
   */
  protected void onEnter() {
    checkDisabled(false);
  }
  /**
   * Writes the panel markup in a fixed order: jabber toggle, e-mail toggle with the format
   * selector, own-changes checkbox, issue-noticed checkbox, auto-watch checkbox, then the
   * ManageNotifications child. Each checkbox gets a name from getParameterStringWithPost, a cn ref
   * path and an HTML-escaped id. Its checked state comes from registerInputValue and its disabled
   * state from canEdit or canEditAndNotify. Each opening tag raises the indent and its closing tag
   * lowers it, so every increaseIndent needs a matching decreaseIndent.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from getParameterString with "id" and the full labeled name of
    // notificationTab. It is recorded with setRefreshElementId before tryRenderHidden, so it is
    // set whether or not the full markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notificationTab"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notificationTab"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notificationTab"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel notifications\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The containers nest as the panel, its content div, and then one fieldset pair per setting.
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberNotifications"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications"))));
    builderContext.append("\"");
    // Both channel toggles are disabled only by canEdit, not canEditAndNotify. A user who switched
    // off both channels can therefore still switch one back on.
    if (!(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEdit())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checked state registers the inverse of disableJabberNotifications as a plain InputValue
    // under the posted input name. Unlike a BoundValue it carries no populator, so saving is left
    // to the click handler. The stored Boolean is negated with `!`, so it must be non-null.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue(!PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberNotificationsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotificationsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built from the same "id" parameter and labeled input name as
    // the checkbox's id.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications")));
    builderContext.append("\">Enable jabber notifications</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableEmailNotifications"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications"))));
    builderContext.append("\"");
    if (!(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEdit())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same inverted registration with no populator as the jabber checkbox, here for
    // disableEmailNotifications.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue(!PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableEmailNotificationsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotificationsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Enable e-mail notifications");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The format section sits inside the e-mail toggle's description block.
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("formatSetting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatSetting"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class becomes "hidden" when disableEmailNotifications is true at render time; otherwise
    // the class attribute is written empty.
    if (PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null)) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"label\"");
    builderContext.append(">E-mail format </div>");
    // With canEditAndNotify true the format is an editable combobox. Otherwise only its label text
    // is written and no input is registered, so no posted value can change plainTextEmails.
    if (((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditAndNotify()) {
      builderContext.appendIndent();
      // Registers a BoundValue seeded from plainTextEmails. When the form posts, the populator
      // parses the parameter as boolean, writes it to the profile, and adds an EntityFieldHandler
      // binding for the profile id and field name. The populator's own builderContext argument
      // shadows the outer one, and the profile is looked up again from it. The returned value
      // drives what the combobox shows.
      final Boolean value = builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "plainTextEmails", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedBoundValue = boundValue;
          PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "plainTextEmails", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
          typedBoundValue.addFieldBinding(EntityFieldHandler.<Boolean>create(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile").getId(), "plainTextEmails"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enablePlainTextEmailsOld"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enablePlainTextEmailsOld"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enablePlainTextEmailsOld"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      // _valueId and valueId both carry TypeConverterUtil's string for value; the visible text
      // comes from render instead.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("<div");
      builderContext.append(" class=\"inputWrapper\"");
      builderContext.append(">");
      builderContext.append("<input");
      if (!(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditAndNotify())) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enablePlainTextEmailsOld"))));
      builderContext.append("\"");
      builderContext.append(" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // A null value gets the "empty" class and a blank value attribute. render is called only on
      // a non-null value.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // The closure only passes value to render: render(true) yields "Plain Text" and
      // render(false) yields "HTML+Text".
      builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, Boolean>() {
        public String invoke(Boolean plain) {
          return ((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).render(plain);
        }
      }.invoke(value))));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.append("</div>");
      builderContext.append("<a");
      builderContext.append(" class=\"arrow\"");
      builderContext.append(">&nbsp;</a>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Read-only text for the stored format. render takes a primitive boolean, so the Boolean
      // read here is unboxed and must be non-null.
      builderContext.append(HtmlStringUtil.html(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).render(PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "plainTextEmails", Boolean.class, null))));
      builderContext.appendNewLine();
    }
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnOwnCheckbox"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox"))));
    builderContext.append("\"");
    // The own-changes and issue-noticed checkboxes depend on canEditAndNotify, so they render
    // disabled while noNotifications is true.
    if (!(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditAndNotify())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // A BoundValue seeded from notifyMeOnMychanges, following the same pattern as the format
    // combobox. Its populator writes the posted boolean back and binds the field by profile id.
    // toBoolean of the registered value decides whether checked is written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "notifyMeOnMychanges", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedBoundValue = boundValue;
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "notifyMeOnMychanges", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
        typedBoundValue.addFieldBinding(EntityFieldHandler.<Boolean>create(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile").getId(), "notifyMeOnMychanges"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnOwnCheckboxLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckboxLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox")));
    builderContext.append("\">Receive notification on my own changes</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnIssueNoticedCheckbox"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox"))));
    builderContext.append("\"");
    if (!(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditAndNotify())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same BoundValue pattern for the profile field recieveTouchNotifications, spelled as it is
    // stored.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "recieveTouchNotifications", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedBoundValue = boundValue;
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "recieveTouchNotifications", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
        typedBoundValue.addFieldBinding(EntityFieldHandler.<Boolean>create(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile").getId(), "recieveTouchNotifications"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnIssueNoticedCheckboxLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckboxLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox")));
    builderContext.append("\">Receive notification when my issue is noticed by the project team</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchCommentsAndVotesOnly"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchCommentsAndVotesOnly"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchCommentsAndVotesOnly"))));
    builderContext.append("\"");
    // Depends only on canEdit, matching the guard of its click handler.
    if (!(((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEdit())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Checked is the inverse of autoWatchNotOnlyCommentsAndVotes: a stored false renders checked
    // and a stored true renders unchecked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue(!PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "autoWatchNotOnlyCommentsAndVotes", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchCommentsAndVotesOnly"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchCommentsAndVotesOnlyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchCommentsAndVotesOnlyLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchCommentsAndVotesOnly")));
    builderContext.append("\">Auto-watch issues only on comment and vote</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The child receives the same user entity and, under the key "canEdit", the result of
    // canEditAndNotify. It is therefore told it cannot edit while both channels are off, even if
    // the user has update access.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters.put("canEdit", ((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditAndNotify());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ManageNotifications";
      // A child kept from the previous render under "ManageNotifications" is reused with fresh
      // parameters; otherwise a new one is created with this component as parent. Without a
      // current component, a parentless child is made and given the parameters afterwards.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ManageNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ManageNotifications_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is named, registered on the current component under its template name, and built
    // into the same builder context. Its markup therefore appears inline at the current indent,
    // before the two closing divs.
    childTemplateComponent.setRefName("ManageNotifications");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
   * Builds the component tree without writing markup. It uses the same child name and parameters
   * as renderTemplate, so both paths end up with the same ManageNotifications child. Here the
   * child is registered inside the non-null branch, and in the parentless case the parameters go
   * to the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    childTemplateParameters.put("canEdit", ((NotificationsTab_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canEditAndNotify());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ManageNotifications";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ManageNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new ManageNotifications_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child is handed to buildComponentTree with the same builder context, so its own subtree
    // is built in this pass.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  /**
   * Reports whether the current user may update this profile. When the thread has no session, or
   * one that is not the executor's, prolog opens a session, start begins work and epilog in
   * finally ends it; otherwise the call runs in the caller's session. If a failure occurs in an
   * owned session, the executor handles it and DoNothingException is thrown. In a joined session,
   * runtime exceptions pass through and checked ones are wrapped. The other helpers repeat this
   * wrapper.
   */
  private boolean canEdit() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The profile entity is wrapped in its UserProfile persistent class, which is asked whether
      // UPDATE is accessible on that same profile entity.
      return ((UserProfileImpl)DnqUtils.<UserProfileImpl>getPersistentClassInstance(AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * True only when canEdit is true and noNotifications is false; for example, an editable profile
   * with both channels disabled yields false. The nested canEdit call applies its own session
   * check, so it joins the session opened here when getThreadSession then matches getSession.
   */
  public boolean canEditAndNotify() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return this.canEdit() && !(this.noNotifications);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Queues an error message when the user entity's email field is null or empty. The method
   * returns normally either way, so the calling handler carries on after it.
   */
  private void warnIfNoEmail() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (StringUtils.isEmpty(PrimitiveAssociationSemantics.<String>get((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "email", String.class, null))) {
        Widget.addCommandResponseSafe(NotificationsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(NotificationsTab_HtmlTemplateComponent.this, "Email account is empty! Please set it at the \"General Settings\" tab."));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Maps the format flag to its display label: true gives "Plain Text" and false gives
   * "HTML+Text". Both the combobox text in renderTemplate and the option list in
   * getenablePlainTextEmailsOldData use it, so the two always agree.
   */
  private String render(boolean plain) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (plain) {
        return "Plain Text";
      }
      return "HTML+Text";
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Recomputes noNotifications from the two disable flags. If both are set, the flag becomes true,
   * and with refreshIfChanged a panel refresh is queued even if the flag was already true.
   * Otherwise, if the flag was true and refreshIfChanged is set, the flag is cleared and a refresh
   * queued; in any other case it is left unchanged. Example: with the flag true, re-enabling
   * jabber clears it and re-renders the panel with the notify-only controls enabled.
   */
  private void checkDisabled(boolean refreshIfChanged) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // && short-circuits, so disableJabberNotifications is read only when e-mail is disabled.
      // Both values are unboxed and must be non-null.
      if (PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null) && PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne((Entity)NotificationsTab_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", Boolean.class, null)) {
        this.noNotifications = true;
        if (refreshIfChanged) {
          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        }
      } else if (this.noNotifications && refreshIfChanged) {
        this.noNotifications = false;
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Builds the JavaScript that fills the format combobox. The option list is fixed as TRUE then
   * FALSE. The page runs from 0 to the list size, 2, so both options are emitted on every call.
   */
  public String getenablePlainTextEmailsOldData(String prefix, Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<Boolean> records = ListSequence.fromListAndArray(new ArrayList<Boolean>(), Boolean.TRUE, Boolean.FALSE);
      boolean remote = false;
      int step = 20;
      int size = Sequence.fromIterable(records).count();
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // The closure appends to the builder context that ContentBuilder.toString passes in, and the
      // string returned becomes the eval payload sent by the Load handler.
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // The renderer delegates to render, so each option's text matches the label the closed
          // combobox shows for the same value.
          final _FunctionTypes._return_P1_E0<? extends String, ? super java.lang.Boolean> renderer = new _FunctionTypes._return_P1_E0<String, Boolean>() {
            public String invoke(Boolean plain) {
              return NotificationsTab_HtmlTemplateComponent.this.render(plain);
            }
          };
          // first suppresses the comma before the opening entry, so two options produce
          // {...},{...} with a single separator.
          for (Boolean r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // The text and the id both pass through stringLiteral before going into double-quoted
            // JavaScript strings. The id is the typeConvertManager bean's string for the Boolean,
            // and every option is marked empty: false.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The target widget id is looked up for "enablePlainTextEmailsOld" on the builder's
          // current component. The script finds that widget through cr.findGlobal, with [] as the
          // second argument, and calls update with the array a.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "enablePlainTextEmailsOld"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
