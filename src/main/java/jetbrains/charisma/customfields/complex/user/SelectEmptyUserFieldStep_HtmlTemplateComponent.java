/*
 * A wizard-style step component that renders a panel with two child components: "cbes", which says
 * whether a user custom field may be empty and what text to show for the empty value, and "dufvs",
 * which selects the field's default users. On entering, the step hands its own submit method to
 * the "callContainer" parameter, so the container can run the step's validation and saving. submit
 * reads both children, checks that the input is consistent, and writes the result into the
 * DefaultsInfo of the "info" parameter. getInitialDefaultValues reads that DefaultsInfo back to
 * seed the "dufvs" child on each render. Both methods join the executor's transaction when the
 * thread is already in it; otherwise they open and close their own.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CanBeEmptySelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;

public class SelectEmptyUserFieldStep_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {

  /**
   * These constructors pass null for whichever of the action controller or the parent component
   * they are not given.
   */
  public SelectEmptyUserFieldStep_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Without a parent, the component uses its own template name, "SelectEmptyUserFieldStep", as its
   * ref name.
   */
  public SelectEmptyUserFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectEmptyUserFieldStep", templateParameters);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectEmptyUserFieldStep");
  }

  @Override
  protected void initEventHandlers() {
    // Binds the "methodCall_submit" event to submit, passing the "__param__forward" request
    // parameter. The (boolean) cast unboxes that parameter, so a missing value throws
    // NullPointerException. The boolean that submit returns is discarded here.
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(SelectEmptyUserFieldStep_HtmlTemplateComponent.this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        SelectEmptyUserFieldStep_HtmlTemplateComponent.this.submit((boolean) webr.framework.controller.ControllerOperations.getEventParameter("__param__forward", Boolean.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // submit and getInitialDefaultValues both read this executor to decide whether to open a
    // transaction, so it must exist before either of them runs.
    this.executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Stores an explicit false when the caller gave no value, so the "cbes" child always receives
    // a Boolean rather than null.
    if (getTemplateParameters().get("isInsideMaster") == null) {
      getTemplateParameters().put("isInsideMaster", false);
    }

    ((jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      @Override
      public Boolean invoke(Boolean forward) {
        return SelectEmptyUserFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });

  }

  @Override
  protected void renderTemplate(Map<String, Object> arguments, webr.framework.textBuilder.TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is the full labeled input name of "seufs".
    // It also becomes the refresh element id, so a partial refresh replaces this outer div.
    String id = jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("seufs"));
    this.setRefreshElementId(id);
    // When tryRenderHidden has already produced the output, the panel markup and children are
    // skipped.
    if (this.tryRenderHidden(arguments, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("seufs"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("seufs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
        {
          // A child left from the previous render is reused with fresh parameters, so its widget
          // state survives a refresh; a new one is created only on the first render.
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
          Map<String, Object> parameters = new StringHashMap();
          parameters.put("info", (jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
          parameters.put("isInsideMaster", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isInsideMaster"));
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent tc = builderContext.getCurrentTemplateComponent();
          if (tc != null) {

            String childComponentName = "cbes";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(tc, childComponentName, parameters);
            } else {
              childTemplateComponent.setTemplateParameters(parameters);
            }  
          } else {
            // With no current component there is no parent to attach to, so the child is built on
            // its own and only named.
            childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(parameters);
          }
          childTemplateComponent.setRefName("cbes");
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();

          if (parentTemplateComponent != null) {
            // Registering the child with its parent keeps it in the component tree, where submit
            // later looks up "cbes" and "dufvs".
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);    
          }  
        
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
          Map<String, Object> parameters = new StringHashMap();
          // The "info" bundle is cast to UsersBundle, and its persistent class lists the
          // selectable users. getInitialDefaultValues runs inside this render and may open its own
          // transaction. "multivalue" follows the field type, which is false for
          // SingleUserFieldType.
          parameters.put("users", ((UsersBundleImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.teamsys.dnq.runtime.util.DnqUtils.cast(((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle"), "UsersBundle")).getUsers(jetbrains.teamsys.dnq.runtime.util.DnqUtils.cast(((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle")));
          parameters.put("initialValues", ((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
          parameters.put("multivalue", jetbrains.charisma.customfields.ui.master.InfoUtil.getFieldType(((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).isMultiValue());
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent tc = builderContext.getCurrentTemplateComponent();
          if (tc != null) {

            String childComponentName = "dufvs";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(tc, childComponentName, parameters);
            } else {
              childTemplateComponent.setTemplateParameters(parameters);
            }  
          } else {
            childTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(parameters);
          }
          childTemplateComponent.setRefName("dufvs");
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();

          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);    
          }  
        
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
    // Indentation is reduced once per div, in the reverse order it was increased, so the closing
    // tags line up with their opening tags.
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
  protected void doBuildComponentTree(Map<String, Object> arguments, webr.framework.textBuilder.TBuilderContext builderContext) {
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent tc = builderContext.getCurrentTemplateComponent();
          Map<String, Object> parameters = new StringHashMap();
          parameters.put("info", (jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
          parameters.put("isInsideMaster", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isInsideMaster"));
          if (tc != null) {

            String childComponentName = "cbes";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(parameters);
            } else {
              childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(tc, childComponentName, parameters);
            }  
            tc.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);    
          } else {
            // With no parent the child is neither reused nor registered.
            childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(parameters);
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent tc = builderContext.getCurrentTemplateComponent();
          Map<String, Object> parameters = new StringHashMap();
          parameters.put("users", ((UsersBundleImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(jetbrains.teamsys.dnq.runtime.util.DnqUtils.cast(((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle"), "UsersBundle")).getUsers(jetbrains.teamsys.dnq.runtime.util.DnqUtils.cast(((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle")));
          parameters.put("initialValues", ((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
          parameters.put("multivalue", jetbrains.charisma.customfields.ui.master.InfoUtil.getFieldType(((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)((SelectEmptyUserFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).isMultiValue());
          if (tc != null) {

            String childComponentName = "dufvs";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(parameters);
            } else {
              childTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(tc, childComponentName, parameters);
            }  
            tc.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);    
          } else {
            childTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(parameters);
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

  }

  /**
   * Returns true only after defaults are stored in the "info" DefaultsInfo. On a validation
   * failure it queues an error message and returns false.
   */
  public boolean submit(boolean forward) {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor executor = this.executor;
    jetbrains.exodus.database.TransientStoreSession transactionSession = executor.getThreadSession();
    boolean useExecutor;
    // If the thread's session is the executor's own, the call joins that transaction. Otherwise
    // prolog opens a session, and the finally block must close it with epilog.
    if (transactionSession != null && transactionSession == executor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = executor.prolog();
      useExecutor = true;
    }

    try {
      try {
        if (useExecutor) {
          executor.start();
        }
        // Both children must already be in the tree. The empty-value text is the labeled input
        // value of the widget under "cbes" → "nte", where the widget is looked up by the request's
        // "nullValueText" parameter.
        Iterable<Entity> fields = ((DefaultUserFieldValueSelector_HtmlTemplateComponent)jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildrenTemplateComponents(this).get("dufvs")).getSelectedValues();
        String emptyFieldText = (String)webr.framework.controller.ControllerOperations.getLabeledInputValue(((jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent)jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildrenTemplateComponents((CanBeEmptySelector_HtmlTemplateComponent)jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildrenTemplateComponents(this).get("cbes")).get("nte")).getWidget((String)jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("nullValueText")).getWidgetId(), String.class);
        boolean canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.get$CanBeEmpty((CanBeEmptySelector_HtmlTemplateComponent)jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildrenTemplateComponents(this).get("cbes"));
        // The step proceeds when the field may be empty or at least one user is selected. Example:
        // canBeEmpty false with no users selected goes to the error branch; canBeEmpty true with
        // no users continues.
        if (canBeEmpty || !jetbrains.teamsys.dnq.runtime.queries.QueryOperations.isEmpty(fields)) {
          // The text is trimmed before the check, so null, "" and "   " are all rejected.
          if (emptyFieldText == null || org.apache.commons.lang.StringUtils.isEmpty(org.apache.commons.lang.StringUtils.trim(emptyFieldText))) {
            jetbrains.mps.webr.runtime.templateComponent.Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.BaseHtmlTemplate.showErrorMessage(this, "This field should have not emty field text"));
            return false;
          }
          DefaultsInfo defaultsInfo = ((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
          // A missing DefaultsInfo is created as a UserFieldDefaultsInfo and attached to "info".
          // An existing one is updated in place and must be a UserFieldDefaultsInfo, or the cast
          // throws ClassCastException.
          if (defaultsInfo == null) {
            defaultsInfo = new jetbrains.charisma.customfields.complex.user.UserFieldDefaultsInfo(emptyFieldText, canBeEmpty);
            ((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).setDefaultsInfo(defaultsInfo);
          } else {
            defaultsInfo.setEmptyFieldText(emptyFieldText);
            jetbrains.charisma.customfields.complex.user.UserFieldDefaultsInfo userDefaultsInfo = (jetbrains.charisma.customfields.complex.user.UserFieldDefaultsInfo)defaultsInfo;
            userDefaultsInfo.setCanBeEmty(canBeEmpty);
          }
          // Runs on both branches, so the selected users replace any earlier defaults.
          defaultsInfo.setDefaultValues(fields);
          return true;
        } else {
          jetbrains.mps.webr.runtime.templateComponent.Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.BaseHtmlTemplate.showErrorMessage(this, "You should select default values for not empty custom field."));
          return false;
        }
      } catch (Throwable ex) {
        // When this call opened the transaction, the executor handles the error and
        // DoNothingException ends the request. When it joined an outer transaction, the error
        // propagates, and checked exceptions are wrapped in RuntimeException.
        if (useExecutor) {
          executor.handleException(ex);
          throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      }
    } finally {
      // epilog runs only for a session this call opened with prolog, so a joined outer transaction
      // is left open.
      if (useExecutor) {
        executor.epilog(transactionSession);
      }
    }
  }

  /**
   * Uses the same transaction joining as submit. When "info" has no DefaultsInfo yet, it returns
   * an empty iterable typed as "User", so the selector starts with nothing selected.
   */
  public Iterable<Entity> getInitialDefaultValues() {
    final jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor executor = this.executor;
    jetbrains.exodus.database.TransientStoreSession transactionSession = executor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == executor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = executor.prolog();
      useExecutor = true;
    }

    try {
      try {
        if (useExecutor) {
          executor.start();
        }
        DefaultsInfo defaultsInfo = ((jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
        if (defaultsInfo == null) {
          return new jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator("User", jetbrains.exodus.database.impl.iterate.EntityIterableBase.EMPTY);
        } else {
          // A non-null DefaultsInfo must be a UserFieldDefaultsInfo; submit only ever creates that
          // type.
          jetbrains.charisma.customfields.complex.user.UserFieldDefaultsInfo userDefaultsInfo = (jetbrains.charisma.customfields.complex.user.UserFieldDefaultsInfo)defaultsInfo;
          return userDefaultsInfo.getDefaultValues();
        }
      } catch (Throwable ex) {
        if (useExecutor) {
          executor.handleException(ex);
          throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      }
    } finally {
      if (useExecutor) {
        executor.epilog(transactionSession);
      }
    }
  }

  private jetbrains.exodus.database.Entity project;
}
