/*
 * Renders and drives a modal dialog for choosing a set of Workflow entities for the entity passed
 * to showDlg. showDlg stores that entity in p and its attached workflows in selected, then queues
 * refresh, load and show responses and a focus script. renderTemplate writes the dialog markup
 * with one checkbox row per Workflow, sorted by name. The load event handler sends the same list
 * and the current selection to the client widget as script. Posted input flows back into selected
 * through bound-value populators; save attaches it to p and commits, while cancel aborts and
 * hides.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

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
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each public action method runs its body inside the same transaction pattern, built on the
 * executor that createExecutor assigns.
 */
public class SelectWorkflowsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The workflows chosen in the dialog. showDlg sets it from WorkflowImpl.getAttached, the
   * populators replace it when the posted multi-select value is applied, and save passes it to
   * WorkflowImpl.attach.
   */
  private Iterable<Entity> selected;
  /**
   * The entity given to the most recent showDlg call. Only showDlg assigns it, so it is null until
   * then. The dialog title and save both read whatever showDlg last stored here.
   */
  private Entity p;

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass, with null for the other. The forms without a template name use "SelectWorkflowsDialog".
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }



  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectWorkflowsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectWorkflowsDialog", templateParameters);
  }

  public SelectWorkflowsDialog_HtmlTemplateComponent() {
    super(null, null, "SelectWorkflowsDialog");
  }

  /**
   * Registers three handlers. The load event of the selectWorkflowMulti widget answers with a
   * script, and the save and cancel method-call events delegate to the methods of the same name.
   */
  protected void initEventHandlers() {
    {
      // The reply is an eval response whose script has the shape cr.findGlobal("<widget id>",
      // []).update([options], [selected ids]). For workflows named "A" and "B" with only "B"
      // selected, it becomes update([{name: "A", id: "<A id>"},{name: "B", id: "<B id>"}], ["<B
      // id>"]).
      addEventHandler(new TemplateEventHandler(getWidget("selectWorkflowMulti").getEventName("load"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          SelectWorkflowsDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // The widget id, each name and each id are passed through
              // BaseHtmlStringUtil.stringLiteral before they are placed between the double quotes
              // of the script.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectWorkflowMulti"))));
              builderContext.append("\", []).update([");


              // first suppresses the comma before the first object, so items are joined as a,b,c
              // with no leading or trailing separator. When there are no workflows, the first
              // array is written as [].
              boolean first = true;

              // Each option's label is the workflow's name property, with null as the default
              // handed to the lookup.
              _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity w) {
                  return (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null);
                }
              };

              // Queries all Workflow entities sorted ascending by name (the true flag). This is
              // the same query and order that renderTemplate uses for the server-rendered list.
              for (Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true)))) {
                String v = renderer.invoke(r);

                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }


                builderContext.append("{name: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
                builderContext.append("\", id: \"");
                // The option id is the entity converted to a string by the typeConvertManager
                // bean. The selection array below uses the same conversion, so a selected entity
                // yields the same string as its option.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"}");
              }

              builderContext.append("], [");

              boolean firstSelected = true;

              // Registers the multi-select input under its full labeled name, bound to selected.
              // The populator writes the posted values back into selected as Entity values. The
              // value returned by the registration, turned into a sequence, is what this loop
              // writes out as selected ids.
              for (Object r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(SelectWorkflowsDialog_HtmlTemplateComponent.this.selected, new ValuePopulator() {
                public void populate(BoundValue bv, ITemplateComponentProvider componentProvider) {
                  BoundValue<Iterable<Entity>> typedBv = bv;
                  SelectWorkflowsDialog_HtmlTemplateComponent.this.selected = typedBv.getParameterValues(Entity.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowMulti"), true, new Object[0]), true)))) {
                // Uses the same comma logic as the options array, with its own flag so the second
                // array starts without a leading comma.
                if (!firstSelected) {
                  builderContext.append(",");
                } else {
                  firstSelected = false;
                }



                builderContext.append("\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"");
              }
              // Closes the selected-id array and the update call.
              builderContext.append("]);");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, SelectWorkflowsDialog_HtmlTemplateComponent.this)));

        }
      }));
    }


    {
      addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
        public void handle() {
          SelectWorkflowsDialog_HtmlTemplateComponent.this.save();
        }
      });
    }
    {
      addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
        public void handle() {
          SelectWorkflowsDialog_HtmlTemplateComponent.this.cancel();
        }
      });
    }
  }

  /**
   * Sets the executor that showDlg, save and cancel read once into their local txExecutor before
   * deciding whether to open a transaction.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }


  /**
   * Writes the whole dialog markup, but returns before writing anything when tryRenderHidden
   * returns true for the computed id.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Reads the element id from the "id" parameter, passing the dialog's full labeled input name
    // as the second argument. This id is registered as the refresh element id before any markup is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowDlg"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectWorkflowDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same parameter name and labeled name as above, and its result is
    // HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectWorkflowDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectWorkflowDlg"))));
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
    builderContext.append("Workflows for <b>");
    // The title shows p's name, HTML-escaped; "<undefined>" is the default value passed to the
    // name lookup.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(this.p, "name", String.class, "<undefined>")));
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
    // Builds the combobox skeleton: an input bound to the selectWorkflowMulti widget, followed by
    // the option list written below.
    builderContext.append("<div class=\"combobox multi\" style=\"width: 400px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectWorkflowMulti"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowMulti"))));
    builderContext.append("\"/>");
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
    // hasOptions records whether the query returned any workflow, so an empty result still
    // produces one placeholder row.
    boolean hasOptions = false;

    _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity w) {
        return (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null);
      }
    };

    // Uses the same sorted query as the load handler, so the server markup and the client update
    // list the options in the same order.
    for (Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true)))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // c is the CSS state of the row's checkbox: "checked" when the entity is in the registered
      // multi-select value, otherwise "unchecked". For example, three workflows with only the
      // middle one selected give unchecked, checked, unchecked.
      String c = QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(SelectWorkflowsDialog_HtmlTemplateComponent.this.selected, new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider componentProvider) {
          BoundValue<Iterable<Entity>> typedBv = bv;
          SelectWorkflowsDialog_HtmlTemplateComponent.this.selected = typedBv.getParameterValues(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowMulti"), true, new Object[0]), true)), r) ? "checked" : "unchecked";
      builderContext.appendIndent();

      // _id carries the same typeConvertManager string used as the option id in the load handler's
      // script, HTML-escaped here rather than string-literal escaped.
      builderContext.append("<li _id=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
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
    // When there are no Workflow entities, a single row with _id "nomatch" and the text <empty
    // list> is written instead of options.
    if (!(hasOptions)) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The footer holds the Ok and Cancel buttons, whose ids come from the wfOk and wfCancel input
    // names.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Ok</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfCancel"))));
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
   * Opens the dialog for entity inside a transaction. If the thread already has a session and it
   * is the executor's own session, the body runs in that session. Otherwise this call runs prolog
   * and start itself and must run epilog in the finally block.
   */
  public void showDlg(final Entity entity) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedTransaction;
    // startedTransaction records whether this call owns the transaction. start, exception handling
    // and epilog all check it, so a call made inside an existing session never closes its caller's
    // session.
    if (txSession != null && txSession == txExecutor.getSession()) {
      startedTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      startedTransaction = true;
    }
    try {
      try {
        if (startedTransaction) {
          txExecutor.start();
        }
        // p and selected are set before the refresh response is queued, so renderTemplate and the
        // load script read this entity's name and its attached workflows.
        p = entity;
        selected = WorkflowImpl.getAttached(p);
        // The responses are queued in this order: refresh, load, show the dialog, then the script
        // that focuses the combobox search input.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        // The dialog widget is looked up by the selectWorkflowDlg parameter string, both as the
        // response target and for the widget id given to setVisible.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")).getWidgetId(), true));
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectWorkflowMulti"))));
            builderContext.append("\", []).searchInput.focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectWorkflowsDialog_HtmlTemplateComponent.this)));
      } catch (RuntimeException e) {
        // When this call owns the transaction, a runtime failure goes to handleException and is
        // replaced by DoNothingException. Otherwise the runtime exception is rethrown as is, for
        // the enclosing transaction to handle.
        if (startedTransaction) {
          txExecutor.handleException(e);
          throw new DoNothingException();
        }
        throw e;
      } catch (Throwable t) {
        // Other throwables are likewise handed to the executor when this call owns the
        // transaction; otherwise they are wrapped in a RuntimeException.
        if (startedTransaction) {
          txExecutor.handleException(t);
          throw new DoNothingException();
        }
        throw new RuntimeException(t);
      }
    } finally {
      // epilog runs on both success and failure, but only for a session that this call opened
      // through prolog.
      if (startedTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }


  /**
   * Stores the current selection on p and commits it, using the same owned-or-joined transaction
   * pattern as showDlg.
   */
  public void save() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      startedTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      startedTransaction = true;
    }
    try {
      try {
        if (startedTransaction) {
          txExecutor.start();
        }
        // attach and intermediateCommit both run before any response is queued. If either throws,
        // the dialog stays visible and the parent component is not refreshed.
        WorkflowImpl.attach(p, selected);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")).getWidgetId(), false));
        // After the dialog is hidden, the parent component is refreshed, not this one.
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      } catch (RuntimeException e) {
        if (startedTransaction) {
          txExecutor.handleException(e);
          throw new DoNothingException();
        }
        throw e;
      } catch (Throwable t) {
        if (startedTransaction) {
          txExecutor.handleException(t);
          throw new DoNothingException();
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (startedTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Discards uncommitted changes in the current session and hides the dialog. selected and p keep
   * their values until the next showDlg call.
   */
  public void cancel() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean startedTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      startedTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      startedTransaction = true;
    }
    try {
      try {
        if (startedTransaction) {
          txExecutor.start();
        }
        // The abort runs before the hide response is queued, so if the abort fails, the dialog
        // remains visible.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")).getWidgetId(), false));
      } catch (RuntimeException e) {
        if (startedTransaction) {
          txExecutor.handleException(e);
          throw new DoNothingException();
        }
        throw e;
      } catch (Throwable t) {
        if (startedTransaction) {
          txExecutor.handleException(t);
          throw new DoNothingException();
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (startedTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

}
