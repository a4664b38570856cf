/*
 * Renders an issue's description inside a div with class "m-description". If the description blob
 * of the "issue" parameter is non-empty, it appends the wiki-processed markup for mobile with
 * exceptions collapsed. Otherwise it writes a nested div with the text "No description". The issue
 * is read from the current template component's parameters, so that component must be current on
 * the builder context while rendering.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class MobileDescription_HtmlTemplateComponent extends TemplateComponent {
  public MobileDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileDescription", templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent() {
    super(null, null, "MobileDescription");
  }

  /**
   * Each increaseIndent is matched by a decreaseIndent before the closing tag, so the builder's
   * indent level is the same on exit as on entry.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-description\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    // Nests the branch output one level inside the m-description div; undone at the final
    // decreaseIndent.
    builderContext.increaseIndent();

    {
      // StringUtils.isNotEmpty treats both a null and an empty description as empty, so either one
      // yields the placeholder instead of a call to the wiki processor.
      if (StringUtils.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))) {
        builderContext.appendIndent();
        // Unlike the DescriptionMobile root page, this call also sets exceptionsExpanded to false
        // before processing in mobile mode with issue links tied to this issue.
        builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))).setCharismaWikiProcessor_exceptionsExpanded(false).setCharismaWikiProcessor_mobile(true).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
        builderContext.appendNewLine();
      } else {
        // Placeholder branch: a plain inner div holding the literal text, one indent level deeper.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();

        // Raised for the placeholder text and lowered again before the inner closing tag.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("No description");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }

    // Pairs with the increaseIndent after the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
