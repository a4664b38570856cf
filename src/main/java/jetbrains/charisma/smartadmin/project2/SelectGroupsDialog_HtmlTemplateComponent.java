/*
 * Renders and drives a modal group picker: it lists each UserGroup whose allUsersGroup flag is not
 * true, sorted by name ascending, as a multi-select combobox whose checked items come from the
 * 'selected' template parameter. A caller opens it with showDlg, which stores the preselection and
 * queues refresh, load, show and focus responses; the 'load' event of the selectGroupMulti widget
 * then sends a script that fills the client-side combobox with the same group list and selected
 * ids. Save passes the posted selection to the 'onGroupSelected' callback held in the template
 * parameters and hides the dialog, while cancel aborts the current transient session's pending
 * work and hides it. showDlg, save and cancel share one transaction pattern built on the executor
 * made in createExecutor.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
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
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * State lives in the inherited template parameter map: 'selected' holds an Iterable of UserGroup
 * entities and 'onGroupSelected' holds a one-argument callback, which must be present before save
 * runs.
 */
public class SelectGroupsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors differ only in what they hand to TemplateComponent: those taking a parent but no
   * controller pass a null controller, and those taking neither parent nor controller use the
   * fixed name "SelectGroupsDialog".
   */
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name,
      Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public SelectGroupsDialog_HtmlTemplateComponent(TemplateActionController controller, String id,
      Map<String, Object> templateParameters) {
    super(controller, null, id, templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent(TemplateActionController controller,
      TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, id, templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectGroupsDialog", templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupsDialog");
  }

  /**
   * Wires four handlers: the OK button's click and the 'methodCall_save' event path both run save,
   * 'methodCall_cancel' runs cancel, and the multi-select's 'load' event pushes the option list to
   * the browser. The widget names used here are the same names renderTemplate writes as ref paths,
   * so they must change together.
   */
  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selectGroupOk").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            save();
          }
        }
    ));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selectGroupMulti").getEventName("load"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // The script text is built with ContentBuilder for this component and sent back as an
            // eval response rather than rendered into the page.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                // Produces a call of the form cr.findGlobal("<widgetId>", []).update([options],
                // [selectedIds]); with groups Alpha and Beta and only Alpha selected, the text is
                // update([{name: "Alpha", id: "<Alpha id>"},{name: "Beta", id: "<Beta id>"}],
                // ["<Alpha id>"]).
                builderContext.append("cr.findGlobal(\"");
                // stringLiteral escapes values for a JavaScript string literal, unlike the HTML
                // escaping used for the same ids in renderTemplate.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectGroupMulti"))));
                builderContext.append("\", []).update([");
                // The first flag puts a comma before each entry except the first, so the array has
                // no leading or trailing comma; an empty group list yields update([], ...).
                boolean first = true;
                // Labels a group by its name property read as a String; renderTemplate declares
                // the same renderer, so both must change together to keep the script and the
                // markup showing the same labels.
                _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                  public String invoke(Entity g) {
                    return (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
                  }
                };
                // Inner query keeps UserGroup entities whose allUsersGroup is not TRUE, outer
                // query sorts them by name ascending; it matches the query in renderTemplate, so
                // the script and the rendered list show the same groups in the same order.
                for(Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE))), "UserGroup", new SortByProperty(null, "name", true)))) {
                  String v = renderer.invoke(r);
                  if(!first) {
                    builderContext.append(",");
                  } else {
                    first = false;
                  }
                  builderContext.append("{name: \"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
                  builderContext.append("\", id: \"");
                  // The id sent to the client is the typeConvertManager bean's string form of the
                  // entity, the same form written into each rendered list item's _id attribute.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r))));
                  builderContext.append("\"}");
                }
                builderContext.append("], [");
                // Second array lists the ids of the currently selected groups, with the same comma
                // rule as the first.
                boolean selectedFirst = true;
                // registerInputValue binds the selectGroupMulti input to the 'selected' parameter:
                // when a value for that input is posted, the populator replaces 'selected' with
                // the posted entities. The loop iterates whatever registerInputValue returns,
                // turned into a sequence by InputUtil.
                for(Object r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("selected"), new ValuePopulator() {
                  public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
                    BoundValue<Iterable<Entity>> typedValue = boundValue;
                    provider.getCurrentTemplateComponent().getTemplateParameters().put("selected", typedValue.getParameterValues(Entity.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"), true, new Object[]{}), true)))) {
                  if(!selectedFirst) {
                    builderContext.append(",");
                  } else {
                    selectedFirst = false;
                  }
                  builderContext.append("\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r))));
                  builderContext.append("\"");
                }
                // Closes the selected-id array and the update call.
                builderContext.append("]);");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, SelectGroupsDialog_HtmlTemplateComponent.this)));
          }
        }
    ));
    // Lets save and cancel also be triggered by event path, not only by the OK button click.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Supplies the executor read by showDlg, save and cancel; its session is compared with the
    // thread's session to decide whether they join it or open one of their own.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Derives the dialog's element id from its full labeled input name and makes it the refresh
    // target, so a refresh response re-renders this root div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupsDlg"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component under this id, nothing else is rendered.
    if(this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // Each interactive element gets a cn attribute with its ref path and an id from checkId on its
    // full labeled input name; these are the names getWidget resolves in the event handlers and
    // dialog methods.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupsDlg"))));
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
    // Both tool anchors use javascript:void(0) as href, so clicking them does not navigate away.
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectGroupsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectGroupsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Select Groups</div>");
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
    builderContext.append("<div class=\"combobox multi\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This input is the selectGroupMulti widget: its 'load' event triggers the update script, save
    // reads its posted values, and showDlg focuses its searchInput.
    builderContext.append("<input cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupMulti"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"))));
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
    // hasOptions stays false only when the query returns no groups, which switches on the
    // placeholder item below.
    boolean hasOptions = false;
    // Same label renderer as in the load handler.
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity g) {
        return (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
      }
    };
    // Same filtered, name-sorted UserGroup query as the load script, so each list item lines up
    // with a client-side option.
    for(Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE))), "UserGroup", new SortByProperty(null, "name", true)))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // c becomes the CSS state of the item's checkbox: with 'selected' holding only Alpha, Alpha
      // renders as "checkbox checked" and Beta as "checkbox unchecked". The input registration
      // inside this expression is evaluated again for each listed group.
      String c = (QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("selected"), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          provider.getCurrentTemplateComponent().getTemplateParameters().put("selected", typedValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"), true, new Object[]{}), true)), r) ? "checked" : "unchecked");
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The _id attribute carries the converted entity id, HTML-escaped because it sits inside an
      // attribute, while the label below is escaped as element text.
      builderContext.append(HtmlStringUtil.html((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r))));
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
    // With no groups at all a single 'nomatch' item reading <empty list> is emitted, so the list
    // always has at least one item.
    if(!(hasOptions)) {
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
    // Bottom bar holds the Save button, whose click is bound to save, and the Cancel button.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCancel"))));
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
   * Opens the dialog with the given groups preselected. Responses are queued in this order:
   * re-render this component, a load response, show the dialog, then focus the combobox's search
   * input, so the focus script is queued after the dialog is made visible.
   */
  public void showDlg(Iterable<Entity> selected) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // An empty preselection is replaced by an empty iterable typed as UserGroup, so 'selected'
      // holds a typed iterable in either case.
      if(!(QueryOperations.isEmpty(selected))) {
        getTemplateParameters().put("selected", selected);
      } else {
        getTemplateParameters().put("selected", new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY));
      }
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The dialog widget is found through its 'selectGroupsDlg' name and made visible by its id;
      // save and cancel use the same lookup with false to hide it.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), true));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectGroupMulti"))));
          builderContext.append("\", []).searchInput.focus();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch(Throwable ex) {
      // When this call opened its own session, the executor handles the failure and
      // DoNothingException is thrown in place of the original; when it joined an existing session
      // the error propagates to that session's owner, with checked throwables wrapped in
      // RuntimeException.
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, so a joined session is left for its owner
      // to close.
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Hands the posted selection to the caller and closes the dialog: getLabeledInputValues reads
   * the values posted for the selectGroupMulti widget as entities and passes them to the
   * 'onGroupSelected' callback. If the callback is absent or throws, the catch path runs and the
   * dialog stays open because the hide step is never reached.
   */
  public void save() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onGroupSelected")).invoke(ControllerOperations.getLabeledInputValues(this.getWidget(ParameterUtil.getParameterString("selectGroupMulti")).getWidgetId(), Entity.class, true));
      // Reached only after the callback returns normally.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), false));
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Calls intermediateAbort on the thread's current transient session from DnqUtils, then hides
   * the dialog; if the abort throws, the hide is skipped and the error goes through the catch
   * below.
   */
  public void cancel() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the thread's session if it belongs to this executor, otherwise open a new one
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), false));
    } catch(Throwable ex) {
      // Same failure handling as showDlg and save.
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }
}
