/*
 * A wizard step that lets a user custom field's defaults be edited: whether the field may be
 * empty, and which users are its default values. Before rendering it caches the prototype's
 * defaults entity. Rendering and tree building then attach a "cbeds" child and, when the defaults'
 * users bundle exists and has users, a "dfvs" user selector child. Clicking the cbeds "canBeEmpty"
 * widget pushes the current nullability and selection into dfvs and refreshes it. onEnter hands
 * submit to the master call container, and submit stores the selected users as default values
 * within a transaction.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CanBeEmptyDefaultsSelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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

public class SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Defaults entity read from the "prototype" parameter's "defaults" link and cast to
   * UserCustomFieldDefaults. It is assigned only by the before-render handler, and rendering, tree
   * building and submit all read it, so it holds a value only after that handler has run.
   */
  private Entity defaults;
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no name given, the template name "SelectDefaultEmptyUserFieldStep" is used, and there is
   * no controller or parent.
   */
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultEmptyUserFieldStep", templateParameters);
  }
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultEmptyUserFieldStep");
  }
  /**
   * Two handlers are set up: one fills the defaults field before each render, the other reacts to
   * clicks on the child's "canBeEmpty" widget.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this.defaults = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne((Entity)SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this.getTemplateParameters().get("prototype"), "defaults"), "UserCustomFieldDefaults");
      }
    };
    // The event name comes from the "cbeds" child's "canBeEmpty" widget through
    // FakeTemplateComponent, so the handler can be keyed before that child has been built.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cbeds").getWidget("canBeEmpty").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("canBeEmpty", (Boolean)PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne((Entity)SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this.getTemplateParameters().get("prototype"), "defaults"), "canHaveNullValue", Boolean.class, true));
        ((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("initialValues", ((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")).getSelectedValues());
        // The response asks the client to redraw only the "dfvs" selector, not the whole step.
        Widget.addCommandResponseSafe(((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")), HtmlTemplate.refresh(((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs"))));
      }
    }));
  }
  /**
   * submit takes its thread session, prolog, start, epilog and exception handling from this
   * executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Lets the master wizard run this step's submit, passing whether the user is moving forward.
   */
  protected void onEnter() {
    ((MasterCallContainer)this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }
  /**
   * Writes an outer "jt-panel" div and an inner content div, builds the "cbeds" child, and then
   * writes either an explanatory message or the "dfvs" selector, depending on the defaults'
   * bundle.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter if given, else the full labeled input name for
    // "sdeufs". It is also the refresh target, so a refresh redraws this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdeufs"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has handled the output, and no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's ref path for the "sdeufs" label.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdeufs"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked by the builder context and HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdeufs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    final Map<String, Object> cbedsParameters = new StringHashMap();

    cbedsParameters.put("defaults", ((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults);
    // nonEmptySettingPermitted is true only when the defaults have a bundle and that bundle has at
    // least one user. A missing bundle gives false, and so does a bundle with zero users. This is
    // the same test that decides below whether the selector is shown.
    cbedsParameters.put("nonEmptySettingPermitted", !(EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) && !(QueryOperations.isEmpty(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(defaults, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(defaults, "bundle")))));
    TemplateComponent cbedsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent cbedsChild;
    // A child from the previous render named "cbeds" is reused with fresh parameters, so its state
    // survives redraws. Otherwise a new child is created. Without a current component, a
    // standalone child is built.
    if (cbedsParent != null) {
      String childTemplateName = "cbeds";
      cbedsChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (cbedsChild == null) {
        cbedsChild = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(cbedsParent, childTemplateName, cbedsParameters);
      } else {
        cbedsChild.setTemplateParameters(cbedsParameters);
      }
    } else {
      cbedsChild = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent();
      cbedsChild.setTemplateParameters(cbedsParameters);
    }
    cbedsChild.setRefName("cbeds");
    TemplateComponent cbedsCurrent = builderContext.getCurrentTemplateComponent();
    if (cbedsCurrent != null) {
      // Registering the child by its template name lets handlers find it later through
      // getChildrenTemplateComponents.
      cbedsCurrent.addChildTemplateComponent(cbedsChild.getTemplateName(), cbedsChild);
    }
    TemplateComponent.buildTemplateComponent(cbedsChild, builderContext);
    // Three cases: no bundle shows a message, a bundle with no users shows another message, and
    // otherwise the user selector is rendered. The message strings are already HTML-escaped.
    if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) {
      builderContext.appendIndent();
      builderContext.append("You can&#39;t select default values because there is no default bundle for this field");
      builderContext.appendNewLine();
    } else if (QueryOperations.isEmpty(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(defaults, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(defaults, "bundle")))) {
      builderContext.appendIndent();
      builderContext.append("&quot;You can&#39;t select default values because default bundle for this fields is empty.");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      final Map<String, Object> dfvsParameters = new StringHashMap();
      // The selectable users are all users of the defaults' bundle.
      dfvsParameters.put("users", ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "bundle")));
      // The preselected users are the stored defaultValues, sorted by the internal element order
      // property of that association.
      dfvsParameters.put("initialValues", QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)));
      // canHaveNullValue falls back to true here as well.
      dfvsParameters.put("canBeEmpty", (Boolean)PrimitiveAssociationSemantics.<Boolean>get(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "canHaveNullValue", Boolean.class, true));
      // multivalue follows the prototype's field type, so the selector permits several users only
      // for multi-value fields.
      dfvsParameters.put("multivalue", ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getType((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")).isMultiValue());
      TemplateComponent dfvsParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent dfvsChild;
      if (dfvsParent != null) {
        String childTemplateName = "dfvs";
        dfvsChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (dfvsChild == null) {
          dfvsChild = new DefaultUserFieldValueSelector_HtmlTemplateComponent(dfvsParent, childTemplateName, dfvsParameters);
        } else {
          dfvsChild.setTemplateParameters(dfvsParameters);
        }
      } else {
        dfvsChild = new DefaultUserFieldValueSelector_HtmlTemplateComponent();
        dfvsChild.setTemplateParameters(dfvsParameters);
      }
      dfvsChild.setRefName("dfvs");
      TemplateComponent dfvsCurrent = builderContext.getCurrentTemplateComponent();
      if (dfvsCurrent != null) {
        dfvsCurrent.addChildTemplateComponent(dfvsChild.getTemplateName(), dfvsChild);
      }
      TemplateComponent.buildTemplateComponent(dfvsChild, builderContext);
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


  }
  /**
   * Builds the same child tree as renderTemplate but writes no HTML. The handlers and submit look
   * children up in this tree, so it must contain "cbeds" always and "dfvs" under the same
   * condition as rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> cbedsParameters = new StringHashMap();

    cbedsParameters.put("defaults", ((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults);
    cbedsParameters.put("nonEmptySettingPermitted", !(EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) && !(QueryOperations.isEmpty(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(defaults, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(defaults, "bundle")))));
    TemplateComponent cbedsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent cbedsChild;
    if (cbedsParent != null) {
      String childTemplateName = "cbeds";
      cbedsChild = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (cbedsChild != null) {
        cbedsChild.setTemplateParameters(cbedsParameters);
      } else {
        cbedsChild = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(cbedsParent, childTemplateName, cbedsParameters);
      }
      // Unlike renderTemplate, the child is added to the parent only when a parent exists. A
      // parentless child is made through the parameter-only constructor.
      cbedsParent.addChildTemplateComponent(cbedsChild.getTemplateName(), cbedsChild);
    } else {
      cbedsChild = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(cbedsParameters);
    }
    TemplateComponent.buildComponentTree(cbedsChild, builderContext);
    // This combined test matches the third branch of renderTemplate: a bundle is present and has
    // users.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) && !(QueryOperations.isEmpty(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(defaults, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(defaults, "bundle"))))) {
      final Map<String, Object> dfvsParameters = new StringHashMap();
      dfvsParameters.put("users", ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "bundle")));
      dfvsParameters.put("initialValues", QueryOperations.query(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "defaultValues")), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)));
      dfvsParameters.put("canBeEmpty", (Boolean)PrimitiveAssociationSemantics.<Boolean>get(((SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defaults, "canHaveNullValue", Boolean.class, true));
      dfvsParameters.put("multivalue", ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getType((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")).isMultiValue());
      TemplateComponent dfvsParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent dfvsChild;
      if (dfvsParent != null) {
        String childTemplateName = "dfvs";
        dfvsChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (dfvsChild != null) {
          dfvsChild.setTemplateParameters(dfvsParameters);
        } else {
          dfvsChild = new DefaultUserFieldValueSelector_HtmlTemplateComponent(dfvsParent, childTemplateName, dfvsParameters);
        }
        dfvsParent.addChildTemplateComponent(dfvsChild.getTemplateName(), dfvsChild);
      } else {
        dfvsChild = new DefaultUserFieldValueSelector_HtmlTemplateComponent(dfvsParameters);
      }
      TemplateComponent.buildComponentTree(dfvsChild, builderContext);
    }

  }
  /**
   * Returns true after storing the selection, or false when an empty selection is refused.
   */
  public boolean submit(boolean forward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean startedHere;
    // A new session is opened when the thread has none or has one other than the executor's.
    // startedHere records that this call owns it, so only this call starts it, handles its errors
    // and closes it.
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      startedHere = true;
    } else {
      startedHere = false;
    }
    try {
      if (startedHere) {
        exec.start();
      }
      // When no "dfvs" child exists (no bundle, or an empty bundle), an empty User iterable stands
      // in, and the defaults are then set from that empty selection.
      Iterable<Entity> fields = (((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")) == null) ? new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY) : ((DefaultUserFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")).getSelectedValues();
      // Refuses only when the field may not be empty, nothing is selected, and the user is moving
      // forward. For example, with canHaveNullValue false and zero users selected, forward true
      // shows the error and returns false, while forward false saves the empty selection.
      if (!((Boolean)PrimitiveAssociationSemantics.<Boolean>get(defaults, "canHaveNullValue", Boolean.class, true)) && QueryOperations.isEmpty(fields) && forward) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select default values"));
        return false;
      }
      ((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(defaults, "UserCustomFieldDefaults")).setDefaultValues(fields, defaults);
      return true;
    } catch (Throwable ex) {
      if (startedHere) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // The epilog runs only for a session opened here, on success, on refusal and on failure
      // alike.
      if (startedHere) {
        exec.epilog(session);
      }
    }
  }
}
