/*
 * Renders and drives the prototype-selection step of a project custom-field wizard. The user picks
 * between two radio inputs: reuse an existing prototype through the child "ps" selector, or create
 * a new one through the child "nfs" selector. Clicking either radio disables the other child, and
 * the useExisting field decides which child starts enabled. On entry the component puts its own
 * submit routine into the "callContainer" parameter. When that routine runs, it validates the
 * active child's input and stores the result as the PrototypeInfo of the shared "info" object.
 * Each data-reading method runs inside the current transaction when there is one, and otherwise
 * opens and closes its own.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectPrototypeStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Looked up from the service locator in onEnter, so it is null until the step has been entered;
   * both child building and submit read it afterwards.
   */
  private CustomFieldTypeManager typeManager;
  /**
   * True when the "Use existing" radio is chosen. It decides which child selector is disabled,
   * what getInitialPrototype returns and which branch submit validates. The "Use existing" radio's
   * populator writes the posted value back here.
   */
  private boolean useExisting;
  /**
   * Prototype already recorded in the wizard info when rendering starts. It is passed to the "ps"
   * child as its initial field, and submit compares it with the selection so that an unchanged
   * choice leaves the info untouched.
   */
  private Entity initialPrototype;

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(null, parentTemplateComponent, refName, params);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> params) {
    super(templateActionController, null, refName, params);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String refName, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, refName, params);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SelectPrototypeStep", params);
  }

  public SelectPrototypeStep_HtmlTemplateComponent() {
    super(null, null, "SelectPrototypeStep");
  }

  /**
   * Sets a pre-render hook that refreshes initialPrototype before every render, plus two click
   * handlers. The click handlers only toggle the children's disabled flags; useExisting itself
   * changes through the radio's input binding.
   */
  protected void initEventHandlers() {
    // Runs before renderTemplate, so the "ps" parameters built there see the prototype as it
    // currently stands in the info object.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        SelectPrototypeStep_HtmlTemplateComponent.this.initialPrototype = SelectPrototypeStep_HtmlTemplateComponent.this.getInitialPrototype();
      }
    };
    // Choosing "Create new" disables the prototype selector and enables the new-field inputs. The
    // next handler does the reverse.
    addEventHandler(new TemplateEventHandler(getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Looks up the children by their ref names "ps" and "nfs", so it only works after rendering
      // or tree building has registered them under those names.
      public void invoke() {
        ((PrototypeSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get(
            "ps")).setDisabled(true);
        ((NewFieldSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get(
            "nfs")).setDisabled(false);
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((PrototypeSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get(
            "ps")).setDisabled(false);
        ((NewFieldSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get(
            "nfs")).setDisabled(true);
      }
    }));
  }

  /**
   * Inheriting the executor lets the session checks at the top of each data method join a
   * transaction that is already open instead of always opening a new one.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Builder-style setter that returns this, so it can be chained when the component is configured
   * by a caller.
   */
  public SelectPrototypeStep_HtmlTemplateComponent append$UseExisting(boolean useExisting) {
    this.useExisting = useExisting;
    return this;
  }

  /**
   * Must run before rendering: it initialises typeManager, which both child-building methods
   * dereference when listing field types.
   */
  protected void onEnter() {
    typeManager = (CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager");

    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean refresh) {
        // The refresh flag passed by the container is ignored; the container only receives whether
        // validation passed and the info was updated.
        return SelectPrototypeStep_HtmlTemplateComponent.this.submit();
      }
    });

    // Every entry into the step starts in "Use existing" mode, whatever value was set before.
    useExisting = true;
  }


  /**
   * Writes the panel HTML in this order: the "Use existing" radio and label, the "ps" child, the
   * "Create new" radio and label, and the "nfs" child. The child parameters here must match those
   * in doBuildComponentTree, because the two methods build the same children in two passes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext _contextBuilder) {
    String id = ParameterUtil.getParameterString("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("sfps"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written and the child components are not
    // built in this pass.
    if (this.tryRenderHidden(rootMap, _contextBuilder, id)) {
      return;
    }
    _contextBuilder.appendIndent();
    _contextBuilder.append("<div");
    _contextBuilder.append(" cn=\"");
    _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("sfps"));
    _contextBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
    _contextBuilder.append(" id=\"");
    _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName(
        "sfps"))));
    _contextBuilder.append("\"");
    _contextBuilder.append(" class=\"jt-panel\"");
    _contextBuilder.append(">");
    _contextBuilder.appendNewLine();
    _contextBuilder.increaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<div class=\"jt-panel-content\">");
    _contextBuilder.appendNewLine();
    _contextBuilder.increaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    _contextBuilder.append(">");
    _contextBuilder.appendNewLine();
    _contextBuilder.increaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<input");
    _contextBuilder.append(" cn=\"");
    _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("useExisting"));
    _contextBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
    _contextBuilder.append(" id=\"");
    _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName(
        "useExisting"))));
    _contextBuilder.append("\"");
    _contextBuilder.append(" name=\"");
    // Both radios share the name "bundlePolicy", so the browser lets only one of them be checked
    // at a time.
    _contextBuilder.append(HtmlStringUtil.html("bundlePolicy"));
    _contextBuilder.append("\"");
    _contextBuilder.append(" class=\"jt-input\"");
    _contextBuilder.append(" type=\"radio\"");
    // The checked state comes from the registered input value. On a plain render that value is
    // useExisting, and a posted value for the input's full name takes precedence.
    if (InputUtil.toBoolean(_contextBuilder.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create(Boolean.valueOf(useExisting), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
            BoundValue<Boolean> typedValue = boundValue;
            // Copies the submitted boolean into the field, which is how the server learns the mode
            // the user chose.
            SelectPrototypeStep_HtmlTemplateComponent.this.useExisting = typedValue.getParameterValue(boolean.class).booleanValue();
          }
        }),
        ParameterUtil.getParameterStringWithPost(_contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true),
        false
    ))) {
      _contextBuilder.append(" checked=\"checked\"");
    }
    _contextBuilder.append("/>");
    _contextBuilder.appendNewLine();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<label");
    _contextBuilder.append(" cn=\"");
    _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("useExistingLabel"));
    _contextBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
    _contextBuilder.append(" id=\"");
    _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName(
        "useExistingLabel"))));
    _contextBuilder.append("\"");
    _contextBuilder.append(" for=\"");
    _contextBuilder.append(ParameterUtil.getParameterString("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")));
    _contextBuilder.append("\">Use existing</label>");
    _contextBuilder.appendNewLine();
    _contextBuilder.decreaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("</div>");
    _contextBuilder.appendNewLine();
    // With useExisting true, disabled becomes false, so "ps" starts enabled; "nfs" gets the
    // opposite value below.
    String psTemplateName = "ps";
    final Map<String, Object> psParams = new StringHashMap();
    psParams.put("project", ((ProjectCustomFieldMasterInfo) _contextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    psParams.put("initialField", initialPrototype);
    psParams.put("disabled", !useExisting);
    // create/reuse child template component
    TemplateComponent psParent = _contextBuilder.getCurrentTemplateComponent();
    // A child left from an earlier render is reused with fresh parameters, which keeps its state
    // across refreshes; a new child is created only when none exists.
    TemplateComponent psComponent = null;
    if (psParent != null) {
      psComponent = _contextBuilder.getOldChildTemplateComponent(psTemplateName);
      if (psComponent == null) {
        psComponent = new PrototypeSelector_HtmlTemplateComponent(psParent, psTemplateName, psParams);
      } else {
        psComponent.setTemplateParameters(psParams);
      }
    } else {
      // Without a current component the child has no parent, so it gets a default instance and
      // takes its parameters through the setter.
      psComponent = new PrototypeSelector_HtmlTemplateComponent();
      psComponent.setTemplateParameters(psParams);
    }
    // The ref name "ps" is the key that the click handlers and submit use to find this child.
    psComponent.setRefName("ps");
    // append child template component
    TemplateComponent psOwner = _contextBuilder.getCurrentTemplateComponent();
    if (psOwner != null) {
      psOwner.addChildTemplateComponent(psComponent.getTemplateName(), psComponent);
    }
    // build component
    TemplateComponent.buildTemplateComponent(psComponent, _contextBuilder);
    _contextBuilder.appendIndent();
    _contextBuilder.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    _contextBuilder.append(">");
    _contextBuilder.appendNewLine();
    _contextBuilder.increaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<input");
    _contextBuilder.append(" cn=\"");
    _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("createNew"));
    _contextBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
    _contextBuilder.append(" id=\"");
    _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName(
        "createNew"))));
    _contextBuilder.append("\"");
    _contextBuilder.append(" name=\"");
    _contextBuilder.append(HtmlStringUtil.html("bundlePolicy"));
    _contextBuilder.append("\"");
    _contextBuilder.append(" class=\"jt-input\"");
    _contextBuilder.append(" type=\"radio\"");
    // The checked state is the negation of useExisting. No populator is attached, so a posted
    // value for this radio never writes back to any field.
    if (InputUtil.toBoolean(_contextBuilder.getCurrentTemplateComponent().registerInputValue(
        new InputValue<Boolean>(!useExisting),
        ParameterUtil.getParameterStringWithPost(_contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("createNew"), true),
        false
    ))) {
      _contextBuilder.append(" checked=\"checked\"");
    }
    _contextBuilder.append("/>");
    _contextBuilder.appendNewLine();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<label");
    _contextBuilder.append(" cn=\"");
    _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("createNewLabel"));
    _contextBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
    _contextBuilder.append(" id=\"");
    _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName(
        "createNewLabel"))));
    _contextBuilder.append("\"");
    _contextBuilder.append(" for=\"");
    _contextBuilder.append(ParameterUtil.getParameterString("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("createNew")));
    _contextBuilder.append("\">");
    _contextBuilder.appendNewLine();
    _contextBuilder.increaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("Create new ");
    _contextBuilder.appendNewLine();
    _contextBuilder.appendIndent();
    _contextBuilder.append("<span");
    _contextBuilder.append(" class=\"lightText\"");
    _contextBuilder.append(">(create and attach new custom field to project)</span>");
    _contextBuilder.appendNewLine();
    _contextBuilder.decreaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("</label>");
    _contextBuilder.appendNewLine();
    _contextBuilder.decreaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("</div>");
    _contextBuilder.appendNewLine();
    String nfsTemplateName = "nfs";
    final Map<String, Object> nfsParams = new StringHashMap();
    // The initial name and type come from the info object through the transactional getters, so a
    // name and type entered earlier are shown again when the user returns to this step.
    nfsParams.put("selectedName", ((SelectPrototypeStep_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).getInitialName());
    nfsParams.put("selectedTypeName", ((SelectPrototypeStep_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).getInitialTypeName());
    // Offers only types that are not hidden, mapped to their names; for example, visible "A" and
    // hidden "B" give ["A"].
    nfsParams.put("types", ListSequence.fromList(((SelectPrototypeStep_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).typeManager.getTypes()).where(
        new IWhereFilter<CustomFieldType>() {
          public boolean accept(CustomFieldType it) {
            return !(it.isHidden());
          }
        }
    ).select(new ISelector<CustomFieldType, String>() {
      public String select(CustomFieldType it) {
        return it.getName();
      }
    }));
    // Enabled only in "Create new" mode, so when useExisting is true this child is disabled.
    nfsParams.put("disabled", useExisting);
    // create/reuse child template component
    TemplateComponent nfsParent = _contextBuilder.getCurrentTemplateComponent();
    TemplateComponent nfsComponent = null;
    if (nfsParent != null) {
      nfsComponent = _contextBuilder.getOldChildTemplateComponent(nfsTemplateName);
      if (nfsComponent == null) {
        nfsComponent = new NewFieldSelector_HtmlTemplateComponent(nfsParent, nfsTemplateName, nfsParams);
      } else {
        nfsComponent.setTemplateParameters(nfsParams);
      }
    } else {
      nfsComponent = new NewFieldSelector_HtmlTemplateComponent();
      nfsComponent.setTemplateParameters(nfsParams);
    }
    nfsComponent.setRefName("nfs");
    // append child template component
    TemplateComponent nfsOwner = _contextBuilder.getCurrentTemplateComponent();
    if (nfsOwner != null) {
      nfsOwner.addChildTemplateComponent(nfsComponent.getTemplateName(), nfsComponent);
    }
    // build component
    TemplateComponent.buildTemplateComponent(nfsComponent, _contextBuilder);
    _contextBuilder.decreaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("</div>");
    _contextBuilder.appendNewLine();
    _contextBuilder.decreaseIndent();
    _contextBuilder.appendIndent();
    _contextBuilder.append("</div>");
    _contextBuilder.appendNewLine();
  }


  /**
   * Builds the same two children without writing HTML, using the same parameters as
   * renderTemplate. A change to one parameter set has to be mirrored in the other.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext _contextBuilder) {
    String psTemplateName = "ps";
    final Map<String, Object> psParams = new StringHashMap();
    psParams.put("project", ((ProjectCustomFieldMasterInfo) _contextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    psParams.put("initialField", initialPrototype);
    psParams.put("disabled", !useExisting);
    // create/reuse child template component and append it
    TemplateComponent psParent = _contextBuilder.getCurrentTemplateComponent();
    TemplateComponent psComponent = null;
    if (psParent != null) {
      psComponent = _contextBuilder.getOldChildTemplateComponent(psTemplateName);
      if (psComponent == null) {
        psComponent = new PrototypeSelector_HtmlTemplateComponent(psParent, psTemplateName, psParams);
      } else {
        psComponent.setTemplateParameters(psParams);
      }
      // Unlike renderTemplate, the child is attached in the same branch that creates or reuses it,
      // so a child without a parent is never attached.
      psParent.addChildTemplateComponent(psComponent.getTemplateName(), psComponent);
    } else {
      // The parentless child receives its parameters through the map constructor here, where
      // renderTemplate uses the setter.
      psComponent = new PrototypeSelector_HtmlTemplateComponent(psParams);
    }
    // build component tree
    TemplateComponent.buildComponentTree(psComponent, _contextBuilder);
    String nfsTemplateName = "nfs";
    final Map<String, Object> nfsParams = new StringHashMap();
    nfsParams.put("selectedName", ((SelectPrototypeStep_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).getInitialName());
    nfsParams.put("selectedTypeName", ((SelectPrototypeStep_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).getInitialTypeName());
    nfsParams.put("types", ListSequence.fromList(((SelectPrototypeStep_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).typeManager.getTypes()).where(
        new IWhereFilter<CustomFieldType>() {
          public boolean accept(CustomFieldType it) {
            return !(it.isHidden());
          }
        }
    ).select(new ISelector<CustomFieldType, String>() {
      public String select(CustomFieldType it) {
        return it.getName();
      }
    }));
    // Same rule as in rendering: "nfs" is disabled exactly when useExisting is true.
    nfsParams.put("disabled", useExisting);
    // create/reuse child template component and append it
    TemplateComponent nfsParent = _contextBuilder.getCurrentTemplateComponent();
    TemplateComponent nfsComponent = null;
    if (nfsParent != null) {
      nfsComponent = _contextBuilder.getOldChildTemplateComponent(nfsTemplateName);
      if (nfsComponent == null) {
        nfsComponent = new NewFieldSelector_HtmlTemplateComponent(nfsParent, nfsTemplateName, nfsParams);
      } else {
        nfsComponent.setTemplateParameters(nfsParams);
      }
      nfsParent.addChildTemplateComponent(nfsComponent.getTemplateName(), nfsComponent);
    } else {
      nfsComponent = new NewFieldSelector_HtmlTemplateComponent(nfsParams);
    }
    // build component tree
    TemplateComponent.buildComponentTree(nfsComponent, _contextBuilder);
  }


  /**
   * Validation callback used by the wizard container. It returns false after queuing an error
   * message for the user, and returns true once the info object holds the chosen or new prototype.
   */
  private boolean submit() {
    // The executor's thread session tells whether a matching transaction is already open on this
    // thread.
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean ownTransaction = false;
    // join the current transaction if there is one, otherwise open a new one
    if (session == null || (session != transactionExecutor.getSession())) {
      session = transactionExecutor.prolog();
      ownTransaction = true;
    }
    try {
      // start runs only for a transaction opened by this call; a joined transaction has already
      // been started by its owner.
      if (ownTransaction) {
        transactionExecutor.start();
      }

      // Only the branch for the active mode is validated; the input of the disabled child is
      // ignored.
      if (useExisting) {
        Entity selectedPrototype = ((PrototypeSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps")).getSelectedPrototype();
        // A null selection in "Use existing" mode is rejected with a message, and the info stays
        // unchanged.
        if (EntityOperations.equals(selectedPrototype, null)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select prototype."));
          return false;
        }
        // If the user kept the initial prototype, the existing PrototypeInfo object is kept as
        // well and is not replaced.
        if (!(EntityOperations.equals(selectedPrototype, initialPrototype))) {
          ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).setPrototypeInfo(new ExistingPrototypeInfo(selectedPrototype));
        }
      } else {
        String selectedType = ((NewFieldSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfs")).getSelectedType();
        // The checks run in a fixed order: type, then name, then uniqueness. Only the first
        // failure is reported each time.
        if (StringUtils.isEmpty(selectedType)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select type for new field."));
          return false;
        }
        String newPrototypeName = ((NewFieldSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfs")).getSelectedName();
        if (StringUtils.isEmpty(newPrototypeName)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should enter name for new field."));
          return false;
        }
        // Searches all CustomFieldPrototype entities for one whose name equals the entered name;
        // any match, for example an existing "Priority" when "Priority" is entered, rejects the
        // submit.
        if (!(QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", newPrototypeName))))) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Custom field name should be unique."));
          return false;
        }
        final String selectedTypeName = selectedType;
        // Finds the type whose name equals the selected name, using equalValues so that a null
        // name cannot cause a null dereference.
        CustomFieldType fieldType = (CustomFieldType) ListSequence.fromList(typeManager.getTypes()).where(new IWhereFilter<CustomFieldType>() {
          public boolean accept(CustomFieldType it) {
            return equalValues(it.getName(), selectedTypeName);
          }
        }).first();
        PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).getPrototypeInfo();
        // If the info already holds a NewPrototypeInfo of the same type object, only its name is
        // updated. Any other case, including a type change, replaces it with a new
        // NewPrototypeInfo.
        if (prototypeInfo instanceof NewPrototypeInfo && prototypeInfo.getType() == fieldType) {
          ((NewPrototypeInfo) prototypeInfo).setName(newPrototypeName);
        } else {
          ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).setPrototypeInfo(new NewPrototypeInfo(fieldType, newPrototypeName));
        }
      }
      return true;
    } catch (Throwable ex) {
      // In a transaction this call opened, the executor handles the error and DoNothingException
      // is thrown to the caller. In a joined transaction the error goes to the owner, unchecked as
      // it is or wrapped in a RuntimeException.
      if (ownTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Only the opener closes the session, so a joined transaction stays open for its owner; this
      // runs on every exit path, including an early return false.
      if (ownTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns null in "Create new" mode or when the info has no prototype yet; otherwise it returns
   * the prototype held by the current info. It uses the same join-or-open transaction pattern as
   * submit.
   */
  public Entity getInitialPrototype() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean ownTransaction = false;
    if (session == null || (session != transactionExecutor.getSession())) {
      session = transactionExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        transactionExecutor.start();
      }

      PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).getPrototypeInfo();
      // This check comes first, so in "Create new" mode the info is never asked for its prototype.
      if (!(useExisting) || prototypeInfo == null) {
        return null;
      } else {
        return prototypeInfo.getPrototype();
      }
    } catch (Throwable ex) {
      if (ownTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns the name of the field type that InfoUtil derives from the info object, or null when
   * there is no type. It supplies the initial type choice for the "nfs" child.
   */
  public String getInitialTypeName() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean ownTransaction = false;
    if (session == null || (session != transactionExecutor.getSession())) {
      session = transactionExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        transactionExecutor.start();
      }

      CustomFieldType fieldType = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")));
      // A null type gives a null name, so the "nfs" child starts with no type selected.
      return (fieldType == null ? null : fieldType.getName());
    } catch (Throwable ex) {
      if (ownTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns the name recorded in the current PrototypeInfo, or null when none has been set. It is
   * used to fill in the name input of the "nfs" child.
   */
  public String getInitialName() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean ownTransaction = false;
    if (session == null || (session != transactionExecutor.getSession())) {
      session = transactionExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        transactionExecutor.start();
      }

      PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).getPrototypeInfo();
      if (prototypeInfo == null) {
        return null;
      } else {
        return prototypeInfo.getName();
      }
    } catch (Throwable ex) {
      if (ownTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Static accessor that tolerates a null instance: null yields false instead of throwing.
   */
  public static boolean get$UseExisting(SelectPrototypeStep_HtmlTemplateComponent $this) {
    return (($this != null) ?
        $this.useExisting
        : false
    );
  }

  /**
   * Assigns the value and returns it. For a null instance nothing is assigned and false is
   * returned, so the result cannot tell a false assignment from a missing instance.
   */
  public static boolean set$UseExisting(SelectPrototypeStep_HtmlTemplateComponent $this, boolean value) {
    return (($this != null) ?
        $this.useExisting = value
        : false
    );
  }

  /**
   * Equality that tolerates null: (null, null) is true, while ("x", null) and (null, "x") are both
   * false; otherwise it defers to equals on the first argument.
   */
  private static boolean equalValues(Object obj1, Object obj2) {
    return (obj1 != null ? obj1.equals(obj2) : obj1 == obj2);
  }
}
