/*
 * Renders and drives a license panel bound to the entity passed as the "amd" template parameter.
 * onEnter loads the agreement text, the stored user name and key, the warning flag and the free
 * credentials into fields. renderTemplate turns those fields into an agreement checkbox, then
 * either an embedded extension template or user name and key inputs, and a limitations child with
 * a warnings checkbox once setup is complete and the key validates. Posted inputs flow back into
 * the fields through bound-value populators; click handlers change them and refresh the panel.
 * checkLicense and saveChanges write fields to the entity, and seven methods, setLicense through
 * isFreeLicense, share one transaction wrapper.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.plugins.LicenseTemplates;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "LicenseContent" template. Its fields hold the editable license state
 * for one panel instance between requests, so a refresh re-renders from these fields rather than
 * from the entity.
 */
public class LicenseContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared logger; checkLicense uses it for internal failures at error level and for rejected keys
   * at info level.
   */
  protected static Log log = LogFactory.getLog(LicenseContent_HtmlTemplateComponent.class);

  /**
   * Whether the agreement checkbox is ticked. It starts true when the instance is hosted, which
   * hides the agreement block at first render, and is then driven by the checkbox handler and its
   * populator.
   */
  private boolean licenseAccepted;
  /**
   * Full agreement text read from a classpath resource in onEnter and shown in a read-only
   * textarea.
   */
  private String licenseAgreement;
  /**
   * User name as currently edited. It is untrimmed here; checkLicense trims a local copy before
   * validating and storing it.
   */
  private String username;
  /**
   * License key as currently edited, kept untrimmed like username.
   */
  private String licenseKey;
  /**
   * Declared alongside the other state, but no method in this class reads or assigns it.
   */
  private boolean showLicenseLimits;
  /**
   * Inverse of the entity's "hideLicenseExpirationWarning" flag. onEnter loads it, the warnings
   * checkbox edits it, and saveChanges writes its negation back.
   */
  private boolean warnAboutLicenseExpiration;
  /**
   * Free-license user name from CharismaLicenseChecker. onEnter requires it to be non-empty, and
   * switchToFree and isFreeLicense compare against it.
   */
  private String freeUserName;
  /**
   * Free-license key paired with freeUserName, filled and checked the same way in onEnter.
   */
  private String freeLicenseKey;

  /**
   * Each constructor forwards to TemplateComponent, passing null for whichever of the action
   * controller or parent component is not supplied.
   */
  public LicenseContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LicenseContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LicenseContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LicenseContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name register under the fixed name "LicenseContent".
   */
  public LicenseContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LicenseContent", templateParameters);
  }

  public LicenseContent_HtmlTemplateComponent() {
    super(null, null, "LicenseContent");
  }

  /**
   * Wires two client click events to handlers. Both handlers finish by queuing a refresh of this
   * component, which re-runs renderTemplate with the updated fields.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("acceptLicenseAgreement").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Reads the posted checkbox value as a Boolean. Once it is true, the block guarded by
        // licenseAccepted in renderTemplate is skipped on the refresh, so the agreement
        // disappears.
        licenseAccepted = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("acceptLicenseAgreement")).getWidgetId(), Boolean.class);
        // Commits the current transient session partway through before the refresh is queued, so
        // changes made so far in this request are flushed first.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(LicenseContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(LicenseContent_HtmlTemplateComponent.this));
      }
    }));
    // Replaces the edited credentials with the free pair, with no commit. Afterwards isFreeLicense
    // returns true, so the refreshed inputs show the free values and the help text switches to the
    // free-license wording.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("switchToFree").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        username = freeUserName;
        licenseKey = freeLicenseKey;
        Widget.addCommandResponseSafe(LicenseContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(LicenseContent_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Every wrapped method reads this executor through the executor field, so it has to be installed
   * before any of them runs.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Runs once when the component is entered and fills every field from the "amd" entity and the
   * license checker. It fails fast if the free credentials are unusable.
   */
  protected void onEnter() {
    // The agreement is loaded before the rest so the textarea always has its text, even though it
    // is shown only while setup is incomplete.
    this.licenseAgreement = getLicenseAgreement();
    // A hosted instance starts with the agreement already accepted; elsewhere the user has to tick
    // the checkbox.
    this.licenseAccepted = ConfigurationUtil.isYoutrackHosted();
    // Both values come from blob properties of the entity and go through setLicense, so they are
    // assigned inside the transaction wrapper.
    this.setLicense(PrimitiveAssociationSemantics.getBlobAsString((Entity) this.getTemplateParameters().get("amd"), "username"), PrimitiveAssociationSemantics.getBlobAsString((Entity) this.getTemplateParameters().get("amd"), "license"));
    // The stored flag means hide, so it is negated. For example, a stored false gives
    // warnAboutLicenseExpiration true and a checked warnings checkbox.
    this.warnAboutLicenseExpiration = !(Boolean) PrimitiveAssociationSemantics.get((Entity) this.getTemplateParameters().get("amd"), "hideLicenseExpirationWarning", Boolean.class, null);
    Tuples._2<String, String> freeLicense = CharismaLicenseChecker.getFreeLicense();
    this.freeUserName = freeLicense._0();
    this.freeLicenseKey = freeLicense._1();
    // StringUtils.isEmpty is true for null as well as for "", so entry continues only when both
    // free values are non-empty. Otherwise the RuntimeException below aborts entry.
    if (!(StringUtils.isEmpty(freeLicenseKey)) && !(StringUtils.isEmpty(freeUserName))) {
      return;
    }
    throw new RuntimeException("Free pack license is invalid");
  }

  /**
   * Writes the panel's HTML through builderContext. Each increaseIndent is matched by a
   * decreaseIndent before its closing tag, so an added element must keep that pairing to keep the
   * indentation right.
   */
  protected void renderTemplate(final Map<String, Object> __params__, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter lookup, with this component's full labeled name
    // as the fallback argument.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseContent"));
    // Registering the id tells refresh responses which element to replace, so it must match the id
    // written on the outer div.
    this.setRefreshElementId(id);
    // When the component renders hidden, nothing else is emitted, and the three closing divs at
    // the end are skipped as well.
    if (tryRenderHidden(__params__, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseContent"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel ");
    builderContext.append(InlineClassIdMap.getInstance().getId("LicenseContent_rgahsm_b1a0a0"));
    builderContext.append("\"");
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
    // The agreement block appears only while the entity's "setupComplete" flag is false and the
    // agreement is not yet accepted. Completing setup, ticking the box, or starting hosted all
    // hide it.
    if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "setupComplete", Boolean.class, null) && !(this.licenseAccepted)) {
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
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseAgreementLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreementLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement")));
      builderContext.append("\"></label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseAgreement"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" readonly=\"true\"");
      builderContext.append(" class=\"jt-input licenseAgreement\"");
      builderContext.append(">");
      // The textarea is bound like an input. registerInputValue returns the string that is shown,
      // and the populator copies a posted value back into licenseAgreement; the result is
      // HTML-escaped before it is appended.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.licenseAgreement, new ValuePopulator() {

        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>) _bv;
          LicenseContent_HtmlTemplateComponent.this.licenseAgreement = __bv.getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement"), true), false)));
      builderContext.append("</textarea>");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptLicenseAgreementLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreementLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement")));
      builderContext.append("\">Accept license agreement</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptLicenseAgreement"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input acceptLicense\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox state comes from the registered bound value: toBoolean of the returned string
      // decides whether checked="checked" is written. A posted value flows back into
      // licenseAccepted through the populator.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.licenseAccepted, new ValuePopulator() {

        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
          LicenseContent_HtmlTemplateComponent.this.licenseAccepted = __bv.getParameterValue(boolean.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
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
    }
    // The extension template replaces the built-in inputs only when the "licenseExt" bean names a
    // template and the instance is hosted. The same test appears in doBuildComponentTree, and the
    // two must stay in step.
    if ((((((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate()) != null)) && (ConfigurationUtil.isYoutrackHosted())) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The child gets the Settings page URL from getURL as "returnUrl". The parameters are
      // rebuilt on every render, so a reused child always gets a fresh map.
      childTemplateParameters.put("returnUrl", ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getURL());
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate();
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "ext";
        // A child kept from an earlier render under the ref name "ext" is reused and only its
        // parameters are replaced, so its state survives a refresh. A new one is created only when
        // none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Adds the script dependencies of the dynamically named child template to the page before
      // the child is built.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("ext");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child with this component under its template name, then builds the child's
        // markup in place.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else {
      // Built-in branch: user name and key inputs plus a help line. A limitations child and
      // warnings checkbox are added when the stored license checks out.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">License</h5>");
      builderContext.appendNewLine();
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usernameLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usernameLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username")));
      builderContext.append("\">License User Name</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("username"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Same binding pattern as the agreement textarea. A posted user name reaches the username
      // field through the populator, and the escaped value fills the input's value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.username, new ValuePopulator() {

        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>) _bv;
          LicenseContent_HtmlTemplateComponent.this.username = __bv.getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username"), true), false)));
      builderContext.append("\"/>");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license")));
      builderContext.append("\">License Key</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("license"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 48em\"");
      builderContext.append(" type=\"text\" value=\"");
      // Binds the key input to licenseKey the same way, so checkLicense later sees what was
      // posted.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.licenseKey, new ValuePopulator() {

        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>) _bv;
          LicenseContent_HtmlTemplateComponent.this.licenseKey = __bv.getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Picks one of three help texts in order: the isEap case wins, then the non-free case, which
      // offers the switchToFree link, then the free-license case. After switchToFree,
      // isFreeLicense is true, so the third text replaces the switch link.
      if (ConfigurationUtil.isEap()) {
        builderContext.appendIndent();
        builderContext.append("You can get an EAP key ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://wiki.vendor.example/confluence/display/TSYSPUB/EAP+Build+Installation"));
        builderContext.append("\">");
        builderContext.append("here");
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else if (!(((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isFreeLicense())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("switchToFree"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("switchToFree"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Switch to YouTrack Free Pack</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(". ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.vendor.example/youtrack/buy"));
        builderContext.append("\">");
        builderContext.append("Purchase YouTrack");
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(".");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("You are using YouTrack Free Pack. You can ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.vendor.example/eforms/baseEvaluation.action?licenseRequest=YT30EL\n\n"));
        builderContext.append("\">");
        builderContext.append("request evaluation key");
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" or ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.vendor.example/youtrack/buy"));
        builderContext.append("\">");
        builderContext.append("purchase");
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("extended edition.");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Shown only when setup is complete and checkLicense(false) passes. That call queues no
      // client messages, but it still stores the trimmed credentials on the entity and asks the
      // license checker, so every such render does both.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "setupComplete", Boolean.class, null) && (((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).checkLicense(false))) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "LicenseLimitationsInfo";
          // Unlike the extension child, this one is looked up and registered under its template
          // name "LicenseLimitationsInfo", which is also its ref name.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("LicenseLimitationsInfo");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isWarningsEnabledLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabledLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabled")));
        builderContext.append("\">Enable License Warnings</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabled"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isWarningsEnabled"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabled"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The warnings checkbox binds warnAboutLicenseExpiration on the current template
        // component. Ticking it sets the field true, which saveChanges stores as hide=false.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).warnAboutLicenseExpiration, new ValuePopulator() {

          // Writes the posted checkbox value into the component supplied by the populator's
          // provider, not through the enclosing instance.
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
            ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).warnAboutLicenseExpiration = __bv.getParameterValue(boolean.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabled"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Show warnings to admin on exceed license restrictions.");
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the centre, wrapper and outer panel divs opened at the top, each after lowering the
    // indent it raised.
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
   * Builds the child component tree without writing markup. It must pick the same children under
   * the same conditions as renderTemplate, because rendering looks them up again by name.
   */
  protected void doBuildComponentTree(final Map<String, Object> __params__, final TBuilderContext builderContext) {
    // Same hosted-extension test as renderTemplate, so the "ext" child exists before rendering
    // looks for it.
    if ((((((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate()) != null)) && (ConfigurationUtil.isYoutrackHosted())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("returnUrl", ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getURL());
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate();
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "ext";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ext");
      // Only the extension child's own tree is built here; renderTemplate later registers it and
      // adds its script dependencies.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "setupComplete", Boolean.class, null) && (((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).checkLicense(false))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "LicenseLimitationsInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses the old child when present and only resets its parameters; otherwise a new one is
        // created with this component as parent.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Assigns the credential fields inside the transaction wrapper and persists nothing;
   * checkLicense is what writes them to the entity.
   */
  public void setLicense(final String _username, final String _licenseKey) {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    // A method starts its own transaction only when the thread has no session or has one other
    // than the executor's; otherwise it joins the caller's. That choice decides whether prolog,
    // start and epilog run.
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      username = _username;
      licenseKey = _licenseKey;

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * Validates the edited credentials and returns true only when both are present and the checker
   * reports no error. With highlightErrors false it queues no client messages, except the
   * "Internal error." message.
   */
  public boolean checkLicense(final boolean highlightErrors) {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      // Trimmed copies are validated and stored, while the fields keep what the user typed. For
      // example, "  admin " is checked and saved as "admin".
      String username = StringUtils.trim(this.username);
      String licenseKey = StringUtils.trim(this.licenseKey);
      // The user name is checked before the key, so when both are empty only the user name field
      // is marked "Required" and the call returns.
      if (StringUtils.isEmpty(username)) {
        if (highlightErrors) {
          // Queues JavaScript that finds the user name widget by its id and marks it "Required";
          // the id goes through stringLiteral so it is quoted as a JavaScript string.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "username"))));
              builderContext.append("\", []).highlight(\"Required\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        }
        return false;
      }
      if (StringUtils.isEmpty(licenseKey)) {
        if (highlightErrors) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "license"))));
              builderContext.append("\", []).highlight(\"Required\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        }
        return false;
      }
      final String licenseError;
      try {
        // Both trimmed values are written to the entity before getLicenseError runs, so they are
        // set even when the key is then rejected.
        PrimitiveAssociationSemantics.setBlob((Entity) getTemplateParameters().get("amd"), "username", username);
        PrimitiveAssociationSemantics.setBlob((Entity) getTemplateParameters().get("amd"), "license", licenseKey);
        licenseError = CharismaLicenseChecker.getLicenseError(username, licenseKey);
      } catch (Throwable e) {
        if (log.isErrorEnabled()) {
          log.error("Error on setup screen", e);
        }
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Internal error."));
        return false;
      }
      // A non-null message from getLicenseError means the credentials were rejected; null means
      // they passed.
      if (licenseError != null) {
        if (log.isInfoEnabled()) {
          log.info("License error: " + licenseError);
        }
        if (highlightErrors) {
          if (!(ConfigurationUtil.isYoutrackHosted())) {
            // Away from hosting, the message text decides which input to highlight: one containing
            // "User name" marks the user name field, and any other marks the key field. The
            // message is also shown as a panel error.
            if ((licenseError.indexOf("User name")) >= 0) {
              Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("username")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("username")).getWidgetId(), licenseError));
            } else {
              Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("license")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("license")).getWidgetId(), licenseError));
            }
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, licenseError));
          } else {
            // When hosted, no field is highlighted; only the message is shown, with an extra line
            // appended.
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, licenseError + "<br/>Update or buy license."));
          }
        }
        return false;
      }
      return true;

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * Persists the warnings preference to the entity, writing the inverse of the checkbox as the
   * hide flag.
   */
  public void saveChanges() {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      // The Boolean is unboxed, so the stored value is simply !warnAboutLicenseExpiration. For
      // example, an unchecked box gives warn=false and stores hide=true.
      PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("amd"), "hideLicenseExpirationWarning", this.warnAboutLicenseExpiration != Boolean.valueOf(true), Boolean.class);

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * Returns the agreement text, which onEnter calls once per entry.
   */
  private String getLicenseAgreement() {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      try {
        // Any isEapOrBetaOrRC build reads the separate EAP agreement resource, and every other
        // build reads the standard one. Both come from the classpath.
        String licenseFile = ConfigurationUtil.isEapOrBetaOrRC() ? "licenses/license-jetbrains-eap.txt" : "licenses/license-jetbrains.txt";
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(licenseFile);
        // IOUtils.toString(InputStream) decodes with the platform default charset, and the stream
        // is not closed here. An IOException is rethrown unchecked.
        return IOUtils.toString(is);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * Returns whether the agreement has been accepted. When it has not, it queues a client message
   * on the checkbox and returns false.
   */
  public boolean checkLicenseAcception() {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      if (!(this.licenseAccepted)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "acceptLicenseAgreement"))));
            builderContext.append("\", []).highlight(\"You have to accept license agreement to use YouTrack\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return false;
      }
      return true;

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * Returns the Settings page URL, which renderTemplate and doBuildComponentTree pass to the
   * extension child as "returnUrl".
   */
  public String getURL() {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      // UrlUtil runs inside a builder thread context opened just for it. The inner finally closes
      // that context even if URL building throws, before the transaction epilog runs.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        return UrlUtil.getHtmlTemplateUri("Settings", "");
      } finally {
        BuilderThreadContext.close();
      }

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * True only when both the key and the user name equal the free pair exactly. The comparison is
   * untrimmed and case-sensitive, so "admin " differs from "admin".
   */
  private boolean isFreeLicense() {
    ITransactionExecutor __transactionExecutor__ = executor;
    TransientStoreSession __tss__ = __transactionExecutor__.getThreadSession();
    boolean __isCallee__ = (__tss__ == null) || (__tss__ != __transactionExecutor__.getSession());
    if (__isCallee__) {
      __tss__ = __transactionExecutor__.prolog();
    }
    try {
      if (__isCallee__) {
        __transactionExecutor__.start();
      }
      // Both comparisons must hold, and two nulls count as equal. After switchToFree assigns both
      // values, this returns true.
      return (nullSafeEquals(this.licenseKey, this.freeLicenseKey) && nullSafeEqualsOther(this.username, this.freeUserName));

    } catch (Throwable ex) {
      if (__isCallee__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (__isCallee__) {
        __transactionExecutor__.epilog(__tss__);
      }
    }
  }

  /**
   * With a non-null first argument this defers to equals; with a null first argument it is true
   * only when the second is also null.
   */
  private static boolean nullSafeEqualsOther(Object first, Object second) {
    return (first != null) ? first.equals(second) : first == second;
  }

  /**
   * Same rule as nullSafeEqualsOther; isFreeLicense uses this one for the keys and the other for
   * the user names.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null) ? first.equals(second) : first == second;
  }
}
