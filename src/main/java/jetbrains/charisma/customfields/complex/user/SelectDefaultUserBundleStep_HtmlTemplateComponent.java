/*
 * Renders and handles one wizard step in which a user-type custom field's prototype picks how a
 * bundle is chosen when the field is attached to a project: create a new one, clone an existing
 * one, use an existing one, or use none. On entry it makes sure the prototype has an aggregated
 * defaults entity, caches it in a field, and registers its own submit routine with the shared call
 * container. Rendering writes four radio buttons sharing one group name, and places two
 * BundleSelector children between them, "cbs" for cloning and "ebs" for using. Client clicks on
 * the radios enable at most one selector. Submit reads which radio is on, writes the policy byte
 * and bundle link into the defaults entity, and rejects a forward move when a selector-backed
 * option has no bundle.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleSelector_HtmlTemplateComponent;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Child components are looked up by the ref names "cbs" and "ebs", so the event handlers and
 * submit only work after rendering or doBuildComponentTree has registered both children under
 * those names.
 */
public class SelectDefaultUserBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the prototype's "defaults" link and read by rendering, tree building and
   * submit; it is null until onEnter has run.
   */
  private Entity defaults;

  /**
   * Each constructor only forwards to TemplateComponent; the variants differ in whether an action
   * controller, parent or template name is supplied, and those without a name use
   * "SelectDefaultUserBundleStep".
   */
  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultUserBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultUserBundleStep", templateParameters);
  }

  public SelectDefaultUserBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultUserBundleStep");
  }

  /**
   * Every handler sets the disabled flag on both selector children, so at most one is left enabled
   * after a click: only cloneExisting enables "cbs", and only useExisting enables "ebs".
   */
  protected void initEventHandlers() {
    // Creating a new bundle needs no existing one, so both selectors are turned off.
    addEventHandler(new TemplateEventHandler(getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));

    // With no default bundle nothing is selected from a list, so both selectors are disabled, the
    // same as for createNew.
    addEventHandler(new TemplateEventHandler(getWidget("noDefaultBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));

    // Only the clone selector stays usable; "ebs" is disabled so a stale choice there cannot look
    // active.
    addEventHandler(new TemplateEventHandler(getWidget("cloneExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(false);
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));

    // The mirror of cloneExisting: "ebs" is enabled and "cbs" disabled.
    addEventHandler(new TemplateEventHandler(getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(false);
      }
    }));
  }

  /**
   * submit uses this executor; with an inherited executor it can join a session already open on
   * the thread instead of opening its own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Reads the "prototype" template parameter as an Entity, so callers must pass one; the cast
   * fails if the parameter is another type.
   */
  protected void onEnter() {
    // A prototype with no defaults entity gets a fresh UserCustomFieldDefaults aggregated under
    // it, so the rest of the component can assume the link is non-null.
    if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity)this.getTemplateParameters().get("prototype")), "defaults"), null)) {
      AggregationAssociationSemantics.setOneToOne(((Entity)this.getTemplateParameters().get("prototype")), "defaults", "prototype", UserCustomFieldDefaultsImpl.constructor());
    }
    // The link is read again after the optional creation so the cached field holds whichever
    // entity is now attached, either old or newly made.
    this.defaults = DnqUtils.cast(AssociationSemantics.getToOne(((Entity)this.getTemplateParameters().get("prototype")), "defaults"), "UserCustomFieldDefaults");

    ((MasterCallContainer)this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      // The container calls this on navigation, passing true for a forward step; a false result
      // keeps the wizard on this step.
      public Boolean invoke(Boolean forward) {
        return SelectDefaultUserBundleStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  /**
   * The markup written here must stay in step with doBuildComponentTree, which builds the same two
   * children with the same parameters but writes no HTML.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the labeled input name of "sdubs" unless an "id" parameter
    // overrides it, and it is also the id used when this panel is refreshed.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdubs"));

    this.setRefreshElementId(id);
    // When the framework renders this component as hidden, nothing else is written, including the
    // child selectors.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdubs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdubs"))));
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
    // Each option is written as a fieldset pair holding a label, a radio input and a description
    // line.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewLabel"))));
    builderContext.append("\"");
    // The label's "for" targets the radio's id as computed by the same getParameterString call
    // used for the input below.
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Create new bundle");
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    // All four radios share the group name "bundle", so the browser lets only one be checked at a
    // time.
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The model default is checked only when attachBundlePolicy equals 2; for example a defaults
    // entity with policy 0 renders this radio unchecked. The value is registered as an input value
    // keyed by the radio's labeled input name.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(((Byte)PrimitiveAssociationSemantics.get(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte)0)) == 2)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.append("Create new bundle on attaching field to the project");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Clone existing bundle");
    builderContext.append("</label>");
    builderContext.appendNewLine();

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
    // Checked state comes from the defaults entity's own isClone test rather than from comparing
    // the policy byte here.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "UserCustomFieldDefaults")).isClone(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.append("Select a bundle and create an independent copy of it on attaching field to project");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    {
      // A fresh parameter map is built on every render, so the selector always receives the
      // current bundle list and link instead of values from an earlier pass.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
      // The null check on the cached defaults gives the selector a null bundle rather than
      // following a link on a missing entity.
      childTemplateParameters.put("bundle", (EntityOperations.equals(this.defaults, null) ? null : AssociationSemantics.getToOne(this.defaults, "bundle")));
      // The clone selector starts disabled unless the defaults are in clone mode, matching the
      // checked state of the cloneExisting radio.
      childTemplateParameters.put("disabled", (!((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "UserCustomFieldDefaults")).isClone(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults)));
      TemplateComponent child = null;
      TemplateComponent  _actualParentTemplateComponent2;
      if ((_actualParentTemplateComponent2 = builderContext.getCurrentTemplateComponent()) != null) {
        String _actualChildTemplateName2;
        _actualChildTemplateName2 = "cbs";
        // A child kept from the previous build is reused with new parameters, so its state
        // survives re-rendering; only when none exists is a new selector created.
        child = builderContext.getOldChildTemplateComponent(_actualChildTemplateName2);
        if (child == null) {
          child = new BundleSelector_HtmlTemplateComponent(_actualParentTemplateComponent2, _actualChildTemplateName2, childTemplateParameters);
        } else {
          child.setTemplateParameters(childTemplateParameters);
        }
      } else {
        child = new BundleSelector_HtmlTemplateComponent();
        child.setTemplateParameters(childTemplateParameters);
      }
      // Setting the ref name to "cbs" is what lets the event handlers and submit find this child
      // through getChildrenTemplateComponents.
      child.setRefName("cbs");
      if ((_actualParentTemplateComponent2 = builderContext.getCurrentTemplateComponent()) != null) {
        _actualParentTemplateComponent2.addChildTemplateComponent(child.getTemplateName(), child);
      }
      // The child writes its own markup at this point, so it appears after the cloneExisting pair
      // and before the useExisting pair.
      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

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
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("Use existing bundle");
    builderContext.append("</label>");
    builderContext.appendNewLine();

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
    // Checked when the policy is 0 and either a bundle is linked or the prototype is
    // auto-attached. For example, policy 0, no bundle and autoAttached true checks this radio and
    // leaves noDefaultBundle unchecked, so an auto-attached field never shows the no-bundle choice
    // as selected.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(((Byte)PrimitiveAssociationSemantics.get(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte)0)) == 0 && (!EntityOperations.equals(AssociationSemantics.getToOne(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "bundle"), null) || ((Boolean)PrimitiveAssociationSemantics.get(((Entity)((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("prototype")), "autoAttached", Boolean.class, false) == true)))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.append("Select an existing bundle for the field");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
      // Unlike the clone selector, this reads the bundle link straight from the cached defaults,
      // relying on onEnter having set it.
      childTemplateParameters.put("bundle", AssociationSemantics.getToOne(this.defaults, "bundle"));
      // Enabled only for policy 0; with policy 1 or 2 the "ebs" selector renders disabled.
      childTemplateParameters.put("disabled", !(((Byte)PrimitiveAssociationSemantics.get(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte)0)) == 0));
      TemplateComponent child = null;
      TemplateComponent  _actualParentTemplateComponent3;
      if ((_actualParentTemplateComponent3 = builderContext.getCurrentTemplateComponent()) != null) {
        String _actualChildTemplateName3;
        _actualChildTemplateName3 = "ebs";
        child = builderContext.getOldChildTemplateComponent(_actualChildTemplateName3);
        if (child == null) {
          child = new BundleSelector_HtmlTemplateComponent(_actualParentTemplateComponent3, _actualChildTemplateName3, childTemplateParameters);
        } else {
          child.setTemplateParameters(childTemplateParameters);
        }
      } else {
        child = new BundleSelector_HtmlTemplateComponent();
        child.setTemplateParameters(childTemplateParameters);
      }
      child.setRefName("ebs");
      if ((_actualParentTemplateComponent3 = builderContext.getCurrentTemplateComponent()) != null) {
        _actualParentTemplateComponent3.addChildTemplateComponent(child.getTemplateName(), child);
      }
      TemplateComponent.buildTemplateComponent(child, builderContext);
    }

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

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
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("No default bundle");
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"))));
    builderContext.append("\"");
    // An auto-attached prototype cannot pick the no-bundle option, so the radio is rendered
    // disabled as well as unchecked.
    if (((Boolean)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")), "autoAttached", Boolean.class, false) == true)) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The exact complement of the useExisting condition within policy 0: no linked bundle and not
    // auto-attached. With policy 0, bundle null and autoAttached false, this radio is checked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(((Byte)PrimitiveAssociationSemantics.get(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte)0)) == 0 && EntityOperations.equals(AssociationSemantics.getToOne(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "bundle"), null) && !(((Boolean)PrimitiveAssociationSemantics.get(((Entity)((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("prototype")), "autoAttached", Boolean.class, false) == true)))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    // The three closing tags undo the three increaseIndent calls for the last fieldset pair, the
    // content div and the outer panel div, in that order.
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
   * Builds the "cbs" then "ebs" children with the same parameter rules as renderTemplate,
   * registering them under the current component so submit and the event handlers can reach them
   * without a full render.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent child = null;
    TemplateComponent  _actualParentTemplateComponent0;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // Every bundle of type UsersBundle is offered, queried afresh on each build.
    childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
    childTemplateParameters.put("bundle", (EntityOperations.equals(this.defaults, null) ? null : AssociationSemantics.getToOne(this.defaults, "bundle")));
    childTemplateParameters.put("disabled", (!((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "UserCustomFieldDefaults")).isClone(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults)));
    if ((_actualParentTemplateComponent0 = builderContext.getCurrentTemplateComponent()) != null) {
      String _actualChildTemplateName0;
      _actualChildTemplateName0 = "cbs";
      child = builderContext.getOldChildTemplateComponent(_actualChildTemplateName0);
      if (child != null) {
        child.setTemplateParameters(childTemplateParameters);
      } else {
        child = new BundleSelector_HtmlTemplateComponent(_actualParentTemplateComponent0, _actualChildTemplateName0, childTemplateParameters);
      }
      _actualParentTemplateComponent0.addChildTemplateComponent(child.getTemplateName(), child);
    } else {
      child = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the clone selector's own tree before the second child is built, so the two
    // children are built one after the other.
    TemplateComponent.buildComponentTree(child, builderContext);
    TemplateComponent child2 = null;
    TemplateComponent  _actualParentTemplateComponent1;
    Map<String, Object> childTemplateParameters0 = new StringHashMap<Object>();
    childTemplateParameters0.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
    childTemplateParameters0.put("bundle", AssociationSemantics.getToOne(this.defaults, "bundle"));
    // Kept identical to the render-time rule so both paths agree on whether "ebs" starts enabled.
    childTemplateParameters0.put("disabled", !(((Byte)PrimitiveAssociationSemantics.get(((SelectDefaultUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "attachBundlePolicy", Byte.class, (byte)0)) == 0));
    if ((_actualParentTemplateComponent1 = builderContext.getCurrentTemplateComponent()) != null) {
      String _actualChildTemplateName1;
      _actualChildTemplateName1 = "ebs";
      child2 = builderContext.getOldChildTemplateComponent(_actualChildTemplateName1);
      if (child2 != null) {
        child2.setTemplateParameters(childTemplateParameters0);
      } else {
        child2 = new BundleSelector_HtmlTemplateComponent(_actualParentTemplateComponent1, _actualChildTemplateName1, childTemplateParameters0);
      }
      _actualParentTemplateComponent1.addChildTemplateComponent(child2.getTemplateName(), child2);
    } else {
      child2 = new BundleSelector_HtmlTemplateComponent(childTemplateParameters0);
    }
    TemplateComponent.buildComponentTree(child2, builderContext);
  }

  // attachBundlePolicy: 0 - use an existing bundle or none, 1 - clone an existing bundle, 2 - create a new bundle
  private boolean submit(boolean forward) {
    // Joins the thread's session when it is the executor's own session; otherwise it opens one
    // with prolog and later closes it, so submit works both inside and outside an existing
    // transaction.
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // ownsTransaction records whether this call opened the session, which decides both the start
    // call and the cleanup in finally.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      // Only a session opened here is started; a joined session is already running.
      if (ownsTransaction) {
        transactionExecutor.start();
      }
            // The radios are tested in a fixed order, noDefaultBundle, createNew, cloneExisting,
            // useExisting, and only the first one found true is acted on.
            if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("noDefaultBundle")).getWidgetId(), Boolean.class)) {
              PrimitiveAssociationSemantics.set(this.defaults, "attachBundlePolicy", (byte)0, Byte.class);
              (new _FunctionTypes._return_P0_E0<Comparable>() {
                public Comparable invoke() {
                  DirectedAssociationSemantics.clearToMany(SelectDefaultUserBundleStep_HtmlTemplateComponent.this.defaults, "defaultValues");
                  return PrimitiveAssociationSemantics.set(SelectDefaultUserBundleStep_HtmlTemplateComponent.this.defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
                }
              }).invoke();
              // Policy 0 with a null bundle is the same combination that rendering reads back as
              // the noDefaultBundle choice.
              DirectedAssociationSemantics.setToOne(this.defaults, "bundle", null);
              // Only this branch sets canHaveNullValue; no other branch changes it.
              PrimitiveAssociationSemantics.set(this.defaults, "canHaveNullValue", true, Boolean.class);
            } else if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("createNew")).getWidgetId(), Boolean.class)) {
              // A new bundle is made at attach time, so any linked bundle and its default values
              // are dropped here.
              PrimitiveAssociationSemantics.set(this.defaults, "attachBundlePolicy", (byte)2, Byte.class);
              DirectedAssociationSemantics.clearToMany(this.defaults, "defaultValues");
              PrimitiveAssociationSemantics.set(this.defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
              DirectedAssociationSemantics.setToOne(this.defaults, "bundle", null);
            } else if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cloneExisting")).getWidgetId(), Boolean.class)) {
              PrimitiveAssociationSemantics.set(this.defaults, "attachBundlePolicy", (byte)1, Byte.class);
              // The bundle picked in the clone selector is cast to UsersBundle; it may be null
              // when nothing is selected.
              Entity newBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbs")).getSelectedBundle(), "UsersBundle");
              // Default values are cleared only when the chosen bundle differs from the linked
              // one, so values picked under a different bundle are dropped, while re-submitting
              // the same bundle keeps them.
              if (!(EntityOperations.equals(AssociationSemantics.getToOne(this.defaults, "bundle"), newBundle))) {
                (new _FunctionTypes._return_P0_E0<Comparable>() {
                  public Comparable invoke() {
                    DirectedAssociationSemantics.clearToMany(SelectDefaultUserBundleStep_HtmlTemplateComponent.this.defaults, "defaultValues");
                    return PrimitiveAssociationSemantics.set(SelectDefaultUserBundleStep_HtmlTemplateComponent.this.defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
                  }
                }).invoke();
                DirectedAssociationSemantics.setToOne(this.defaults, "bundle", newBundle);
              }
              // The check runs after the update, so a null selection with no prior bundle fails
              // here. On a backward step (forward false) a null bundle is allowed and the method
              // returns true.
              if (EntityOperations.equals(AssociationSemantics.getToOne(this.defaults, "bundle"), null) && forward) {
                // The clone selector's "existingBundle" combobox is highlighted with a message,
                // and false keeps the wizard on this step.
                Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbs")).getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbs")).getWidget(ParameterUtil.getParameterString("existingBundle")).getWidgetId(), "You should select bundle to clone."));
                return false;
              }
            } else if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("useExisting")).getWidgetId(), Boolean.class)) {
              // Using an existing bundle shares policy 0 with the no-bundle case; the two differ
              // only by whether the bundle link is set.
              PrimitiveAssociationSemantics.set(this.defaults, "attachBundlePolicy", (byte)0, Byte.class);
              // Same change-and-clear logic as the clone branch, but the bundle is read from the
              // "ebs" selector.
              Entity newBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ebs")).getSelectedBundle(), "UsersBundle");
              if (!(EntityOperations.equals(AssociationSemantics.getToOne(this.defaults, "bundle"), newBundle))) {
                (new _FunctionTypes._return_P0_E0<Comparable>() {
                  public Comparable invoke() {
                    DirectedAssociationSemantics.clearToMany(SelectDefaultUserBundleStep_HtmlTemplateComponent.this.defaults, "defaultValues");
                    return PrimitiveAssociationSemantics.set(SelectDefaultUserBundleStep_HtmlTemplateComponent.this.defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
                  }
                }).invoke();
                DirectedAssociationSemantics.setToOne(this.defaults, "bundle", newBundle);
              }
              // The same forward-only guard as for cloning, here highlighting the "ebs" selector's
              // combobox.
              if (EntityOperations.equals(AssociationSemantics.getToOne(this.defaults, "bundle"), null) && forward) {
                Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ebs")).getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ebs")).getWidget(ParameterUtil.getParameterString("existingBundle")).getWidgetId(), "You should select bundle to attach with."));
                return false;
              }
            } else {
              // If no radio is on, the step refuses to advance and the defaults entity is left
              // unchanged.
              return false;
            }
      // Returning from inside try still runs finally, so an owned session is closed on every exit
      // path.
      return true;
    } catch (Throwable ex) {
      // When this call owns the session, the executor handles the exception and DoNothingException
      // is thrown in place of the original.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // In a joined session the exception goes to the outer owner, with checked exceptions wrapped
      // in a RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a session this call opened; a joined session is left for its owner to
      // close.
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

}
