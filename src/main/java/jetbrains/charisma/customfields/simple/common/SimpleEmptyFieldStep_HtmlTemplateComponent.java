/*
 * A wizard step where the user sets the text shown when a simple field has no value. onEnter
 * registers submit as the submit callback on the "callContainer" parameter. Rendering wraps a
 * NullTextEditor child named "nte" in a div and seeds it with getInitialEmptyFieldtext. submit
 * reads the editor's value back and stores it in the DefaultsInfo of the "info" parameter,
 * creating a SimpleDefaultsInfo if there is none. Both data methods run through the executor and
 * open their own transaction only when the thread is not already in the executor's session.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimpleEmptyFieldStep_HtmlTemplateComponent extends TemplateComponent {
  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimpleEmptyFieldStep", templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent() {
    super(null, null, "SimpleEmptyFieldStep");
  }

  protected void createExecutor() {
    // getInitialEmptyFieldtext and submit both read this executor, so it must be set before either
    // of them runs.
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      @Override
      public Boolean invoke(Boolean forward) {
        return SimpleEmptyFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The default id comes from the labeled input name "sefs". The same id is the refresh element,
    // so a refresh replaces this div in place.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs"));
    setRefreshElementId(id);
    // When the component renders hidden, no markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The "cn" attribute carries the component's reference path for "sefs".
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sefs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = new StringHashMap<Object>();
    // Recomputed on every render, so the editor always starts from the current DefaultsInfo text.
    childTemplateParameters.put("initialValue", ((SimpleEmptyFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialEmptyFieldtext());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "nte";
      // A child from the previous render is reused and only gets new parameters, which keeps its
      // state; otherwise a new editor is attached under the same name.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the editor is created standalone and is not attached to any
      // parent.
      childTemplateComponent = new NullTextEditor_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // submit finds the editor by the ref name "nte" through getChildrenTemplateComponents.
    childTemplateComponent.setRefName("nte");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate but writes no output, so the two must stay in
   * step or submit may not find "nte".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("initialValue", ((SimpleEmptyFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialEmptyFieldtext());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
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
      // Without a current component, the editor is built detached.
      childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  public String getInitialEmptyFieldtext() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // A new session is opened when the thread has none or has a different one. ownsTransaction
    // records this so that only the opener starts the transaction, handles errors and closes it.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {

      if (ownsTransaction) {
        transactionExecutor.start();
      }

      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo != null) {
        // Uses the stored empty-field text when defaults already exist.
        return defaultsInfo.getEmptyFieldText();
      }
      // Without any defaults the editor is seeded with "Undefined".
      return "Undefined";
    } catch (Throwable ep) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ep);
        throw new DoNothingException();
      } else {
        if (ep instanceof RuntimeException) {
          throw (RuntimeException) ep;
        }
        throw new RuntimeException(ep);
      }
    } finally {
      if (ownsTransaction) {
        // Runs on normal return and on exception, so an owned session is always closed.
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  public boolean submit(boolean forward) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {

      if (ownsTransaction) {
        transactionExecutor.start();
      }

      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
      // Reads the submitted value of the editor's "nullValueText" widget. The "nte" child must
      // already exist, which means render or buildComponentTree has run.
      String emptyFieldText = ControllerOperations.getLabeledInputValue(((NullTextEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nte")).getWidget(ParameterUtil.getParameterString("nullValueText")).getWidgetId(), String.class);
      // Validation applies only when moving forward. For example, "  " trims to "", so an error
      // message is shown, false is returned and the step stays. Going back stores "  " unchanged.
      if (forward) {
        if (emptyFieldText == null || StringUtils.isEmpty(StringUtils.trim(emptyFieldText))) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You should enter not empty empty field text."));
          return false;
        }
      }
      // The first submit creates the defaults holder with the text entered.
      if (defaultsInfo == null) {
        ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).setDefaultsInfo(new SimpleDefaultsInfo(emptyFieldText));
      } else {
        defaultsInfo.setEmptyFieldText(emptyFieldText);
      }
      // true lets the wizard advance.
      return true;
    } catch (Throwable ep) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ep);
        throw new DoNothingException();
      } else {
        if (ep instanceof RuntimeException) {
          throw (RuntimeException) ep;
        }
        throw new RuntimeException(ep);
      }
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
