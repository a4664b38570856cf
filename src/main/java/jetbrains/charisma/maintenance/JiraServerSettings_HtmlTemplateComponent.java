/*
 * Renders the JIRA integration settings panel as indented HTML and binds its checkbox and text
 * inputs to a settings entity. The before-render hook fetches that entity from the service locator
 * and asks its persistent class for an error message, storing both in fields. renderTemplate then
 * writes nested divs whose content depends on the entity's "enabled" flag: the checkbox always
 * appears, while the URL, login and password fields, the Save button and the error span appear
 * only when the flag is true. The checkbox, URL and login inputs are registered with populators
 * that write posted values back onto the entity; the password input is registered with no bound
 * value.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JiraServerSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render hook and read only at the end of renderTemplate; null means no error
   * span is written.
   */
  private String errorMessage;
  /**
   * Settings entity looked up again on each render. The populators read this field when they run
   * rather than a captured local, so they write to whichever entity was fetched most recently.
   */
  private Entity jis;

  /**
   * Constructors that take only a parent component pass a null action controller to the
   * superclass; the controller-only constructor passes a null parent.
   */
  public JiraServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the name "JiraServerSettings" is used.
   */
  public JiraServerSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraServerSettings", templateParameters);
  }

  public JiraServerSettings_HtmlTemplateComponent() {
    super(null, null, "JiraServerSettings");
  }

  @Override
  protected void initEventHandlers() {
    // renderTemplate reads jis and errorMessage without null checks, so this hook has to have
    // filled both before any markup that touches the entity is written.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The bean named "jiraIntegrationSettings" is cast straight to Entity, so a bean of
        // another type fails here with a ClassCastException.
        jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
        // The entity's persistent class instance is cast to JiraIntegrationSettingsImpl, and
        // errorMessage is called with the entity itself as its argument.
        errorMessage = ((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).errorMessage(jis);
      }
    };
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the request parameter "id" when one is given; otherwise it defaults to the
    // component's full labeled input name for "jiraServerSettings". The same id becomes the
    // refresh target and is passed to the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraServerSettings"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written and the before-render
    // values go unused.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the component reference path, which links the element back to this
    // template component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraServerSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraServerSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    {
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Enable JIRA Integration");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name comes from the request (including POST) with the full labeled input name as
      // fallback, and is escaped because it can carry client text.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJiraIntegration"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // registerInputValue takes the entity's current "enabled" value wrapped with a populator,
      // the posted parameter for this input, and false. Its result goes through
      // InputUtil.toBoolean, and " checked" is added only when that yields true. The displayed
      // state therefore comes from whatever registerInputValue returns, not directly from the
      // entity.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedValue = boundValue;
          // When the posted form is applied, the parameter is read as primitive boolean and stored
          // in the entity's "enabled" property.
          PrimitiveAssociationSemantics.<Boolean>set(jis, "enabled", typedValue.<Boolean>getParameterValue(boolean.class), Boolean.class);
          // Records that this bound value maps to the "enabled" field of this entity id, keyed by
          // jis.getId().
          typedValue.addFieldBinding(EntityFieldHandler.create(jis.getId(), "enabled"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Writes an empty, indented line before the closing h5 tag.
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    {
      builderContext.increaseIndent();
      if (PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraUrlLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrlLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl")));
          builderContext.append("\">JIRA URL</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraUrl"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"text\" value=\"");
          // The value attribute shows whatever registerInputValue returns for the stored "jiraUrl"
          // string and the posted parameter, HTML-escaped. The populator writes the posted string
          // back to "jiraUrl".
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(jis, "jiraUrl", String.class, null), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<String> typedValue = boundValue;
              PrimitiveAssociationSemantics.<String>set(jis, "jiraUrl", typedValue.<String>getParameterValue(String.class), String.class);
              typedValue.addFieldBinding(EntityFieldHandler.create(jis.getId(), "jiraUrl"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"), true), false)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Fixed help text; nothing in it comes from the entity or the request.
          builderContext.append("<div class=\"jt-fieldset-descr\">Base URL of your JIRA installation. For example, http://xxx.com/jira</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraLoginLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLoginLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          // Same label-to-input pairing as the URL field, this time for "jiraLogin".
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin")));
          builderContext.append("\">Login</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraLogin"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"text\" value=\"");
          // Same binding pattern as the URL field, reading and writing the entity's "jiraLogin"
          // property.
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(jis, "jiraLogin", String.class, null), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<String> typedValue = boundValue;
              PrimitiveAssociationSemantics.<String>set(jis, "jiraLogin", typedValue.<String>getParameterValue(String.class), String.class);
              typedValue.addFieldBinding(EntityFieldHandler.create(jis.getId(), "jiraLogin"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"), true), false)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-descr\">");
          builderContext.appendNewLine();
          {
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The literal holds markup that is meant to render, so it is appended unescaped.
            builderContext.append("JIRA user login. This user <b>must have administrative permissions in JIRA</b>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
          }
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraPasswordLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPasswordLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          // Label pairing for the password input, built the same way as the other two labels.
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword")));
          builderContext.append("\">Password</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraPassword"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"password\" value=\"");
          // The password is registered with a null bound value, so no populator or field binding
          // is attached and no value is read from the entity. The registered request value goes
          // through wrapPasswordValue and is then escaped into the value attribute.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"), true), false))));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-descr\">JIRA user password</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
    }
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south ");
    // The extra class name on the south bar is looked up in InlineClassIdMap under a fixed key, so
    // the key must match the entry registered for this template.
    builderContext.append(InlineClassIdMap.getInstance().getId("JiraServerSettings_8u6oyw_b0b0a0a"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    {
      builderContext.increaseIndent();
      // The Save button is written only when integration is enabled, so no save control appears
      // while the checkbox is off.
      if (PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveJiraSettings"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The button's id follows the same checkId pattern, under the label "saveJiraSettings".
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveJiraSettings"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Save</button>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The error span is written after the panel's closing div, outside the panel. It needs both
    // the enabled flag and a non-null message from the before-render hook.
    if (PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null)) {
      if (errorMessage != null) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"error-message\"");
        builderContext.append(">");
        // The message is escaped before output because it is plain text, not markup.
        builderContext.append(HtmlStringUtil.html(errorMessage));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }
  }
}
