/*
 * Renders and drives a modal dialog for editing a mail server entity: protocol, host, port, login,
 * password and two timeouts, plus Test Connection, Save and Cancel buttons. showDlg puts an entity
 * and an on-save callback into the server and onSave fields, creating a new mailbox when given
 * null, and then asks the client to load and show the template. renderTemplate emits the form HTML
 * and registers each editable input with a populator that writes the posted value back onto
 * server. The event handlers answer client events with JavaScript eval responses: a protocol
 * change fills the port box, the protocol combobox pages its options through getprotocolData, and
 * the test button runs a connection check while testingServer marks that a check is in progress.
 * Each action method wraps its body in the same transaction pattern: it reuses the executor's
 * session when the thread already holds it, and otherwise opens, runs and closes its own.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.UnknownHostException;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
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
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The handlers, the rendering code and the action methods all read the server and onSave fields
 * that an earlier showDlg call set. showDlg must therefore run before any render, save, test or
 * protocol change on this component; before that, server is null.
 */
public class EditMailboxDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback supplied to showDlg. save invokes it with server after the intermediate commit.
   * showDlg must be given a non-null callback because save calls it directly.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * The entity being edited. Every input populator, the protocol change handler and the connection
   * test read or write its properties. It is assigned only in showDlg, which substitutes a newly
   * constructed mailbox when passed null.
   */
  private Entity server;
  /**
   * Holds the entity under test while a connection check is running, and is null otherwise. The
   * test handler will not start a second check while it is set. renderTemplate reads it to redraw
   * the progress text, and the checkConnection callback clears it once the outcome is known.
   */
  private Entity testingServer;

  /**
   * The constructors differ only in which of the action controller and parent component they pass
   * to TemplateComponent; a null argument means that link is absent.
   */
  public EditMailboxDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String _templateName, Map<String, Object> _templateParameters) {
    super(null, parentTemplateComponent, _templateName, _templateParameters);
  }

  public EditMailboxDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String _templateName) {
    super(null, parentTemplateComponent, _templateName);
  }

  public EditMailboxDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String _templateName, Map<String, Object> _templateParameters) {
    super(templateActionController, null, _templateName, _templateParameters);
  }

  public EditMailboxDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String _templateName, Map<String, Object> _templateParameters) {
    super(templateActionController, parentTemplateComponent, _templateName, _templateParameters);
  }

  /**
   * These forms have no controller and no parent, and they fix the template name to
   * EditMailboxDialog.
   */
  public EditMailboxDialog_HtmlTemplateComponent(Map<String, Object> _templateParameters) {
    super(null, null, "EditMailboxDialog", _templateParameters);
  }

  public EditMailboxDialog_HtmlTemplateComponent() {
    super(null, null, "EditMailboxDialog");
  }

  /**
   * Registers handlers keyed either by widget event names (the protocol change and Load events,
   * and clicks on save, cancel and test) or by method-call paths for save and cancel. None of the
   * handlers returns a value. Each reply is queued as a command response, usually a script the
   * client evaluates.
   */
  protected void initEventHandlers() {
    // When another protocol is picked, sends a script that overwrites the port input with that
    // protocol's defaultPort. The protocol is read from the association stored on server, not from
    // the raw request parameter, so the result depends on what server holds when the event
    // arrives.
    addEventHandler(new TemplateEventHandler(getWidget("protocol").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The port widget is looked up by name from the current template component, and its id
            // is written as a JavaScript string literal inside cr.findGlobal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "port"))));
            builderContext.append("\", []).value = \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(String.valueOf(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(server, "protocol"), "defaultPort", Integer.class, null))));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
      }
    }));
    // The Save and Cancel buttons call the same private methods as the methodCall_ handlers
    // registered further down, so both routes share one transaction and response path.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        cancel();
      }
    }));
    // Starts a connection check only when none is running. If testingServer already equals server,
    // the click is ignored with no reply, so repeated clicks on the same mailbox start nothing
    // new.
    addEventHandler(new TemplateEventHandler(getWidget("test").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (EntityOperations.equals(testingServer, null)) {
          // Copies a password typed into the form onto server before the check, so the test uses
          // the newly entered value even though nothing has been saved yet.
          completeBindings();
          // Set before the progress text is sent, so a re-render during the check draws the same
          // progress markup from renderTemplate.
          testingServer = server;
          // Fills the testResult box through jQuery html(), not text(), because getTestingText
          // returns markup with an image tag.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
              builderContext.append("\", [])).html(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(getTestingText()));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
          ((MailboxImpl) DnqUtils.getPersistentClassInstance(server, "Mailbox")).checkConnection(new _FunctionTypes._void_P1_E0<MessagingException>() {
            public void invoke(final MessagingException e) {
              // A wrapper, so the nested anonymous builders can read a value assigned inside this
              // callback. It stays empty when a failure is shown on a form field instead. The
              // final text() call then empties the result box, which removes the Testing...
              // indicator.
              final Wrappers._T<String> message = new Wrappers._T<String>("");
              // An authentication failure is shown as an error highlight on the password input
              // with a fixed message, not in the result box.
              if (e instanceof AuthenticationFailedException) {
                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.appendIndent();
                    builderContext.append("Webr.ErrorHighlighter.highlightErrorInput(cr.findGlobal(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
                    builderContext.append("\", []), \"Authentication failed\");");
                    builderContext.appendNewLine();
                    builderContext.appendNewLine();
                  }
                }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
              } else if (e != null) {
                // An unresolvable host is detected through the exception chained by
                // getNextException, not through e itself. In that case the host input is
                // highlighted.
                Exception next = e.getNextException();
                if (next instanceof UnknownHostException) {
                  addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                      builderContext.appendIndent();
                      builderContext.appendIndent();
                      builderContext.append("Webr.ErrorHighlighter.highlightErrorInput(cr.findGlobal(\"");
                      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "host"))));
                      builderContext.append("\", []), \"The host is unknown\");");
                      builderContext.appendNewLine();
                      builderContext.appendNewLine();
                    }
                  }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
                } else {
                  // Any other failure puts the exception's own message into the result box.
                  message.value = e.getMessage();
                }
              } else {
                // A null exception means the check reported no problem.
                message.value = "Connection Test Passed";
              }
              // Cleared on every outcome and before the final response, so the next click on Test
              // Connection can start a new check.
              testingServer = null;
              // Uses jQuery text() so an exception message appears as plain text rather than being
              // parsed as HTML.
              addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("$(cr.findGlobal(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
                  builderContext.append("\", [])).text(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(message.value));
                  builderContext.append("\");");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
              }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
            }
          }, server);
        } else if (!EntityOperations.equals(testingServer, server)) {
          Widget.addCommandResponseSafe(EditMailboxDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditMailboxDialog_HtmlTemplateComponent.this, "Can't test two different mailboxes at the same time"));
        }
      }
    }));
    // The protocol combobox asks for its option list with a prefix and a skip offset taken from
    // the event parameters. The handler evaluates the script that getprotocolData builds from
    // them.
    addEventHandler(new TemplateEventHandler(getWidget("protocol").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprotocolData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Method-call paths let client code invoke save and cancel by name, outside a button click.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {

        save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {

        cancel();
      }
    });
  }

  /**
   * save, cancel, completeBindings, showDlg, getTestingText and getprotocolData all read this
   * executor to decide whether to join the thread's session or open their own.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  /**
   * Writes the dialog markup into builderContext. The outer element's id comes from an id
   * parameter when one is present, and otherwise from the labeled input name editMailboxDlg. That
   * id is also recorded as the refresh target. Each editable field except the password is
   * registered through registerInputValue with a populator bound to server, and the value that
   * call returns is written into the input.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailboxDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is emitted for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Every addressable element gets a cn attribute with its component ref path and an id passed
    // through checkId. The names used here (port, host, password, testResult, protocol, save,
    // test, cancel) are the ones initEventHandlers and the scripts look widgets up by.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMailboxDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailboxDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // An empty anchor registered as getFocus inside the tools bar. Its javascript:void(0) href
    // makes a click do nothing.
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
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Mailbox Settings</div>");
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
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The jt-fieldset-required class is applied to the protocol, host, port, login and both
    // timeout pairs, but not to the password pair.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("protocolLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocolLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id rule as the protocol widget (the id parameter or
    // the labeled name), so the label and the widget resolve to the same id.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol")));
    builderContext.append("\">Protocol</label>");
    builderContext.appendNewLine();

    // Registers the current protocol as the bound value. When a form is processed, the populator
    // sets server's protocol association to the submitted entity and records an EntityFieldHandler
    // for server's id and the protocol field.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(server, "protocol"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;

        DirectedAssociationSemantics.setToOne(server, "protocol", __bv.getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(server.getId(), "protocol"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol"), true, new Object[0]), false);

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("protocol"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol"))));
    builderContext.append("\"");
    // The combobox carries the selected protocol in two forms: the entity's converted string in
    // _valueId and valueId, and the protocol's name as the visible input text.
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
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no protocol chosen, the input gets the class empty and an empty value.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The name is looked up only when a protocol is set, so a null protocol never reaches
    // PrimitiveAssociationSemantics.get.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, null);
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

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Mail server protocol.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hostLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hostLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host")));
    builderContext.append("\">Host</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("host"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Host, login, port and both timeouts follow one pattern. The stored property seeds the
    // BoundValue, and the populator writes the posted value back with
    // PrimitiveAssociationSemantics.set and records a field binding for that property on server.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get(server, "host", String.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;

        PrimitiveAssociationSemantics.set(server, "host", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(server.getId(), "host"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Mail server URL. For example, mail.xxx.com.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("portLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("portLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port")));
    builderContext.append("\">Port</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("port"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The port is read from the stored property as an Integer. The populator asks for the posted
    // value as int, unlike the String fields, and stores it with Integer as the property type.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Integer) PrimitiveAssociationSemantics.get(server, "port", Integer.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Integer> __bv = _bv;

        PrimitiveAssociationSemantics.set(server, "port", __bv.getParameterValue(int.class), Integer.class);
        __bv.addFieldBinding(EntityFieldHandler.create(server.getId(), "port"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Mail server port.");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
    builderContext.append("\">Login</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Login is bound like host: a String property read from and written back to server.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get(server, "login", String.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;

        PrimitiveAssociationSemantics.set(server, "login", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(server.getId(), "login"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Mail server user login name.");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\">Password</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // The password input is registered with no BoundValue, so no populator stores it. server's
    // stored password is not read here; only the posted text, passed through wrapPasswordValue,
    // fills the value. completeBindings copies the password onto server separately, and only when
    // the field is non-empty.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true, new Object[0]), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Mail server user password.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectionTimeoutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeoutLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout")));
    builderContext.append("\">Connection Timeout</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectionTimeout"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Both timeouts are whole numbers handled like the port. The descriptions tell the user that
    // the unit is seconds and that 0 means no limit.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Integer) PrimitiveAssociationSemantics.get(server, "connectionTimeout", Integer.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Integer> __bv = _bv;

        PrimitiveAssociationSemantics.set(server, "connectionTimeout", __bv.getParameterValue(int.class), Integer.class);
        __bv.addFieldBinding(EntityFieldHandler.create(server.getId(), "connectionTimeout"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeoutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeoutLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout")));
    builderContext.append("\">Socket Timeout</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeout"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Integer) PrimitiveAssociationSemantics.get(server, "socketTimeout", Integer.class, null)), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Integer> __bv = _bv;

        PrimitiveAssociationSemantics.set(server, "socketTimeout", __bv.getParameterValue(int.class), Integer.class);
        __bv.addFieldBinding(EntityFieldHandler.create(server.getId(), "socketTimeout"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // This box is the target of the test handler's html() and text() scripts. Rendering it here
    // lets a full re-render keep showing progress during a check.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testResult"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testResult"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // While a check is running, the box shows getTestingText if the entity under test is the one
    // shown, and otherwise a note that another mailbox is being tested. Both testingServer and
    // getTestingText are reached through the current template component cast to this class.
    if (!EntityOperations.equals(testingServer, null)) {

      if (EntityOperations.equals(((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).testingServer, server)) {

        builderContext.appendIndent();
        builderContext.append(((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestingText());
        builderContext.appendNewLine();
      } else {

        builderContext.appendIndent();
        builderContext.append("Testing another mailbox...");
        builderContext.appendNewLine();
      }
    }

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
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closes jt-bl-wrapper, so the button bar in jt-bl-south sits directly inside the outer dialog
    // element rather than in the scrolling field area.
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

    // The button ids test, save and cancel match the widget names whose click events
    // initEventHandlers binds.
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("test"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("test"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Test Connection</button>");
    builderContext.appendNewLine();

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
    // Closes the outer editMailboxDlg element. Each increaseIndent above is matched by a
    // decreaseIndent before its closing tag.
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Copies a typed password onto server and commits pending changes with intermediateCommit. It
   * then hides the dialog, unloads the template, shows Settings updated. and calls onSave with
   * server. The commit comes first, so if it throws, none of the responses are queued and onSave
   * is not called.
   */
  private void save() {
    // If the thread already holds this executor's session, the method reuses it and leaves the
    // session's lifecycle to the caller. Otherwise prolog opens a session that this method owns
    // and must close with epilog.
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }

    try {

      // start runs only for a session this method opened itself.
      if (ownTransaction) {
        txExecutor.start();
      }
      completeBindings();
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Hides the dialog widget before unloading the template, so the client closes the dialog and
      // drops its content in that order.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailboxDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailboxDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Settings updated."));
      // onSave is the callback stored by showDlg and must not be null at this point.
      onSave.invoke(server);

    } catch (Throwable ex) {

      // For an owned transaction, the executor handles the failure and a DoNothingException is
      // thrown in its place. Inside a caller's transaction, the exception propagates, with checked
      // exceptions wrapped in RuntimeException, so the caller's handling applies.
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {

      // epilog runs on every exit from an owned transaction, including after handleException.
      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }

    }
  }

  /**
   * Copies the posted password onto server only when the field is non-empty, so a blank field
   * keeps the stored password. Called by save and by the test handler, and uses the same
   * session-reuse rule as save.
   */
  private void completeBindings() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }

    try {

      if (ownTransaction) {
        txExecutor.start();
      }
      // The posted value is looked up twice: once for the emptiness test and once to store it.
      if (StringUtils.isNotEmpty(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class))) {
        PrimitiveAssociationSemantics.set(server, "password", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class), String.class);
      }

    } catch (Throwable ex) {

      // Same failure handling as in save: an owned transaction goes through handleException and
      // DoNothingException, and otherwise the exception propagates as a RuntimeException.
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {

      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }

    }
  }

  /**
   * Abandons pending changes with intermediateAbort, then hides the dialog and unloads the
   * template. onSave is not called and no message is shown.
   */
  private void cancel() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }

    try {

      if (ownTransaction) {
        txExecutor.start();
      }
      // The abort runs before the close responses are queued; if it throws, the dialog stays open.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailboxDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailboxDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));

    } catch (Throwable ex) {

      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {

      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }

    }
  }

  /**
   * Entry point for opening the dialog. It first aborts any pending changes in the current
   * session, then stores the entity and callback, loads the template, shows the dialog and focuses
   * the host input. Passing null creates a new mailbox, so the same dialog serves both creating
   * and editing.
   */
  public void showDlg(Entity _server, _FunctionTypes._void_P1_E0<? super Entity> _onSave) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }

    try {

      if (ownTransaction) {
        txExecutor.start();
      }
      // The abort happens before MailboxImpl.constructor, so a newly created mailbox is not thrown
      // away by it.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      if (EntityOperations.equals(_server, null)) {
        _server = MailboxImpl.constructor();
      }
      // The fields are set before the load response is queued, because rendering and every later
      // handler read server.
      server = _server;
      onSave = _onSave;
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailboxDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailboxDlg")).getWidgetId(), true));
      // Moves focus to the host input, the first free-text field of the form.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("host")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("host")).getWidgetId()));

    } catch (Throwable ex) {

      // Same failure handling as in save; when showDlg owns the transaction, a failure leaves the
      // dialog unopened because no responses after the failing step are queued.
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {

      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }

    }
  }

  /**
   * Builds the progress markup: a loader image from the classpath resource images/loader.gif
   * followed by the text Testing.... It is returned as a string so the test handler's html() call
   * and renderTemplate can both insert it.
   */
  private String getTestingText() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }

    try {

      if (ownTransaction) {
        txExecutor.start();
      }
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          // The image source is HTML-escaped before being placed in the src attribute.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
          builderContext.append("\"");
          builderContext.append("/>Testing...");
          builderContext.appendNewLine();
        }
      }, false);

    } catch (Throwable ex) {

      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {

      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }

    }
  }

  /**
   * Returns a script that defines an array a holding one page of MailProtocol entities and calls
   * update on the protocol combobox. The arguments are that array, the total count, the page's
   * from and to indexes, and whether the whole list fits within one page of 20. Each item carries
   * the protocol name as text and the entity's converted string as id.
   */
  public String getprotocolData(String prefix, Integer skip) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownTransaction = true;
    }

    try {

      if (ownTransaction) {
        txExecutor.start();
      }
      // The query yields every MailProtocol entity; the prefix argument is passed in but is not
      // used by the query.
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<TreeKeepingEntityIterable, String>() {
        public TreeKeepingEntityIterable invoke(String p) {
          return QueryOperations.queryGetAll("MailProtocol");
        }
      }.invoke(prefix == null ? "" : prefix);
      boolean remote = true;
      int step = 20;
      // The total count is taken once and drives the window computation, the size argument of
      // update and the final flag.
      int size = QueryOperations.getSize(records);

      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      // FilterUtil.skip derives the exclusive end of the page from skip, the count and the step of
      // 20, and substract sets the start step positions earlier. With from at 20 and to at 40, for
      // example, skip(20) and take(20) render records 20 through 39.
      to.value = FilterUtil.skip(skip, size, step);
      from.value = FilterUtil.substract(to.value, step);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          // first suppresses the comma before the first item, so the output is a valid JavaScript
          // array; with no records the script defines an empty array.
          boolean first = true;
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity p) {
              return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, null);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id is the entity's string form from the typeConvertManager bean; the visible
            // text comes from the renderer's name lookup.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "protocol"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          // True when the whole list is smaller than one page; for example, 3 protocols give true
          // and 25 give false.
          builderContext.append(Boolean.toString(size < step));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);

      // The Load handler sends this string back as an eval response.
      return data;

    } catch (Throwable ex) {

      // Same failure handling as in save: an owned transaction goes through handleException and
      // DoNothingException, and otherwise the exception propagates as a RuntimeException.
      if (ownTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {

      if (ownTransaction) {
        txExecutor.epilog(txSession);
      }

    }
  }
}
