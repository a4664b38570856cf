/*
 * Renders one wizard step for a group custom field: a panel holding a "cbes" child, which sets
 * whether the field may be empty and its empty-value text, and a "dgfvs" child, which picks
 * default groups. Results are written into the DefaultsInfo of the ProjectCustomFieldMasterInfo
 * passed as the "info" parameter. renderTemplate and doBuildComponentTree build the same two
 * children under the same keys, and submit later looks them up by those keys, so a build must run
 * before submit. onEnter hands submit to the "callContainer" parameter, and the
 * "methodCall_submit" event also calls it. getInitialDefaultValues seeds the value selector from
 * defaults saved on an earlier submit.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CanBeEmptySelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectEmptyGroupFieldStep_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent; the ones taking no controller pass null for
   * it, and the ones taking no template name use "SelectEmptyGroupFieldStep".
   */
  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectEmptyGroupFieldStep", templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectEmptyGroupFieldStep");
  }

  @Override
  protected void initEventHandlers() {
    // The request must carry "__param__forward"; it is unboxed straight to a primitive before
    // being passed to submit.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        SelectEmptyGroupFieldStep_HtmlTemplateComponent.this.submit(ControllerOperations.getEventParameter("__param__forward", Boolean.class).booleanValue());
      }
    });
  }

  @Override
  protected void createExecutor() {
    // submit and getInitialDefaultValues compare this executor's session with the thread session
    // to decide whether they must open a transaction themselves.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Defaulting to false keeps the "isInsideMaster" value handed to the cbes child non-null.
    if (getTemplateParameters().get("isInsideMaster") == null) {
      getTemplateParameters().put("isInsideMaster", false);
    }
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit((new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      @Override
      public Boolean invoke(Boolean forward) {
        // The call container gets submit's result as is, so false means a validation message has
        // already been queued for the page.
        return SelectEmptyGroupFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins; otherwise the full labeled input name for "segfs" is used, and the
    // same id becomes the element to refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("segfs"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already written the output, so nothing below runs.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The outer div carries the ref path as its cn attribute and the HTML-escaped id checked
    // against the builder.
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("segfs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" ");
    builderContext.append("id=\"");
    builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("segfs")))));
    builderContext.append("\"");
    builderContext.append(" ");
    builderContext.append("class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" ");
    builderContext.append("class=\"jt-panel-content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is undone by a matching decreaseIndent after the children are
    // built.
    builderContext.increaseIndent();
    {
      // The cbes child receives the same "info" object and the isInsideMaster flag set in onEnter.
      Map<String, Object> cbesParameters = new StringHashMap();
      cbesParameters.put("info", ((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      cbesParameters.put("isInsideMaster", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isInsideMaster"));
      TemplateComponent currentForCbes = builderContext.getCurrentTemplateComponent();
      TemplateComponent cbesComponent;
      if (currentForCbes != null) {
        String childTemplateName = "cbes";
        // A child from the previous build is reused and only its parameters are replaced; a new
        // one is created under this parent only when none exists.
        cbesComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (cbesComponent == null) {
          cbesComponent = new CanBeEmptySelector_HtmlTemplateComponent(currentForCbes, childTemplateName, cbesParameters);
        } else {
          cbesComponent.setTemplateParameters(cbesParameters);
        }
      } else {
        // With no current component the child is built detached and is not registered as a child,
        // so submit could not find it.
        cbesComponent = new CanBeEmptySelector_HtmlTemplateComponent();
        cbesComponent.setTemplateParameters(cbesParameters);
      }
      // submit finds this child through the key "cbes", so the ref name and child name must stay
      // in step.
      cbesComponent.setRefName("cbes");
      TemplateComponent currentForCbesAdd = builderContext.getCurrentTemplateComponent();
      if (currentForCbesAdd != null) {
        currentForCbesAdd.addChildTemplateComponent(cbesComponent.getTemplateName(), cbesComponent);
      }
      // The child renders into the same builder, inside the panel-content div.
      TemplateComponent.buildTemplateComponent(cbesComponent, builderContext);
    }
    {
      Map<String, Object> dgfvsParameters = new StringHashMap();
      // getInitialDefaultValues may open its own transaction if none is active on this thread.
      dgfvsParameters.put("initialValues", ((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
      // The multivalue flag comes from the field type of "info", letting the selector allow one
      // group or several.
      dgfvsParameters.put("multivalue", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).isMultiValue());
      TemplateComponent currentForDgfvs = builderContext.getCurrentTemplateComponent();
      TemplateComponent dgfvsComponent;
      if (currentForDgfvs != null) {
        String childTemplateName = "dgfvs";
        dgfvsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (dgfvsComponent == null) {
          dgfvsComponent = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(currentForDgfvs, childTemplateName, dgfvsParameters);
        } else {
          dgfvsComponent.setTemplateParameters(dgfvsParameters);
        }
      } else {
        dgfvsComponent = new DefaultGroupFieldValueSelector_HtmlTemplateComponent();
        dgfvsComponent.setTemplateParameters(dgfvsParameters);
      }
      dgfvsComponent.setRefName("dgfvs");
      TemplateComponent currentForDgfvsAdd = builderContext.getCurrentTemplateComponent();
      if (currentForDgfvsAdd != null) {
        currentForDgfvsAdd.addChildTemplateComponent(dgfvsComponent.getTemplateName(), dgfvsComponent);
      }
      TemplateComponent.buildTemplateComponent(dgfvsComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div");
    builderContext.append(">");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate without writing any markup, registering them
   * under "cbes" and "dgfvs" so submit can find them after a tree rebuild.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> cbesParameters = new StringHashMap();
      cbesParameters.put("info", ((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      cbesParameters.put("isInsideMaster", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isInsideMaster"));
      TemplateComponent currentForCbes = builderContext.getCurrentTemplateComponent();
      TemplateComponent cbesComponent;
      if (currentForCbes != null) {
        String childTemplateName = "cbes";
        cbesComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (cbesComponent != null) {
          cbesComponent.setTemplateParameters(cbesParameters);
        } else {
          cbesComponent = new CanBeEmptySelector_HtmlTemplateComponent(currentForCbes, childTemplateName, cbesParameters);
        }
        currentForCbes.addChildTemplateComponent(cbesComponent.getTemplateName(), cbesComponent);
      } else {
        // Detached case: the child is built from its parameters only and is not attached to any
        // parent.
        cbesComponent = new CanBeEmptySelector_HtmlTemplateComponent(cbesParameters);
      }
      TemplateComponent.buildComponentTree(cbesComponent, builderContext);
    }
    {
      Map<String, Object> dgfvsParameters = new StringHashMap();
      dgfvsParameters.put("initialValues", ((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
      dgfvsParameters.put("multivalue", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).isMultiValue());
      TemplateComponent currentForDgfvs = builderContext.getCurrentTemplateComponent();
      TemplateComponent dgfvsComponent;
      if (currentForDgfvs != null) {
        String childTemplateName = "dgfvs";
        dgfvsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (dgfvsComponent != null) {
          dgfvsComponent.setTemplateParameters(dgfvsParameters);
        } else {
          dgfvsComponent = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(currentForDgfvs, childTemplateName, dgfvsParameters);
        }
        currentForDgfvs.addChildTemplateComponent(dgfvsComponent.getTemplateName(), dgfvsComponent);
      } else {
        dgfvsComponent = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(dgfvsParameters);
      }
      TemplateComponent.buildComponentTree(dgfvsComponent, builderContext);
    }
  }

  /**
   * Returns true once the selections are stored in DefaultsInfo, or false after queuing an error
   * message when forward validation fails.
   */
  public boolean submit(final boolean forward) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;

    // If the thread already runs inside this executor's session, the work joins it; otherwise
    // prolog opens a session that the finally block closes.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }

      // Reads the groups currently selected in the dgfvs child built during rendering.
      Iterable<Entity> defaults = ((DefaultGroupFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("dgfvs")).getSelectedValues();
      // The empty-value text is read from the nte widget nested in the cbes child, using the
      // widget whose id comes from the "nullValueText" parameter.
      String emptyFieldText = ControllerOperations.<String>getLabeledInputValue(((NullTextEditor_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((CanBeEmptySelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbes")).get("nte")).getWidget(ParameterUtil.getParameterString("nullValueText")).getWidgetId(), String.class);
      boolean canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.get$CanBeEmpty((CanBeEmptySelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbes"));
      // Validation runs only when moving forward; going back stores whatever is entered without
      // checks.
      if (forward) {

        // Example: when empty is not allowed and no groups are selected, the error is shown and
        // false is returned with nothing stored.
        if (!(canBeEmpty) && QueryOperations.isEmpty(defaults)) {
          Widget.addCommandResponseSafe(SelectEmptyGroupFieldStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, "You should select default values"));
          return false;
        }

        // Trimming first means null, "" and "   " are all rejected.
        if (emptyFieldText == null || StringUtils.isEmpty(StringUtils.trim(emptyFieldText))) {
          Widget.addCommandResponseSafe(SelectEmptyGroupFieldStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, "This field should have not empty empty field text"));
          return false;
        }
      }
      // The first submit creates a GroupFieldDfaultsInfo and attaches it to "info"; later submits
      // update it in place, which requires the stored object to be a GroupFieldDfaultsInfo for the
      // cast.
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo == null) {
        defaultsInfo = new GroupFieldDfaultsInfo(emptyFieldText, canBeEmpty);
        ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).setDefaultsInfo(defaultsInfo);
      } else {
        defaultsInfo.setEmptyFieldText(emptyFieldText);
        ((GroupFieldDfaultsInfo)(defaultsInfo)).setCanBeEmpty(canBeEmpty);
      }
      // The selected groups are stored in both branches, replacing any earlier defaults.
      defaultsInfo.setDefaultValues(defaults);


      return true;
    } catch (Throwable ex) {
      // Inside a transaction this call opened, the executor handles the failure and
      // DoNothingException ends the request; otherwise the error propagates, wrapped only if
      // checked.
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
    finally {
      if (useTxExecutor) {
        // Only the session opened by this call is closed; a joined session is left to its owner.
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Returns the defaults saved by an earlier submit, or an empty UserGroup-typed iterable when
   * none are saved yet, for example on the first visit to the step.
   */
  public Iterable<Entity> getInitialDefaultValues() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;

    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }

      final DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo == null) {
        return new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
      }
      return defaultsInfo.getDefaultValues();
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
    finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
