/*
 * Renders and handles one wizard step in which the user either attaches an existing user bundle to
 * a project custom field or names a new one, and records the choice in the shared "info" master
 * object. onEnter registers submit as the container's submit callback and computes the initial
 * choice. renderTemplate and doBuildComponentTree both read that choice to build two child
 * components: "bs" lists all UsersBundle entities, and "nbns" edits a new name. Radio click
 * handlers enable one child and disable the other. submit reads the checked radio and the matching
 * child, validates only when moving forward, and stores a new or existing bundle info on "info".
 * submit and getDefaultBundle run inside the inherited transaction when it matches the executor's
 * session, and otherwise open and close their own.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleSelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.common.NewBundleNameSelector_HtmlTemplateComponent;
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

public class SelectUserBundleStep_HtmlTemplateComponent extends TemplateComponent {
  private Entity userProjectField;
  /**
   * Set in onEnter from the master info. It decides which radio starts checked, which child starts
   * disabled, and whether getDefaultBundle looks anything up, so it needs to be set before
   * rendering or tree building reads it.
   */
  private boolean initiallyUseExisting;

  /**
   * Each constructor forwards to TemplateComponent and passes null for any controller or parent it
   * is not given. The constructors that take no template name use "SelectUserBundleStep".
   */
  public SelectUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectUserBundleStep", templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectUserBundleStep");
  }

  protected void initEventHandlers() {
    // Choosing "New" disables the bundle selector and enables the name field. The next handler
    // does the reverse. Both look the children up by name, so they rely on "bs" and "nbns" having
    // been registered by renderTemplate or doBuildComponentTree.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("useNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("bs")).setDisabled(true);
        ((NewBundleNameSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("nbns")).setDisabled(false);
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("bs")).setDisabled(false);
        ((NewBundleNameSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("nbns")).setDisabled(true);
      }
    }));
    // Runs submit for a "methodCall_submit" event, taking the direction from the boolean event
    // parameter "__param__forwarde". Its result is not used here, so rejected input only shows up
    // through the error message that submit queues.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        SelectUserBundleStep_HtmlTemplateComponent.this.submit(ControllerOperations.getEventParameter("__param__forwarde", Boolean.class).booleanValue());
      }
    });
  }

  /**
   * submit and getDefaultBundle use this executor. Their transaction bracket compares its thread
   * session with its own session to decide whether to join or open one.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Hands submit to the MasterCallContainer so the surrounding wizard can trigger this step's save
   * with a direction flag, the same path the "methodCall_submit" event takes.
   */
  protected void onEnter() {
    ((MasterCallContainer) this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forwarde) {
        return SelectUserBundleStep_HtmlTemplateComponent.this.submit(forwarde);
      }
    });
    // InfoUtil decides from the master info whether the step starts on "Existing". For example, a
    // true result checks the Existing radio, enables "bs" and disables "nbns".
    this.initiallyUseExisting = InfoUtil.initiallyUseExistingBundle((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info"));
  }

  /**
   * Writes the panel HTML and creates or reuses the two child components in document order: the
   * Existing radio and label, then "bs", then the New radio and label, then "nbns". The child
   * names and parameters must match doBuildComponentTree, because the click handlers and submit
   * look the children up by those names.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id comes from an "id" parameter and falls back to the full labeled input name. The
    // same id becomes the refresh target, so a partial refresh replaces this whole panel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBundle"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written and no
    // children are built in this pass.
    if(this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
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
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    // Both radios use the name "prototypePolicy", so the browser lets only one of them be checked.
    builderContext.append(HtmlStringUtil.html("prototypePolicy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The checked state comes from the registered input value. Its initial value is
    // initiallyUseExisting, and the posted value under this input's labeled name is passed too, so
    // a re-render after a post can keep the user's last choice.
    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initiallyUseExisting), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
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
    builderContext.append("\">Existing</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Select existing bundle and attach it to this field</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> _chTplComp_bs_params = new StringHashMap();
    // The selector is offered every UsersBundle entity. "bundle" preselects getDefaultBundle's
    // result, which is null when the step starts on New.
    _chTplComp_bs_params.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
    _chTplComp_bs_params.put("bundle", ((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultBundle());
    // The selector starts disabled exactly when the New radio starts checked. "nbns" below gets
    // the opposite flag, so at first only the child that matches the checked radio is enabled.
    _chTplComp_bs_params.put("disabled", !((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent _chTplComp_bs;
    if(currentTemplateComponent != null) {
      String _chTplComp_bs_prop_templateName = "bs";
      // Reusing the previous child instance with the same name keeps its state, such as the chosen
      // bundle, across re-renders. Only its parameters are replaced.
      _chTplComp_bs = builderContext.getOldChildTemplateComponent(_chTplComp_bs_prop_templateName);
      if(_chTplComp_bs == null) {
        _chTplComp_bs = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, _chTplComp_bs_prop_templateName, _chTplComp_bs_params);
      } else {
        _chTplComp_bs.setTemplateParameters(_chTplComp_bs_params);
      }
    } else {
      // With no current component, the child is created on its own with its parameters set and is
      // not added to any parent.
      _chTplComp_bs = new BundleSelector_HtmlTemplateComponent();
      _chTplComp_bs.setTemplateParameters(_chTplComp_bs_params);
    }
    _chTplComp_bs.setRefName("bs");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(_chTplComp_bs.getTemplateName(), _chTplComp_bs);
    }
    TemplateComponent.buildTemplateComponent(_chTplComp_bs, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("prototypePolicy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The initial value here is the negation of initiallyUseExisting, so on first render exactly
    // one of the two radios carries checked="checked".
    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(!((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initiallyUseExisting), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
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
    builderContext.append("\">New bundle</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Create new bundle and attach it to this field.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> _chTplComp_nbns_params = new StringHashMap();
    // The name field starts with whatever name InfoUtil derives from the master info, so returning
    // to this step shows the name entered or recorded earlier.
    _chTplComp_nbns_params.put("initialName", InfoUtil.getBundleName((ProjectCustomFieldMasterInfo) ((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
    _chTplComp_nbns_params.put("disabled", ((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent _chTplComp_nbns;
    if(currentTemplateComponent2 != null) {
      String _chTplComp_nbns_prop_templateName = "nbns";
      _chTplComp_nbns = builderContext.getOldChildTemplateComponent(_chTplComp_nbns_prop_templateName);
      if(_chTplComp_nbns == null) {
        _chTplComp_nbns = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent2, _chTplComp_nbns_prop_templateName, _chTplComp_nbns_params);
      } else {
        _chTplComp_nbns.setTemplateParameters(_chTplComp_nbns_params);
      }
    } else {
      _chTplComp_nbns = new NewBundleNameSelector_HtmlTemplateComponent();
      _chTplComp_nbns.setTemplateParameters(_chTplComp_nbns_params);
    }
    _chTplComp_nbns.setRefName("nbns");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(_chTplComp_nbns.getTemplateName(), _chTplComp_nbns);
    }
    TemplateComponent.buildTemplateComponent(_chTplComp_nbns, builderContext);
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
   * Builds the same two children as renderTemplate, with the same names and parameters, but writes
   * no HTML. Each child is reused when an old one exists, refreshed with new parameters and
   * attached to the current component, so later lookups by "bs" and "nbns" find it.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> _chTplComp_bs_params = new StringHashMap();
    _chTplComp_bs_params.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
    _chTplComp_bs_params.put("bundle", ((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultBundle());
    _chTplComp_bs_params.put("disabled", !((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent _chTplComp_bs;
    if(currentTemplateComponent != null) {
      String _chTplComp_bs_prop_templateName = "bs";
      _chTplComp_bs = builderContext.getOldChildTemplateComponent(_chTplComp_bs_prop_templateName);
      if(_chTplComp_bs != null) {
        _chTplComp_bs.setTemplateParameters(_chTplComp_bs_params);
      } else {
        _chTplComp_bs = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, _chTplComp_bs_prop_templateName, _chTplComp_bs_params);
      }
      currentTemplateComponent.addChildTemplateComponent(_chTplComp_bs.getTemplateName(), _chTplComp_bs);
    } else {
      // Without a current component the child is constructed from its parameters only and stays
      // detached.
      _chTplComp_bs = new BundleSelector_HtmlTemplateComponent(_chTplComp_bs_params);
    }
    TemplateComponent.buildComponentTree(_chTplComp_bs, builderContext);
    Map<String, Object> _chTplComp_nbns_params = new StringHashMap();
    _chTplComp_nbns_params.put("initialName", InfoUtil.getBundleName((ProjectCustomFieldMasterInfo) ((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
    _chTplComp_nbns_params.put("disabled", ((SelectUserBundleStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initiallyUseExisting);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent _chTplComp_nbns;
    if(currentTemplateComponent1 != null) {
      String _chTplComp_nbns_prop_templateName = "nbns";
      _chTplComp_nbns = builderContext.getOldChildTemplateComponent(_chTplComp_nbns_prop_templateName);
      if(_chTplComp_nbns != null) {
        _chTplComp_nbns.setTemplateParameters(_chTplComp_nbns_params);
      } else {
        _chTplComp_nbns = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent1, _chTplComp_nbns_prop_templateName, _chTplComp_nbns_params);
      }
      currentTemplateComponent1.addChildTemplateComponent(_chTplComp_nbns.getTemplateName(), _chTplComp_nbns);
    } else {
      _chTplComp_nbns = new NewBundleNameSelector_HtmlTemplateComponent(_chTplComp_nbns_params);
    }
    TemplateComponent.buildComponentTree(_chTplComp_nbns, builderContext);
  }

  /**
   * Saves the step's choice into the master info and returns true. It returns false after queuing
   * an error message when moving forward with invalid input. When forwarde is false, no check
   * runs, so going back keeps even an empty name or no selection. The work runs in the current
   * transaction if it is the executor's session, and otherwise between prolog and epilog.
   */
  public boolean submit(boolean forwarde) {
    final boolean useExec;
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    // reuse the current transaction when it belongs to this executor's session, otherwise open a new one
    if(tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if(useExec) {
        exec.start();
      }
      BundleInfo oldBundleInfo = ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).getBundleInfo();
      // Reads the submitted Boolean for the New radio to pick the branch. When it is false, the
      // selection comes from "bs" instead.
      if(ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("useNew")).getWidgetId(), Boolean.class).booleanValue()) {
        String newBundleName = ((NewBundleNameSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nbns")).getSelectedName();
        if(forwarde) {
          if(StringUtils.isEmpty(newBundleName)) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "New bundle name should not be empty."));
            return false;
          }
          // The name lookup runs against entities of type Bundle. It is skipped only when the info
          // already plans to create a new bundle with this same name. For example, if "Devs" was
          // recorded earlier and is resubmitted, there is no lookup; if "Devs2" is submitted,
          // there is one.
          if((oldBundleInfo == null || !oldBundleInfo.willCreateNew() || !isEqual(oldBundleInfo.getName(), newBundleName)) && !QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newBundleName)))) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "New bundle name should be unique."));
            return false;
          }
        }
        // An info that already plans to create a new bundle is renamed in place. Anything else,
        // including null or an existing-bundle info, is replaced by a new NewUserBundleInfo.
        if(oldBundleInfo != null && oldBundleInfo.willCreateNew()) {
          ((NewUserBundleInfo) oldBundleInfo).setName(newBundleName);
        } else {
          ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).setBundleInfo(new NewUserBundleInfo(newBundleName));
        }
      } else {
        // The bundle chosen in "bs" is cast to UsersBundle. A missing choice is rejected only when
        // moving forward, so going back can store an existing-bundle info with no bundle.
        Entity selectedBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bs")).getSelectedBundle(), "UsersBundle");
        if(EntityOperations.equals(selectedBundle, null) && forwarde) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select bundle."));
          return false;
        }
        // The info gets a new ExistingUserBundleInfo only when there was none, when it was
        // planning a new bundle, or when it points at a different bundle. Otherwise the current
        // object is kept.
        if(oldBundleInfo == null || oldBundleInfo.willCreateNew() || !EntityOperations.equals(oldBundleInfo.getBundle(), selectedBundle)) {
          ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).setBundleInfo(new ExistingUserBundleInfo(selectedBundle));
        }
      }
      return true;
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a transaction opened here, so a joined outer transaction is never
      // closed by this method.
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Picks the bundle that "bs" preselects, using the same transaction bracket as submit. If the
   * step starts on New, it returns null. If no bundle info is recorded yet, it uses the "bundle"
   * of the prototype's defaults, and only when the prototype is an ExistingPrototypeInfo whose
   * defaults are UserCustomFieldDefaults. Otherwise it returns the first UsersBundle whose name
   * equals the recorded info's name.
   */
  private Entity getDefaultBundle() {
    final boolean useExec;
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    if(tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if(useExec) {
        exec.start();
      }
      if(!this.initiallyUseExisting) {
        return null;
      }
      BundleInfo bundleInfo = ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).getBundleInfo();
      if(bundleInfo == null) {
        if(this.initiallyUseExisting) {
          PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info")).getPrototypeInfo();
          if(prototypeInfo instanceof ExistingPrototypeInfo) {
            Entity defaults = AssociationSemantics.getToOne(prototypeInfo.getPrototype(), "defaults");
            if(DnqUtils._instanceOf(defaults, "UserCustomFieldDefaults")) {
              return AssociationSemantics.getToOne(DnqUtils.cast(defaults, "UserCustomFieldDefaults"), "bundle");
            }
          }
        }
        return null;
      }
      // The recorded info is matched by name rather than by entity. This also covers an info that
      // plans a new bundle, which matches only if a UsersBundle with that name already exists.
      return QueryOperations.getFirst(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", bundleInfo.getName())));
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-tolerant equality: isEqual(null, null) is true, isEqual(null, "x") is false, and
   * otherwise a.equals(b) decides. submit uses it to compare the recorded name with the newly
   * entered one.
   */
  private static boolean isEqual(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
