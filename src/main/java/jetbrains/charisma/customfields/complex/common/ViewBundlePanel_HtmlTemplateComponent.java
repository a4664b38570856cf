/*
 * Renders a bundle view panel from two child components. The first is a usage note for the
 * "bundle" parameter. The second is an editor whose template is chosen at run time from the
 * bundle's persistent class via getEditor, and it gets both "project" and "bundle". renderTemplate
 * and doBuildComponentTree walk the same two children in the same order. For each child they reuse
 * the component the builder context kept under its key and only refresh its parameters, or they
 * create a new one when none is found. renderTemplate also writes output and registers the
 * editor's script dependencies, while doBuildComponentTree only rebuilds the component tree.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.BundleContentUsageNote_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Each constructor forwards to TemplateComponent. The ones with no template name use
 * "ViewBundlePanel", and those without a controller or parent pass null for it.
 */
public class ViewBundlePanel_HtmlTemplateComponent extends TemplateComponent {

  public ViewBundlePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewBundlePanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewBundlePanel", templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent() {
    super(null, null, "ViewBundlePanel");
  }

  /**
   * Both blocks take their parameters from the context's current component and follow the same
   * steps: create or reuse the child, set its ref name, attach it to the current component when
   * there is one, then render it into the same context.
   */
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      // A new map is built on each pass, so a reused child receives the current bundle rather than
      // the one from an earlier render.
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
      String templateName1 = "BundleContentUsageNote";
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        // The lookup key is the fixed template name, so at most one usage note is reused per
        // panel. Reuse keeps the old component and its state and only swaps its parameters.
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent1, templateName1, childTemplateParameters);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the note is built standalone with the no-argument
        // constructor, receives its parameters afterwards, and is not attached to any parent
        // below.
        childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent1.setRefName("BundleContentUsageNote");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      // The editor template name is computed on every pass: the bundle entity is wrapped as its
      // "Bundle" persistent class, cast to BundleImpl and asked for the editor of that same
      // entity, so the editor can differ per bundle.
      String vbString1 = ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getEditor((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String refName1 = "vb";
        // The old editor is looked up by the fixed ref name "vb", not by vbString1, so a reused
        // child keeps the template it was created with and only receives the new parameters.
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(refName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = TemplateComponent.create(vbString1, currentTemplateComponent1, refName1, childTemplateParameters);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent1 = TemplateComponent.create(vbString1);
        childTemplateComponent1.setTemplateParameters(childTemplateParameters);
      }
      // The template is known only as a string at run time, so its script dependencies are added
      // to the builder context here; the tree-building pass below does not do this.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, vbString1);
      childTemplateComponent1.setRefName("vb");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Mirrors renderTemplate without producing output: it picks or creates the same two children
   * with the same parameters and recurses with buildComponentTree. The usage note is attached to
   * the current component inside the non-null branch, while this pass makes no
   * addChildTemplateComponent call for the editor.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
      String templateName1 = "BundleContentUsageNote";
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent1, templateName1, childTemplateParameters);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        // With no current component, the parameters go through the map constructor instead of a
        // later setTemplateParameters call.
        childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      // Same editor-name lookup as in renderTemplate, evaluated again here, so this pass also
      // resolves the template from the bundle as it is now.
      String vbString1 = ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getEditor((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String refName1 = "vb";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(refName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = TemplateComponent.create(vbString1, currentTemplateComponent1, refName1, childTemplateParameters);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent1 = TemplateComponent.create(vbString1);
        childTemplateComponent1.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent1.setRefName("vb");
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

}
