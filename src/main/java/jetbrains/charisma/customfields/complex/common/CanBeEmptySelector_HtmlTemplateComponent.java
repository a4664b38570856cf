/*
 * Renders a "Can be empty" checkbox for a project custom field, followed by a nested
 * NullTextEditor child that edits the empty-field text. Before each render, the before-render
 * handler resets canBeEmpty from the DefaultsInfo in the "info" template parameter. The rendered
 * checkbox is bound to that field, so a posted value is written back through a value populator.
 * The checkbox is disabled when shouldDisableCombobox's store query says so. All three
 * store-reading methods open a transaction through the executor only when the thread's current
 * session is not already the executor's own, and they close it in finally.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class CanBeEmptySelector_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Checkbox state: reset from defaults before each render, written back by the input populator,
   * and read or set from outside through the static accessors.
   */
  private boolean canBeEmpty;

  public CanBeEmptySelector_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component uses "CanBeEmptySelector", with neither an
   * action controller nor a parent.
   */
  public CanBeEmptySelector_HtmlTemplateComponent(java.util.Map<String, Object> templateParameters) {
    super(null, null, "CanBeEmptySelector", templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent() {
    super(null, null, "CanBeEmptySelector");
  }

  protected void initEventHandlers() {
    // Runs before each render, so whatever canBeEmpty held is overwritten with the field default.
    // For example, with no DefaultsInfo the box starts checked, because getInitialCanBeEmptyValue
    // returns true.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<webr.framework.textBuilder.TBuilderContext>() {
      public void invoke(final webr.framework.textBuilder.TBuilderContext builderContext) {
        CanBeEmptySelector_HtmlTemplateComponent.this.canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.this.getInitialCanBeEmptyValue();
      }
    };
  }

  protected void createExecutor() {
    // Supplies the executor that shouldDisableCombobox and both getInitial methods use to open,
    // reuse and close transactions.
    this.executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  /**
   * Fluent setter: writes through the null-safe set$CanBeEmpty and returns this so calls can be
   * chained.
   */
  public CanBeEmptySelector_HtmlTemplateComponent append$CanBeEmpty(boolean newValue) {
    set$CanBeEmpty(this, newValue);
    return this;
  }

  protected void onEnter() {
    // Defaults isInsideMaster to false when absent. shouldDisableCombobox casts and unboxes it as
    // a Boolean, which would throw a NullPointerException on null.
    if (getTemplateParameters().get("isInsideMaster") == null) {
      getTemplateParameters().put("isInsideMaster", false);
    }
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(final java.util.Map<String, Object> rootMap, final webr.framework.textBuilder.TBuilderContext builderContext) {
    // The outer div's id is the explicit "id" parameter if given, otherwise the labeled input name
    // for "cbes". The same value is registered as the element to refresh.
    final String id = ((jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cbes"))));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled output, nothing more is written for this
    // component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cbes"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cbes")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("canBeEmptyLabel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmptyLabel")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Built from the "id" parameter or the "canBeEmpty" labeled input name, the same name the
    // checkbox's own id is derived from below.
    builderContext.append(((jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty")))));
    builderContext.append("\">Can be empty</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The field name is derived from the "canBeEmpty" labeled input name and HTML-escaped like the
    // other attribute values.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"))))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("canBeEmpty"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty")))));
    builderContext.append("\"");
    // Disabling depends on a store query that may open its own transaction; see
    // shouldDisableCombobox.
    if (((CanBeEmptySelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).shouldDisableCombobox()) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue records a BoundValue that pairs the current canBeEmpty with a populator,
    // and InputUtil.toBoolean of its result decides whether checked is written. The populator
    // later reads the parameter as a boolean and assigns it to canBeEmpty on whichever component
    // is current at that time.
    if (jetbrains.mps.webr.runtime.templateComponent.InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(jetbrains.mps.webr.runtime.templateComponent.BoundValue.create(((CanBeEmptySelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canBeEmpty, new jetbrains.mps.webr.runtime.templateComponent.ValuePopulator() {
      public void populate(jetbrains.mps.webr.runtime.templateComponent.BoundValue bv, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider tcmp) {
        @SuppressWarnings("unchecked")
        jetbrains.mps.webr.runtime.templateComponent.BoundValue<Boolean> typedBv = ((jetbrains.mps.webr.runtime.templateComponent.BoundValue<Boolean>) bv);
        ((CanBeEmptySelector_HtmlTemplateComponent) tcmp.getCurrentTemplateComponent()).canBeEmpty = ((boolean) typedBv.getParameterValue(boolean.class));
      }
    }), ((jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), true, new Object[0]))), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">If this field can be empty or not.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    java.util.Map<String, Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap();
    // The child editor gets the empty-field text from DefaultsInfo, or "Undefined" when the info
    // carries no defaults.
    childTemplateParameters.put("initialValue", ((CanBeEmptySelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialEmptyFieldText());
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "nte";
      // An existing "nte" child from an earlier build is reused with fresh parameters instead of
      // being recreated, so the same instance persists across renders.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a standalone editor is built under its default naming and then
      // given the parameters.
      childTemplateComponent = new NullTextEditor_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("nte");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    // Attaches the child under its template name, which for the parent-aware constructor is the
    // "nte" name looked up above.
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @SuppressWarnings("unchecked")
  protected void doBuildComponentTree(final java.util.Map<String, Object> rootMap, final webr.framework.textBuilder.TBuilderContext builderContext) {
    java.util.Map<String, Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap();
    childTemplateParameters.put("initialValue", ((CanBeEmptySelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialEmptyFieldText());
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "nte";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(childTemplateParameters);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns true only when the component is not inside a master, the defaults allow empty values,
   * and at least one non-draft issue remains among those filterIssues returns for a null value of
   * this project custom field. For example, inside a master the first test fails and the query
   * never runs.
   */
  public boolean shouldDisableCombobox() {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor exec = executor;
    jetbrains.exodus.database.TransientStoreSession tran = exec.getThreadSession();
    // Reuses the thread's session when it already belongs to this executor. Otherwise useExec
    // makes the method open its own transaction with prolog and start, and close it with epilog in
    // finally.
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The "info" parameter must be a ProjectCustomFieldMasterInfo. The && chain stops at the
      // first false test, so the issue query runs only after both cheaper checks pass.
      return !((Boolean) getTemplateParameters().get("isInsideMaster")) && (((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo()).canBeEmpty() && !(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.isEmpty(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.exclude(((ProjectCustomFieldImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getProjectCustomField(), "ProjectCustomField")).filterIssues(null, ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getProjectCustomField()), jetbrains.charisma.persistent.IssueImpl.getDrafts(((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getProject()))));
    } catch (Throwable ex) {
      if (useExec) {
        // Inside its own transaction, a failure goes to the executor's handler and is replaced by
        // DoNothingException. Inside an inherited session, it propagates, with checked exceptions
        // wrapped in RuntimeException.
        exec.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns DefaultsInfo.canBeEmpty() when the info carries defaults and true when it does not,
   * using the same transaction handling as shouldDisableCombobox.
   */
  private boolean getInitialCanBeEmptyValue() {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor exec = executor;
    jetbrains.exodus.database.TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo != null) {
        return defaultsInfo.canBeEmpty();
      }
      return true;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns DefaultsInfo.getEmptyFieldText() when defaults exist, otherwise the literal
   * "Undefined", with the same transaction handling as the other readers.
   */
  private String getInitialEmptyFieldText() {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor exec = executor;
    jetbrains.exodus.database.TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo != null) {
        return defaultsInfo.getEmptyFieldText();
      }
      return "Undefined";
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe read: a null component yields false.
   */
  public static boolean get$CanBeEmpty(CanBeEmptySelector_HtmlTemplateComponent node) {
    return (node != null ? node.canBeEmpty : false);
  }

  /**
   * Null-safe write: returns the stored value, or false when the component is null and nothing is
   * written.
   */
  public static boolean set$CanBeEmpty(CanBeEmptySelector_HtmlTemplateComponent node, boolean value) {
    if (node != null) {
      node.canBeEmpty = value;
      return value;
    }
    return false;
  }
}
