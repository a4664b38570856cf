/*
 * Renders a dialog for choosing which entities from the "rules" association of w are attached to
 * p, and applies that choice. showDlg must run first. It sets p and w, seeds selected from
 * WorkflowRuleImpl.getAttached(p), then queues a refresh, a load and the command that shows the
 * dialog. renderTemplate builds the dialog HTML with one checkbox item per rule, sorted by name.
 * The "load" handler of the selectRuleMulti widget sends JavaScript that hands the client the same
 * rule list plus the ids of the selected rules. Both paths bind selected to the posted
 * selectRuleMulti input, so a post replaces the field before save calls WorkflowRuleImpl.attach
 * and commits. cancel aborts instead, and both hide the dialog.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds the dialog state across requests in three fields. Every entry point (showDlg, save,
 * cancel) runs inside a session taken from the executor that createExecutor installs.
 */
public class SelectRulesDialog_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Rules currently chosen. showDlg seeds it from the rules attached to p, and the ValuePopulator
   * closures replace it with the posted entities. save passes it to WorkflowRuleImpl.attach.
   */
  private Iterable<Entity> selected;
  /**
   * Supplies the option list through its "rules" association and the dialog title through its
   * "name" property. It stays null until showDlg runs, so rendering before showDlg would read
   * rules and name of null.
   */
  private Entity w;
  /**
   * Entity whose attached rules are read by showDlg and rewritten by save. Set only in showDlg.
   */
  private Entity p;

  /**
   * Creates the component under a parent template with no action controller. The other
   * constructors differ only in which of controller, parent and parameters they pass on.
   */
  public SelectRulesDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectRulesDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectRulesDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, java.util.Map<java.lang.String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectRulesDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with neither controller nor parent, using the fixed template name
   * "SelectRulesDialog".
   */
  public SelectRulesDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectRulesDialog", templateParameters);
  }

  public SelectRulesDialog_HtmlTemplateComponent() {
    super(null, null, "SelectRulesDialog");
  }

  /**
   * Registers three handlers: the "load" event of the selectRuleMulti widget, plus the
   * methodCall_save and methodCall_cancel event paths, which delegate to save and cancel.
   */
  protected void initEventHandlers() {
    // On load, responds with a script that calls update(options, selectedIds) on the client-side
    // selectRuleMulti widget. The client list is built from the same query and id conversion as
    // the server-rendered list, so the two stay in step.
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getWidget("selectRuleMulti").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory.getJsResponseFactory().getEvalResponse(jetbrains.mps.webr.runtime.util.ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The widget id is passed through stringLiteral so it can sit inside a quoted
            // JavaScript string.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRuleMulti"))));
            builderContext.append("\", []).update([");
            {
              // first makes sure commas appear only between elements. Two rules named A and B
              // produce {name: "A", id: "…"},{name: "B", id: "…"} with no leading or trailing
              // comma.
              boolean first = true;
              _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity r) {
                  return (String)com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(r, "name", String.class, null);
                }
              };
              // Same query as in renderTemplate: the WorkflowRule entities in w's "rules"
              // association, sorted on the "name" property. An empty association yields "[]" here.
              for (Entity r : Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules")), "WorkflowRule", new SortByProperty(null, "name", true)))) {
                String v = renderer.invoke(r);

                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{name: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
                builderContext.append("\", id: \"");
                // Each id is the string the typeConvertManager bean produces for the entity. The
                // selected-id array and the _id attributes in renderTemplate use the same
                // conversion, so the client can match them.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"}");
              }
            }
            builderContext.append("], [");
            {
              boolean _first = true;
              // Registers selected as the bound value of the posted selectRuleMulti input and
              // iterates the resulting sequence. If the populator runs, it overwrites the field
              // with the posted entities, which is how a post reaches save.
              for (Entity r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
                public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                  BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>)boundValue;
                  selected = typedValue.getParameterValues(Entity.class);

                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMulti"), true), true)))) {

                if (!_first) {
                  builderContext.append(",");
                } else {
                  _first = false;
                }
                builderContext.append("\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"");
              }
            }
            // Closes the selected-id array and the update call. The script shape is
            // cr.findGlobal("id", []).update([options], [ids]);.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectRulesDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Fires when the client posts the methodCall_save event path and runs save inside its own
    // transaction wrapper.
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
  }

  /**
   * showDlg, save and cancel all read this field on entry to decide whether to open their own
   * session, so it must be set before any of them runs.
   */
  protected void createExecutor() {
    this.executor = new jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor();
  }

  protected void renderTemplate(java.util.Map<java.lang.String, Object> rootMap, TBuilderContext builderContext) {
    // Resolves the dialog element id from the "id" parameter and the labeled name
    // "selectRulesDlg", then records it as the refresh target. If tryRenderHidden reports that it
    // handled the render, nothing else is written.
    java.lang.String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRulesDlg"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRulesDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId and html make the id attribute escaped. The same labeled-name pattern repeats for
    // every element that carries a cn reference path.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRulesDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeRuleDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeRuleDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Title shows w's name HTML-escaped, so markup inside a rule set name is shown as text rather
    // than interpreted.
    builderContext.append("Active rules for <b>");
    builderContext.append(HtmlStringUtil.html((String)com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(w, "name", String.class, null)));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Combobox markup: an input for the selectRuleMulti widget, followed by a ul list whose
      // items carry _id attributes and checkbox spans.
      builderContext.append("<div class=\"combobox multi\" style=\"width: 377px\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRuleMulti"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMulti"))));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"contentWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"comboboxList\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // hasOptions records whether the query yielded anything, so an empty association still
        // produces one list item rather than an empty ul.
        boolean hasOptions = false;
        _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity r) {
            return (String)com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(r, "name", String.class, null);
          }
        };
        // Same query and sort as the load handler, so server-rendered items and client update data
        // come in the same order.
        for (Entity r : Sequence.fromIterable(QueryOperations.query(new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules")), "WorkflowRule", new SortByProperty(null, "name", true)))) {
          hasOptions = true;
          String v = renderer.invoke(r);
          // c becomes a CSS class on the checkbox span: "checked" when r is in the bound
          // selection, otherwise "unchecked". With selected = {B} and rules A, B, item A gets
          // "checkbox unchecked" and item B gets "checkbox checked".
          String c = QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>)boundValue;
              selected = typedValue.getParameterValues(Entity.class);

            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMulti"), true), true)), r) ? "checked" : "unchecked";
          builderContext.appendIndent();
          builderContext.append("<li _id=\"");
          // The _id attribute uses the same converter string as the ids in the load script,
          // HTML-escaped here instead of JavaScript-escaped.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"checkbox ");
          builderContext.append(c);
          builderContext.append("\">&nbsp;</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span>");
          builderContext.append(HtmlStringUtil.html(v));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        // Placeholder item with _id "nomatch", rendered only when w has no rules.
        if (!hasOptions) {
          builderContext.appendIndent();
          builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Footer holds two buttons, with reference paths rOk and rCancel, inside the south panel of
      // the layout.
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rOk"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rOk"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Ok</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rCancel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rCancel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Cancel</button>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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

  /**
   * Opens the dialog for _p and _w: it sets the state that rendering and save rely on, then queues
   * client commands. Call it before any render or save of this component.
   */
  public void showDlg(Entity _p, Entity _w) {
    ITransactionExecutor executor = this.executor;
    boolean useExecutor;
    TransientStoreSession tran;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    if ((tran = executor.getThreadSession()) == null || tran != executor.getSession()) {
      tran = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        p = _p;
        w = _w;
        // Seeds the selection with the rules already attached to p, so the dialog opens with those
        // items checked.
        selected = WorkflowRuleImpl.getAttached(p);
        // Queues a refresh of this component, then a load command, then the command that shows the
        // dialog, in that order. The refresh re-renders with the new w and selection before the
        // dialog becomes visible.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        // Looks up the dialog widget by the "selectRulesDlg" parameter and queues the command that
        // makes it visible.
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectRulesDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectRulesDlg")).getWidgetId(), true));
        // Last command moves keyboard focus to the searchInput of the client selectRuleMulti
        // widget.
        addCommandResponse(jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory.getJsResponseFactory().getEvalResponse(jetbrains.mps.webr.runtime.util.ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRuleMulti"))));
            builderContext.append("\", []).searchInput.focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectRulesDialog_HtmlTemplateComponent.this)));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog pairs with the prolog above and runs only when this call opened the session,
      // leaving a caller-owned session open.
      if (useExecutor) {
        executor.epilog(tran);
      }
    }
  }

  /**
   * Applies the current selection to p and hides the dialog. selected holds the posted entities if
   * the input populator has run; otherwise it holds the set from showDlg.
   */
  public void save() {
    ITransactionExecutor executor = this.executor;
    boolean useExecutor;
    TransientStoreSession tran;
    if ((tran = executor.getThreadSession()) == null || tran != executor.getSession()) {
      tran = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        // Passes p, w and the selection to WorkflowRuleImpl.attach. If showDlg never ran, p and w
        // are still null here.
        WorkflowRuleImpl.attach(p, w, selected);
        // Commits the changes made so far, within the still-open session, before the dialog is
        // hidden and the parent refresh is queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectRulesDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectRulesDlg")).getWidgetId(), false));
        // Queues a refresh of the parent template so it re-renders after the intermediate commit
        // above.
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        executor.epilog(tran);
      }
    }
  }

  /**
   * Closes the dialog without applying the selection, running inside the same transaction wrapper
   * as save.
   */
  public void cancel() {
    ITransactionExecutor executor = this.executor;
    boolean useExecutor;
    TransientStoreSession tran;
    if ((tran = executor.getThreadSession()) == null || tran != executor.getSession()) {
      tran = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        // Discards changes in the current session that no intermediate commit has saved, so
        // nothing done since the last commit is kept.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectRulesDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectRulesDlg")).getWidgetId(), false));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        executor.epilog(tran);
      }
    }
  }

}
