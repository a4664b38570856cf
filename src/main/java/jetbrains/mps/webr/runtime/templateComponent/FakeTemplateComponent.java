package jetbrains.mps.webr.runtime.templateComponent;

import java.io.Serializable;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Stands for a child that a component names before the child is built (event handlers are
 * registered before the children render): it has the child's template path, so its widgets give
 * the same ids and event names as the real child's.
 */
public class FakeTemplateComponent implements ITemplateComponent, Serializable {
  private final ITemplateComponent parent;
  private final String name;

  public FakeTemplateComponent(ITemplateComponent parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  /**
   * The real child when it exists already, else a stand-in for it.
   */
  public static ITemplateComponent getChild(ITemplateComponent parent, String name) {
    ITemplateComponent real = parent.getChild(name);
    return real != null ? real : new FakeTemplateComponent(parent, name);
  }

  public ITemplateComponent getChild(String childName) {
    return new FakeTemplateComponent(this, childName);
  }

  public String getTemplatePath() {
    return parent.getTemplatePath() + "." + name;
  }

  public Widget getWidget(String widgetId) {
    return new Widget(this, widgetId);
  }

  /**
   * The real child if it has been built by now, else the nearest real ancestor.
   */
  public TemplateComponent getNearestRealComponent() {
    ITemplateComponent real = parent.getChild(name);
    if (real instanceof TemplateComponent) {
      return (TemplateComponent) real;
    }
    return parent instanceof FakeTemplateComponent ? ((FakeTemplateComponent) parent).getNearestRealComponent() : (TemplateComponent) parent;
  }

  public void addCommandResponse(JsCommandResponse cr) {
    Widget.addCommandResponseSafe(getNearestRealComponent(), cr);
  }
}
