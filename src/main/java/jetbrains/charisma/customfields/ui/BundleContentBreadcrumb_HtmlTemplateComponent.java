/*
 * Renders a breadcrumb for a bundle's contents: a back link, an item showing the bundle's name,
 * and an empty span that serves as an inline editor for renaming the bundle in place. The bundle
 * entity comes from the "bundle" template parameter, and the back link uses "bundleParameterName"
 * and "backLabel". initEventHandlers answers the editor's client events with generated JavaScript.
 * On "createeditor" it installs a text input bound to the bundle's name. On "submit" two handlers
 * are registered, in this order: one commits the transient session, and one replaces the editor's
 * presentation with a freshly rendered name item. createExecutor installs an
 * InheritTransactionExecutor for the component.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleContentBreadcrumb_HtmlTemplateComponent extends TemplateComponent {

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundleContentBreadcrumb", templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent() {
    super(null, null, "BundleContentBreadcrumb");
  }

  /**
   * Every handler is keyed by an event name of the "bundleNameInlineEditor" widget. The generated
   * scripts look that widget up by its widget id plus the bundle id, which matches the p0
   * attribute that renderTemplate writes on the editor span.
   */
  @Override
  protected void initEventHandlers() {
    // This submit handler is registered ahead of the second submit handler below, which renders
    // the bundle's name into the new presentation.
    addEventHandler(new TemplateEventHandler(getWidget("bundleNameInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // commit pending changes before the response is built
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("bundleNameInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The response is a script to be evaluated by the client. ContentBuilder.toString renders
        // the callback to a string with this component as the current template component, which is
        // what the getCurrentTemplateComponent calls inside resolve to.
        BundleContentBreadcrumb_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id so it can sit inside the double-quoted
            // JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bundleNameInlineEditor"))));
            builderContext.append("\", [\"");
            // Request parameter 0 is read as an Entity and turned into its string form by the
            // typeConvertManager bean. That string is the second lookup key for cr.findGlobal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))));
            builderContext.append("\"]).setEditor(\"");
            // The input markup is built in a nested builder, and the result is escaped as a
            // JavaScript string literal. This keeps the double quotes inside the HTML from ending
            // the setEditor("...") argument early.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The input name combines the labeled name of bundleNameText with the bundle as a
                // parameter, in POST form. A submitted value is therefore tied to this input and
                // this bundle.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundleNameText"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // checkId derives the element id from the labeled name and the bundle.
                // renderTemplate writes the same id into the eid attribute of the editor span,
                // which links the span to this input.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // registerInputValue records a BoundValue whose initial value is the bundle's
                // current "name", with null as the default. The returned string is HTML-escaped
                // and becomes the input's value attribute.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", String.class, null), new ValuePopulator() {
                  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    // The populator takes the posted value as a String and writes it to the
                    // bundle's "name" property. The bundle is looked up again from the template
                    // parameters rather than captured when the input was rendered.
                    PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", __bv.<String>getParameterValue(String.class), String.class);
                    // bind the input to the bundle's name field
                    __bv.addFieldBinding(EntityFieldHandler.create((((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")).getId()), "name"));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), true, new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")}), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
            }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
      }
    }));
    // The script looks up the inline editor by the same widget id and bundle key as in
    // createeditor. It calls setPresentation only when the lookup returns an editor, so a missing
    // editor means nothing is replaced.
    addEventHandler(new TemplateEventHandler(getWidget("bundleNameInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BundleContentBreadcrumb_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bundleNameInlineEditor"))));
            builderContext.append("\", [\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))));
            builderContext.append("\"]));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (editor) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("editor.setPresentation(\"");
            // This li repeats the bundleName item from renderTemplate with the same ref path, p0
            // and checkId id, and it reads the bundle's name when the script is built. The
            // editor's presentation therefore shows the name as it stands at that point.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<li");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundleName"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                builderContext.append(" class=\"breadcrumb-item\"");
                builderContext.append(">");
                builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", String.class, null)));
                // Here the hint span sits inline inside the li. renderTemplate instead writes the
                // name and the hint on separate indented lines.
                builderContext.append("<span class=\"light\"> (Click to change bundle name)</span></li>");
                builderContext.appendNewLine();
              }
            }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * The executor field inherited from TemplateComponent is replaced with an
   * InheritTransactionExecutor.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes a ul containing the back-link item, the bundle name item and the editor span. Each
   * interactive element receives a cn ref path, p0 with its parameter converted to a string, the
   * template parameter attributes, and an id from checkId on its labeled name and parameter.
   * Together these tie the element to its named widget and its parameter.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" class=\"breadcrumb\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backToBundles"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The back link's parameter is the string "bundleParameterName", not an entity. Its p0 and id
    // are therefore built from that string.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToBundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // The link text comes from the "backLabel" template parameter and is HTML-escaped. The
    // &rsaquo; divider that follows is appended raw as an entity.
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backLabel")));
    builderContext.append("</a><span class=\"breadcrumb-devider\">&rsaquo;</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundleName"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The ids of this li and of the editor span are both built from the bundle. The handlers
    // recreate this same id when they re-render the presentation.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The name is read with a null default and HTML-escaped, as in the presentation that the
    // submit handler sends back.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", String.class, null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"light\"> (Click to change bundle name)</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The span is left empty and is the inline editor's anchor. Its pid carries the parameter
    // string for the bundleName item's id, which is the element the editor presents. Its eid
    // carries the checkId id of the bundleNameText input that the createeditor handler installs.
    builderContext.append("<span cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundleNameInlineEditor"));
    builderContext.append("\" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameInlineEditor"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
    builderContext.append("\" pid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
    builderContext.append("\" eid=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    // This decrease pairs with the increase after the opening ul tag. Both li elements have
    // already balanced their own increases, so the indent returns to where it started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
