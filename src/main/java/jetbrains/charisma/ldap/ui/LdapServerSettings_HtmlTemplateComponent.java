/*
 * Renders the admin panel for the single global LDAP server settings record, which is fetched
 * through DnqUtils from LdapServerSettingsImpl.GLOBAL, and handles the panel's clicks. onEnter
 * seeds the showAdvanced flag from the stored record. renderTemplate then writes the panel HTML,
 * showing the URL field, the advanced toggle and the Save button only while the record is enabled.
 * doBuildComponentTree registers the same child components under the same conditions. Click
 * handlers flip showAdvanced, change the enabled flag, commit the current session or open the
 * tlsDlg child dialog; all but the last end by queuing a refresh of this panel.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds one piece of per-instance view state, showAdvanced. Everything else is read from the
 * persistent global settings on each render, so two renders differ only through that flag or
 * through the stored record.
 */
public class LdapServerSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True while the advanced section is expanded. onEnter seeds it from the stored record and the
   * useAdvanced click flips it; the shown code never writes the toggled value back to the record.
   */
  private boolean showAdvanced;

  /**
   * Each constructor forwards to TemplateComponent, whose first argument is the action controller;
   * it is null when only a parent component is given.
   */
  public LdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * Used when the component hangs directly off an action controller, so the parent component is
   * passed as null.
   */
  public LdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Without a ref name the component registers as "LdapServerSettings", with both controller and
   * parent null.
   */
  public LdapServerSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LdapServerSettings", templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent() {
    super(null, null, "LdapServerSettings");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("useAdvanced").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only the in-memory flag changes. The refresh that follows re-runs renderTemplate, which
        // adds or drops the advanced child and switches the expand/collapse class on the toggle.
        LdapServerSettings_HtmlTemplateComponent.this.showAdvanced = !LdapServerSettings_HtmlTemplateComponent.this.showAdvanced;
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveLdapSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Writes no field itself; it commits what the current session already holds, such as the
        // url set by the ValuePopulator registered for the ldapUrl input. The info message and the
        // refresh are queued only after the commit call returns, so a commit that throws queues
        // neither of them.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(LdapServerSettings_HtmlTemplateComponent.this, "LDAP settings saved."));
        // The refresh is queued after the message, so the re-rendered panel reflects the values
        // just committed.
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("enableLDAPIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(), "LdapServerSettings")).setEnabled(ControllerOperations.getLabeledInputValue(LdapServerSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("enableLDAPIntegration")).getWidgetId(), Boolean.class), LdapServerSettingsImpl.GLOBAL.get());
        // Commits the change at once, without waiting for Save. The refresh then re-renders a
        // panel that reads enabled again, which decides whether the URL block, the advanced
        // section and the Save button appear.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("testLdapSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((TestLdapSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("tlsDlg")).showDlg();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Installs a LongTransactionExecutor as this component's executor. The handlers above commit
    // through intermediateCommit on the current transient session rather than opening their own
    // transaction.
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Reads the stored showAdvanced value once per entry, so the panel opens expanded or collapsed
    // as the record says; later toggles change only the field.
    showAdvanced = ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(), "LdapServerSettings")).showAdvanced(LdapServerSettingsImpl.GLOBAL.get());
  }

  @Override
  protected void renderTemplate(Map<String, Object> _root, final TBuilderContext template_builderContext) {
    // The element id is the 'id' parameter when one is given, and otherwise the full labeled input
    // name for "lss". It is registered as the refresh element id so that HtmlTemplate.refresh
    // targets this panel. When tryRenderHidden reports that it handled the render, no markup below
    // is written.
    String id = ParameterUtil.getParameterString("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"));
    setRefreshElementId(id);
    if (tryRenderHidden(_root, template_builderContext, id)) {
      return;
    }
    // increaseIndent and decreaseIndent only lay out the output text. The close tags at the end of
    // the method, however, are written in a fixed order that assumes exactly the open tags written
    // here, so adding or removing a wrapper means adjusting both ends.
    template_builderContext.appendIndent();
    // Outer panel div. Its cn attribute carries the ref path for "lss" and its id is HTML-escaped,
    // the same pattern every interactive element below follows.
    template_builderContext.append("<div");
    template_builderContext.append(" cn=\"");
    template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("lss"));
    template_builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
    template_builderContext.append(" id=\"");
    template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"))));
    template_builderContext.append("\"");
    template_builderContext.append(" class=\"jt-panel\"");
    template_builderContext.append(">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<div class=\"jt-panel-title\">LDAP Integration</div>");
    template_builderContext.appendNewLine();
    template_builderContext.appendIndent();
    // The bl-wrapper holds a center region with the form. The south region with the Save button is
    // written later, after this wrapper closes.
    template_builderContext.append("<div class=\"jt-bl-wrapper\">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<div");
    template_builderContext.append(" class=\"jt-panel\"");
    template_builderContext.append(">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<div class=\"jt-bl-north\">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<h5 class=\"jt-fieldset-title\">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("Enable LDAP Integration");
    template_builderContext.appendNewLine();
    template_builderContext.appendIndent();
    // Checkbox for the enabled flag. Its name is the posted-parameter form of the labeled input
    // name, so the value comes back on submit and the enableLDAPIntegration handler can read it.
    template_builderContext.append("<input");
    template_builderContext.append(" name=\"");
    template_builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"))));
    template_builderContext.append("\"");
    template_builderContext.append(" cn=\"");
    template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("enableLDAPIntegration"));
    template_builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
    template_builderContext.append(" id=\"");
    template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"))));
    template_builderContext.append("\"");
    template_builderContext.append(" class=\"jt-input\"");
    template_builderContext.append(" type=\"checkbox\"");
    // The first argument to registerInputValue wraps the stored enabled value, and the posted
    // parameter for the same input is registered alongside it. When InputUtil.toBoolean yields
    // true, the box is written with checked="checked". For example, with a stored flag of true and
    // nothing else changing it, the box renders checked.
    if (InputUtil.toBoolean(template_builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(), "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL.get())), ParameterUtil.getParameterStringWithPost(template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"), true), false))) {
      template_builderContext.append(" checked=\"checked\"");
    }
    template_builderContext.append("/>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</h5>");
    template_builderContext.appendNewLine();
    template_builderContext.appendIndent();
    template_builderContext.append("<fieldset class=\"jt-fieldset\"");
    template_builderContext.append(">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    // Everything up to the matching closing brace appears only for an enabled record: the URL
    // field with its test link, and the advanced section. doBuildComponentTree applies the same
    // test, so the advanced child is present in the tree only when it is also rendered.
    if (((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(), "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL.get())) {
      template_builderContext.appendIndent();
      template_builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      template_builderContext.append(">");
      template_builderContext.appendNewLine();
      template_builderContext.increaseIndent();
      template_builderContext.appendIndent();
      // The label's for attribute comes from the 'id' parameter, defaulting to the ldapUrl input
      // name, the same default the input's own id below starts from. This pairs the label with the
      // text field.
      template_builderContext.append("<label");
      template_builderContext.append(" cn=\"");
      template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("ldapUrlLabel"));
      template_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
      template_builderContext.append(" id=\"");
      template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrlLabel"))));
      template_builderContext.append("\"");
      template_builderContext.append(" for=\"");
      template_builderContext.append(ParameterUtil.getParameterString("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl")));
      template_builderContext.append("\">URL</label>");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      // Text field for the server URL, sized to a fixed width and named in the posted-parameter
      // form so the bound populator receives its value.
      template_builderContext.append("<input");
      template_builderContext.append(" name=\"");
      template_builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      template_builderContext.append("\"");
      template_builderContext.append(" cn=\"");
      template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("ldapUrl"));
      template_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
      template_builderContext.append(" id=\"");
      template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      template_builderContext.append("\"");
      template_builderContext.append(" class=\"jt-input\"");
      template_builderContext.append(" style=\"width: 380px\"");
      template_builderContext.append(" type=\"text\" value=\"");
      // The initial text is the stored url, with null as the default when none is set, escaped by
      // HtmlStringUtil.html for the attribute. The BoundValue registered here carries the
      // populator that writes a posted value back.
      template_builderContext.append(HtmlStringUtil.html(template_builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL.get(), "url", String.class, (String) null)), new ValuePopulator() {
        @SuppressWarnings(value = {"unchecked"})
        public void populate(BoundValue boundValue, ITemplateComponentProvider template_builderContext) {
          BoundValue<String> typedValue = ((BoundValue<String>) boundValue);
          PrimitiveAssociationSemantics.set(LdapServerSettingsImpl.GLOBAL.get(), "url", typedValue.getParameterValue(String.class), String.class);
          typedValue.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"), true), false)));
      template_builderContext.append("\"/>");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      // Help text under the field, followed by the link that opens the connection test.
      template_builderContext.append("<div class=\"jt-fieldset-descr\">");
      template_builderContext.appendNewLine();
      template_builderContext.increaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("Your LDAP server root. For example, ldap://xxx:389/cn=users,dc=domain,dc=com ");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      // This link carries the testLdapSettings ref path, which initEventHandlers binds to opening
      // the tlsDlg dialog. The javascript:void(0) href keeps the click from navigating away.
      template_builderContext.append("<a");
      template_builderContext.append(" cn=\"");
      template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("testLdapSettings"));
      template_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
      template_builderContext.append(" id=\"");
      template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testLdapSettings"))));
      template_builderContext.append("\"");
      template_builderContext.append(" href=\"javascript:void(0)\">Test connection.</a>");
      template_builderContext.appendNewLine();
      template_builderContext.decreaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("</div>");
      template_builderContext.appendNewLine();
      template_builderContext.decreaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("</div>");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      // Second fieldset wrapper, nested inside the first fieldset and holding the advanced toggle
      // and, when expanded, the advanced child.
      template_builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      template_builderContext.appendNewLine();
      template_builderContext.increaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("<fieldset class=\"jt-fieldset\"");
      template_builderContext.append(">");
      template_builderContext.appendNewLine();
      template_builderContext.increaseIndent();
      template_builderContext.appendIndent();
      // Clickable header for the advanced section. Its useAdvanced ref path is bound to the
      // handler that flips showAdvanced and refreshes.
      template_builderContext.append("<div");
      template_builderContext.append(" cn=\"");
      template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("useAdvanced"));
      template_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
      template_builderContext.append(" id=\"");
      template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useAdvanced"))));
      template_builderContext.append("\"");
      template_builderContext.append(" class=\"cursorPointer\"");
      template_builderContext.append(">");
      template_builderContext.appendNewLine();
      template_builderContext.increaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("<b");
      template_builderContext.append(">");
      template_builderContext.appendNewLine();
      template_builderContext.increaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      template_builderContext.append("Advanced options");
      template_builderContext.appendNewLine();
      template_builderContext.decreaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("</b>");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      // The span always gets expand-content and, while showAdvanced is true, also
      // collapse-content. An expanded panel therefore gets class="expand-content
      // collapse-content", and a collapsed one gets "expand-content " with a trailing space.
      template_builderContext.append("<span");
      template_builderContext.append(" class=\"expand-content ");
      if (((LdapServerSettings_HtmlTemplateComponent) template_builderContext.getCurrentTemplateComponent()).showAdvanced) {
        template_builderContext.append("collapse-content");
      }
      template_builderContext.append("\"");
      template_builderContext.append("></span>");
      template_builderContext.appendNewLine();
      template_builderContext.decreaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("</div>");
      template_builderContext.appendNewLine();
      template_builderContext.appendIndent();
      template_builderContext.append("");
      template_builderContext.appendNewLine();
      // The advanced child is built only while expanded. While collapsed it is neither rendered
      // nor added to the children here.
      if (((LdapServerSettings_HtmlTemplateComponent) template_builderContext.getCurrentTemplateComponent()).showAdvanced) {
        template_builderContext.appendIndent();
        template_builderContext.append("<br/>");
        template_builderContext.appendNewLine();
        // Each child gets an empty parameter map. A child kept from the previous build under this
        // name is reused with the new map, so a refresh keeps the same object; only when none
        // exists is a fresh one created with this component as its parent.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = template_builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdvancedLdapServerSettings";
          childTemplateComponent = template_builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created detached and receives the map
          // through setTemplateParameters.
          childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set explicitly, and the child is registered under its template name
        // before buildTemplateComponent renders it inline into the same builder context.
        childTemplateComponent.setRefName("AdvancedLdapServerSettings");
        TemplateComponent currentTemplateComponent1 = template_builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, template_builderContext);
      }
      template_builderContext.decreaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("</fieldset>");
      template_builderContext.appendNewLine();
      template_builderContext.decreaseIndent();
      template_builderContext.appendIndent();
      template_builderContext.append("</div>");
      template_builderContext.appendNewLine();
    }
    template_builderContext.appendIndent();
    template_builderContext.append("");
    template_builderContext.appendNewLine();
    // The test dialog child is handled on every pass, whether or not LDAP is enabled, so the
    // testLdapSettings handler can always find it under "tlsDlg". The same reuse-or-create steps
    // as for the advanced child apply.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = template_builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "tlsDlg";
      childTemplateComponent = template_builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("tlsDlg");
    TemplateComponent currentTemplateComponent1 = template_builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Renders the dialog's markup into the same builder, inside the first fieldset.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, template_builderContext);
    // Closes, in order, the first fieldset, its fieldset wrapper, the north region, the inner
    // panel, the center region and the bl-wrapper. The south region that follows then sits
    // directly inside the outer panel div.
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</fieldset>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.appendIndent();
    // The south region holds the Save button, which appears only for an enabled record, the same
    // test that guards the URL block. A disabled record therefore shows an empty footer.
    template_builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("<div");
    template_builderContext.append(" style=\"text-align: left\"");
    template_builderContext.append(">");
    template_builderContext.appendNewLine();
    template_builderContext.increaseIndent();
    if (((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(), "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL.get())) {
      template_builderContext.appendIndent();
      // The Save button's saveLdapSettings ref path is bound to the handler that commits the
      // session and shows "LDAP settings saved.".
      template_builderContext.append("<button");
      template_builderContext.append(" cn=\"");
      template_builderContext.append(template_builderContext.getCurrentTemplateComponent().getRefPath("saveLdapSettings"));
      template_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(template_builderContext);
      template_builderContext.append(" id=\"");
      template_builderContext.append(HtmlStringUtil.html(template_builderContext.checkId("id", template_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveLdapSettings"))));
      template_builderContext.append("\"");
      template_builderContext.append(" class=\"jt-button\"");
      template_builderContext.append(">Save</button>");
      template_builderContext.appendNewLine();
    }
    // Closes the left-aligned div, the south region and finally the outer lss panel div.
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
    template_builderContext.decreaseIndent();
    template_builderContext.appendIndent();
    template_builderContext.append("</div>");
    template_builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> _root, TBuilderContext template_builderContext) {
    if (((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL.get(), "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL.get())) {
      if (((LdapServerSettings_HtmlTemplateComponent) template_builderContext.getCurrentTemplateComponent()).showAdvanced) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = template_builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdvancedLdapServerSettings";
          // A child kept from the previous build is reused with the fresh empty map; otherwise a
          // new one is created with this component as its parent.
          childTemplateComponent = template_builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here registration happens only when a current component exists. A detached child is
          // instead created with the map constructor and built on its own.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, template_builderContext);
      }
    }
    // The dialog child is registered unconditionally, reusing the instance kept from the previous
    // build when there is one, so the reference the testLdapSettings handler reaches survives
    // refreshes.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = template_builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "tlsDlg";
      childTemplateComponent = template_builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the dialog child is created detached with the map constructor
      // and is not registered anywhere.
      childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, template_builderContext);
  }
}
