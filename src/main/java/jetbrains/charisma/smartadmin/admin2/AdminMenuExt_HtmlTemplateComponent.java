/*
 * Renders the admin menu as a series of list items, one per item of the "adminMenu" bean's menu
 * that is visible and whose on-top flag equals this component's "onTop" parameter. onEnter fills
 * that parameter with false when the caller gave none, because the filter unboxes it as a Boolean
 * and would fail on null. Each kept item becomes an li holding a link to the item's URL. The li
 * also gets the "active" class when the page's root component was built from the item's template.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.plugins.CharismaMenu;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AdminMenuExt_HtmlTemplateComponent extends TemplateComponent {
  public AdminMenuExt_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AdminMenuExt_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AdminMenuExt_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AdminMenuExt_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "AdminMenuExt" and has no parent or action controller.
   */
  public AdminMenuExt_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminMenuExt", templateParameters);
  }

  public AdminMenuExt_HtmlTemplateComponent() {
    super(null, null, "AdminMenuExt");
  }

  @Override
  protected void onEnter() {
    // Only a missing or null value is replaced, so an explicit true or false from the caller is
    // kept; the default is written into the parameter map itself.
    if (getTemplateParameters().get("onTop") == null) {
      getTemplateParameters().put("onTop", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The filter is evaluated per item and reads "onTop" from the builder context's current
    // component. For example, with onTop false, a visible item whose getOnTop() is true is
    // skipped, as is any invisible item.
    for (CharismaMenuItem adminMenuItem : Sequence.fromIterable(((CharismaMenu)ServiceLocator.getBean("adminMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {
      public boolean accept(CharismaMenuItem it) {
        return it.isVisible() && it.getOnTop() == ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onTop")).booleanValue();
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"");
      builderContext.append("jt-v-menu-item ");
      // The match is by class name: an item whose template name is "CreateGroup" is active when
      // the non-layout root component's simple class name is
      // "CreateGroup_RootHtmlTemplateComponent". The trailing space after "jt-v-menu-item" keeps
      // the two classes apart.
      if (builderContext.getNonLayoutRootTemplateComponent().getClass().getSimpleName().equals(adminMenuItem.getTemplateName() + "_RootHtmlTemplateComponent")) {
        builderContext.append("active");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The URL is HTML-escaped before it goes into the href attribute.
      builderContext.append(HtmlStringUtil.html(adminMenuItem.getUrl()));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(adminMenuItem.getTitle());
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }
}
