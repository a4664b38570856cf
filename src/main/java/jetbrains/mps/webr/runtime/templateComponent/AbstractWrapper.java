package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Attaches itself to the component it is made for. While the component is not loaded, its place
 * on the page is an empty hidden element with the component's refresh id, which HtmlTemplate.load
 * later replaces with the rendered component.
 */
public abstract class AbstractWrapper<T extends TemplateComponent> implements IWrapper {
  protected final T component;

  public AbstractWrapper(T component) {
    this.component = component;
    component.setWrapper(this);
  }

  public T getComponent() {
    return component;
  }

  public void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext, String id) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" style=\"display:none\"></div>");
    builderContext.appendNewLine();
  }
}
