/*
 * Renders a div that wraps one SelectBundleStep child, and also builds that child in the component
 * tree. The child receives the info and callContainer parameters, the ProjectVersionsBundle
 * entities from queryGetAll, and a createBundle function. createExecutor puts an
 * InheritTransactionExecutor in the inherited executor field. getBundleCreator relies on that
 * field being set and uses it to decide whether to open its own session. The function it returns
 * builds a bundle through ProjectVersionsBundleImpl.constructor each time the child invokes it
 * with a name.
 */
package jetbrains.charisma.customfields.complex.version;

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

public class SelectVersionsBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {
  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectVersionsBundleStepContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectVersionsBundleStepContainer", templateParameters);
  }
  public SelectVersionsBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectVersionsBundleStepContainer");
  }
  
  /**
   * Puts an InheritTransactionExecutor in the inherited executor field; getBundleCreator reads its
   * session handling from this executor.
   */
  protected void createExecutor() {executor = new InheritTransactionExecutor();}
  
  /**
   * Writes the div and its cn and id attributes, renders the child one indent deeper, then closes
   * the div with the indent restored to where it started.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent svbsc = builderContext.getCurrentTemplateComponent();
    
  
    // The id falls back to the full labeled input name for svbsc, and the same value is set as the
    // refresh element id.
    String id = ParameterUtil.getParameterString("id", svbsc.getFullLabeledInputName("svbsc"));
    setRefreshElementId(id);
    // If tryRenderHidden returns true, nothing further is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(svbsc.getRefPath("svbsc"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    
    builderContext.append(" ");
    builderContext.append("id=\"");
    
    // checkId uses the same fallback name, and the value is passed through HtmlStringUtil.html
    // before it is placed inside the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", svbsc.getFullLabeledInputName("svbsc"))));
    builderContext.append("\"");
    
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    
    builderContext.appendIndent();
    
    Map<String,Object> childTemplateParameters = new StringHashMap();
    // Each read casts the current component to this class, so the current component must be a
    // non-null instance of it; a null or a different component fails here, before the null check
    // further down.
    childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
    // getBundleCreator runs on every render and returns a new function object each time.
    childTemplateParameters.put("createBundle", ((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
    childTemplateParameters.put("callContainer", (MasterCallContainer)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    
    if (currentTemplateComponent != null) {
    String childTemplateName = "SelectBundleStep";
    // A child named SelectBundleStep kept from an earlier pass only gets the new parameters;
    // otherwise a new child is created with the current component as its parent.
    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent == null) childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
    else childTemplateComponent.setTemplateParameters(childTemplateParameters);
    } else {
    // Without a current component the child is created standalone through its no-argument
    // constructor and then receives the parameters.
    childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent();
    childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    
    // The ref name is applied whether the child was reused or newly created.
    childTemplateComponent.setRefName("SelectBundleStep");
      
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    		
    // The child is registered only when a current component exists, but it is built in either
    // case.
    if(currentTemplateComponent1 != null) {
    	currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } 
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  
  }
  
  /**
   * Prepares the same four parameters as renderTemplate, reuses or creates the child, registers it
   * and recurses through buildComponentTree, without writing any output. No ref name is set here,
   * and a standalone child is created through the constructor that takes parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  
    
    Map<String,Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
    // The creator is also obtained on this path, so the session handling in getBundleCreator runs
    // during tree building as well.
    childTemplateParameters.put("createBundle", ((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
    childTemplateParameters.put("callContainer", (MasterCallContainer)((SelectVersionsBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
    String childTemplateName = "SelectBundleStep";
    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent != null) childTemplateComponent.setTemplateParameters(childTemplateParameters);
    else childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
    // Registration sits inside the branch, so a standalone child is never attached to a parent.
    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
    childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
  
  }
  
  /**
   * Returns a function that maps a name to a new bundle entity through
   * ProjectVersionsBundleImpl.constructor. Only the creation of the function object runs inside
   * the try below; the constructor runs later, whenever the function is invoked, outside this
   * executor handling.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity, ? super String> getBundleCreator() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    // reuse the thread's session when it already belongs to this executor
    if (tran == null || tran != exec.getSession()) {
      // When there is no thread session, or the session belongs to another executor, prolog opens
      // one, and useExec makes this call responsible for start, exception handling and epilog.
      tran = exec.prolog();
      useExec = true;
    }
    else useExec = false;
    
    try {try {
      // start is called only for a session that this call opened through prolog.
      if (useExec) exec.start();      
      return new _FunctionTypes._return_P1_E0<Entity, String>() {
            public Entity invoke(String name) {
              return ProjectVersionsBundleImpl.constructor(name);
            }
          };
      
    } catch (Throwable ex) {
      // In a session this call owns, the failure goes to handleException and is replaced by
      // DoNothingException; in a reused session a RuntimeException is rethrown unchanged and any
      // other Throwable is wrapped in a RuntimeException.
      if (useExec) {exec.handleException(ex); throw new DoNothingException();}
      else if (ex instanceof RuntimeException) throw (RuntimeException)ex;
      else throw new RuntimeException(ex);
    }} finally {
      // epilog receives the session that prolog returned and runs on success and on failure alike;
      // a reused session is never passed to epilog.
      if (useExec) exec.epilog(tran);
    }
    
  }
  
  
  
}
