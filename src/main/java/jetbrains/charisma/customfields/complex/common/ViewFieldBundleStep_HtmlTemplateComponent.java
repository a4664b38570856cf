/*
 * A master step that shows a bundle panel for the custom field described by the "info" parameter
 * and plugs a submit check into the master's "callContainer". onEnter hands the container a
 * callback that calls submit. renderTemplate and doBuildComponentTree create or reuse one
 * ViewBundlePanel child and pass it the bundle from info's bundle info and the project. submit
 * runs InfoUtil.checkRemoved on info inside a transaction. It joins the thread's session when that
 * is the executor's own session, and otherwise opens and closes one through the per-request
 * executor set by createExecutor.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

public class ViewFieldBundleStep_HtmlTemplateComponent extends TemplateComponent {

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewFieldBundleStep", templateParameters);
  }

  public ViewFieldBundleStep_HtmlTemplateComponent() {
    super(null, null, "ViewFieldBundleStep");
  }

  /**
   * submit reads this executor field to obtain and manage its transaction session.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return ViewFieldBundleStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // An indent goes before the child and a newline after it, so the panel's output sits on its
    // own indented line.
    builderContext.appendIndent();
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        // The child key joins "vfb" with the bundle through ParameterUtil, so an old panel is
        // reused only when it was stored under the key made for the same bundle. The tree pass
        // builds the key with the same expression.
        String templateName1 = ParameterUtil.getParameterString("vfb", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new jetbrains.charisma.customfields.complex.common.ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent1, templateName1, childTemplateParameters);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the panel is built with the no-argument constructor, so it
        // takes the default name "ViewBundlePanel" and is not attached below.
        childTemplateComponent1 = new jetbrains.charisma.customfields.complex.common.ViewBundlePanel_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent1.setRefName("vfb");
      // Besides the ref name "vfb", the bundle is also recorded as the child's call parameter.
      childTemplateComponent1.setCallParam(((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    builderContext.appendNewLine();
  }

  /**
   * Makes the same child choice as renderTemplate without output. A created or reused panel is
   * attached to the current component at once, and then its own subtree is built.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundle", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
      childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String templateName1 = ParameterUtil.getParameterString("vfb", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getBundleInfo().getBundle());
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent1 = new jetbrains.charisma.customfields.complex.common.ViewBundlePanel_HtmlTemplateComponent(currentTemplateComponent1, templateName1, childTemplateParameters);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        // Without a current component the map constructor is used, which also yields the default
        // name "ViewBundlePanel".
        childTemplateComponent1 = new jetbrains.charisma.customfields.complex.common.ViewBundlePanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Returns true when checkRemoved completes. Any failure ends in an exception rather than false,
   * and forward does not change the result.
   */
  public boolean submit(boolean forward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = null;boolean useExec = true;
    // When the thread already runs the executor's own session, the step joins it. There is no
    // start or epilog, and failures reach the caller as runtime exceptions.
    if ((exec.getThreadSession() != null) && (exec.getThreadSession() == exec.getSession())) {
      tran = exec.getThreadSession();
      useExec = false;
    } else {
      // Otherwise prolog opens a session and start begins it inside the try. The finally hands
      // that same session to epilog, so it is closed on both success and failure.
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      InfoUtil.checkRemoved(((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")), this);
      return true;
    } catch (Throwable ex) {
      if (useExec) {
        // In its own transaction the executor handles the error first, and then DoNothingException
        // is thrown in place of the original.
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        // Anything that is not a RuntimeException, Errors and checked exceptions alike, is wrapped
        // in a new RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
