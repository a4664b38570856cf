/*
 * Renders the frame of the administration pages: the page start with the title parameter, the
 * shared header, then a two-cell table with the admin menu in the left cell and the nested page in
 * the right one, then the page end. header and menu get their child components through
 * LayoutUtil.child. doBuildComponentTree walks the same children, so the component tree matches
 * what renderTemplate writes.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.layouts.LayoutUtil;
import jetbrains.charisma.smartui.workspace.Header_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Frame of the administration pages: the header, the admin menu on the left and the page on the
 * right.
 */
public class SmartAdmin_LayoutComponent extends LayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartAdmin", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title comes from the "title" template parameter and is null when that parameter is
    // missing.
    LayoutUtil.renderStart(builderContext, this, LayoutUtil.getString(templateParameters, "title", null), "admin");
    TemplateComponent.buildTemplateComponent(header(builderContext), builderContext);
    builderContext.appendIndent();
    builderContext.append("<table class=\"jt-admin-layout\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-admin-menu\" valign=\"top\">");
    TemplateComponent.buildTemplateComponent(menu(builderContext), builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-admin-content\" valign=\"top\">");
    builderContext.appendNewLine();
    // The page this layout wraps is rendered here, between the opening and closing tags of the
    // content cell.
    LayoutUtil.renderNested(builderContext, this);
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</tr></table>");
    builderContext.appendNewLine();
    LayoutUtil.renderEnd(builderContext);
  }

  /**
   * Builds the same children that renderTemplate writes: the header, the menu and the nested page.
   * The nested page is skipped when none is set.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    TemplateComponent.buildComponentTree(header(builderContext), builderContext);
    TemplateComponent.buildComponentTree(menu(builderContext), builderContext);
    if (getNestedTemplateComponent() != null) {
      TemplateComponent.buildComponentTree(getNestedTemplateComponent(), builderContext);
    }
  }

  /**
   * The header child is named "h" and gets hideNewIssue set to true on every admin page; the same
   * final map is handed to LayoutUtil.child and to the factory, so both see one set of parameters.
   */
  private TemplateComponent header(TBuilderContext builderContext) {
    final Map<String, Object> parameters = new StringHashMap<Object>();
    parameters.put("hideNewIssue", true);
    return LayoutUtil.child(builderContext, "h", parameters, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new Header_HtmlTemplateComponent(parent, "h", parameters);
      }
    });
  }

  /**
   * The menu child takes an empty parameter map; as with the header, one map serves both
   * LayoutUtil.child and the factory.
   */
  private TemplateComponent menu(TBuilderContext builderContext) {
    final Map<String, Object> parameters = new StringHashMap<Object>();
    return LayoutUtil.child(builderContext, "AdminMenu", parameters, new _FunctionTypes._return_P1_E0<TemplateComponent, TemplateComponent>() {
      public TemplateComponent invoke(TemplateComponent parent) {
        return new AdminMenu_HtmlTemplateComponent(parent, "AdminMenu", parameters);
      }
    });
  }
}
