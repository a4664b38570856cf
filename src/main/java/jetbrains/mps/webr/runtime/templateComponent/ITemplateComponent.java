package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * What widgets and event paths need of a component: a real TemplateComponent, or a
 * FakeTemplateComponent standing for a child that is not built yet.
 */
public interface ITemplateComponent {
  Widget getWidget(String widgetId);

  void addCommandResponse(JsCommandResponse cr);

  String getTemplatePath();

  ITemplateComponent getChild(String name);
}
