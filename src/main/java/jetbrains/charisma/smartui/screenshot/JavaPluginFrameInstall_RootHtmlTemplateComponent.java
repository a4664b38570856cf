/*
 * Renders the page that tells the user a Java browser plug-in is needed, as fixed markup with no
 * template values. fillLayoutParameters sets the page title under the "title" key, which the
 * layout frames read. When an action controller is present, initTemplateParameters starts from a
 * new empty map; otherwise the superclass supplies the map. The constructors only pick a
 * controller, a parent and a template name, defaulting to "JavaPluginFrameInstall".
 */
package jetbrains.charisma.smartui.screenshot;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The page shown in the screenshot frame when the browser has no Java plug-in: it says where to get
 * one.
 */
public class JavaPluginFrameInstall_RootHtmlTemplateComponent extends TemplateComponent {
  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JavaPluginFrameInstall", templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent() {
    super(null, null, "JavaPluginFrameInstall");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title is put into the map the enclosing layout renders from, not into this component's
    // own output.
    templateParameters.put("title", "Install Java plug-in");
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With a controller the template starts with an empty StringHashMap and copies nothing into
    // it; without one the default parameters are used.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The markup has no dynamic parts, so nothing here needs escaping or id checks.
    builderContext.appendIndent();
    builderContext.append("<div class=\"java-plugin-install\"><p>Taking a screenshot needs the Java browser plug-in.</p><p><a href=\"http://www.java.com/download/\" target=\"_blank\">Install Java</a>, then reload this page.</p></div>");
    builderContext.appendNewLine();
  }
}
