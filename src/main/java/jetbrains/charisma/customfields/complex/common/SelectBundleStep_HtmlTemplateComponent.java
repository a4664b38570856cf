/*
 * Renders a wizard step where the user either attaches an existing field bundle or names a new
 * one, and records that choice in the ProjectCustomFieldMasterInfo passed as the "info" template
 * parameter. Two radio inputs, "useExisting" and "useNew", switch which child component is
 * enabled: the bundle selector "bs" or the new-name selector "nbns". onEnter hands submit to the
 * master's call container and computes initiallyUseExisting, which then drives the checked radio,
 * both children's disabled flags and the preselected bundle during tree building and rendering.
 * submit reads the radio value, validates only when moving forward, and stores a new or existing
 * BundleInfo into "info".
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.ExistingPrototypeInfo;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.charisma.customfields.ui.master.PrototypeInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the step should open on the existing-bundle choice. It is false until onEnter sets
   * it, so building or rendering before onEnter treats the step as "new bundle" (existing radio
   * unchecked, "bs" disabled, no default bundle).
   */
  private boolean initiallyUseExisting;

  /**
   * Each constructor forwards to TemplateComponent; the ones without a template name use
   * "SelectBundleStep", and the ones without a controller or parent pass null for it.
   */
  public SelectBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBundleStep", templateParameters);
  }

  public SelectBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectBundleStep");
  }

  /**
   * Client click handlers keep the two children mutually exclusive: choosing "useNew" enables
   * "nbns" and disables "bs", and "useExisting" does the reverse. The children are looked up by
   * the names "nbns" and "bs" under which the tree-building code registers them.
   */
  protected void initEventHandlers() {
    addEventHandler(
      new TemplateEventHandler(getWidget("useNew").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((NewBundleNameSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("nbns")).setDisabled(false);
            ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("bs")).setDisabled(true);;
          }
        }
      )
    );
    addEventHandler(
      new TemplateEventHandler(getWidget("useExisting").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((NewBundleNameSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("nbns")).setDisabled(true);
            ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("bs")).setDisabled(false);;
          }
        }
      )
    );
    // Server-side submit event; the direction comes from the "__param__forward" event parameter.
    // The boolean result is ignored here, because submit reports validation failures itself by
    // adding an error-message command response.
    addEventHandler(
      new TemplateEventHandler(getEventPath("methodCall_submit")) {
        public void handle() {
          SelectBundleStep_HtmlTemplateComponent.this.submit(ControllerOperations.getEventParameter("__param__forward", Boolean.class));
        }
      }
    );
  }

  protected void createExecutor() {
    // submit and getDefaultBundle both take their store sessions and transaction lifecycle from
    // this executor.
    executor = new InheritTransactionExecutor();
  }

  /**
   * The call container receives a function that runs submit with the given direction and returns
   * its result.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(
      new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
        public Boolean invoke(Boolean forward) {
          return SelectBundleStep_HtmlTemplateComponent.this.submit(forward);
        }
      }
    );
    // Derived from the info object when the step is entered, so every later build and render in
    // this step uses the same starting choice.
    initiallyUseExisting = InfoUtil.initiallyUseExistingBundle(((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")));
  }

  /**
   * The element id is the "id" request parameter if present, otherwise the full labeled input name
   * of "selectBundle"; it is also registered as the refresh element before any output is appended.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBundle"));
    setRefreshElementId(id);
    // When the hidden rendering path handles this component, nothing else is appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builder__0(rootMap, builderContext);
  }

  /**
   * Builds the two children without emitting HTML, using the same parameters that builder__1
   * passes when rendering. An existing child with the same name is reused with fresh parameters,
   * so it keeps its own state across refreshes. The disabled flags are complementary: with
   * initiallyUseExisting true, "bs" gets enabled=true with the default bundle and "nbns" is
   * disabled; with false, the opposite.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> bsTemplateParameters0 = new StringHashMap<Object>();
    bsTemplateParameters0.put("fieldBundles", (Iterable<Entity>)((Map<String, Object>)builderContext.getCurrentTemplateComponent().getTemplateParameters()).get("bundles"));
    // Calls getDefaultBundle, which may open its own transaction to query the store.
    bsTemplateParameters0.put("bundle", ((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultBundle());
    bsTemplateParameters0.put("disabled", !((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent bsTemplateComponent0 = null;
    TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent11 != null) {
      String templateName39 = "bs";
      TemplateComponent oldTemplateComponent39 = builderContext.getOldChildTemplateComponent(templateName39);
      if (oldTemplateComponent39 != null) {
        oldTemplateComponent39.setTemplateParameters(bsTemplateParameters0);
        bsTemplateComponent0 = oldTemplateComponent39;
      }
      else {
        bsTemplateComponent0 = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent11, templateName39, bsTemplateParameters0);
      }
      currentTemplateComponent11.addChildTemplateComponent(bsTemplateComponent0.getTemplateName(), bsTemplateComponent0);
    }
    else {
      // With no current component the child is created standalone, with no parent and without
      // being added to any tree.
      bsTemplateComponent0 = new BundleSelector_HtmlTemplateComponent(bsTemplateParameters0);
    }
    TemplateComponent.buildComponentTree(bsTemplateComponent0, builderContext);
    Map<String, Object> nbnsTemplateParameters1 = new StringHashMap<Object>();
    // The new-name field starts with the bundle name that InfoUtil derives from the info object.
    nbnsTemplateParameters1.put("initialName", InfoUtil.getBundleName(((ProjectCustomFieldMasterInfo)((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))));
    nbnsTemplateParameters1.put("disabled", ((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent nbnsTemplateComponent1 = null;
    TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent12 != null) {
      String templateName40 = "nbns";
      TemplateComponent oldTemplateComponent40 = builderContext.getOldChildTemplateComponent(templateName40);
      if (oldTemplateComponent40 != null) {
        oldTemplateComponent40.setTemplateParameters(nbnsTemplateParameters1);
        nbnsTemplateComponent1 = oldTemplateComponent40;
      }
      else {
        nbnsTemplateComponent1 = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent12, templateName40, nbnsTemplateParameters1);
      }
      currentTemplateComponent12.addChildTemplateComponent(nbnsTemplateComponent1.getTemplateName(), nbnsTemplateComponent1);
    }
    else {
      nbnsTemplateComponent1 = new NewBundleNameSelector_HtmlTemplateComponent(nbnsTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(nbnsTemplateComponent1, builderContext);
  }

  /**
   * Returns false, after adding an error message, only when a forward move fails validation;
   * otherwise updates the bundle info in "info" and returns true. Moving backward skips every
   * check, so an empty name or an empty selection is still written into the info object.
   */
  public boolean submit(final boolean forward) {
    ITransactionExecutor submitExecutor = executor;
    TransientStoreSession session = submitExecutor.getThreadSession();
    boolean ownTransaction;
    // join the thread's session if it belongs to this executor, otherwise open a transaction of our own
    if (session != null && session == submitExecutor.getSession()) {
      ownTransaction = false;
    }
    else {
      session = submitExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        // The transaction is started only when this call opened it; a joined session is already
        // running.
        submitExecutor.start();
      }
      // Read before any change so the new input can be compared with the previously recorded
      // choice.
      BundleInfo oldBundleInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getBundleInfo();
      // The "useNew" radio's posted value picks the branch; when it is false, the existing-bundle
      // branch runs.
      if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("useNew")).getWidgetId(), Boolean.class)) {
        String newBundleName = ((NewBundleNameSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("nbns")).getSelectedName();
        if (forward) {
          if (StringUtils.isEmpty(newBundleName)) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "New bundle name sould not be empty."));
            return false;
          }
          // The uniqueness query runs unless the old info already plans to create a bundle with
          // exactly this name. Example: old info is new "Sizes" and the user resubmits "Sizes", so
          // no query runs; if the user types "Types", the step queries Bundle entities named
          // "Types" and rejects the name when any is found.
          if ((oldBundleInfo == null || !oldBundleInfo.willCreateNew() || !equalsNullSafe(oldBundleInfo.getName(), newBundleName)) && !QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newBundleName)))) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "New bundle name should be unique."));
            return false;
          }
        }
        // A pending new-bundle info is renamed in place, which keeps the same object. The cast
        // requires that any info reporting willCreateNew is a NewFieldBundleInfo. Any other case
        // replaces the info with a NewFieldBundleInfo built from the name and the "createBundle"
        // function parameter.
        if (oldBundleInfo != null && oldBundleInfo.willCreateNew()) {
          ((NewFieldBundleInfo)oldBundleInfo).setName(newBundleName);
        }
        else {
          ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).setBundleInfo(new NewFieldBundleInfo(newBundleName, (_FunctionTypes._return_P1_E0<Entity, String>)getTemplateParameters().get("createBundle")));
        }
      }
      else {
        // The selection is cast to the FieldBundle entity type before it is compared or stored.
        Entity selectedBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("bs")).getSelectedBundle(), "FieldBundle");
        if (EntityOperations.equals(selectedBundle, null) && forward) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select bundle for this field."));
          return false;
        }
        // The info is replaced only when there is none, when it planned a new bundle, or when it
        // points at a different bundle; resubmitting the same existing bundle keeps the current
        // info object.
        if (oldBundleInfo == null || oldBundleInfo.willCreateNew() || !EntityOperations.equals(oldBundleInfo.getBundle(), selectedBundle)) {
          ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).setBundleInfo(new ExistingFieldBundleInfo((Entity)selectedBundle));
        }
      }
      return true;
    }
    catch (Throwable ex) {
      if (ownTransaction) {
        submitExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      // The epilog closes only a session that this call opened in prolog.
      if (ownTransaction) {
        submitExecutor.epilog(session);
      }
    }
  }

  /**
   * Chooses the bundle that "bs" shows as preselected. It uses the same join-or-own transaction
   * pattern as submit, because it reads entities and runs a query during component building and
   * rendering.
   */
  private Entity getDefaultBundle() {
    ITransactionExecutor bundleExecutor = executor;
    TransientStoreSession session = bundleExecutor.getThreadSession();
    boolean ownTransaction;
    // join the thread's session if it belongs to this executor, otherwise open a transaction of our own
    if (session != null && session == bundleExecutor.getSession()) {
      ownTransaction = false;
    }
    else {
      session = bundleExecutor.prolog();
      ownTransaction = true;
    }
    try {
      if (ownTransaction) {
        bundleExecutor.start();
      }
      if (!initiallyUseExisting) {
        // In the new-bundle mode nothing is preselected.
        return null;
      }
      BundleInfo bundleInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getBundleInfo();
      // With no bundle info recorded yet, the fallback is the "bundle" link of the prototype's
      // "defaults" entity, used only when the prototype is an ExistingPrototypeInfo and that
      // entity is a BundleCustomFieldDefaults; otherwise null.
      if (bundleInfo == null) {
        if (initiallyUseExisting) {
          PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo();
          if (prototypeInfo instanceof ExistingPrototypeInfo) {
            Entity bundleCustomFieldDefaults = AssociationSemantics.getToOne(prototypeInfo.getPrototype(), "defaults");
            if (DnqUtils._instanceOf(bundleCustomFieldDefaults, "BundleCustomFieldDefaults")) {
              return AssociationSemantics.getToOne(DnqUtils.cast(bundleCustomFieldDefaults, "BundleCustomFieldDefaults"), "bundle");
            }
          }
        }
        return null;
      }
      // With a recorded info, the preselection is found by name: the first FieldBundle whose
      // "name" equals the info's name.
      return QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", bundleInfo.getName())));
    }
    catch (Throwable ex) {
      if (ownTransaction) {
        bundleExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (ownTransaction) {
        bundleExecutor.epilog(session);
      }
    }
  }

  /**
   * Outer panel div. Its id uses the same "id" parameter with the same fallback as renderTemplate,
   * is checked by checkId and is HTML-escaped; the "cn" attribute carries this component's ref
   * path for "selectBundle".
   */
  private void builder__0(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBundle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builder__1(rootMap, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Emits, in order, the existing-bundle radio block, the "bs" selector, the new-bundle radio
   * block and the "nbns" selector. Unlike doBuildComponentTree, it renders each child through
   * buildTemplateComponent and sets its ref name.
   */
  private void builder__1(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builder__2(rootMap, builderContext);
    Map<String, Object> bsTemplateParameters2 = new StringHashMap<Object>();
    bsTemplateParameters2.put("fieldBundles", (Iterable<Entity>)((Map<String, Object>)builderContext.getCurrentTemplateComponent().getTemplateParameters()).get("bundles"));
    bsTemplateParameters2.put("bundle", ((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultBundle());
    bsTemplateParameters2.put("disabled", !((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent bsTemplateComponent2 = null;
    TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent13 != null) {
      String templateName41 = "bs";
      TemplateComponent oldTemplateComponent41 = builderContext.getOldChildTemplateComponent(templateName41);
      // A fresh child is created only when no old child of that name exists; an old one is reused
      // with the new parameters.
      if (oldTemplateComponent41 == null) {
        bsTemplateComponent2 = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent13, templateName41, bsTemplateParameters2);
      }
      else {
        bsTemplateComponent2 = oldTemplateComponent41;
        bsTemplateComponent2.setTemplateParameters(bsTemplateParameters2);
      }
    }
    else {
      // With no current component, the child is built with its no-argument constructor and gets
      // its parameters afterwards; nothing is added as a parent link.
      bsTemplateComponent2 = new BundleSelector_HtmlTemplateComponent();
      bsTemplateComponent2.setTemplateParameters(bsTemplateParameters2);
    }
    bsTemplateComponent2.setRefName("bs");
    TemplateComponent bsaddParentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    if (bsaddParentTemplateComponent0 != null) {
      bsaddParentTemplateComponent0.addChildTemplateComponent(bsTemplateComponent2.getTemplateName(), bsTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(bsTemplateComponent2, builderContext);
    builderContext.appendIndent();
    builder__3(rootMap, builderContext);
    builderContext.appendIndent();
    // Emits an indented blank line between the new-bundle radio block and the name selector.
    builderContext.append("");
    builderContext.appendNewLine();
    Map<String, Object> nbnsTemplateParameters3 = new StringHashMap<Object>();
    nbnsTemplateParameters3.put("initialName", InfoUtil.getBundleName(((ProjectCustomFieldMasterInfo)((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))));
    // The name field is disabled whenever the step opens on the existing-bundle choice.
    nbnsTemplateParameters3.put("disabled", ((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent nbnsTemplateComponent3 = null;
    TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent14 != null) {
      String templateName42 = "nbns";
      TemplateComponent oldTemplateComponent42 = builderContext.getOldChildTemplateComponent(templateName42);
      if (oldTemplateComponent42 == null) {
        nbnsTemplateComponent3 = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent14, templateName42, nbnsTemplateParameters3);
      }
      else {
        nbnsTemplateComponent3 = oldTemplateComponent42;
        nbnsTemplateComponent3.setTemplateParameters(nbnsTemplateParameters3);
      }
    }
    else {
      nbnsTemplateComponent3 = new NewBundleNameSelector_HtmlTemplateComponent();
      nbnsTemplateComponent3.setTemplateParameters(nbnsTemplateParameters3);
    }
    nbnsTemplateComponent3.setRefName("nbns");
    TemplateComponent nbnsaddParentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    if (nbnsaddParentTemplateComponent0 != null) {
      nbnsaddParentTemplateComponent0.addChildTemplateComponent(nbnsTemplateComponent3.getTemplateName(), nbnsTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(nbnsTemplateComponent3, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Wrapper for the existing-bundle radio, its label and description.
   */
  private void builder__2(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builder__5(rootMap, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Wrapper for the new-bundle radio, its label and description.
   */
  private void builder__3(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builder__8(rootMap, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The label's "for" points at the "useExisting" input id, taken from the "id" parameter or the
   * input's full labeled name.
   */
  private void builder__4(final Map<String, Object> rootMap, TBuilderContext builderContext) {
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
    builderContext.append("\">");
    builderContext.append("Existing bundle");
    builderContext.append("</label>");
    builderContext.appendNewLine();
  }

  /**
   * Both radios use name="bundle", so the browser lets only one of them be checked at a time.
   */
  private void builder__5(final Map<String, Object> rootMap, TBuilderContext builderContext) {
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
    // Registers the input with initiallyUseExisting as its initial value together with the request
    // parameter under its full labeled name; "checked" is written when the registered value
    // converts to true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builder__4(rootMap, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.append("Select existing bundle and attach it to this field");
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Label for the "useNew" radio, built like the existing-bundle label.
   */
  private void builder__6(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useNewLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNewLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew")));
    builderContext.append("\">");
    builderContext.append("New bundle");
    builderContext.append("</label>");
    builderContext.appendNewLine();
  }

  /**
   * Writes the new-bundle label followed by its description text.
   */
  private void builder__7(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builder__6(rootMap, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.append("Create new bundle and attach it to this field");
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Radio for creating a new bundle; builder__3 calls it and then adds its label and description
   * through builder__7.
   */
  private void builder__8(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Its initial value is the negation of initiallyUseExisting, so on a first render exactly one
    // of the two radios is checked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(!((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builder__7(rootMap, builderContext);
  }

  /**
   * Equality that tolerates null: two nulls are equal, a null left side never equals a non-null
   * right side, and otherwise left.equals(right) decides.
   */
  private static boolean equalsNullSafe(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
