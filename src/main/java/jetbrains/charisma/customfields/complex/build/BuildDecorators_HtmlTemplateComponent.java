/*
 * Writes one line per registered BuildDecorator for the build held in the "wrapper" parameter.
 * AttachBuildContent creates and renders this child. The decorator list comes from the
 * "buildDecorators" bean in the service locator and is fetched again on every render. The
 * component defines no component-tree or event-handler logic of its own.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class BuildDecorators_HtmlTemplateComponent extends TemplateComponent {

  public BuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildDecorators", templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent() {
    super(null, null, "BuildDecorators");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The lines follow the order of the list from getBuildDecorators. An empty list writes
    // nothing, so the parent's output stays unchanged.
    for (BuildDecorator buildDecorator : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
      builderContext.appendIndent();
      // The wrapper's value is cast to the "Build" entity type before each decorator sees it. The
      // returned text is appended as is, without HtmlStringUtil.html.
      builderContext.append(buildDecorator.decorate(DnqUtils.cast(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue(), "Build")));
      builderContext.appendNewLine();
    }
  }
}
