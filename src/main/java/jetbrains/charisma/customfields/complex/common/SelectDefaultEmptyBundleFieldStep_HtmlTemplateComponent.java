/*
 * Renders and saves one wizard step that chooses the default values of a bundle-based custom
 * field, reading the prototype entity from the "prototype" template parameter. Before each render
 * the prototype's "defaults" entity is cached in a field. The step then always builds a
 * can-be-empty selector ("cbeds"). It builds a value selector ("dfvs") only when that defaults
 * entity has a non-empty bundle. renderTemplate and doBuildComponentTree must create the same
 * children under the same conditions. On entering the step, submit is registered with the wizard's
 * call container, so the wizard drives validation and saving; a click on the can-be-empty checkbox
 * refreshes the value selector.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Wizard step component whose state is the cached defaults entity plus the two child components
 * looked up by the names "cbeds" and "dfvs".
 */
public class SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The prototype's "defaults" entity as a BundleCustomFieldDefaults; reassigned before every
   * render, and read by both tree builders and by submit.
   */
  private Entity defaults;

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultEmptyBundleFieldStep", templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultEmptyBundleFieldStep");
  }

  @Override
  protected void initEventHandlers() {
    // Refreshes defaults on each render, so later rendering and submit use the prototype's current
    // link rather than a value cached from an earlier request.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this.defaults = DnqUtils.cast(AssociationSemantics.getToOne(((Entity) SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this.getTemplateParameters().get("prototype")), "defaults"), "BundleCustomFieldDefaults");
      }
    };
    // Bound to the click event of the "canBeEmpty" widget inside the "cbeds" child, so toggling
    // that option updates the value selector without reloading the step.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cbeds").getWidget("canBeEmpty").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Copies the current canHaveNullValue flag into the value selector. It also stores the
      // selector's current selection as its initialValues, so the refresh keeps what the user has
      // picked instead of reverting to the stored defaults.
      public void invoke() {
        ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("canBeEmpty", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this.getTemplateParameters().get("prototype")), "defaults"), "canHaveNullValue", Boolean.class, true));
        ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("initialValues", ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")).getSelectedValues());
        // Queues a refresh of only the value selector as the command response; the rest of the
        // step is not re-rendered.
        Widget.addCommandResponseSafe(((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")), HtmlTemplate.refresh(((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs"))));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Inherits the surrounding transaction instead of opening one per request; submit still checks
    // whether it must run its own.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Hands the wizard a callback that forwards its direction flag to submit, whose boolean result
   * decides whether the wizard may leave this step.
   */
  @Override
  protected void onEnter() {
    ((MasterCallContainer) this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to this component's labeled input name for "sdebfs" unless an "id"
    // parameter overrides it. It is also registered as the refresh target, so later refreshes
    // replace this whole panel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdebfs"));
    this.setRefreshElementId(id);
    // When the component is rendered hidden, nothing else is emitted, and neither child is built
    // by this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer panel div carrying the ref path, template parameter attributes and the checked id,
    // followed by a nested content div; both are closed at the end after indent is decreased
    // twice.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdebfs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdebfs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Parameters for the can-be-empty selector. nonEmptySettingPermitted is false when the bundle
    // is missing or has no children, so the option to forbid empty values is offered only when
    // there is something to choose. For example, a bundle with two children gives true.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaults", ((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults);
    childTemplateParameters.put("nonEmptySettingPermitted", !EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null) && !QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children"))));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Reuses the child from the previous render when one exists, replacing only its parameters, so
    // its widget state survives re-rendering. A fresh unparented child is made when there is no
    // current component.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbeds";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("cbeds");
    // Registers the child under its template name so later lookups by "cbeds", such as the click
    // handler's, find it.
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Three cases: no bundle gives the first message, a bundle with no children gives the second,
    // and otherwise the value selector is built. Only the last case creates "dfvs", so submit must
    // cope with it being absent.
    if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) {
      builderContext.appendIndent();
      builderContext.append("You can&#39;t select default values because there is no default bundle for this field");
      builderContext.appendNewLine();
    } else if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children")))) {
      builderContext.appendIndent();
      builderContext.append("&quot;You can&#39;t select default values because default bundle for this fields is empty.");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      // All children of the bundle are offered as choices.
      childTemplateParameters1.put("fields", new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "bundle"), "children")));
      // The stored default values, ordered by their element order property, so the selector starts
      // in the saved order.
      childTemplateParameters1.put("initialValues", QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)));
      // Tells the selector whether an empty selection is allowed; true is passed as the fallback
      // argument of the property read.
      childTemplateParameters1.put("canBeEmpty", PrimitiveAssociationSemantics.get(((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "canHaveNullValue", Boolean.class, true));
      // Multi-valuedness comes from the prototype's field type, not from the defaults entity.
      childTemplateParameters1.put("multivalue", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getType((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")).isMultiValue());
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "dfvs";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("dfvs");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      // Building the child appends its markup inside the content div; a newline follows, so the
      // closing tags start on their own line.
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.appendNewLine();
    }
    // Undoes the two increaseIndent calls in reverse order, closing the content div and then the
    // panel div.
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
   * Builds the same child tree as renderTemplate without emitting markup, reusing old children and
   * replacing their parameters. The conditions here must match renderTemplate's, or "dfvs" would
   * exist in one pass and not the other.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaults", ((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults);
    childTemplateParameters.put("nonEmptySettingPermitted", !EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null) && !QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children"))));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbeds";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is created with its parameters through the
      // constructor, instead of by a later setTemplateParameters call.
      childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same two conditions that select the messages in renderTemplate; in both cases no value
    // selector is created.
    if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null) || QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children")))) {
      return;
    }
    {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("fields", new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(AssociationSemantics.getToOne(((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "bundle"), "children")));
      childTemplateParameters1.put("initialValues", QueryOperations.query(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "defaultValues")), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)));
      childTemplateParameters1.put("canBeEmpty", PrimitiveAssociationSemantics.get(((SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaults, "canHaveNullValue", Boolean.class, true));
      childTemplateParameters1.put("multivalue", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getType((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")).isMultiValue());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "dfvs";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Validates and stores the selected default values, returning false only when the wizard must
   * stay on this step. It joins the current transaction when the thread already has the executor's
   * session; otherwise it runs its own prolog, start and epilog.
   */
  public boolean submit(boolean forward) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // A missing thread session, or one that differs from the executor's, means this call owns the
    // transaction and must close it in the finally block.
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }

      // When "dfvs" was never built because the bundle is missing or empty, an empty Field
      // iterable stands in for the selection, so saving clears the defaults.
      Iterable<Entity> fields = (DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dfvs") == null ? new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY) : ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")).getSelectedValues();
      // Validation runs only when moving forward. If null is not allowed and nothing is selected,
      // the user sees an error and the step stays. For example, canHaveNullValue false with zero
      // selected and forward true returns false, while the same state with forward false is saved
      // and returns true.
      if (!(Boolean) PrimitiveAssociationSemantics.get(defaults, "canHaveNullValue", Boolean.class, true) && QueryOperations.isEmpty(fields) && forward) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select default values"));
        return false;
      }
      ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(defaults, "BundleCustomFieldDefaults")).setDefaultValues(fields, defaults);
      // Reached after the selection has replaced the stored defaults, whichever direction the
      // wizard is moving.
      return true;
    } catch (Throwable ex) {
      // An owned transaction reports the failure through the executor and then throws
      // DoNothingException. A joined transaction lets the exception reach the owner instead,
      // wrapping checked throwables in RuntimeException.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Only the owner closes the session; a joined transaction is left for its caller to finish.
      if (ownsTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

}
