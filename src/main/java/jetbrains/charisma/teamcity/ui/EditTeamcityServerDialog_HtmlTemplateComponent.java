/*
 * Renders and drives a modal dialog that edits one TeamCity server entity: its URL, login,
 * password, socket timeout and read timeout. showDlg must run first. It stores the entity and a
 * save callback in the fields, loads the template, shows the dialog and focuses the URL input.
 * renderTemplate then emits the form markup. URL and login are bound to entity fields through
 * value populators, while password and the two timeouts are read back by hand in save(). Clicking
 * Save validates the data through TeamcityRest.check, then commits and invokes the callback;
 * Cancel aborts pending changes and hides the dialog. save, cancel and showDlg each join the
 * executor's session if it is already open on the thread, and otherwise open and own one.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditTeamcityServerDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback given to showDlg. save() invokes it with the edited entity, only after a successful
   * check and commit.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited. It is set by showDlg and read by renderTemplate, by the URL and login
   * populators, and by save(). renderTemplate and save dereference it, so showDlg has to run
   * before either.
   */
  private Entity server;
  /**
   * Each constructor forwards to TemplateComponent, passing null for any missing action controller
   * or parent. The two constructors that take no template name use "EditTeamcityServerDialog".
   */
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditTeamcityServerDialog", templateParameters);
  }
  public EditTeamcityServerDialog_HtmlTemplateComponent() {
    super(null, null, "EditTeamcityServerDialog");
  }
  /**
   * Registers two routes to each action. One is the click event of the "save" or "calcel" widget,
   * and the other is an event path named methodCall_save or methodCall_cancel. Both routes end in
   * the same private method, so a button click and a direct method-call event behave the same.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("calcel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }
  /**
   * The executor created here is the one save, cancel and showDlg read from the inherited executor
   * field to open or join a transaction.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }
  /**
   * Emits the dialog markup into builderContext. The dialog holds a hidden focus anchor, a title,
   * five labelled inputs and a Save/Cancel button row. Every interactive element gets a cn
   * attribute from getRefPath and an id from checkId, and both are derived from the same labelled
   * name. The entity's current values fill the inputs.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root element id comes from the "id" parameter when one is supplied, else from the
    // labelled name "editTeamcityServerDlg". setRefreshElementId receives that id, and
    // tryRenderHidden is given it too.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it rendered the component in hidden form, nothing else is
    // emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editTeamcityServerDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same labelled name as the id computed above, and HtmlStringUtil.html
    // escapes the result before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\">");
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
    builderContext.append(" class=\"jt-dialod-focus\" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Edit TeamCity Server</div>");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("serverUrlLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrlLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same parameter lookup as the input's id below, so the
    // label points at the URL input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl")));
    builderContext.append("\">URL</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the labelled input name passed through getParameterStringWithPost, so
    // the posted field can be matched back to this widget.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("serverUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The current entity URL seeds a BoundValue. Its populator copies the posted string into the
    // entity's "url" field and records a field binding for that entity id and field. The string
    // that registerInputValue returns is escaped and written as the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(server, "url", 
      String.class, null), new ValuePopulator() {public void populate(BoundValue boundValue, ITemplateComponentProvider c) {
        // The raw BoundValue is treated as BoundValue<String> because the populator interface
        // passes it untyped.
        BoundValue<String> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(EditTeamcityServerDialog_HtmlTemplateComponent.this.server, "url", typedValue.getParameterValue(String.class), 
          String.class);
        // Field binding ties this posted value to the entity's "url" field by entity id, not by
        // object reference.
        typedValue.addFieldBinding(EntityFieldHandler.create(EditTeamcityServerDialog_HtmlTemplateComponent.this.server.getId(), "url"));
      }}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("serverUrl"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Base URL of your TeamCity installation. For example, http://xxx.com</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("login")));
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
    // Same binding scheme as the URL input, but for the "login" field: the posted value is written
    // to the entity and bound to server id plus "login".
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(server, "login", 
      String.class, null), new ValuePopulator() {public void populate(BoundValue boundValue, ITemplateComponentProvider c) {
        BoundValue<String> typedValue = boundValue;
        PrimitiveAssociationSemantics.set(EditTeamcityServerDialog_HtmlTemplateComponent.this.server, "login", typedValue.getParameterValue(String.class), 
          String.class);
        typedValue.addFieldBinding(EntityFieldHandler.create(EditTeamcityServerDialog_HtmlTemplateComponent.this.server.getId(), "login"));
      }}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("login"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("TeamCity user login (This user should have admin privileges)");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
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
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("password")));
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
    // The password input registers null instead of a BoundValue. No populator writes it to the
    // entity, and the stored password is never placed into the field's initial value. save() reads
    // the posted password by hand.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent()
      .registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("password"), true, new Object[0]), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">TeamCity user password</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeOutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOutLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("socketTimeOut")));
    builderContext.append("\">Socket timeout</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeOut"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The socket timeout is registered as a plain InputValue holding the stored Integer turned
    // into a String, so no populator exists. save() parses the posted text back into an Integer
    // itself.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(String.valueOf((Integer) PrimitiveAssociationSemantics.get(server, "socketTimeOut", 
      Integer.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("socketTimeOut"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The hint text says 0 means no timeout. The code here does no range check; save() accepts
    // whatever Integer.parseInt accepts.
    builderContext.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeOutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOutLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("readTimeOut")));
    builderContext.append("\">Read timeout</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeOut"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Read timeout follows the socket timeout pattern: it is shown from the stored Integer as text
    // and parsed back only in save().
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(String.valueOf((Integer) PrimitiveAssociationSemantics.get(server, "readTimeOut", 
      Integer.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
      .getFullLabeledInputName("readTimeOut"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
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
    // The ref path "save" matches the widget name that initEventHandlers listens on for clicks.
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
    // The "calcel" ref path must stay spelled as in initEventHandlers, because the click handler
    // looks the widget up by this exact name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calcel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calcel"))));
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
   * Validates the form and persists it. A non-empty password replaces the stored one, and the two
   * timeouts are parsed as integers. TeamcityRest.check then runs against the updated entity. A
   * null result means success: the dialog commits, hides and unloads itself, shows "Settings
   * updated." and calls onSave. A non-null result is shown as an error, and the dialog stays open
   * with nothing committed.
   */
  private void save() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    // ownsTransaction records whether this call opened the session. Only the owner starts it,
    // turns failures into DoNothingException and runs epilog. A joined session is left for its
    // opener to finish.
    boolean ownsTransaction;
    // Reuse the executor's session if it is already open on this thread, otherwise open a new one
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // An empty password field keeps the stored password
      if (StringUtils.isNotEmpty(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class))) {
        PrimitiveAssociationSemantics.set(server, "password", ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class), 
          String.class);
      }
      try {
        // Timeouts arrive as raw strings from the labelled inputs. Integer.parseInt does not trim,
        // so " 30" or an empty field throws NumberFormatException, while "30" becomes 30.
        String socketTimeOut = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("socketTimeOut")).getWidgetId(), String.class);
        String readTimeOut = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("readTimeOut")).getWidgetId(), String.class);
        // Socket timeout is set before read timeout is parsed. If only the read timeout is
        // invalid, the new socket timeout already sits in the session but is not committed,
        // because the error path skips intermediateCommit.
        PrimitiveAssociationSemantics.set(server, "socketTimeOut", Integer.valueOf(Integer.parseInt(socketTimeOut)), Integer.class);
        PrimitiveAssociationSemantics.set(server, "readTimeOut", Integer.valueOf(Integer.parseInt(readTimeOut)), Integer.class);
        // Check runs on the entity after every edit above is applied, so it sees the new URL,
        // login, password and timeouts.
        String error = TeamcityRest.check(server);
        if (error != null) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, error));
        } else {
          // Commits every pending change of the current transient session, including URL and login
          // from the bound inputs. The commit runs only once check has passed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // Queues client commands that hide the dialog and unload the template, then a success
          // message. They are sent as responses and are not run here.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), false));
          Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, "Settings updated."));
          // The callback runs after the commit, so it receives an entity whose changes are already
          // committed.
          onSave.invoke(server);
        }
      } catch (NumberFormatException ex) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Socket and read timeouts should be valid numbers!"));
      }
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
        txExecutor.epilog(threadSession);
      }
    }
  }
  /**
   * Discards the edit. intermediateAbort drops the session's pending changes, which include any
   * URL or login values already populated, and then the dialog is hidden and its template
   * unloaded. Nothing is committed and onSave is not called.
   */
  private void cancel() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Reuse the executor's session if it is already open on this thread, otherwise open a new one
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      // Same failure handling as save(): the owner converts errors into DoNothingException, and a
      // joined session rethrows them.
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
        txExecutor.epilog(threadSession);
      }
    }
  }
  /**
   * Entry point that opens the dialog for an existing server entity, or for a new one when
   * serverEntity is null. It must be called before the dialog is rendered or saved, since it sets
   * the server and onSave fields.
   */
  public void showDlg(Entity serverEntity, final _FunctionTypes._void_P1_E0<? super Entity> onSaveCallback) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // Reuse the executor's session if it is already open on this thread, otherwise open a new one
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      threadSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // Aborts pending session changes before rebinding, so edits left over from an earlier dialog
      // use are not carried into this one.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // A null argument makes TeamcityServerImpl.constructor() build a fresh entity, and the
      // dialog then edits it as a new server.
      if (EntityOperations.equals(serverEntity, null)) {
        serverEntity = TeamcityServerImpl.constructor();
      }
      // Fields are assigned before the load command is queued, so the render it triggers reads
      // this entity.
      this.server = serverEntity;
      this.onSave = onSaveCallback;
      // Queues three client commands in order: load the template, make the dialog visible, then
      // focus the URL input. Focus needs the input to exist, which is why it comes after load and
      // show.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("serverUrl")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("serverUrl")).getWidgetId()));
    } catch (Throwable ex) {
      // Failure handling matches save() and cancel(): an owned session ends in handleException
      // plus DoNothingException, and a joined session rethrows.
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
        txExecutor.epilog(threadSession);
      }
    }
  }
}
