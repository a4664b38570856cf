/*
 * Builds the integration settings panel as HTML and handles the clicks on its controls.
 * renderTemplate writes a nested div layout and binds two checkboxes and two text inputs to
 * properties of the "settings" entity template parameter. Each binding uses a BoundValue whose
 * populator writes the submitted value back into the entity. The URL fields and the Save button
 * are rendered only while "enabled" is true. A child dialog named "tlsDlg" is created both during
 * rendering and in doBuildComponentTree, and the test link's handler finds it by that name. The
 * Save handler validates the URLs through requireUrl and isUrl, which run inside the
 * LongTransactionExecutor set up by createExecutor, then commits and refreshes.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

/**
 * Template component for the "JbaServerSettings" template; the shared executor field it relies on
 * is created in createExecutor and used by both validation helpers.
 */
public class JbaServerSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested use with explicit parameters: no action controller is given, so the parent component
   * supplies the context.
   */
  public JbaServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested use without parameters: only the parent and the template name are passed on, with no
   * action controller.
   */
  public JbaServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use under an action controller with no parent component.
   */
  public JbaServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Most general form; every other constructor forwards to the superclass with some of these
   * arguments set to null.
   */
  public JbaServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with parameters; the template name is fixed to "JbaServerSettings" and there is
   * no controller or parent.
   */
  public JbaServerSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JbaServerSettings", templateParameters);
  }

  /**
   * Standalone use with the fixed template name and no parameters, so getTemplateParameters() will
   * not contain "settings" until parameters are set later.
   */
  public JbaServerSettings_HtmlTemplateComponent() {
    super(null, null, "JbaServerSettings");
  }

  /**
   * Registers one click handler for each of the three widgets "saveJbaSettings",
   * "enableJbaIntegration" and "testJbaSettings". Each handler is keyed by the event name that the
   * widget reports for "click".
   */
  @Override
  protected void initEventHandlers() {
    {

      // saveJbaSettings.onclick

      addEventHandler(new TemplateEventHandler(getWidget("saveJbaSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        // Validates the URL fields, then persists the settings and refreshes the panel, but only
        // when every required field passed.
        public void invoke() {

          // Starts as true and can only be switched to false; any failed check blocks the commit
          // below.
          boolean correct = true;
          // The URL fields exist only while integration is enabled, so they are checked only in
          // that case; with integration disabled, Save commits without validation.
          if ((Boolean) PrimitiveAssociationSemantics.get((Entity) JbaServerSettings_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {
            {
              // requireUrl is placed before "&& correct" so it always runs and highlights its
              // field, even after an earlier failure. Example: an empty authorization URL and a
              // registration URL of "abc" both get highlighted in a single click.
              correct = requireUrl(getWidget(ParameterUtil.getParameterString("jbaUrl"))) && correct;
              // The registration URL is required only while new-user registration is switched on;
              // otherwise an empty or malformed value is accepted.
              if ((Boolean) PrimitiveAssociationSemantics.get((Entity) JbaServerSettings_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "newRegistrationEnabled", Boolean.class, null)) {
                {
                  correct = requireUrl(getWidget(ParameterUtil.getParameterString("registrationUrl"))) && correct;
                }
              }
            }
          }
          // On a failed check, nothing is committed and only the highlight responses queued by
          // requireUrl reach the client.
          if (correct) {
            {
              // Flushes the entity changes of the current transient session before the
              // confirmation is queued, so the message is shown only after the save succeeded.
              DnqUtils.getCurrentTransientSession().intermediateCommit();
              // The first queued response is an info message on this component.
              Widget.addCommandResponseSafe(JbaServerSettings_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(JbaServerSettings_HtmlTemplateComponent.this, "JetBrains Accounts settings saved."));
              // The second queued response re-renders the panel so it reflects the stored values.
              Widget.addCommandResponseSafe(JbaServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(JbaServerSettings_HtmlTemplateComponent.this));
            }
          }

        }
      }));

      // enableJbaIntegration.onclick

      addEventHandler(new TemplateEventHandler(getWidget("enableJbaIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        // Toggling the enable checkbox persists the new "enabled" value immediately, without going
        // through the Save button.
        public void invoke() {

          // The commit must come before the refresh, because the refresh re-renders from the
          // entity, and its "enabled" value decides whether the URL fields and Save appear.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(JbaServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(JbaServerSettings_HtmlTemplateComponent.this));

        }
      }));

      // testJbaSettings.onclick

      addEventHandler(new TemplateEventHandler(getWidget("testJbaSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        // Opens the test dialog. The child is registered under "tlsDlg" by renderTemplate and
        // doBuildComponentTree, so the lookup and cast depend on one of them having run for this
        // component.
        public void invoke() {

          ((TestJbaSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JbaServerSettings_HtmlTemplateComponent.this).get("tlsDlg")).showDlg();

        }
      }));
    }

  }

  /**
   * requireUrl and isUrl read this executor through the inherited executor field; they compare its
   * session with the thread's session to decide whether to open a transaction of their own.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  /**
   * Writes the whole panel into builderContext. Every increaseIndent is matched by a
   * decreaseIndent, so the output indentation returns to its starting level at the end.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of "lss" unless an "id" parameter
    // overrides it.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"));
    // Used for "refresh" command
    // Check hidden condition
    setRefreshElementId(id); if (tryRenderHidden(rootMap, builderContext, id)) {return;}
    // Outer panel div; it stays open until the last closing div of this method, and the button bar
    // near the end sits inside it.
    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path that ties the DOM element back to the "lss"
    // widget of this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lss"));
    builderContext.append("\"");
    {
      // Add common htmlComponent parameter attributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    // checkId is used for every id in this template so that duplicate ids in the page are
    // detected.
    builderContext.append(" id=\"");
    {{
      // Output id attribute, checking id uniqueness
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"))));
    }}
    builderContext.append("\"");
    // Fixed content class
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // One indent level is added for every nested element and removed when that element closes
    // below.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The title div is opened and closed on one line, so no indent change is needed.
    builderContext.append("<div class=\"jt-panel-title\">JetBrains Accounts Integration</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div");
    // Fixed content class
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // h5.class
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // h5.content
    builderContext.append("Enable JetBrains Accounts Integration");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // HCheckbox
    builderContext.append("<input");
    // Input name
    builderContext.append(" name=\"");

    // The name attribute comes from the posted parameter for this widget's labeled input name and
    // is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJbaIntegration"))));

    builderContext.append("\"");
    // Input name end
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJbaIntegration"));
    builderContext.append("\"");
    {
      // Add common htmlComponent parameter attributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    {{
      // Output id attribute, checking id uniqueness
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJbaIntegration"))));
    }}
    builderContext.append("\"");
    // Fixed content class
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue gets the current "enabled" value and the posted parameter for the
    // checkbox. InputUtil.toBoolean turns the returned value into the checked state, so " checked"
    // is written only when it yields true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)), new ValuePopulator() {
      public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = _bv;
        // When invoked, the populator stores the submitted boolean into the entity's "enabled"
        // property; this is the value the enable handler then commits.
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", __bv.<Boolean>getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(null);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJbaIntegration"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    // HCheckbox end
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Closes the indent level opened for the h5 content.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // h5.close
    builderContext.append("</h5>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The fieldset stays in the output even when integration is disabled; it then holds only the
    // test dialog component.
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // This block holds both URL pairs and the registration checkbox, so all of them disappear
    // after a refresh with "enabled" false.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {

      builderContext.appendIndent();
      // jba url fieldset item
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      // fieldset-pair.content
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // Open label element
      builderContext.append("<label");
      // Add reference path
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jbaUrlLabel"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrlLabel"))));
      }}
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute resolves the id of the "jbaUrl" input, so it must use the same
      // id rule as that input's id attribute below.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Authorization URL");
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // HTextField
      builderContext.append("<input");
      // Input name
      builderContext.append(" name=\"");

      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl"))));

      builderContext.append("\"");
      // Input name end
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jbaUrl"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl"))));
      }}
      builderContext.append("\"");
      // Fixed content class
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 380px\"");
      builderContext.append(" type=\"text\" value=\"");
      // The text value is the entity's "url" property or the posted value, as chosen by
      // registerInputValue, and it is HTML-escaped before it goes into the value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "url", String.class, null)), new ValuePopulator() {
        public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          // When invoked, the populator writes the submitted text into "url"; the widget is named
          // "jbaUrl" but the property is "url".
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "url", __bv.<String>getParameterValue(String.class), String.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl"), true), false)));
      builderContext.append("\"");
      // HTextField end
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // Description block
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // The sample URL shows the expected form, with a scheme, host, port and path; a value
      // without a scheme fails isUrl.
      builderContext.append("JetBrains Accounts auth url. For example, http://sso.example:9038/AuthService.action ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // Beginning of link element
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The "Test auth" link carries the "testJbaSettings" reference path, which is what ties it
      // to the click handler that opens the "tlsDlg" dialog.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJbaSettings"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJbaSettings"))));
      }}
      builderContext.append("\"");
      // javascript:void(0) keeps the link from navigating, so only the registered click handler
      // acts on it.
      builderContext.append(" href=\"javascript:void(0)\"");

      builderContext.append(">");
      builderContext.append("Test auth");
      // Ending of link element
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // Closes the description block's indent level.
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      // Ending of description block
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Closes the indent of the authorization-URL pair.
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      // Ending of fieldset pair
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // This pair holds the registration checkbox, its label and its description, in that order.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      // fieldset-pair.content
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // HCheckbox
      builderContext.append("<input");
      // Input name
      builderContext.append(" name=\"");

      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration"))));

      builderContext.append("\"");
      // Input name end
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newUsersRegistration"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration"))));
      }}
      builderContext.append("\"");
      // Fixed content class
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Same binding pattern as the enable checkbox, but against "newRegistrationEnabled"; the
      // widget name is "newUsersRegistration".
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationEnabled", Boolean.class, null)), new ValuePopulator() {
        public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = _bv;
          // When invoked, the populator stores the submitted boolean into
          // "newRegistrationEnabled", which the Save handler reads to decide whether the
          // registration URL is required.
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationEnabled", __bv.<Boolean>getParameterValue(boolean.class), Boolean.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      // HCheckbox end
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // Open label element
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newUsersRegistrationLabel"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistrationLabel"))));
      }}
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // Points at the checkbox id, so clicking the label text toggles the checkbox.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Registration Enabled");
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Allow to register new users, logged in via JetBrains Account</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      // Ending of fieldset pair
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // registration url fieldset item
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      // fieldset-pair.content
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // Open label element
      builderContext.append("<label");
      // Add reference path
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registrationUrlLabel"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrlLabel"))));
      }}
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label targets the "registrationUrl" input id, resolved the same way as that input's
      // own id.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Registration URL");
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // HTextField
      builderContext.append("<input");
      // Input name
      builderContext.append(" name=\"");

      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl"))));

      builderContext.append("\"");
      // Input name end
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registrationUrl"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl"))));
      }}
      builderContext.append("\"");
      // Fixed content class
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 380px\"");
      builderContext.append(" type=\"text\" value=\"");
      // The widget is named "registrationUrl", but the bound entity property is
      // "newRegistrationUrl".
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationUrl", String.class, null)), new ValuePopulator() {
        public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          // When invoked, the populator writes the submitted registration URL into
          // "newRegistrationUrl".
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationUrl", __bv.<String>getParameterValue(String.class), String.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl"), true), false)));
      builderContext.append("\"");
      // HTextField end
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // Description block
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("JetBrains Accounts new user registration url. For example, http://sso.example:9038/RegService.action ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      // Ending of description block
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Closes the indent of the registration-URL pair; the pair's div is closed next.
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      // Ending of fieldset pair
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // This and the next two appends write only indentation and a line break, so they produce
      // blank lines.
      builderContext.append("");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();


    // jba settings dialog
    {
      // A fresh empty parameter map is passed on each render, so the dialog never receives the
      // "settings" entity from this component.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent != null) {
        String childTemplateName = "tlsDlg";
        // Reuses the child built for "tlsDlg" in an earlier pass when there is one, so the dialog
        // keeps its state across refreshes; otherwise a new child is created under this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the dialog is built standalone and has no parent link.
        childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The reference name "tlsDlg" is what the test handler uses to look the dialog up among this
      // component's children.
      childTemplateComponent.setRefName("tlsDlg");
      {
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          // Registers the child under its template name; it is skipped when there is no current
          // component, and the test handler's lookup then finds nothing.
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Renders the dialog's markup inside the fieldset, at the current indent.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Balances the increase made when the fieldset opened.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Ending of fieldset element
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The button bar is a sibling of the wrapper inside the outer panel; the button is
    // left-aligned by the inner div's style.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Opening div element
    builderContext.append("<div");
    builderContext.append(" style=\"text-align: left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // enabled
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {

      builderContext.appendIndent();
      // Button tag
      builderContext.append("<button");
      // Add reference path
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveJbaSettings"));
      builderContext.append("\"");
      {
        // Add common htmlComponent parameter attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      {{
        // Output id attribute, checking id uniqueness
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveJbaSettings"))));
      }}
      builderContext.append("\"");
      // fixed content
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">");
      builderContext.append("Save");
      // Closing Button
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }

    // This and the two later decreases close the inner div, the south div and the outer panel div
    // opened at the top.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closing div element
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without producing markup, creating or reusing the "tlsDlg" child the
   * same way renderTemplate does. This pass is what lets later requests find the dialog by name.
   * Unlike rendering, it does not set the reference name or wrap the child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // jba settings dialog
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent != null) {
        String childTemplateName = "tlsDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // An existing child only gets a new, empty parameter map; otherwise a new dialog is
        // created under the current component.
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Attaching the child here lets getOldChildTemplateComponent in a later render return this
        // same instance.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the dialog is created standalone and not attached to
        // anything.
        childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Reads the widget's submitted value and checks that it is present and a parseable URL. On
   * failure it queues a highlight message on that widget and returns false. Example: "" gives
   * "Required", while "abc" gives "Correct URL is expected" because it has no scheme.
   */
  private boolean requireUrl(final Widget urlInput) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // When the thread already runs in this executor's session, the check runs inline. Otherwise a
    // new session is opened through prolog and must be closed by epilog in the finally block.
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      // we are in existing transaction executor
      useExecutor = false;
    } else {
      // change to the transaction executor
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The value is read from the submitted input by widget id, not from the entity, so it
      // reflects what the user typed even before any commit.
      String value = ControllerOperations.getLabeledInputValue(urlInput.getWidgetId(), String.class);
      // StringUtils.isEmpty is true for both null and "", so a missing parameter is reported as
      // "Required" too.
      if (StringUtils.isEmpty(value)) {
        Widget.addCommandResponseSafe(urlInput, HtmlTextComponent.highlight(urlInput.getWidgetId(), "Required", true, true));
        return false;
      }
      if (!isUrl(value)) {
        Widget.addCommandResponseSafe(urlInput, HtmlTextComponent.highlight(urlInput.getWidgetId(), "Correct URL is expected", true, true));
        return false;
      }
      // Reached only when the value is non-empty and parses as a URL.
      return true;
    } catch (Throwable ex) {
      // standard exception handling
      if (useExecutor) {
        // Inside a transaction opened here, the executor handles the failure and
        // DoNothingException replaces the original exception.
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // Without its own transaction, runtime exceptions propagate unchanged and checked ones are
        // wrapped, so the caller's transaction handles them.
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        // Runs on every exit, including the early returns of false, so a session opened by prolog
        // is always closed.
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  private boolean isUrl(String value) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // Uses the same rule as requireUrl: it runs inline when the thread already holds this
    // executor's session, and otherwise wraps the check in its own prolog and epilog.
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      // we are in existing transaction executor
      useExecutor = false;
    } else {
      // change to the transaction executor
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      boolean result = true;
      try {
        // The constructed URL is discarded; only whether the constructor throws matters.
        new URL(value);
      } catch (MalformedURLException e) {
        // Only MalformedURLException counts as "not a URL"; any other exception reaches the outer
        // handler instead.
        result = false;
      }
      return result;
    } catch (Throwable ex) {
      // standard exception handling
      if (useExecutor) {
        // handleException is called before DoNothingException is thrown in place of the original
        // error.
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          // Unchecked exceptions are rethrown as they are, and anything else is wrapped in a
          // RuntimeException.
          throw ((RuntimeException) ex);
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        // Closes the session only when this method opened it; an inline run leaves the caller's
        // session untouched.
        transactionExecutor.epilog(transientSession);
      }
    }
  }
}
