/*
 * Renders the wizard step that picks a default enum bundle. It writes one div and places a shared
 * SelectDefaultBundleStep child inside it. The child receives this component's own prototype and
 * callContainer parameters unchanged, plus every EnumFieldsBundle. renderTemplate writes markup
 * while doBuildComponentTree only builds the tree, and the two must give the child the same
 * parameters.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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

public class SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent extends TemplateComponent {
  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String controlId, Map<String, Object> templateParameters) {
    super(templateActionController, null, controlId, templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String controlId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, controlId, templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultEnumFieldBundleStep", templateParameters);
  }

  public SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultEnumFieldBundleStep");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is read from the "id" parameter, with the full labeled input name of "sdefbs"
    // as the default; it also becomes the element refreshed for this component.
    String __id__ = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdefbs"));
    setRefreshElementId(__id__);
    // A hidden render stops here, so neither the div nor the child is written.
    if (tryRenderHidden(rootMap, builderContext, __id__)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "sdefbs" within the current component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdefbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through the builder context's check and HTML escaping before it enters the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdefbs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This parameter map is built the same way in doBuildComponentTree, so any change here has to
    // be made there too.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();// create call parameters 
    // prototype and callContainer are copied from the current component's parameters; a missing
    // key passes null, and a value of another type makes its cast throw ClassCastException.
    childTemplateParameters.put("prototype", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"));
    childTemplateParameters.put("callContainer", (MasterCallContainer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    // The choice offered is every EnumFieldsBundle, with no filter applied here.
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectDefaultBundleStep";
      // A child kept from the previous build is reused and only given the new parameters;
      // otherwise a fresh child is created under the current component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component the child is built standalone and gets its parameters
      // afterwards.
      childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name lets the child be addressed as "SelectDefaultBundleStep" by ref paths.
    childTemplateComponent.setRefName("SelectDefaultBundleStep"); // set name to template component for "ref" 
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is attached to the current component before it is built.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup inside the open div, at the raised indent level that is undone
    // afterwards.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same SelectDefaultBundleStep child as renderTemplate but writes no markup. The
   * reuse check is written the other way round and gives the same result.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();// create call parameters 
    childTemplateParameters.put("prototype", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"));
    childTemplateParameters.put("callContainer", (MasterCallContainer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("EnumFieldsBundle"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectDefaultBundleStep";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component the parameters go straight into the constructor instead of being
      // set afterwards.
      childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(childTemplateParameters);
    }
    // Only the component tree is built here; markup is written only by renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
