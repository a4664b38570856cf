/*
 * Renders a debug panel for a search as one HTML div: per-stage timings with a total, and, for an
 * iterable that keeps its query tree, the count, the optimized and source trees and the instance.
 * Values come from the template parameters "timings", "iterable" and "count". The before-render
 * handler pulls the iterable into a field, and renderTemplate then writes markup into the
 * TBuilderContext, escaping each value through HtmlStringUtil.html. The constructors differ only
 * in which of the action controller and parent component is null and in the template name, which
 * defaults to "SearchDebugResult".
 */
package jetbrains.youtrack.debug.search;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SearchDebugResult_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set from the "iterable" parameter in the before-render handler; null when that parameter is
   * absent or of another type.
   */
  private TreeKeepingEntityIterable treeKeepingEntityIterable;

  public SearchDebugResult_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SearchDebugResult_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchDebugResult", templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent() {
    super(null, null, "SearchDebugResult");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // instanceof is false for null, so a missing parameter and one of a different class both
        // end up as null here; renderTemplate tells these cases apart by checking the raw
        // parameter again.
        treeKeepingEntityIterable = (getTemplateParameters().get("iterable") instanceof TreeKeepingEntityIterable ? (TreeKeepingEntityIterable) getTemplateParameters().get("iterable") : null);

      }
    };
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    // If tryRenderHidden handles the component under this id, nothing else is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // -begin div content
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The element id goes through checkId and is escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // "timings" is read back from the current template component, which must be an instance of
    // this class for the casts to succeed; without timings the whole block, total included, is
    // skipped.
    if (((Timings) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("timings")) != null) {
      for (Map.Entry<String, Long> entry : ((Timings) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("timings")).data.entrySet()) {
        builderContext.appendIndent();
        // One paragraph per entry, in the order the data map iterates, with the key and its
        // formatted duration separated by a non-breaking space.
        builderContext.append("<p>");
        builderContext.append(HtmlStringUtil.html(entry.getKey()));
        builderContext.append("&nbsp;");
        builderContext.append(HtmlStringUtil.html(((Timings) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("timings")).formatNanos(entry.getValue())));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // The total comes from getTotal and is formatted with the same formatNanos as the entries.
      builderContext.append("<p>total ");
      builderContext.append(HtmlStringUtil.html(((Timings) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("timings")).formatNanos(((Timings) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("timings")).getTotal())));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    if (treeKeepingEntityIterable != null) {
      builderContext.appendIndent();
      builderContext.append("<pre>Count at least: ");
      // The "count" parameter must be an Integer, or this cast fails.
      builderContext.append(HtmlStringUtil.html((Integer) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("count"))));
      builderContext.append("</pre>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<pre>Optimized tree:</pre>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<pre>");
      builderContext.append(HtmlStringUtil.html(treeKeepingEntityIterable.getOptimizedTree()));
      builderContext.append("</pre>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<pre>Source tree:</pre>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<pre>");
      builderContext.append(HtmlStringUtil.html(treeKeepingEntityIterable.getTree()));
      builderContext.append("</pre>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<pre");
      // The instance paragraph is coloured red whenever the iterable reports a non-null instance.
      if (treeKeepingEntityIterable.getInstance() != null) {
        builderContext.append(" style=\"color: red\"");
      }
      builderContext.append(">Instance: ");
      builderContext.append(HtmlStringUtil.html(treeKeepingEntityIterable.getInstance()));
      builderContext.append("</pre>");
      builderContext.appendNewLine();
    } else if (((Iterable) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("iterable")) != null) {
      builderContext.appendIndent();
      builderContext.append("<p style=\"color: red\">Iterable class: ");
      builderContext.append(HtmlStringUtil.html(((Iterable) (((SearchDebugResult_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getTemplateParameters().get("iterable")).getClass()));
      builderContext.append("</p>");
      builderContext.appendNewLine();

    }
    // Undoes the indent opened after the div start tag, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // -end div content
  }


}
