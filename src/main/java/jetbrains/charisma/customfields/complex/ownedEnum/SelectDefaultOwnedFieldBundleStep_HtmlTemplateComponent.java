/*
 * Renders a div that wraps a SelectDefaultBundleStep child component, which is given this
 * component's "prototype" and "callContainer" parameters plus every OwnedFieldBundle entity.
 * renderTemplate writes the div markup and builds the child inside it. doBuildComponentTree builds
 * the same child into the component tree but writes no markup. Both methods read their inputs from
 * the builder context's current component. Both reuse the child left from the previous pass when
 * one exists, so the parameter maps in the two methods must stay identical.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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

public class SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent extends TemplateComponent {

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultOwnedFieldBundleStep", templateParameters);
  }

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultOwnedFieldBundleStep");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter when one is given, otherwise the full labeled input
    // name for the label "sdofbs". Registering it as the refresh element id lets a partial refresh
    // target this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdofbs"));
    setRefreshElementId(id);

    // When tryRenderHidden has handled output for this id, the method stops here, so neither the
    // div nor the child is produced in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdofbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is then HTML-escaped before it is written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdofbs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The casts only check types: a missing parameter passes on as null, but a value of the wrong
    // type throws ClassCastException here.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("prototype", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"));
    childTemplateParameters.put("callContainer", (MasterCallContainer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    // The child is offered all OwnedFieldBundle entities in the store, with no filtering by
    // prototype.
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectDefaultBundleStep";
      // An existing child from the previous build is reused and only gets its parameters replaced,
      // so its own state survives a re-render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so the child is built
      // standalone and is not registered anywhere.
      childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set after both branches, so both a reused child and a new child carry the
    // same reference.
    childTemplateComponent.setRefName("SelectDefaultBundleStep");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup between increaseIndent and decreaseIndent, which places it
    // inside the open div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * This method mirrors renderTemplate but emits no HTML. In the no-parent case it passes the
   * parameters through the constructor and never sets a ref name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("prototype", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"));
    childTemplateParameters.put("callContainer", (MasterCallContainer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("callContainer"));
    childTemplateParameters.put("bundles", QueryOperations.queryGetAll("OwnedFieldBundle"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectDefaultBundleStep";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registering here keeps the tree in step with renderTemplate, which adds the same child
      // under the same template name.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectDefaultBundleStep_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
