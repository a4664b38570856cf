package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Map;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.maintenance.checkUpdate.UpdateStatus_HtmlTemplateComponent;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Setup page component: emits the installation settings form as HTML text through a
 * TBuilderContext and nests the license, update status, logo preview and recipient dialog
 * components inside it. Each input is registered with a ValuePopulator. The populator writes the
 * submitted value back into a field of this class or into a property of the entity held in amd or
 * nc.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {
  private String baseUrl;
  private String newPassword;
  private Entity nc;
  private boolean isRestrictedMode;
  private String newPasswordConfirmed;
  private Entity amd;
  private boolean guestEnabled;
  private boolean newUserRegistrationEnabled;
  private _FunctionTypes._void_P1_E0<? super Entity> submitLogo;

  /**
   * Builds the whole panel in a single pass. Every increaseIndent has a matching decreaseIndent
   * before its closing tag. If a pair is dropped or moved, the indentation of all later output
   * shifts, and a shift inside a conditional block only appears on some renders. Fields that sit
   * inside a false condition are not emitted and register no populator on that render.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This is the same id expression that checkId writes into the outer div below. The refresh
    // element id and the rendered element id must stay equal, or a partial refresh targets an
    // element that does not exist.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"));
    setRefreshElementId(id);
    // The refresh id is set before this check so that it is known even when the component renders
    // in hidden form. When tryRenderHidden reports true, none of the markup or child components
    // below are built on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setupPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"))));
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
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("centralArea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("centralArea"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each child gets a fresh parameter map on every render, so it always sees the current amd.
    // Nothing from an earlier render's map carries over.
    Map<String, Object> licenseTemplateParameters = new StringHashMap();
    licenseTemplateParameters.put("amd", amd);
    TemplateComponent licenseParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent licenseTemplateComponent;
    if (licenseParent != null) {
      String templateName = "license";
      // A child with this template name that already exists from an earlier render is reused, and
      // only its parameters are replaced. This keeps the child's own state between renders. A new
      // instance is created only when none exists yet.
      licenseTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (licenseTemplateComponent == null) {
        licenseTemplateComponent = new LicenseContent_HtmlTemplateComponent(licenseParent, templateName, licenseTemplateParameters);
      } else {
        licenseTemplateComponent.setTemplateParameters(licenseTemplateParameters);
      }
    } else {
      // With no current template component there is no parent to attach to or reuse from. A
      // standalone instance is built and its parameters are set afterwards, because the
      // no-argument constructor takes none.
      licenseTemplateComponent = new LicenseContent_HtmlTemplateComponent();
      licenseTemplateComponent.setTemplateParameters(licenseTemplateParameters);
    }
    // The ref name must be set before the child is added and built, because the child's element
    // paths are derived under it.
    licenseTemplateComponent.setRefName("license");
    TemplateComponent licenseOwner = builderContext.getCurrentTemplateComponent();
    if (licenseOwner != null) {
      // The child is registered under its template name. On the next render
      // getOldChildTemplateComponent("license") finds it again through this name, so the two
      // strings must match.
      licenseOwner.addChildTemplateComponent(licenseTemplateComponent.getTemplateName(), licenseTemplateComponent);
    }
    // The child's markup is written into the same builder at this position, between the
    // panel-content div and the System fieldset.
    TemplateComponent.buildTemplateComponent(licenseTemplateComponent, builderContext);
    // This follows the same reuse-or-create sequence as the license child, under the name
    // "updateStatus". It also receives the same amd.
    Map<String, Object> updateStatusTemplateParameters = new StringHashMap();
    updateStatusTemplateParameters.put("amd", amd);
    TemplateComponent updateStatusParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent updateStatusTemplateComponent;
    if (updateStatusParent != null) {
      String templateName = "updateStatus";
      updateStatusTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (updateStatusTemplateComponent == null) {
        updateStatusTemplateComponent = new UpdateStatus_HtmlTemplateComponent(updateStatusParent, templateName, updateStatusTemplateParameters);
      } else {
        updateStatusTemplateComponent.setTemplateParameters(updateStatusTemplateParameters);
      }
    } else {
      updateStatusTemplateComponent = new UpdateStatus_HtmlTemplateComponent();
      updateStatusTemplateComponent.setTemplateParameters(updateStatusTemplateParameters);
    }
    updateStatusTemplateComponent.setRefName("updateStatus");
    TemplateComponent updateStatusOwner = builderContext.getCurrentTemplateComponent();
    if (updateStatusOwner != null) {
      updateStatusOwner.addChildTemplateComponent(updateStatusTemplateComponent.getTemplateName(), updateStatusTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(updateStatusTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">System</h5>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrlLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrlLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute uses the same id expression as the input's id attribute below. This is
    // what links the label to its input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl")));
    builderContext.append("\">Base URL</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"width: 500px\"");
    builderContext.append(" type=\"text\" value=\"");
    // The displayed value comes from registerInputValue. That call receives the current baseUrl
    // together with the posted parameter of the same name. The populator is what copies a
    // submitted value back into baseUrl.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(baseUrl, new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = _bv;
            // This writes into this instance's field, not into an entity. baseUrl therefore only
            // survives as long as this component instance is reused across renders.
            SetupContent_HtmlTemplateComponent.this.baseUrl = __bv.getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Enter application installation URL. It will be used for links in e-mails. <a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetBaseURL"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetBaseURL"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Guess URL</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The restricted mode row appears only after setup is complete.
    // PrimitiveAssociationSemantics.get is called with a null default, and its result is unboxed
    // straight into an if. This means amd must carry a setupComplete value, or the unboxing throws
    // a NullPointerException. The same applies at every other setupComplete check in this method.
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedModeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedModeLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode")));
      builderContext.append("\">Restricted Mode</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedMode"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The value is read from, and the populator below writes to, whichever component is current
      // in the builder context, not this instance through SetupContent_HtmlTemplateComponent.this.
      // The cast requires that component to be a SetupContent_HtmlTemplateComponent. Otherwise
      // rendering or submitting throws a ClassCastException.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Boolean.valueOf(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRestrictedMode), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            // While setup is not complete, this checkbox is not rendered and this populator is
            // never registered. isRestrictedMode then keeps whatever value it already had.
            BoundValue<Boolean> __bv = _bv;
            ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRestrictedMode = __bv.getParameterValue(boolean.class).booleanValue();
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Check to get less features, but better performance (tracking of viewed issues and new comments is disabled)</div>");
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
    // This only applies on a first-time setup with no base URL entered yet. The script pre-fills
    // the Base URL input with the page address cut at its last slash. For example, a page at
    // ".../app/setup" gives ".../app". Once baseUrl holds any text, or setup is complete, nothing
    // is guessed. StringUtils.isEmpty treats null and "" alike.
    if (!(Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && StringUtils.isEmpty(baseUrl)) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the separate __JAVASCRIPT_CONTENT__ block, not inline in the markup,
      // and is closed again by endContentBlock. Every startContentBlock needs its matching
      // endContentBlock.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var location = window.location.href;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      // The client looks the input up by widget id. The id is emitted through
      // BaseHtmlStringUtil.stringLiteral so that it sits inside the JavaScript string quotes of
      // the surrounding code.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "baseUrl"))));
      builderContext.append("\", []).value = location.substring(0, location.lastIndexOf(\"/\"));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    // The Visual fieldset, with the logo, default timezone and export limit, only exists once
    // setup is complete. Before that, none of its populators are registered, so defaultTimeZoneId
    // and maxExportItems are left untouched by a submit.
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">Visual</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The logo preview child is built only when the license does not carry
      // CHANGE_LOGO_FORBIDDEN. Otherwise no "lp" child is added on this render.
      if (!CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN)) {
        builderContext.appendIndent();
        Map<String, Object> logoPreviewTemplateParameters = new StringHashMap();
        // submitLogo is passed to the child as its onLogoSubmit callback. This component does not
        // call it itself.
        logoPreviewTemplateParameters.put("onLogoSubmit", submitLogo);
        logoPreviewTemplateParameters.put("amd", amd);
        TemplateComponent logoPreviewParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent logoPreviewTemplateComponent;
        if (logoPreviewParent != null) {
          String templateName = "lp";
          logoPreviewTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (logoPreviewTemplateComponent == null) {
            logoPreviewTemplateComponent = new LogoPreview_HtmlTemplateComponent(logoPreviewParent, templateName, logoPreviewTemplateParameters);
          } else {
            logoPreviewTemplateComponent.setTemplateParameters(logoPreviewTemplateParameters);
          }
        } else {
          logoPreviewTemplateComponent = new LogoPreview_HtmlTemplateComponent();
          logoPreviewTemplateComponent.setTemplateParameters(logoPreviewTemplateParameters);
        }
        logoPreviewTemplateComponent.setRefName("lp");
        TemplateComponent logoPreviewOwner = builderContext.getCurrentTemplateComponent();
        if (logoPreviewOwner != null) {
          logoPreviewOwner.addChildTemplateComponent(logoPreviewTemplateComponent.getTemplateName(), logoPreviewTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(logoPreviewTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeZoneSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector")));
      builderContext.append("\">Default timezone</label>");
      builderContext.appendNewLine();
      // The timezone combobox is bound to amd's defaultTimeZoneId, read with a null default. value
      // is the registered string. It feeds the _valueId attribute, the valueId attribute, and the
      // visible text.
      String value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(amd, "defaultTimeZoneId", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              // This writes the submitted timezone id straight onto the amd entity.
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.amd, "defaultTimeZoneId", __bv.getParameterValue(String.class), String.class);
              // This records which entity property, identified by entity id and property name,
              // this input is bound to.
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.amd.getId(), "defaultTimeZoneId"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeZoneSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"))));
      builderContext.append("\"");
      // The combobox stores the raw value in _valueId and valueId. The visible input text below
      // may differ from it, because it is converted for display.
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // When no timezone is stored, the input gets the "empty" class. It shows the default id from
      // SuitableTimeZones in place of a human-readable name, and valueId stays as converted from
      // null.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A stored id is shown through SuitableTimeZones.toHumanReadableString, while valueId keeps
      // the raw id. Edits made in this field must therefore go by valueId, not by the visible
      // text.
      builderContext.append(HtmlStringUtil.html(value == null ? SuitableTimeZones.getDefaultTimeZondeId() : new _FunctionTypes._return_P1_E0<String, String>() {

        @Override
        public String invoke(String s) {
          return SuitableTimeZones.toHumanReadableString(s);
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
      builderContext.append("<div class=\"jt-fieldset-descr\">Default time presentation timezone</div>");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssuesLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssuesLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues")));
      builderContext.append("\">Max Issues to Export</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssues"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // maxExportItems is read as an Integer with a null default and written back as an int. An
      // empty or non-numeric entry depends on how getParameterValue(int.class) converts it. Like
      // the restricted mode checkbox, this reads and writes amd through the current component cast
      // to this class, not through this instance.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amd, "maxExportItems", Integer.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Integer> __bv = _bv;
              // The value is stored on amd under the property name "maxExportItems", while the
              // input itself is named "maxExportIssues". The two names are separate and must not
              // be unified without changing both the binding and the entity property.
              PrimitiveAssociationSemantics.set(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amd, "maxExportItems", __bv.getParameterValue(int.class), Integer.class);
              __bv.addFieldBinding(EntityFieldHandler.create(((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).amd.getId(), "maxExportItems"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Max amount of items in reports &quot;Issues in CSV&quot;, &quot;Issues in HTML&quot; and in Print Issues</div>");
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
    // The root password block depends on isRootPasswordRequired() of the current component, which
    // is cast to this class. When the block is not shown, newPassword and newPasswordConfirmed
    // receive no populator on that render.
    if (((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRootPasswordRequired()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">Root password</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The two empty appends below emit blank indented lines inside the note. They add no text.
      builderContext.append("This password will be used for the default user account ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<b>root</b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword")));
      builderContext.append("\">Set root password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // The password values go through ParameterUtil.wrapPasswordValue before HtmlStringUtil.html.
      // The value attribute is therefore not the raw newPassword.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(newPassword, new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  // Both password fields are only held in this instance. Comparing them and
                  // applying them to the root account happen outside this method.
                  SetupContent_HtmlTemplateComponent.this.newPassword = __bv.getParameterValue(String.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword")));
      builderContext.append("\">Confirm root password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(newPasswordConfirmed, new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  SetupContent_HtmlTemplateComponent.this.newPasswordConfirmed = __bv.getParameterValue(String.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Users</h5>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistrationLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistrationLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration")));
    builderContext.append("\">User Registration</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // newUserRegistrationEnabled and guestEnabled are plain fields of this component. Their
    // checkboxes are always rendered, regardless of setup state.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Boolean.valueOf(newUserRegistrationEnabled), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            SetupContent_HtmlTemplateComponent.this.newUserRegistrationEnabled = __bv.getParameterValue(boolean.class).booleanValue();
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Enable user registration via registration page</div>");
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
    // The guest label has no for attribute and uses its own "nullLabel" ref. Clicking it does not
    // toggle the enableGuest checkbox.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">Guest account</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableGuest"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // guestEnabled is read at render time, both for the checked state here and for the permissions
    // link further down. The link therefore reflects the value held before this render's submit is
    // applied.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Boolean.valueOf(guestEnabled), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            SetupContent_HtmlTemplateComponent.this.guestEnabled = __bv.getParameterValue(boolean.class).booleanValue();
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Check to allow anonymous access. By default, guest user has read-only permissions.");
    builderContext.appendNewLine();
    // The "Manage guest permissions" link appears only when setup is complete and guest access is
    // on. It opens the EditUser template with the login parameter fixed to "guest", which is
    // converted through the typeConvertManager bean.
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && guestEnabled) {
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", "guest", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Manage guest permissions.</a>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("E-Mail");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableSmtp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The E-Mail checkbox sits inside the h5 title. It is bound to nc's enableSmtp, read with a
    // null default.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "enableSmtp", __bv.getParameterValue(boolean.class), Boolean.class);
            __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "enableSmtp"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The SMTP fields are shown only while nc's enableSmtp is true. Otherwise the info note in the
    // else branch is shown. The value is unboxed, so nc must carry an enableSmtp value. Toggling
    // the checkbox changes which branch renders on the next render, not on this one.
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null)) {
      builderContext.appendIndent();
      // The jt-fieldset-required class only marks the row as required in the markup. No check is
      // made here.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHostLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHostLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost")));
      builderContext.append("\">SMTP host</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHost"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpHost", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpHost"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"), true, new Object[0]), false)));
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPortLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPortLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort")));
      builderContext.append("\">SMTP port</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPort"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The port is read as an Integer with a null default, so an unset port renders as whatever
      // null converts to. It is written back through getParameterValue(int.class).
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Integer> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpPort", __bv.getParameterValue(int.class), Integer.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpPort"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"), true, new Object[0]), false)));
      builderContext.append("\"/>");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocolLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocolLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol")));
      builderContext.append("\">Mail protocol</label>");
      builderContext.appendNewLine();
      // mailProtocol is a to-one link from nc to another entity, not a string. The populator
      // replaces the link with setToOne.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(nc, "mailProtocol"), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> __bv = _bv;
            DirectedAssociationSemantics.setToOne(SetupContent_HtmlTemplateComponent.this.nc, "mailProtocol", __bv.getParameterValue(Entity.class));
            __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "mailProtocol"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocol"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
      builderContext.append("\"");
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // EntityOperations.equals is used for the null test, not ==, because value is an Entity.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // When no protocol entity is linked, the text is empty and the class is "empty". Otherwise
      // the linked entity's name is shown.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {

        @Override
        public String invoke(Entity p) {
          // "smtp" is the default that get returns when the protocol entity has no name. It is
          // used only for display and is not written back.
          return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "smtp");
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
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLoginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLoginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin")));
      builderContext.append("\">SMTP login</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLogin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpLogin", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpLogin"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"), true, new Object[0]), false)));
      builderContext.append("\"/>");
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword")));
      builderContext.append("\">SMTP password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // The SMTP password is read from nc and shown through wrapPasswordValue, like the root
      // password. The populator writes any submitted value back to nc.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null), new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpPassword", __bv.getParameterValue(String.class), String.class);
                  __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpPassword"));
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"), true, new Object[0]), false))));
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFromLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFromLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom")));
      builderContext.append("\">Server &#39;from&#39; email</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFrom"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The smtpFrom row is marked required like host and port. Login and password are not marked.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "smtpFrom", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "smtpFrom"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Email address users will see in notifications &quot;from&quot; field</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmail"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmail"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-descr\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // While the testMessageMonitor bean reports a mail test in progress, a spinner replaces the
      // "Send test email" link. This means no second test can be started from this page until the
      // monitor clears.
      if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isMailTestInProgress()) {
        builderContext.appendIndent();
        builderContext.append("Send test email");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The spinner image is taken from the classpath resource images/loader.gif and drawn at 12
        // by 12.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Sending"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Test email is sending"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmailLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmailLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Send test email</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Users won&#39;t be able to receive password restore tokens if e-mail settings are not properly set.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Other mail-related functionality will be disabled as well.");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Jabber checkbox sits inside the h5 title, like the E-Mail one, but carries the extra
    // "inline" class.
    builderContext.append("Jabber Notifications ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabber"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input inline\"");
    builderContext.append(" type=\"checkbox\"");
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null), new ValuePopulator() {

          @Override
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = _bv;
            PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "enableJabber", __bv.getParameterValue(boolean.class), Boolean.class);
            __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "enableJabber"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This empty append only produces a blank indented line before the closing h5.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Jabber fields are shown only while nc's enableJabber is true, and this value is unboxed
    // as well. Unlike the e-mail section, there is no else branch, so the fieldset is left empty
    // when Jabber is off.
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null)) {
      builderContext.appendIndent();
      // All four Jabber rows, including the login and password, are marked required, unlike the
      // SMTP rows.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServerLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServerLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer")));
      builderContext.append("\">Jabber server</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServer"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberServer", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberServer"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"), true, new Object[0]), false)));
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPortLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPortLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort")));
      builderContext.append("\">Jabber server port</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPort"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Integer> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberPort", __bv.getParameterValue(int.class), Integer.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberPort"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"), true, new Object[0]), false)));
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLoginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLoginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin")));
      builderContext.append("\">Jabber username</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLogin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null), new ValuePopulator() {

            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> __bv = _bv;
              PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberLogin", __bv.getParameterValue(String.class), String.class);
              __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberLogin"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"), true, new Object[0]), false)));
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword")));
      builderContext.append("\">Jabber password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null), new ValuePopulator() {

                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  PrimitiveAssociationSemantics.set(SetupContent_HtmlTemplateComponent.this.nc, "jabberPassword", __bv.getParameterValue(String.class), String.class);
                  __bv.addFieldBinding(EntityFieldHandler.create(SetupContent_HtmlTemplateComponent.this.nc.getId(), "jabberPassword"));
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabber"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabber"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-descr\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // This works like the mail test. While a Jabber test is running, the spinner replaces the
      // "Send test jabber message" link.
      if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isJabberTestInProgress()) {
        builderContext.appendIndent();
        builderContext.append("Send test jabber message");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Sending"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Test jabber message is sending"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabberLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabberLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Send test jabber message</a>");
        builderContext.appendNewLine();
      }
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
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // This script block is emitted on every render, not under a condition like the base URL guess.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The changes tracker is rebound to the centralArea widget on each render. A refresh replaces
    // that element, and the tracker has to watch the new one.
    builderContext.append("FormChangesTracker.getInstance().rebind(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "centralArea"))));
    builderContext.append("\", []));");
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
    builderContext.append("<div class=\"jt-bl-south\">");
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
    // The Save and Revert buttons carry only ref paths and ids. Their actions are not attached in
    // this method.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Revert</button>");
    builderContext.appendNewLine();
    // Both dialogs use RecepientDialog_HtmlTemplateComponent but have distinct template names,
    // "testEmailDlg" and "testJabberDlg". Each therefore keeps its own reused instance.
    Map<String, Object> testEmailTemplateParameters = new StringHashMap();
    testEmailTemplateParameters.put("title", "Test email");
    testEmailTemplateParameters.put("description", "Email address of test message recepient");
    // The dialog starts with the address currently held by the testMessageMonitor bean. The map is
    // rebuilt on each render, so a reused dialog picks up that value again.
    testEmailTemplateParameters.put("initValue", ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).getTestMail());
    TemplateComponent testEmailParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent testEmailTemplateComponent;
    if (testEmailParent != null) {
      // The names used for reuse, for the ref name and for registration must all be the same
      // string. If one of them changes, the dialog is recreated on every render.
      String templateName = "testEmailDlg";
      testEmailTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (testEmailTemplateComponent == null) {
        testEmailTemplateComponent = new RecepientDialog_HtmlTemplateComponent(testEmailParent, templateName, testEmailTemplateParameters);
      } else {
        testEmailTemplateComponent.setTemplateParameters(testEmailTemplateParameters);
      }
    } else {
      testEmailTemplateComponent = new RecepientDialog_HtmlTemplateComponent();
      testEmailTemplateComponent.setTemplateParameters(testEmailTemplateParameters);
    }
    testEmailTemplateComponent.setRefName("testEmailDlg");
    TemplateComponent testEmailOwner = builderContext.getCurrentTemplateComponent();
    if (testEmailOwner != null) {
      testEmailOwner.addChildTemplateComponent(testEmailTemplateComponent.getTemplateName(), testEmailTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(testEmailTemplateComponent, builderContext);
    // This follows the same pattern as the e-mail dialog, with the Jabber account from the
    // testMessageMonitor bean as its initial value.
    Map<String, Object> testJabberTemplateParameters = new StringHashMap();
    testJabberTemplateParameters.put("title", "Test jabber");
    testJabberTemplateParameters.put("description", "Jabber account of test message recepient");
    testJabberTemplateParameters.put("initValue", ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).getTestJabberAccount());
    TemplateComponent testJabberParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent testJabberTemplateComponent;
    if (testJabberParent != null) {
      String templateName = "testJabberDlg";
      testJabberTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (testJabberTemplateComponent == null) {
        testJabberTemplateComponent = new RecepientDialog_HtmlTemplateComponent(testJabberParent, templateName, testJabberTemplateParameters);
      } else {
        testJabberTemplateComponent.setTemplateParameters(testJabberTemplateParameters);
      }
    } else {
      testJabberTemplateComponent = new RecepientDialog_HtmlTemplateComponent();
      testJabberTemplateComponent.setTemplateParameters(testJabberTemplateParameters);
    }
    testJabberTemplateComponent.setRefName("testJabberDlg");
    TemplateComponent testJabberOwner = builderContext.getCurrentTemplateComponent();
    if (testJabberOwner != null) {
      testJabberOwner.addChildTemplateComponent(testJabberTemplateComponent.getTemplateName(), testJabberTemplateComponent);
    }
    // The dialogs are built inside the south panel-content div, after the buttons. The closing
    // tags that follow close that div, the south panel, the south wrapper and the outer setupPanel
    // div, in that order.
    TemplateComponent.buildTemplateComponent(testJabberTemplateComponent, builderContext);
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
}
