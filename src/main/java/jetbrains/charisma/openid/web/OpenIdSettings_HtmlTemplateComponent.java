/*
 * Renders the OpenID settings panel: a checkbox bound to the global OpenID settings "enabled" flag
 * and, only while that flag is true, a nested Providers template component. renderTemplate writes
 * nested div markup through the TBuilderContext and registers the checkbox as a bound input whose
 * populator writes the submitted value back to the global settings entity. A click on the checkbox
 * reaches the handler from initEventHandlers, which commits the session and queues a refresh of
 * this component, so the next render adds or drops the Providers section. doBuildComponentTree
 * repeats the same enabled check, so the component tree holds the Providers child under the same
 * condition as the markup.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdSettings_HtmlTemplateComponent extends TemplateComponent {
  public OpenIdSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public OpenIdSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public OpenIdSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public OpenIdSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The constructors without a template name use "OpenIdSettings", and those without a controller
   * or parent pass null for it to the base class.
   */
  public OpenIdSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdSettings", templateParameters);
  }
  public OpenIdSettings_HtmlTemplateComponent() {
    super(null, null, "OpenIdSettings");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is keyed to the click event name of the "enableOpenIdIntegration" widget, which
    // is the checkbox written in renderTemplate.
    addEventHandler(new TemplateEventHandler(getWidget("enableOpenIdIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The session is committed first and the refresh is queued second; the refreshed render
        // reads the enabled flag again, and that flag decides whether Providers is shown.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(OpenIdSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(OpenIdSettings_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Each request handled by this component runs through a PerRequestTransactionExecutor.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" request parameter, with the full labeled input name of "ois" as
    // the fallback; it becomes the refresh element id before the hidden check, so it is set on
    // both paths.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ois"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true it has handled the output, and none of the panel markup
    // below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the reference path of "ois", and addTemplateParamAttributes appends
    // the template parameter attributes after it; the id goes through checkId and is HTML-escaped.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ois"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ois"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    // Each of the seven increaseIndent calls below is paired with one decreaseIndent in the
    // closing section, so the indent ends at its starting level; adding or removing a nested
    // element needs both sides changed.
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

    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();

    // The fieldset-pair div, with its label and checkbox, sits inside the h2 and is closed before
    // </h2>.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">Enable OpenID Integration</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableOpenIdIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox value is the global enabled flag, wrapped in a BoundValue with a populator and
    // registered together with the posted parameter for this input and a false argument; checked
    // is written only when InputUtil.toBoolean gives true for what registerInputValue returns.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null)), new ValuePopulator() {
      // On submit the populator reads the posted value as a boolean, stores it in the enabled
      // field of the global settings, and records a field binding keyed by that entity's id and
      // the field name.
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        PrimitiveAssociationSemantics.set(OpenIdSettingsImpl.getGlobal(), "enabled", typedValue.getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.create(OpenIdSettingsImpl.getGlobal().getId(), "enabled"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"), true), false))) {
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
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    // The Providers child exists only while enabled is true; when it is false no child is built or
    // attached, and the panel shows the checkbox alone.
    if ((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Providers";
        // A child named Providers left from the previous build is reused and given a fresh, empty
        // parameter map; a new one is created only when none is found.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Providers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the child is created without a parent and gets the empty
        // parameter map afterwards.
        childTemplateComponent = new Providers_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The child gets the ref name Providers, is attached to the current component under its
      // template name, and is then built into the same context, so its markup lands inside
      // panel-content after the h2.
      childTemplateComponent.setRefName("Providers");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }

    // These five closings end, in order, panel-content, the inner jt-panel, jt-bl-center,
    // jt-bl-wrapper and the outer ois div.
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if ((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Providers";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Providers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created from the parameter map alone and is
        // attached to no parent.
        childTemplateComponent = new Providers_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
