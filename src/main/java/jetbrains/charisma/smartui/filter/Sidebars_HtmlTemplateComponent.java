/*
 * Renders a sidebar container div holding two child components, a searches component under the
 * child name "s" and a filters sidebar under "fb", followed by a hidden span that serves as the
 * "updateCountsTicker" widget. renderTemplate writes the HTML and renders each child into the same
 * builder. doBuildComponentTree builds the same child tree without writing markup. Both reuse the
 * builder's old child of the same name when one exists and only replace its parameters; otherwise
 * they create a new child. The tick handler works on whichever "fb" child is registered with this
 * component, so it relies on one of those two methods having run first.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Sidebars_HtmlTemplateComponent extends TemplateComponent {


  /**
   * The constructors differ only in which of controller, parent and parameters they receive; the
   * superclass gets null for the missing ones, and the parentless, controllerless forms use the
   * fixed child name "Sidebars".
   */
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentChildName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, currentChildName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentChildName) {
    super(null, parentTemplateComponent, currentChildName);
  }
  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, String currentChildName, Map<String, Object> templateParameters) {
    super(templateActionController, null, currentChildName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String currentChildName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, currentChildName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Sidebars", templateParameters);
  }
  public Sidebars_HtmlTemplateComponent() {
    super(null, null, "Sidebars");
  }

  /**
   * Each tick of the hidden ticker span asks the "fb" child's filter counts to update, passing
   * that same child in.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("updateCountsTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Only when update returns true is the ticker stopped and the counters refreshed; on false
        // nothing happens and the ticker is left running.
        if (FiltersSideBar_HtmlTemplateComponent.get$FilterCounts(((FiltersSideBar_HtmlTemplateComponent)getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb"))).update(((FiltersSideBar_HtmlTemplateComponent)getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")))) {
          // The stop command for the ticker's widget id is added to the response before the
          // counters are refreshed.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("updateCountsTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("updateCountsTicker")).getWidgetId()));
          ((FiltersSideBar_HtmlTemplateComponent)getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).refreshCounters();
        }
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builder) {
    // The element id is the "id" parameter when given, else the full labeled input name of
    // "filters_div"; it is set as the refresh element before tryRenderHidden, which may end
    // rendering early.
    String id = ParameterUtil.getParameterString("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("filters_div"));
    setRefreshElementId(id);
    // When the component is rendered hidden, no div, children or ticker span is written.
    if (tryRenderHidden(templateParameters, builder, id)) {
      return;
    }

    builder.appendIndent();
    builder.append("<div");
    builder.append(" cn=\"");
    // cn carries the reference path of filters_div, and the id passes through checkId and then
    // HTML escaping.
    builder.append(builder.getCurrentTemplateComponent().getRefPath("filters_div"));
    builder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builder);
    builder.append(" id=\"");
    builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("filters_div"))));
    builder.append("\"");
    builder.append(" class=\"subcontent\"");
    builder.append(">");
    builder.appendNewLine();
    builder.increaseIndent();
    {
      // The project and callback are copied from this component's own parameters with casts, so a
      // value of another type there throws ClassCastException; user is the current resident.
      Map<String, Object> newTemplateParameters = new StringHashMap();
      newTemplateParameters.put("project", ((Entity)builder.getCurrentTemplateComponent().getTemplateParameters().get("project")));
      newTemplateParameters.put("onWatchFolderSaveOrDelete", ((_FunctionTypes._void_P2_E0)builder.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete")));
      newTemplateParameters.put("user", (CurrentUserResidence.getResident()));
      TemplateComponent parent = builder.getCurrentTemplateComponent();
      TemplateComponent subTemplateComponent;
      // With a parent, the child named "s" from the previous build is kept and given fresh
      // parameters, so the same instance survives re-rendering; without a parent a detached
      // instance is created.
      if (parent != null) {
        String currentChildName = "s";
        subTemplateComponent = builder.getOldChildTemplateComponent(currentChildName);
        if (subTemplateComponent == null) {
          subTemplateComponent = new Searches_HtmlTemplateComponent(parent, currentChildName, newTemplateParameters);
        } else {
          subTemplateComponent.setTemplateParameters(newTemplateParameters);
        }
      } else {
        subTemplateComponent = new Searches_HtmlTemplateComponent();
        subTemplateComponent.setTemplateParameters(newTemplateParameters);
      }
      // The ref name is set before the child is registered with the current component and
      // rendered.
      subTemplateComponent.setRefName("s");
      TemplateComponent parent2 = builder.getCurrentTemplateComponent();
      if (parent2 != null) {
        parent2.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
      }
      // The child writes its markup into the same builder, so it lands inside the open div.
      TemplateComponent.buildTemplateComponent(subTemplateComponent, builder);
    }
    {
      // The filters sidebar receives only filterData, cast from this component's parameters.
      Map<String, Object> newTemplateParameters = new StringHashMap();
      newTemplateParameters.put("filterData", ((FilterData)builder.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent parent = builder.getCurrentTemplateComponent();
      TemplateComponent subTemplateComponent;
      if (parent != null) {
        String currentChildName = "fb";
        subTemplateComponent = builder.getOldChildTemplateComponent(currentChildName);
        if (subTemplateComponent == null) {
          subTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(parent, currentChildName, newTemplateParameters);
        } else {
          subTemplateComponent.setTemplateParameters(newTemplateParameters);
        }
      } else {
        subTemplateComponent = new FiltersSideBar_HtmlTemplateComponent();
        subTemplateComponent.setTemplateParameters(newTemplateParameters);
      }
      subTemplateComponent.setRefName("fb");
      TemplateComponent parent2 = builder.getCurrentTemplateComponent();
      if (parent2 != null) {
        parent2.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(subTemplateComponent, builder);
    }
    // This span's id is the ticker widget's, and the tick events handled in initEventHandlers
    // belong to it; the hidden class keeps it invisible.
    builder.appendIndent();
    builder.append("<span");
    builder.append(" cn=\"");
    builder.append(builder.getCurrentTemplateComponent().getRefPath("updateCountsTicker"));
    builder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builder);
    builder.append(" id=\"");
    builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("updateCountsTicker"))));
    builder.append("\"");
    builder.append(" class=\"hidden\"");
    builder.append("></span>");
    builder.appendNewLine();
    // This matches the increaseIndent after the opening div tag, so the closing tag lines up with
    // it.
    builder.decreaseIndent();
    builder.appendIndent();
    builder.append("</div>");
    builder.appendNewLine();
  }

  /**
   * Unlike renderTemplate, this registers a child only when there is a parent, sets no ref name,
   * passes parameters through the constructor in the parentless case, and builds the tree without
   * writing HTML.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builder) {
    {
      Map<String, Object> newTemplateParameters = new StringHashMap();
      newTemplateParameters.put("project", ((Entity)builder.getCurrentTemplateComponent().getTemplateParameters().get("project")));
      newTemplateParameters.put("onWatchFolderSaveOrDelete", ((_FunctionTypes._void_P2_E0)builder.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete")));
      newTemplateParameters.put("user", (CurrentUserResidence.getResident()));
      TemplateComponent parent = builder.getCurrentTemplateComponent();
      TemplateComponent subTemplateComponent;
      if (parent != null) {
        String currentChildName = "s";
        subTemplateComponent = builder.getOldChildTemplateComponent(currentChildName);
        if (subTemplateComponent != null) {
          subTemplateComponent.setTemplateParameters(newTemplateParameters);
        } else {
          subTemplateComponent = new Searches_HtmlTemplateComponent(parent, currentChildName, newTemplateParameters);
        }
        parent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
      } else {
        subTemplateComponent = new Searches_HtmlTemplateComponent(newTemplateParameters);
      }
      TemplateComponent.buildComponentTree(subTemplateComponent, builder);
    }
    {
      Map<String, Object> newTemplateParameters = new StringHashMap();
      newTemplateParameters.put("filterData", ((FilterData)builder.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent parent = builder.getCurrentTemplateComponent();
      TemplateComponent subTemplateComponent;
      if (parent != null) {
        String currentChildName = "fb";
        subTemplateComponent = builder.getOldChildTemplateComponent(currentChildName);
        if (subTemplateComponent != null) {
          subTemplateComponent.setTemplateParameters(newTemplateParameters);
        } else {
          subTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(parent, currentChildName, newTemplateParameters);
        }
        parent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
      } else {
        subTemplateComponent = new FiltersSideBar_HtmlTemplateComponent(newTemplateParameters);
      }
      TemplateComponent.buildComponentTree(subTemplateComponent, builder);
    }
  }
}
