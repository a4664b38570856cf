/*
 * Root component of the wiki reference page. The build pass and the render pass both get the
 * "wikiHelp" child through getHelp. That method keeps the child from the previous build or makes a
 * new WikiHelp component, and in either case hands it the application's wiki processor.
 * fillLayoutParameters sets the page title for the layout.
 */
package jetbrains.charisma.wiki;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.wiki.processor.runtime.WikiHelp_HtmlTemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The wiki reference page: the "WikiHelp" widget with this application's wiki processor.
 */
public class WikiHelpWrapper_RootHtmlTemplateComponent extends TemplateComponent {
  public WikiHelpWrapper_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName) {
    // Starts with an empty parameter map.
    super(templateActionController, parentTemplateComponent, templateName, new StringHashMap<Object>());
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Puts the page title into the layout's parameters.
    templateParameters.put("title", "Wiki Reference");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent.buildTemplateComponent(getHelp(builderContext), builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent.buildComponentTree(getHelp(builderContext), builderContext);
  }

  /**
   * The "wikiHelp" child, kept from an earlier build when there is one.
   */
  private TemplateComponent getHelp(TBuilderContext builderContext) {
    Map<String, Object> parameters = new StringHashMap<Object>();
    // A fresh map is made on every call, so a kept child also receives the processor.
    parameters.put("processor", CharismaWikiProcessor.getInstance());
    TemplateComponent help = builderContext.getOldChildTemplateComponent("wikiHelp");
    if (help == null) {
      help = new WikiHelp_HtmlTemplateComponent(this, "wikiHelp", parameters);
    } else {
      help.setTemplateParameters(parameters);
    }
    help.setRefName("wikiHelp");
    // The child is registered again on every call, because both passes call getHelp.
    addChildTemplateComponent(help.getTemplateName(), help);
    return help;
  }
}
