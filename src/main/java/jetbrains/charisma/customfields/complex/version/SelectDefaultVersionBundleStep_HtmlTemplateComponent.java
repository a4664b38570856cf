/*
 * Renders a div that wraps one SelectDefaultBundleStep child, and also builds that same child in
 * the component tree. Both renderTemplate and doBuildComponentTree give the child the current
 * component's prototype and callContainer parameters. They also pass, as its bundles, the
 * ProjectVersionsBundle entities returned by queryGetAll. A child left from an earlier pass is
 * reused with the new parameters instead of being created again. No fields hold state; each call
 * reads the current component from the builder context.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectDefaultBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectDefaultVersionBundleStep_HtmlTemplateComponent extends TemplateComponent {
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors given no template name fall back to SelectDefaultVersionBundleStep, as the
   * no-argument form below also does.
   */
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultVersionBundleStep", templateParameters);
  }
  public SelectDefaultVersionBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultVersionBundleStep");
  }
  
  
  /**
   * Writes the opening div with its cn and id attributes and renders the child one indent deeper
   * before closing the div; increaseIndent and decreaseIndent are paired, so the indent level
   * after the call matches the level before it.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent sdvbs = builderContext.getCurrentTemplateComponent();
    
  
    // The id comes from ParameterUtil with the full labeled input name for sdvbs as fallback, and
    // the same value becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", sdvbs.getFullLabeledInputName("sdvbs"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method stops here, and neither the div nor the child
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(sdvbs.getRefPath("sdvbs"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    
    builderContext.append(" ");
    builderContext.append("id=\"");
    
    // checkId is asked with the same fallback name, and its result is passed through
    // HtmlStringUtil.html before going inside the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", sdvbs.getFullLabeledInputName("sdvbs"))));
    builderContext.append("\"");
    
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    
    builderContext.appendIndent();
    
    Map<String,Object> childTemplateParameters = new StringHashMap();
    // These casts only check the type: a missing prototype or callContainer is passed on as null,
    // while a value of another type throws ClassCastException here.
    childTemplateParameters.put("prototype", (Entity)sdvbs.getTemplateParameters().get("prototype"));
    childTemplateParameters.put("callContainer", (MasterCallContainer)sdvbs.getTemplateParameters().get("callContainer"));
    // The bundle list is queried anew on every render rather than taken from the parent's
    // parameters.
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    
    if (currentTemplateComponent != null) {
    String childTemplateName = "SelectDefaultBundleStep";
    // A child named SelectDefaultBundleStep kept from an earlier pass only gets the new parameter
    // map; otherwise a new child is created under the current component.
    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent == null) childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
    else childTemplateComponent.setTemplateParameters(childTemplateParameters);
    } else {
    // With no current component the child is created standalone through its no-argument
    // constructor and then receives the parameters.
    childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent();
    childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    
    // The ref name is set on every path, for a reused child as well as a new one.
    childTemplateComponent.setRefName("SelectDefaultBundleStep");
      
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    		
    // The child is registered under its template name only when a current component exists, but it
    // is built either way.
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
   * Does the same work as renderTemplate without writing HTML: it prepares the same three
   * parameters, reuses or creates the child, registers it and recurses through buildComponentTree.
   * Unlike rendering, it sets no ref name, and it builds a standalone child through the
   * constructor that takes parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  
    
    Map<String,Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("prototype", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"));
    childTemplateParameters.put("callContainer", (MasterCallContainer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("ProjectVersionsBundle"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
    String childTemplateName = "SelectDefaultBundleStep";
    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent != null) childTemplateComponent.setTemplateParameters(childTemplateParameters);
    else childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
    // Here registration happens inside the branch, so a standalone child is never attached to a
    // parent.
    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
    childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
  
  }
  
  
}
