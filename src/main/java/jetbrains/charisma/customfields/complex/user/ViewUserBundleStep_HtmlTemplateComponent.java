/*
 * A wizard step that shows the bundle held in its "info" parameter through a ViewBundlePanel child
 * and hooks a removal check into the step's submit. When the step is entered, onEnter stores a
 * callback on the "callContainer" parameter, and that callback runs submit. renderTemplate and
 * doBuildComponentTree each build the same child: they pass it the bundle and project from "info"
 * and reuse a child kept from an earlier pass when one exists under the derived name. submit runs
 * InfoUtil.checkRemoved inside a transaction. It joins the thread's session when that session
 * belongs to the executor, and otherwise opens and closes its own.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ViewBundlePanel_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

public class ViewUserBundleStep_HtmlTemplateComponent extends TemplateComponent {
  public ViewUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the template name falls back to "ViewUserBundleStep".
   */
  public ViewUserBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewUserBundleStep", templateParameters);
  }
  public ViewUserBundleStep_HtmlTemplateComponent() {
    super(null, null, "ViewUserBundleStep");
  }

  /**
   * submit reads this executor. Inheriting lets it join a session the calling thread already
   * holds.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * The submit callback delegates to submit for either direction, so moving forward or back
   * checks whether the project or bundle was removed.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {public Boolean invoke(Boolean forward) {
      return ViewUserBundleStep_HtmlTemplateComponent.this.submit(forward);
    }});
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();

    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The "info" parameter must be a ProjectCustomFieldMasterInfo with bundle info set, or this
    // cast or chain fails before anything is rendered.
    childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The child name is built from "viewBundle" and the current bundle. If the bundle changes,
      // the lookup below finds no old child and a new panel is created.
      String childTemplateName = ParameterUtil.getParameterString("viewBundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      // Reusing the child from the previous pass keeps that component object. It only gets the
      // fresh bundle and project parameters.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no enclosing component there is nothing to reuse or attach to, so a standalone panel
      // is made under its default name.
      childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("viewBundle");
    childTemplateComponent.setCallParam(((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under its template name is what lets the next pass find it through
      // getOldChildTemplateComponent.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's output goes between the indent above and the newline below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendNewLine();
  }

  /**
   * This builds the same child as renderTemplate, with the same name and parameters, but produces
   * no text. Both methods must change together, or the tree and the rendered output will name
   * different children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = ParameterUtil.getParameterString("viewBundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Here the parameters are passed to the constructor rather than set afterwards as in
      // renderTemplate.
      childTemplateComponent = new ViewBundlePanel_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * The forward flag does not affect the result. The method returns true whenever the removal
   * check completes without throwing.
   */
  public boolean submit(boolean forward) {
    TransientStoreSession transactionSession;
    boolean useExecutor;

    // Reuse the thread's current session if it belongs to this executor, otherwise open a new one
    ITransactionExecutor transactionExecutor = executor;
    transactionSession = transactionExecutor.getThreadSession();
    // Joining is only done when the thread's session is the executor's own. A session from another
    // executor, or none, leads to prolog opening a new one.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      InfoUtil.checkRemoved((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"), this);

      return true;
    }
    catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the failure and a
      // DoNothingException is thrown, so the caller gets no boolean.
      if(useExecutor)
      {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // Inside an inherited session the failure goes up unchanged to the owner, with checked
      // throwables wrapped as RuntimeException.
      if(ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    }
    finally {
      // epilog runs only for a session opened here. An inherited session is left for its owner to
      // close.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
