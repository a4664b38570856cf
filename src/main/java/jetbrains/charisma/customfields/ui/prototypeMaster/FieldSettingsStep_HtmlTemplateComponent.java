/*
 * Renders the field-settings step for a draft custom-field prototype as a panel of three
 * checkboxes, and turns the private choice into permissions on submit. onEnter has to run first.
 * It registers submit as the submit callback of the callContainer parameter and seeds privateField
 * from the draft held by the builder parameter. During rendering, the auto-attached and visible
 * checkboxes are bound directly to the draft's autoAttached and defaultVisibility properties. The
 * private checkbox is bound only to privateField. submit then maps privateField to the draft's
 * read and write permissions, opening its own transaction when the current thread session is not
 * the executor's.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FieldSettingsStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Carries the private choice from onEnter, through the private checkbox's populator, to submit.
   * The draft itself is changed only when submit turns this flag into permission references.
   */
  private boolean privateField;
  protected void onEnter() {
    ((MasterCallContainer)this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return submit();
      }
    });
    // The starting value comes from isPrivate on the CustomFieldPrototype persistent class,
    // applied to the draft entity, so a reopened step shows the draft's current state.
    privateField = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((PrototypeBuilder)this.getTemplateParameters().get("builder")).getDraftPrototype(), "CustomFieldPrototype")).isPrivate(((PrototypeBuilder)this.getTemplateParameters().get("builder")).getDraftPrototype());
  }
  protected void createExecutor() {
    // submit compares this executor's session with the thread session to decide whether it must
    // open and close a transaction itself.
    executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is resolved from the id parameter, with the labeled name of fss as the fallback
    // argument, and registered as the refresh element before the hidden check. When
    // tryRenderHidden handles the render, no markup is written here.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fss"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Every increaseIndent below is matched by a decreaseIndent before its closing tag, so the
    // three nested divs close at their opening depth.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fss"))));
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
    // First checkbox. Its posted name, ref path and id are all derived from the isAutoAttached
    // input name, and the populator below depends on that name to find the posted value.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isAutoAttached"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checked attribute is written when registerInputValue yields true. It receives the
    // draft's autoAttached value (false when unset), a populator, and the posted isAutoAttached
    // parameter; InputUtil.toBoolean falls back to false.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.<Boolean>get(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), "autoAttached", Boolean.class, false), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> boundValue = (BoundValue<Boolean>)bv;
        // On a post, the populator writes the submitted boolean straight into the draft's
        // autoAttached property and records a field binding keyed by the draft's id and that
        // property name.
        PrimitiveAssociationSemantics.<Boolean>set(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), "autoAttached", boundValue.getParameterValue(boolean.class), Boolean.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype().getId(), "autoAttached"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isAutoAttachedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttachedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute refers to the id resolved for the isAutoAttached input, tying the label to
    // the checkbox above.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached")));
    builderContext.append("\">Auto-attached</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">The field will be attached to any new project</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second pair; it has the same shape as the first, but it is bound to the defaultVisibility
    // property.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isVisible"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Unlike autoAttached, defaultVisibility is read with a null default. So an unset property
    // reaches toBoolean as null, and the box is then unchecked through toBoolean's false fallback.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.<Boolean>get(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), "defaultVisibility", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> boundValue = (BoundValue<Boolean>)bv;
        // Writes the posted visibility value into the draft's defaultVisibility and binds that
        // entity field, just as the auto-attached populator does.
        PrimitiveAssociationSemantics.<Boolean>set(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype(), "defaultVisibility", boundValue.getParameterValue(boolean.class), Boolean.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((PrototypeBuilder)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("builder")).getDraftPrototype().getId(), "defaultVisibility"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isVisibleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisibleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible")));
    builderContext.append("\">Visible</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">The field is shown in the issues list</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isPrivate"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The private checkbox is bound to privateField, not to an entity property. Its initial state
    // is therefore whatever onEnter or an earlier populator call left in the field.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.<Boolean>create(privateField, new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> boundValue = (BoundValue<Boolean>)bv;
        // Only the component's field changes here. The draft's permissions stay as they were until
        // submit runs.
        privateField = boundValue.getParameterValue(boolean.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isPrivateLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivateLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate")));
    builderContext.append("\">Private</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">The field is only available for users with specific permissions</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the panel-content div and then the outer panel div, undoing the two outer
    // increaseIndent calls.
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
   * Constructor overloads differ only in which of action controller, parent component and
   * parameters they pass to TemplateComponent. Any omitted controller or parent is passed as null.
   */
  public FieldSettingsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public FieldSettingsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public FieldSettingsStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public FieldSettingsStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit name, the template name is fixed to FieldSettingsStep.
   */
  public FieldSettingsStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldSettingsStep", templateParameters);
  }
  public FieldSettingsStep_HtmlTemplateComponent() {
    super(null, null, "FieldSettingsStep");
  }
  /**
   * Applies the private choice to the draft and returns true. Errors are rethrown or handed to the
   * executor, so false is never returned.
   */
  public boolean submit() {
    ITransactionExecutor transactionExecutor = executor;
    boolean useExecutor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // A transaction is opened through prolog and start only when the thread has no session or has
    // one that differs from the executor's. Otherwise the work joins the caller's transaction, and
    // prolog, start and epilog are all skipped.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // With privateField true, the draft gets PRIVATE_READ_ISSUE and PRIVATE_UPDATE_ISSUE as read
      // and write permissions. With false, it gets READ_ISSUE and UPDATE_ISSUE. Both associations
      // are overwritten every time, so toggling back restores the ordinary pair.
      if (privateField) {
        DirectedAssociationSemantics.setToOne(((PrototypeBuilder)this.getTemplateParameters().get("builder")).getDraftPrototype(), "readPermission", PermissionImpl.PRIVATE_READ_ISSUE.get());
        DirectedAssociationSemantics.setToOne(((PrototypeBuilder)this.getTemplateParameters().get("builder")).getDraftPrototype(), "writePermission", PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
      } else {
        DirectedAssociationSemantics.setToOne(((PrototypeBuilder)this.getTemplateParameters().get("builder")).getDraftPrototype(), "readPermission", PermissionImpl.READ_ISSUE.get());
        DirectedAssociationSemantics.setToOne(((PrototypeBuilder)this.getTemplateParameters().get("builder")).getDraftPrototype(), "writePermission", PermissionImpl.UPDATE_ISSUE.get());
      }
      return true;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction this method opened, and it runs on success and on
      // failure alike, closing the session that prolog returned.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
