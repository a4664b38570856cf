/*
 * Renders a wiki reference page. It is a table with one row per help block, taken from the
 * WikiProcessor in the "processor" template parameter. Each row shows a "try" link labelled with
 * the block's text, the block's sample escaped inside a pre, and the same sample rendered by a
 * processor built from it. A child "sandbox" popup that shares that processor follows the table.
 * Clicking a link fires the "try" click handler with the row index, and the handler copies that
 * block's sample into the sandbox. onEnter must fill help before rendering or handling events.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WikiHelp_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled in onEnter; a row's position in this list is the index the "try" link sends as p0, so
   * rendering and the click handler must see the same list in the same order.
   */
  private List<WikiBlockHelp> help;
  private String text;

  public WikiHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, componentId, templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentId) {
    super(null, parentTemplateComponent, componentId);
  }

  public WikiHelp_HtmlTemplateComponent(TemplateActionController templateController, String componentId, Map<String, Object> templateParameters) {
    super(templateController, null, componentId, templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent(TemplateActionController templateController, TemplateComponent parentTemplateComponent, String componentId, Map<String, Object> templateParameters) {
    super(templateController, parentTemplateComponent, componentId, templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiHelp", templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent() {
    super(null, null, "WikiHelp");
  }

  protected void initEventHandlers() {
    // The handler is keyed by the "try" widget's click event name, the same widget whose ref path
    // is written as cn on every row's link.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("try").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 carries the p0 value written by renderTemplate, for example 2 for the third
        // row, so getElement(2) picks the third help block.
        WikiBlockHelp helpBlock = ListSequence.fromList(WikiHelp_HtmlTemplateComponent.this.help).getElement(HtmlComponentUtil.getParameter(0, int.class).intValue());
        if (helpBlock != null) {
          // Looks the popup up among this component's children under "sandbox" and casts it to
          // TryWikiPopup; renderTemplate and doBuildComponentTree add it as a child under its
          // template name.
          TryWikiPopup_HtmlTemplateComponent sandbox = (TryWikiPopup_HtmlTemplateComponent) (getChildrenTemplateComponents(WikiHelp_HtmlTemplateComponent.this)).get("sandbox");
          sandbox.setText(helpBlock.sample);
        }
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The "processor" parameter is cast to WikiProcessor; its help list is read again on each
    // entry, and a missing parameter fails here.
    this.help = ((WikiProcessor) this.getTemplateParameters().get("processor")).getHelp();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1>Wiki Reference</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table class=\"wikiTable\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each pass emits one table row; indent levels rise and fall in pairs so the markup after the
    // loop returns to the table's level.
    for (WikiBlockHelp h : help) {

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("try"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // indexOf searches from the start for the first element equal to h, so each row costs a
      // linear scan; the index is converted to a string through the "typeConvertManager" bean and
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(ListSequence.fromList(help).indexOf(h)))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The row index goes to checkId along with the "try" input name, so each link's id is tied
      // to its row.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("try"), Integer.valueOf(ListSequence.fromList(help).indexOf(h)))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Try in sandbox"));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // When toEscape is set, the label text is HTML-escaped and shown literally; otherwise it is
      // inserted as markup.
      if (h.toEscape) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(h.text));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(h.text);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"width: 30em\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<pre>");
      // The sample is always escaped here so the reader sees the raw wiki syntax, next to its
      // rendered form in the following cell.
      builderContext.append(HtmlStringUtil.html(h.sample));
      builderContext.append("</pre>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"width: 30em\">");
      // A fresh processor is created for this sample on each row, and the string processSafe
      // returns is written into the third cell.
      builderContext.append(((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")).createProcessor(h.sample).processSafe(builderContext));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // The sandbox receives the same processor object as this component, so samples tried there are
    // rendered the same way as in the table.
    Map<String, Object> sandboxParameters = new StringHashMap();
    sandboxParameters.put("processor", ((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent sandbox;
    // With a current component, a "sandbox" child from a previous pass is reused and only its
    // parameters are replaced; otherwise a new popup is created with this component as parent.
    if (currentTemplateComponent != null) {
      sandbox = builderContext.getOldChildTemplateComponent("sandbox");
      if (sandbox == null) {
        sandbox = new TryWikiPopup_HtmlTemplateComponent(currentTemplateComponent, "sandbox", sandboxParameters);
      } else {
        sandbox.setTemplateParameters(sandboxParameters);
      }
    } else {
      // Without a current component, a standalone popup is created and given the parameters
      // afterward.
      sandbox = new TryWikiPopup_HtmlTemplateComponent();
      sandbox.setTemplateParameters(sandboxParameters);
    }
    // Sets the ref name "sandbox" so that the popup is referred to by that name.
    sandbox.setRefName("sandbox");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(sandbox.getTemplateName(), sandbox);
    }
    // Writes the popup's markup into the same builder context, right after the table.
    TemplateComponent.buildTemplateComponent(sandbox, builderContext);
  }

  /**
   * Builds the same sandbox child as renderTemplate, reusing or creating it, but emits no markup;
   * only the popup's own component tree is built.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> sandboxParameters = new StringHashMap();
    sandboxParameters.put("processor", ((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent sandbox;
    if (currentTemplateComponent != null) {
      sandbox = builderContext.getOldChildTemplateComponent("sandbox");
      if (sandbox != null) {
        sandbox.setTemplateParameters(sandboxParameters);
      } else {
        sandbox = new TryWikiPopup_HtmlTemplateComponent(currentTemplateComponent, "sandbox", sandboxParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(sandbox.getTemplateName(), sandbox);
    } else {
      // In this branch the parameters go through the constructor, rather than through
      // setTemplateParameters as in renderTemplate.
      sandbox = new TryWikiPopup_HtmlTemplateComponent(sandboxParameters);
    }
    TemplateComponent.buildComponentTree(sandbox, builderContext);
  }
}
