/*
 * Renders a link that summarizes the workflow rules passed in the "rules" template parameter, plus
 * a popup panel that lists each rule by name. An optional "isActive" predicate adds an active
 * count to the link and dims the rules it rejects. An optional "edit" callback runs when the link
 * is clicked, and the popup is then hidden on the client. The widget names "rules" and
 * "rulesPopup" link the markup written by renderTemplate to the click handler that finds the popup
 * again. If the rules collection is empty, only the text "No rules" is written.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("StringConcatenationInsideStringBufferAppend")
public class Rules_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which controller and parent they pass up; a missing one is
   * passed as null.
   */
  public Rules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Rules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Rules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Rules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name is fixed to "Rules".
   */
  public Rules_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "Rules", templateParameters);
  }

  public Rules_HtmlTemplateComponent() {
    super(null, null, "Rules");
  }

  protected void initEventHandlers() {
    // The handler is bound to the "rules" widget's click event, and that widget is the link that
    // renderTemplate writes under the same ref path. Renaming the widget on either side breaks the
    // binding.
    addEventHandler(new TemplateEventHandler(getWidget("rules").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // With no "edit" parameter, a click does nothing: no callback runs and no hide script is
        // sent.
        if (getTemplateParameters().get("edit") != null) {
          ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("edit")).invoke();
          // The callback runs first, and only then is the eval response added. The client hides
          // the popup after the edit action, and it does not hide the popup if the callback
          // throws.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // The popup's widget id is resolved from the name "rulesPopup", the same name used
              // to render the popup div's id, so the script targets that element.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "rulesPopup"))));
              builderContext.append("\", []).hide();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Rules_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  protected void createExecutor() {
    // Actions of this component run through an InheritTransactionExecutor.
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final java.util.Map<java.lang.String, java.lang.Object> rootMap, final TBuilderContext builderContext) {
    {
      // All parameters are read from the current template component's parameter map, not from
      // rootMap. A size of zero takes the else branch, which writes only "No rules".
      if (QueryOperations.getSize(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules"))) > 0) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rules"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id comes from checkId applied to the full labeled input name and is HTML-escaped
        // before it is written.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rules"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // "isActive" is optional. When it is absent, the link shows only the total count, with
          // no "x / " prefix.
          if ((_FunctionTypes._return_P1_E0<Entity, Boolean>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive") != null) {
            builderContext.appendIndent();
            // This counts the rules the predicate accepts. The predicate's result is unboxed to
            // boolean, so it must return a non-null Boolean. Example: 5 rules of which 3 are
            // accepted render "3 / " here and the total count on the next line.
            builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(Sequence.<Entity>fromIterable(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules"))).<Entity>where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return (Boolean) ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")).invoke(it);
              }
            }))));
            builderContext.append(" / ");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendIndent();
        // The total count is formatted with the noun "rule" through PluralUtil and then
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(PluralUtil.format("%d %s", QueryOperations.getSize(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules"))), "rule")));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The popup holds one div per rule. The click handler hides it by looking up its widget
        // id.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rulesPopup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rulesPopup"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel popupComponent align-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The rules are queried as "WorkflowRule" entities and sorted by "name" in ascending
        // order, so the popup order does not depend on the order of the input.
        for (final Entity rule : QueryOperations.query(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rules")), "WorkflowRule", new SortByProperty(null, "name", true))) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The three kind checks are independent, so a span can carry several marker classes. The
          // literal spaces keep the markers separate; a rule matching none gets a class of only
          // spaces.
          builderContext.append("<span class=\"");
          // Each check casts the persistent class instance for "WorkflowRule" to WorkflowRuleImpl
          // and asks it about this particular rule entity.
          if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isStatemachineRule(rule)) {
            builderContext.append("sm-rule");
          }
          builderContext.append(" ");
          if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isStatelessRule(rule)) {
            builderContext.append("sl-rule");
          }
          builderContext.append(" ");
          if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isScheduledRule(rule)) {
            builderContext.append("sc-rule");
          }
          builderContext.append("\"></span>");
          builderContext.appendNewLine();
          // When the predicate is present, each rule is evaluated on its own. A rejected rule is
          // shown dimmed with a "disabled for the project" tooltip.
          if ((_FunctionTypes._return_P1_E0<Entity, Boolean>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive") != null) {
            if (!(Boolean) ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isActive")).invoke(rule)) {
              builderContext.appendIndent();
              builderContext.append("<span class=\"lightText\" title=\"Rule is disabled for the project\">");
              // The name is read as a String property with a null default and HTML-escaped, so
              // markup in a rule name is shown as text.
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(rule, "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<span>");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(rule, "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          } else {
            builderContext.appendIndent();
            builderContext.append("<span>");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(rule, "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Each decreaseIndent pairs with an earlier increaseIndent: first the panel-content div is
        // closed, then the popup div.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // This branch writes no link and no popup div, so the "rules" and "rulesPopup" widgets
        // have no markup for this render.
        builderContext.appendIndent();
        builderContext.append("No rules");
        builderContext.appendNewLine();
      }
    }
  }

}
