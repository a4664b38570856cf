/*
 * Renders one step of a custom-field setup flow: a panel holding two child components, "cbes" (a
 * CanBeEmptySelector) and "dfvs" (a DefaultFieldValueSelector), for whether the field may be
 * empty, its empty-value text, and its default values. The "info" template parameter, a
 * ProjectCustomFieldMasterInfo, feeds both children: its bundle's "children" become the selectable
 * values, and any stored DefaultsInfo supplies the initial selection. On enter, the component
 * hands its submit method to the MasterCallContainer so the enclosing flow can trigger it. submit
 * reads the children back, validates when moving forward, and writes the result into the info's
 * DefaultsInfo. The data methods all share one session pattern: reuse the thread's session when it
 * matches the executor's, otherwise open and close their own.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectEmptyBundleFieldStep_HtmlTemplateComponent extends TemplateComponent {
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone constructors fix the template name to "SelectEmptyBundleFieldStep" and have neither
   * a parent nor an action controller.
   */
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectEmptyBundleFieldStep", templateParameters);
  }
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectEmptyBundleFieldStep");
  }
  @Override
  protected void initEventHandlers() {
    // Maps the client event "methodCall_submit" to submit, taking the direction from the
    // "__param__forward" event parameter; the boolean result is not used here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        SelectEmptyBundleFieldStep_HtmlTemplateComponent.this.submit(ControllerOperations.<Boolean>getEventParameter("__param__forward", Boolean.class));
      }
    });
  }
  protected void createExecutor() {
    // Every transactional method below reads this executor field, so it must be set before submit
    // or the getters run.
    executor = new InheritTransactionExecutor();
  }
  @Override
  protected void onEnter() {
    // Defaulting the flag to false means the Boolean later passed to the "cbes" child is never
    // null.
    if (this.getTemplateParameters().get("isInsideMaster") == null) {
      this.getTemplateParameters().put("isInsideMaster", false);
    }
    ((MasterCallContainer)this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SelectEmptyBundleFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id falls back to the full labeled input name of "sefs" when no "id" parameter is
    // given; recording it as the refresh id lets this panel be re-rendered by id.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs"));
    this.setRefreshElementId(id);
    // When the component is rendered hidden, none of the panel markup or children are emitted.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      // The "cn" attribute carries the component's reference path for "sefs".
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sefs"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is HTML-escaped before it is written into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The "cbes" child receives the same "info" object and the inside-master flag defaulted in
      // onEnter.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo)((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
      childTemplateParameters.put("isInsideMaster", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isInsideMaster"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cbes";
        // Reusing the previous child named "cbes" keeps its state across re-renders and only
        // replaces its parameters; with no current component, a detached child is built instead.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // submit finds this child through the ref name "cbes", so renaming it here breaks submit.
      childTemplateComponent.setRefName("cbes");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what makes
        // getChildrenTemplateComponents(this) return it later.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The "dfvs" child gets the bundle's elements as choices, the stored defaults as its initial
      // selection, and the field's multi-value flag.
      childTemplateParameters.put("fields", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleElements());
      childTemplateParameters.put("initialValues", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
      // For a single-valued field type, such as SingleBundleFieldType whose isMultiValue returns
      // false, the selector receives multivalue=false.
      childTemplateParameters.put("multivalue", InfoUtil.getFieldType((ProjectCustomFieldMasterInfo)((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).isMultiValue());
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "dfvs";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters);
      }
      // submit looks this child up as "dfvs"; the name must match there.
      childTemplateComponent1.setRefName("dfvs");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    // Indents and closing tags unwind in reverse order of opening: first the content div, then the
    // outer panel div.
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
   * Builds the same two children with the same names and parameters as renderTemplate but emits no
   * markup; both methods must stay in step or submit will find different children than were
   * rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo)((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
      childTemplateParameters.put("isInsideMaster", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isInsideMaster"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cbes";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, this path always attaches the child when a current component
        // exists, whether it was reused or created.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fields", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleElements());
      childTemplateParameters.put("initialValues", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
      childTemplateParameters.put("multivalue", InfoUtil.getFieldType((ProjectCustomFieldMasterInfo)((SelectEmptyBundleFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).isMultiValue());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "dfvs";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }
  /**
   * Returns true once the values are stored and false when forward validation fails. Going back
   * (forward=false) skips validation but still stores whatever was entered.
   */
  public boolean submit(boolean forward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    // With no session on the thread, or one that differs from the executor's, this call opens its
    // own; useExec records that, so only this call starts it and later ends it in finally.
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Both children must already exist under "dfvs" and "cbes", which renderTemplate or
      // doBuildComponentTree ensures.
      Iterable<Entity> fields = ((DefaultFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")).getSelectedValues();
      // The empty-value text is read from the "nte" editor inside the "cbes" child: its widget is
      // chosen by the "nullValueText" parameter, and the submitted input value is fetched by that
      // widget's id.
      String emptyFieldText = ControllerOperations.<String>getLabeledInputValue(((NullTextEditor_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((CanBeEmptySelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbes"))).get("nte")).getWidget(ParameterUtil.<String>getParameterString("nullValueText")).getWidgetId(), String.class);
      boolean canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.get$CanBeEmpty(((CanBeEmptySelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbes")));
      if (forward) {
        // For example, canBeEmpty=false with no default selected shows the error, returns false
        // and stores nothing.
        if (!(canBeEmpty) && QueryOperations.isEmpty(fields)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should select default values for not empty custom field."));
          return false;
        }
        // Text that is null, "" or only whitespace such as "  " (trimmed to "") is rejected,
        // whatever the canBeEmpty choice.
        if (emptyFieldText == null || StringUtils.isEmpty(StringUtils.trim(emptyFieldText))) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "This field should have not emty field text"));
          return false;
        }
      }
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
      // The first submit creates a BundleFieldDefaultsInfo and attaches it to info; later submits
      // update it in place, which relies on the stored object being a BundleFieldDefaultsInfo.
      if (defaultsInfo == null) {
        defaultsInfo = new BundleFieldDefaultsInfo(emptyFieldText, canBeEmpty);
        ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).setDefaultsInfo(defaultsInfo);
      } else {
        defaultsInfo.setEmptyFieldText(emptyFieldText);
        ((BundleFieldDefaultsInfo)defaultsInfo).setCanBeEmpty(canBeEmpty);
      }
      // Default values are written in both branches, so the stored list always matches the current
      // selection.
      defaultsInfo.setDefaultValues(fields);
      return true;
    } catch (Throwable ex) {
      // If this call opened the session, the executor handles the exception and a
      // DoNothingException takes its place. Otherwise runtime exceptions pass through unchanged
      // and checked ones are wrapped, leaving them to the session's owner.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, so an inherited session is never closed
      // here.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }
  /**
   * Supplies the "fields" choices: the "children" of the info's bundle, cast to "FieldBundle" and
   * wrapped as an iterable typed "Field".
   */
  public Iterable<Entity> getBundleElements() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(DnqUtils.cast(((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getBundleInfo().getBundle(), "FieldBundle"), "children"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }
  /**
   * Supplies the "initialValues" for "dfvs": an empty "Field"-typed iterable until a DefaultsInfo
   * has been stored, then its saved default values.
   */
  public Iterable<Entity> getInitialDefaultValues() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo == null) {
        return new StaticTypedIterableDecorator("Field", EntityIterableBase.EMPTY);
      }
      return ((BundleFieldDefaultsInfo)defaultsInfo).getDefaultValues();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }
  /**
   * Returns the stored canBeEmpty flag, or true while no DefaultsInfo exists, so a field with no
   * saved settings counts as allowed to be empty.
   */
  private boolean getCanBeEmptyValue() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean useExec;
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo != null) {
        return defaultsInfo.canBeEmpty();
      }
      return true;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }
}
