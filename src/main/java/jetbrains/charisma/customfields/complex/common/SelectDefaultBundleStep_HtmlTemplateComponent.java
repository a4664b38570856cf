/*
 * Builds a form step that decides where the default bundle of a prototype's "defaults" entity
 * comes from, and saves that choice. onEnter makes sure the prototype has a "defaults" entity,
 * keeps it in the defaults field and registers submit as the doSubmit callback of the
 * "callContainer" template parameter. renderTemplate writes a panel with four radio inputs and two
 * BundleSelector children named "cbs" and "ebs"; doBuildComponentTree creates the same two
 * children without writing HTML. Client click handlers enable at most one of the two selectors at
 * a time. submit reads which radio was posted, writes attachBundlePolicy and the "bundle" link,
 * and clears the stored default values whenever the bundle changes.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The template component behind the template name "SelectDefaultBundleStep". Its template
 * parameters must carry "prototype" and "callContainer", and "bundles" for the selectors.
 */
public class SelectDefaultBundleStep_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The prototype's defaults entity, set in onEnter. renderTemplate, doBuildComponentTree and
   * submit read it and every store write in submit goes to it, so those calls need onEnter to have
   * run first.
   */
  private Entity defaults;

  /**
   * This constructor and the next one attach to a parent component and pass no action controller.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * This constructor attaches to an action controller and passes no parent component.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instances use the fixed template name "SelectDefaultBundleStep", with no controller
   * and no parent.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultBundleStep", templateParameters);
  }

  public SelectDefaultBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultBundleStep");
  }

  /**
   * Registers one client click handler for each radio. Each handler looks up the children by the
   * ref names "cbs" and "ebs" and casts them to BundleSelector, so those names must match the ones
   * used where the children are created. Resulting enabled state: createNew and noDefaultBundle
   * disable both selectors, cloneExisting enables only "cbs", and useExisting enables only "ebs".
   */
  protected void initEventHandlers() {
    // Creating a new bundle needs no existing one to be picked, so both selectors are disabled.
    addEventHandler(new TemplateEventHandler(this.getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // With no default bundle nothing is picked either, so this handler matches the createNew
    // handler.
    addEventHandler(new TemplateEventHandler(this.getWidget("noDefaultBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // Only the clone selector is enabled, because submit reads the bundle to clone from "cbs".
    addEventHandler(new TemplateEventHandler(this.getWidget("cloneExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(false);
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // Only the existing-bundle selector is enabled, because submit reads the attached bundle from
    // "ebs".
    addEventHandler(new TemplateEventHandler(this.getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(false);
      }
    }));
  }

  /**
   * submit uses this executor to decide whether to open its own transaction or join the thread's
   * current session.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Runs on entering the step. It prepares the defaults entity and hooks submit into the container
   * before anything renders.
   */
  protected void onEnter() {
    // A prototype without defaults gets a new BundleCustomFieldDefaults entity, attached through
    // an aggregation link whose back side is "prototype".
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("prototype"), "defaults"), null)) {
      AggregationAssociationSemantics.setOneToOne((Entity) this.getTemplateParameters().get("prototype"), "defaults", "prototype", BundleCustomFieldDefaultsImpl.constructor());
    }
    // Reads the link again so the field holds the stored entity both when it already existed and
    // when it was just created.
    this.defaults = DnqUtils.<Entity>cast(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("prototype"), "defaults"), "BundleCustomFieldDefaults");
    ((MasterCallContainer) this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SelectDefaultBundleStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  /**
   * Writes the panel HTML. The radios and child selectors appear in the order createNew,
   * cloneExisting with the "cbs" selector, useExisting with the "ebs" selector, then
   * noDefaultBundle.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil.getParameterString for "id", with the full labeled
    // input name of "sdbs" given as the second argument.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdbs"));
    // Records the id so a later refresh can target this element.
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true it has written the output itself, and none of the panel is
    // produced.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Every increaseIndent below is paired with a decreaseIndent before its closing tag, so
    // indentation returns to where it started. New nested markup must keep those pairs balanced.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdbs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // All four radios share the name "bundle", so the browser keeps at most one of them checked.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked when attachBundlePolicy equals 2, which is the value submit writes for createNew. A
    // missing value reads as 0. For example, a stored 2 checks this radio, while useExisting and
    // noDefaultBundle both need 0 and stay unchecked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((Byte) PrimitiveAssociationSemantics.get(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte) 0)) == (byte) 2), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the createNew input's id, so clicking the text selects the radio.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew")));
    builderContext.append("\">Create new bundle</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Create new bundle on attaching field to the project</div>");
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
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The checked state comes from isClone of the persistent class instance for
    // BundleCustomFieldDefaults, applied to the defaults entity.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "BundleCustomFieldDefaults")).isClone(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting")));
    builderContext.append("\">Clone existing bundle</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Select a bundle and create an independent copy of it on attaching field to project</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the clone selector: the candidate bundles from the "bundles" template
    // parameter, the currently linked bundle as the preselection, and disabled unless isClone
    // holds. This keeps its initial state in line with the cloneExisting radio.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("fieldBundles", (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters.put("bundle", AssociationSemantics.getToOne(defaults, "bundle"));
    childTemplateParameters.put("disabled", !((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "BundleCustomFieldDefaults")).isClone(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbs";
      // An existing child named "cbs" from the previous build is reused and given the new
      // parameters, so its state is kept across re-renders.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so a standalone selector is
      // created and given the parameters.
      childTemplateComponent = new BundleSelector_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("cbs");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registers the child under its template name, which is how the click handlers and submit
      // find it through getChildrenTemplateComponents.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's HTML at this point, between the cloneExisting and useExisting radios.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked when attachBundlePolicy is 0 and either a bundle is linked or the prototype is
    // autoAttached. Example: with policy 0, no bundle and autoAttached true, this radio is
    // checked, while noDefaultBundle is unchecked and disabled.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>((((Byte) PrimitiveAssociationSemantics.get(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte) 0)) == (byte) 0) && (!EntityOperations.equals(AssociationSemantics.getToOne(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "bundle"), null) || ((Boolean) PrimitiveAssociationSemantics.get((Entity) ((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("prototype"), "autoAttached", Boolean.class, false)))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")));
    builderContext.append("\">Use existing bundle</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Select an existing bundle for the field</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the existing-bundle selector. Its list and preselection are built the same
    // way as for "cbs", but it is disabled whenever attachBundlePolicy is not 0.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("fieldBundles", (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters1.put("bundle", AssociationSemantics.getToOne(defaults, "bundle"));
    childTemplateParameters1.put("disabled", (((Byte) PrimitiveAssociationSemantics.get(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte) 0)) != (byte) 0));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "ebs";
      // Same reuse-or-create step as for "cbs", keyed by the name "ebs".
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ebs");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // Writes the "ebs" selector's HTML between the useExisting and noDefaultBundle radios.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"))));
    builderContext.append("\"");
    // An autoAttached prototype cannot pick "No default bundle", so the input is written disabled.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "autoAttached", Boolean.class, false)) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked only when policy is 0, no bundle is linked and the prototype is not autoAttached.
    // These are the cases the useExisting condition leaves out, so with policy 0 exactly one of
    // the two is checked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((Byte) PrimitiveAssociationSemantics.get(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte) 0)) == (byte) 0 && EntityOperations.equals(AssociationSemantics.getToOne(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "bundle"), null) && !((Boolean) PrimitiveAssociationSemantics.get((Entity) ((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("prototype"), "autoAttached", Boolean.class, false))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle")));
    builderContext.append("\">No default bundle</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // These three closings end the fieldset pair, jt-panel-content and the outer jt-panel div, in
    // that order.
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
   * Builds the component tree without output. It creates or reuses the "cbs" and "ebs" selectors
   * with the same parameters renderTemplate gives them, so the tree and the rendered HTML agree on
   * the children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("fieldBundles", (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters.put("bundle", AssociationSemantics.getToOne(defaults, "bundle"));
    childTemplateParameters.put("disabled", !((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "BundleCustomFieldDefaults")).isClone(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // The child is added to the current component only in this branch. The standalone selector
    // made without a parent is built but not registered as a child.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so the selector can build its own children.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("fieldBundles", (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters1.put("bundle", AssociationSemantics.getToOne(defaults, "bundle"));
    childTemplateParameters1.put("disabled", (((Byte) PrimitiveAssociationSemantics.get(((SelectDefaultBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte) 0)) != (byte) 0));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    // Same steps for "ebs", disabled whenever attachBundlePolicy is not 0.
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "ebs";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Saves the step and returns whether it accepted the input. Radios are tested in the order
   * noDefaultBundle, createNew, cloneExisting, useExisting, and the first one posted as true
   * decides the result. A missing bundle blocks only forward moves; submitting with forward false
   * still succeeds.
   */
  private boolean submit(boolean forward) {
    ITransactionExecutor exec = this.executor;
    // open an own transaction unless the thread already runs in the executor's session
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // prolog opens a session only when the thread has none or has one that differs from the
    // executor's, and useExec records that this call owns it.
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
      // The posted value of the labeled input behind the widget's id tells whether that radio was
      // chosen.
      if (ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("noDefaultBundle")).getWidgetId(), Boolean.class)) {
        // "No default bundle" stores policy 0, empties defaultValues, unlinks the bundle and
        // allows a null value.
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (byte) 0, Byte.class);
        // The anonymous function is invoked at once. It only groups the clear of defaultValues
        // with resetting the paired integer order property to 0.
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            DirectedAssociationSemantics.clearToMany(SelectDefaultBundleStep_HtmlTemplateComponent.this.defaults, "defaultValues");
            return PrimitiveAssociationSemantics.set(SelectDefaultBundleStep_HtmlTemplateComponent.this.defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
          }
        }.invoke();
        DirectedAssociationSemantics.setToOne(defaults, "bundle", null);
        // canHaveNullValue is set only in this branch; the other branches leave it as stored.
        PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", true, Boolean.class);
        return true;
      } else if (ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("createNew")).getWidgetId(), Boolean.class)) {
        // Policy 2 is the value renderTemplate checks to mark createNew as chosen.
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (byte) 2, Byte.class);
        // No bundle is stored for this option. The label says the bundle is created when the field
        // is attached to a project, so default values chosen for an earlier bundle are dropped.
        DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
        PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
        DirectedAssociationSemantics.setToOne(defaults, "bundle", null);
        return true;
      } else if (ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("cloneExisting")).getWidgetId(), Boolean.class)) {
        // Policy 1 is stored for cloning. The bundle to clone comes from the "cbs" selector.
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (byte) 1, Byte.class);
        // getSelectedBundle is cast to FieldBundle and may be null when nothing is picked, which
        // the check below handles.
        Entity newBundle = DnqUtils.<Entity>cast(((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(this).get("cbs")).getSelectedBundle(), "FieldBundle");
        // Default values are cleared only when the selection differs from the linked bundle.
        // Example: with bundle A linked, picking A again keeps its default values, while picking B
        // clears them and links B.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), newBundle)) {
          new _FunctionTypes._return_P0_E0<Comparable>() {
            public Comparable invoke() {
              DirectedAssociationSemantics.clearToMany(SelectDefaultBundleStep_HtmlTemplateComponent.this.defaults, "defaultValues");
              return PrimitiveAssociationSemantics.set(SelectDefaultBundleStep_HtmlTemplateComponent.this.defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
            }
          }.invoke();
          DirectedAssociationSemantics.setToOne(defaults, "bundle", newBundle);
        }
        // After the update, a missing bundle on a forward move highlights the "existingBundle"
        // combo box inside "cbs" with a message and returns false, which keeps the step open.
        if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null) && forward) {
          Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(this).get("cbs")).getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(this).get("cbs")).getWidget(ParameterUtil.getParameterString("existingBundle")).getWidgetId(), "You should select bundle to clone."));
          return false;
        }
        return true;
      } else if (ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("useExisting")).getWidgetId(), Boolean.class)) {
        // useExisting stores policy 0, the same value as noDefaultBundle. On later renders the
        // linked bundle or the autoAttached flag tells the two apart.
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (byte) 0, Byte.class);
        // The attached bundle is read from the "ebs" selector, not from "cbs".
        Entity newBundle = DnqUtils.<Entity>cast(((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(this).get("ebs")).getSelectedBundle(), "FieldBundle");
        // Same rule as for cloning: default values are dropped only when the linked bundle
        // actually changes.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), newBundle)) {
          new _FunctionTypes._return_P0_E0<Comparable>() {
            public Comparable invoke() {
              DirectedAssociationSemantics.clearToMany(SelectDefaultBundleStep_HtmlTemplateComponent.this.defaults, "defaultValues");
              return PrimitiveAssociationSemantics.set(SelectDefaultBundleStep_HtmlTemplateComponent.this.defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
            }
          }.invoke();
          DirectedAssociationSemantics.setToOne(defaults, "bundle", newBundle);
        }
        // A forward move with no bundle highlights the "ebs" combo box and returns false.
        if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null) && forward) {
          Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(this).get("ebs")).getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(((BundleSelector_HtmlTemplateComponent) SelectDefaultBundleStep_HtmlTemplateComponent.getChildrenTemplateComponents(this).get("ebs")).getWidget(ParameterUtil.getParameterString("existingBundle")).getWidgetId(), "You should select bundle to attach with."));
          return false;
        }
        return true;
      }
      // Reached when none of the four radios was posted as true. The step is then rejected without
      // any change to the store.
      return false;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Closes the session opened by prolog on every path, including returns and exceptions. A
      // joined session is left for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
