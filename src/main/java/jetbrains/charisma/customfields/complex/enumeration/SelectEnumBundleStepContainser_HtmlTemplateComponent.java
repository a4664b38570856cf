/*
 * Renders a div that wraps one nested SelectBundleStep component and hands it the master info,
 * every EnumFieldsBundle entity, a bundle-creating function and the call container, each of the
 * two taken from this component's own template parameters. renderTemplate writes the markup and
 * builds the child inline, while doBuildComponentTree builds the same child without writing any
 * markup. Both first look up an earlier child by the name "SelectBundleStep", so an existing child
 * is reused with fresh parameters instead of being replaced. getBundleCreator produces the
 * creation callback inside the transaction handling of the executor set in createExecutor.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectEnumBundleStepContainser_HtmlTemplateComponent extends TemplateComponent {
  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent, the template name defaults to "SelectEnumBundleStepContainser".
   */
  public SelectEnumBundleStepContainser_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "SelectEnumBundleStepContainser", templateParameters);
  }

  public SelectEnumBundleStepContainser_HtmlTemplateComponent() {
    super(null, null, "SelectEnumBundleStepContainser");
  }

  /**
   * The executor assigned here is the one getBundleCreator uses to open or join a transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id falls back to the full labeled input name for label "sebsc". The same value becomes
    // the refresh element id and is checked again when the id attribute is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sebsc"));
    setRefreshElementId(id);
    // When the hidden rendering succeeds, the div and its child are not written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // The cn attribute carries the ref path for label "sebsc", followed by the template
      // parameter attributes.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sebsc"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sebsc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      TemplateComponent ttComponent632;
      Map<String, Object> templateParameters632 = new StringHashMap();
      {
        // The parameters are read through the current component cast to this class, so the current
        // component must be an instance of this type or the cast fails.
        templateParameters632.put("info", (ProjectCustomFieldMasterInfo) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
        // Bundles are queried again on every render, so newly created bundles appear the next time
        // this is rendered.
        templateParameters632.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
        templateParameters632.put("createBundle", ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
        templateParameters632.put("callContainer", (MasterCallContainer) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
      }
      TemplateComponent currentTemplateComponent632 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent632 != null) {
        String childTemplateName632 = "SelectBundleStep";
        // Reusing the earlier child keeps its component state across re-renders; only its
        // parameter map is swapped.
        ttComponent632 = builderContext.getOldChildTemplateComponent(childTemplateName632);
        if (ttComponent632 == null) {
          ttComponent632 = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent632, childTemplateName632, templateParameters632);
        } else {
          ttComponent632.setTemplateParameters(templateParameters632);
        }
      } else {
        // Without a current component, the child is built standalone with no parent, and its
        // parameters are set after construction.
        ttComponent632 = new SelectBundleStep_HtmlTemplateComponent();
        ttComponent632.setTemplateParameters(templateParameters632);
      }
      // The ref name is fixed, and the child is registered with the parent under its template name
      // so the next render can find it again.
      ttComponent632.setRefName("SelectBundleStep");
      TemplateComponent parentTemplateComponent632 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent632 != null) {
        parentTemplateComponent632.addChildTemplateComponent(ttComponent632.getTemplateName(), ttComponent632);
      }
      // The child writes its markup inline at the indent already opened inside the div.
      TemplateComponent.buildTemplateComponent(ttComponent632, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child with the same four parameters as renderTemplate but writes no markup.
   * Registration with a parent happens only when a current component exists; otherwise the map
   * constructor is used.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      TemplateComponent ttComponent633;
      Map<String, Object> templateParameters633 = new StringHashMap();
      {
        templateParameters633.put("info", (ProjectCustomFieldMasterInfo) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
        templateParameters633.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
        templateParameters633.put("createBundle", ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleCreator());
        templateParameters633.put("callContainer", (MasterCallContainer) ((SelectEnumBundleStepContainser_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
      }
      TemplateComponent currentTemplateComponent633 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent633 != null) {
        String childTemplateName633 = "SelectBundleStep";
        ttComponent633 = builderContext.getOldChildTemplateComponent(childTemplateName633);
        if (ttComponent633 != null) {
          ttComponent633.setTemplateParameters(templateParameters633);
        } else {
          ttComponent633 = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent633, childTemplateName633, templateParameters633);
        }
        currentTemplateComponent633.addChildTemplateComponent(ttComponent633.getTemplateName(), ttComponent633);
      } else {
        ttComponent633 = new SelectBundleStep_HtmlTemplateComponent(templateParameters633);
      }
      // Recurses into the child so its own subtree is built too.
      TemplateComponent.buildComponentTree(ttComponent633, builderContext);
    }
  }

  /**
   * If the thread has no session, or has one that differs from the executor's session, a
   * transaction is opened with prolog and start and closed with epilog in finally; otherwise the
   * existing session is used. The bundle itself is only constructed when the caller later invokes
   * the returned function, which is after this method has returned.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity, ? super String> getBundleCreator() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<Entity, String>() {
        public Entity invoke(String name) {
          return EnumFieldsBundleImpl.constructor(name);
        }
      };
    } catch (Throwable ex) {
      // Failures inside a transaction this method opened go to the executor's handler. Otherwise
      // they are rethrown, with checked exceptions wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
    // Reached only when handleException returns without throwing, so the caller never receives a
    // null creator.
    throw new DoNothingException();
  }
}
