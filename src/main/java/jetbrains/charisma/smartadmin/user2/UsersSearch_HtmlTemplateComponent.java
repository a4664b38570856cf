/*
 * Template component for the "UsersSearch" template whose render step writes only an indent and a
 * line break into the builder context. Each constructor forwards to TemplateComponent, passing
 * null for whichever of action controller or parent component it does not take.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class UsersSearch_HtmlTemplateComponent extends TemplateComponent {
  public UsersSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersSearch_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent(TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name is fixed to "UsersSearch" and there is neither a parent
   * component nor an action controller.
   */
  public UsersSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersSearch", templateParameters);
  }

  public UsersSearch_HtmlTemplateComponent() {
    super(null, null, "UsersSearch");
  }

  /**
   * The root map is never read, so the output is the same whatever parameters are passed.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The indent comes before the newline, so the emitted line holds only the current indentation.
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }
}
