/*
 * Renders a "Can be empty" checkbox bound to the canHaveNullValue property of the entity passed in
 * as template parameter "defaults", then nests a DefaultNullTextEditor child component that is
 * given that same entity. onEnter must run before rendering: it fills in the
 * nonEmptySettingPermitted flag that renderTemplate unboxes to decide whether the checkbox is
 * disabled. Rendering registers the child under the name "dnte". The click handler finds the child
 * by that name and queues a refresh of it. doBuildComponentTree rebuilds the same child tree
 * without writing markup, and both paths reuse a child left from an earlier build when the context
 * has one.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CanBeEmptyDefaultsSelector_HtmlTemplateComponent extends TemplateComponent {
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Builds a root component with the fixed template name "CanBeEmptyDefaultsSelector" and no
   * action controller or parent.
   */
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CanBeEmptyDefaultsSelector", templateParameters);
  }
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent() {
    super(null, null, "CanBeEmptyDefaultsSelector");
  }
  @Override
  protected void initEventHandlers() {
    // A click on the "canBeEmpty" widget adds a refresh response for the child found under key
    // "dnte", the key that renderTemplate and doBuildComponentTree store it under when this
    // component is its parent.
    addEventHandler(new TemplateEventHandler(getWidget("canBeEmpty").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((DefaultNullTextEditor_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(CanBeEmptyDefaultsSelector_HtmlTemplateComponent.this).get("dnte"), HtmlTemplate.refresh((DefaultNullTextEditor_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(CanBeEmptyDefaultsSelector_HtmlTemplateComponent.this).get("dnte")));
      }
    }));
  }
  @Override
  protected void createExecutor() {
    // Installs an InheritTransactionExecutor as this component's executor instead of the one the
    // base class would create.
    executor = new InheritTransactionExecutor();
  }
  @Override
  protected void onEnter() {
    Map<String, Object> templateParameters = getTemplateParameters();
    // renderTemplate casts this parameter to Boolean and negates it, so a missing value would
    // throw a NullPointerException there. Defaulting to false leaves the checkbox disabled unless
    // the caller allows it.
    if (templateParameters.get("nonEmptySettingPermitted") == null) {
      templateParameters.put("nonEmptySettingPermitted", false);
    }
  }
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for the label widget, so the markup can
    // be matched back to the widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("canBeEmptyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmptyLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute is built from the same full input name "canBeEmpty" as the checkbox id
    // below, so the label points at the checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty")));
    builderContext.append("\">Can be empty</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("canBeEmpty"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"))));
    builderContext.append("\"");
    // For example, when the caller passed no flag, onEnter stored false, the condition holds and
    // the input gets disabled="true".
    if (!(Boolean)((CanBeEmptyDefaultsSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("nonEmptySettingPermitted")) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Reads canHaveNullValue from the "defaults" entity, passing true as the default argument. It
    // registers that value with a populator for the posted "canBeEmpty" parameter, and adds
    // checked only when InputUtil.toBoolean of the registered value is true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaults")), "canHaveNullValue", Boolean.class, Boolean.valueOf(true)), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        // The raw BoundValue is assigned to a Boolean-typed view so the posted parameter can be
        // read as a boolean.
        BoundValue<Boolean> typedBoundValue = boundValue;
        // On submit, writes the posted boolean back into canHaveNullValue on the same "defaults"
        // entity that was read during rendering.
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaults")), "canHaveNullValue", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
        // Ties this bound value to the entity id and the field name canHaveNullValue.
        typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaults")).getId(), "canHaveNullValue"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">The field can have an empty value.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The child receives only the "defaults" entity, so it edits the same object whose
    // canHaveNullValue the checkbox controls.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaults", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaults")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "dnte";
      // A child kept from an earlier build is reused and gets only fresh parameters. A new one is
      // created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new DefaultNullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so a standalone child is built
      // and its parameters are set afterwards.
      childTemplateComponent = new DefaultNullTextEditor_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("dnte");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    // The child joins the parent's children, keyed by its template name, only when there is a
    // parent. The click handler depends on this link to find "dnte".
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building the child into the same context places its markup directly after the closing
    // fieldset div written above.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Same child setup as in renderTemplate, but no HTML is written: this only rebuilds the
    // component tree.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaults", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaults")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "dnte";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new DefaultNullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here the child is attached inside the parent branch, and an existing child is attached
      // again after its parameters are replaced.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a parent, the constructor that takes parameters is used instead of setting them
      // afterwards as renderTemplate does.
      childTemplateComponent = new DefaultNullTextEditor_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so that its own subcomponents are rebuilt as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
