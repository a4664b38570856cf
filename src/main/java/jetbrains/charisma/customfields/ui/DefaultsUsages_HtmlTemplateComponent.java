/*
 * Renders, as one HTML span, a comma-separated list of the prototype names of the defaults that
 * use the bundle passed as "bundle". The constructors only forward the controller, parent,
 * template name and parameters to TemplateComponent; those without a name use "DefaultsUsages".
 * renderTemplate goes through the bundle's defaults usages, follows each one's "prototype" link to
 * its name, and escapes the joined text once before writing it.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The custom fields whose defaults use the bundle "bundle", by name.
 */
public class DefaultsUsages_HtmlTemplateComponent extends TemplateComponent {
  public DefaultsUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultsUsages_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultsUsages", templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent() {
    super(null, null, "DefaultsUsages");
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Entity bundle = (Entity) templateParameters.get("bundle");
    StringBuilder names = new StringBuilder();
    // Each usage is cast to Entity, and the name is read through its "prototype" link.
    for (Object usage : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getDefaultsUsages(bundle)) {
      Entity defaults = (Entity) usage;
      // The separator is added only before the second and later names, so names A, B and C become
      // "A, B, C"; a prototype without a name shows as "?". With no usages, the span is empty.
      names.append((names.length() == 0 ? "" : ", ")).append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, "?"));
    }
    builderContext.append("<span class=\"defaults-usages\">");
    // Escaped after joining, so a name containing markup is shown as text.
    builderContext.append(HtmlStringUtil.html(names.toString()));
    builderContext.append("</span>");
  }
}
