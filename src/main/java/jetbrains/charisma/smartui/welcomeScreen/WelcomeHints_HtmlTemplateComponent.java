/*
 * Renders the welcome screen's hints panel: two nested divs around a table body, four included
 * hint templates and a last row linking to all demos. renderTemplate writes the wrapper markup and
 * includes HintOverview, HintSearch, HintCommand and HintEdit in that fixed order. Each child is
 * rendered into the same TBuilderContext, so the order of the calls is the order of the rows.
 * doBuildComponentTree walks the same four children in the same order without writing markup. Both
 * methods look up an existing child by name through getOldChildTemplateComponent and reuse it when
 * one is found, giving it a new empty parameter map each time.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WelcomeHints_HtmlTemplateComponent extends TemplateComponent {

  public WelcomeHints_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public WelcomeHints_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public WelcomeHints_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public WelcomeHints_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "WelcomeHints" and has no parent or controller.
   */
  public WelcomeHints_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WelcomeHints", templateParameters);
  }
  public WelcomeHints_HtmlTemplateComponent() {
    super(null, null, "WelcomeHints");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel hints\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Write parameters
    Map<String, Object> HintOverviewParameters = new StringHashMap();
    // Include template HintOverview;
    TemplateComponent oldHintOverviewParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintOverview;
    if (oldHintOverviewParentTemplateComponent != null) {
      String oldHintOverviewName = "HintOverview";
      
      // Looks up a child left from a previous build under the same name, so an existing
      // HintOverview is reused rather than replaced. Only its parameters are reset.
      HintOverview = builderContext.getOldChildTemplateComponent(oldHintOverviewName);
      if (HintOverview == null) {
        // When there is no earlier child, the new one is constructed with the current component as
        // its parent and "HintOverview" as its name.
        HintOverview = new HintOverview_HtmlTemplateComponent(oldHintOverviewParentTemplateComponent, oldHintOverviewName, HintOverviewParameters);
      } else {
        HintOverview.setTemplateParameters(HintOverviewParameters);
      }
    } else {
      // With no current component, the no-argument constructor is used and the parameters are set
      // afterwards, so the child has no parent.
      HintOverview = new HintOverview_HtmlTemplateComponent();
      HintOverview.setTemplateParameters(HintOverviewParameters);
      
    }
    // The reference name is set on every path, including reuse, and matches the template name.
    HintOverview.setRefName("HintOverview");
    TemplateComponent curTemplate = builderContext.getCurrentTemplateComponent();
    // Registers the child under its template name. In the reuse case this registers the same
    // object under the same name again.
    if (curTemplate != null)
      curTemplate.addChildTemplateComponent(HintOverview.getTemplateName(), HintOverview);
    // Renders the child into the shared builder at this point, so its rows land inside tbody after
    // any earlier includes.
    TemplateComponent.buildTemplateComponent(HintOverview, builderContext);
    // Write parameters
    Map<String, Object> HintSearchParameters = new StringHashMap();
    // Include template HintSearch;
    TemplateComponent oldHintSearchParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintSearch;
    if (oldHintSearchParentTemplateComponent != null) {
      String oldHintSearchName = "HintSearch";
      
      HintSearch = builderContext.getOldChildTemplateComponent(oldHintSearchName);
      if (HintSearch == null) {
        HintSearch = new HintSearch_HtmlTemplateComponent(oldHintSearchParentTemplateComponent, oldHintSearchName, HintSearchParameters);
      } else {
        HintSearch.setTemplateParameters(HintSearchParameters);
      }
    } else {
      HintSearch = new HintSearch_HtmlTemplateComponent();
      HintSearch.setTemplateParameters(HintSearchParameters);
      
    }
    HintSearch.setRefName("HintSearch");
    TemplateComponent curTemplate1 = builderContext.getCurrentTemplateComponent();
    if (curTemplate1 != null)
      curTemplate1.addChildTemplateComponent(HintSearch.getTemplateName(), HintSearch);
    TemplateComponent.buildTemplateComponent(HintSearch, builderContext);
    // Write parameters
    Map<String, Object> HintCommandParameters = new StringHashMap();
    // Include template HintCommand;
    TemplateComponent oldHintCommandParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintCommand;
    if (oldHintCommandParentTemplateComponent != null) {
      String oldHintCommandName = "HintCommand";
      
      HintCommand = builderContext.getOldChildTemplateComponent(oldHintCommandName);
      if (HintCommand == null) {
        HintCommand = new HintCommand_HtmlTemplateComponent(oldHintCommandParentTemplateComponent, oldHintCommandName, HintCommandParameters);
      } else {
        HintCommand.setTemplateParameters(HintCommandParameters);
      }
    } else {
      HintCommand = new HintCommand_HtmlTemplateComponent();
      HintCommand.setTemplateParameters(HintCommandParameters);
      
    }
    HintCommand.setRefName("HintCommand");
    TemplateComponent curTemplate2 = builderContext.getCurrentTemplateComponent();
    if (curTemplate2 != null)
      curTemplate2.addChildTemplateComponent(HintCommand.getTemplateName(), HintCommand);
    TemplateComponent.buildTemplateComponent(HintCommand, builderContext);
    // Write parameters
    Map<String, Object> HintEditParameters = new StringHashMap();
    // Include template HintEdit;
    TemplateComponent oldHintEditParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintEdit;
    if (oldHintEditParentTemplateComponent != null) {
      String oldHintEditName = "HintEdit";
      
      HintEdit = builderContext.getOldChildTemplateComponent(oldHintEditName);
      if (HintEdit == null) {
        HintEdit = new HintEdit_HtmlTemplateComponent(oldHintEditParentTemplateComponent, oldHintEditName, HintEditParameters);
      } else {
        HintEdit.setTemplateParameters(HintEditParameters);
      }
    } else {
      HintEdit = new HintEdit_HtmlTemplateComponent();
      HintEdit.setTemplateParameters(HintEditParameters);
      
    }
    HintEdit.setRefName("HintEdit");
    TemplateComponent curTemplate3 = builderContext.getCurrentTemplateComponent();
    if (curTemplate3 != null)
      curTemplate3.addChildTemplateComponent(HintEdit.getTemplateName(), HintEdit);
    TemplateComponent.buildTemplateComponent(HintEdit, builderContext);
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"all-demos\"");
    // colspan="2" makes this cell span both cells of a hint row, such as the text and image cells
    // that HintSearch writes.
    builderContext.append(" colspan=\"2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" target=\"_blank\" href=\"");
    // The constant link target is escaped like other attribute values before it goes into href.
    builderContext.append(HtmlStringUtil.html("http://videos.example/channel/youtrack"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<b");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The &raquo; entity is written as a raw literal so the browser shows it as a right double
    // angle quote.
    builderContext.append("All YouTrack demos &raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Write parameters
    Map<String, Object> HintOverviewParameters = new StringHashMap();
    // Include template HintOverview;
    TemplateComponent oldHintOverviewParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintOverview;
    if (oldHintOverviewParentTemplateComponent != null) {
      String oldHintOverviewName = "HintOverview";
      
      HintOverview = builderContext.getOldChildTemplateComponent(oldHintOverviewName);
      // A child found from an earlier build keeps its identity and gets a new empty parameter map.
      if (HintOverview != null) {
        HintOverview.setTemplateParameters(HintOverviewParameters);
      } else {
        HintOverview = new HintOverview_HtmlTemplateComponent(oldHintOverviewParentTemplateComponent, oldHintOverviewName, HintOverviewParameters);
      }
      
      // Only a component with a parent registers the child, and it does so under the child's
      // template name.
      oldHintOverviewParentTemplateComponent.addChildTemplateComponent(HintOverview.getTemplateName(), HintOverview);
    } else {
      // In the standalone case the child is built through the parameter-map constructor, so it
      // gets the default name and no parent.
      HintOverview = new HintOverview_HtmlTemplateComponent(HintOverviewParameters);
    }
    // buildComponentTree recurses into the child with the same builder context.
    TemplateComponent.buildComponentTree(HintOverview, builderContext);
    // Write parameters
    Map<String, Object> HintSearchParameters = new StringHashMap();
    // Include template HintSearch;
    TemplateComponent oldHintSearchParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintSearch;
    if (oldHintSearchParentTemplateComponent != null) {
      String oldHintSearchName = "HintSearch";
      
      HintSearch = builderContext.getOldChildTemplateComponent(oldHintSearchName);
      if (HintSearch != null) {
        HintSearch.setTemplateParameters(HintSearchParameters);
      } else {
        HintSearch = new HintSearch_HtmlTemplateComponent(oldHintSearchParentTemplateComponent, oldHintSearchName, HintSearchParameters);
      }
      
      oldHintSearchParentTemplateComponent.addChildTemplateComponent(HintSearch.getTemplateName(), HintSearch);
    } else {
      HintSearch = new HintSearch_HtmlTemplateComponent(HintSearchParameters);
    }
    // The HintSearch subtree is built second, in the same position it takes when rendered.
    TemplateComponent.buildComponentTree(HintSearch, builderContext);
    // Write parameters
    Map<String, Object> HintCommandParameters = new StringHashMap();
    // Include template HintCommand;
    TemplateComponent oldHintCommandParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintCommand;
    if (oldHintCommandParentTemplateComponent != null) {
      String oldHintCommandName = "HintCommand";
      
      HintCommand = builderContext.getOldChildTemplateComponent(oldHintCommandName);
      if (HintCommand != null) {
        HintCommand.setTemplateParameters(HintCommandParameters);
      } else {
        HintCommand = new HintCommand_HtmlTemplateComponent(oldHintCommandParentTemplateComponent, oldHintCommandName, HintCommandParameters);
      }
      
      oldHintCommandParentTemplateComponent.addChildTemplateComponent(HintCommand.getTemplateName(), HintCommand);
    } else {
      HintCommand = new HintCommand_HtmlTemplateComponent(HintCommandParameters);
    }
    // The HintCommand subtree is built third.
    TemplateComponent.buildComponentTree(HintCommand, builderContext);
    // Write parameters
    Map<String, Object> HintEditParameters = new StringHashMap();
    // Include template HintEdit;
    TemplateComponent oldHintEditParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent HintEdit;
    if (oldHintEditParentTemplateComponent != null) {
      String oldHintEditName = "HintEdit";
      
      HintEdit = builderContext.getOldChildTemplateComponent(oldHintEditName);
      if (HintEdit != null) {
        HintEdit.setTemplateParameters(HintEditParameters);
      } else {
        HintEdit = new HintEdit_HtmlTemplateComponent(oldHintEditParentTemplateComponent, oldHintEditName, HintEditParameters);
      }
      
      oldHintEditParentTemplateComponent.addChildTemplateComponent(HintEdit.getTemplateName(), HintEdit);
    } else {
      HintEdit = new HintEdit_HtmlTemplateComponent(HintEditParameters);
    }
    // The HintEdit subtree is built last, which completes the same four children that
    // renderTemplate includes.
    TemplateComponent.buildComponentTree(HintEdit, builderContext);
  }

}
