/*
 * Renders one workflow-driven custom field of an issue as a link showing its current value and,
 * when editing is allowed, a combobox of state machine events, each labelled with the states it
 * leads to. onEnter resolves the field wrapper and the state machine from the "issue" and "cf"
 * template parameters. The before-render handler then fills the transitions map, the source state
 * name and the isUpdatable flag, which renderTemplate, geteventSelectData and getTargetStates read
 * afterwards. Picking an event fires it on the state machine at once or, inside a custom issue
 * executor, queues it in the executor's events collector and refreshes the component.
 */
package jetbrains.youtrack.workflow.ui.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.executor.StateMachineEventsCollector;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.SimpleState;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;
import jetbrains.youtrack.workflow.model.Transition;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StateMachineEventSelector_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Wrapper over this custom field for the issue, built in onEnter; it supplies the displayed
   * presentation and the write-access check used for isUpdatable.
   */
  private CustomFieldWrapper cfWrapper;

  /**
   * State machine attached to the "cf" field, set in onEnter and used both to compute transitions
   * before rendering and to fire a chosen event.
   */
  private StateMachine sm;

  /**
   * Name of the issue's current state, or "<no state>" when loadState returns null;
   * getTargetStates shows it for transitions whose target is null.
   */
  private String sourceStateName;

  /**
   * Transitions the state machine returns for the issue, keyed by event; recomputed before each
   * render, so the list helpers depend on the before-render handler having run first.
   */
  private Map<Event, List<Transition>> transitions;

  /**
   * Set before each render; when false, the field is shown as a plain link and no combobox is
   * emitted.
   */
  private boolean isUpdatable;

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the default template name "StateMachineEventSelector" with neither an action controller
   * nor a parent component.
   */
  public StateMachineEventSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateMachineEventSelector", templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent() {
    super(null, null, "StateMachineEventSelector");
  }

  /**
   * Registers a before-render step that computes the per-render state, plus change and Load
   * handlers on the "eventSelect" widget.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The event context wraps the issue entity, and the same context feeds both getTransitions
        // and loadState so they see the same issue.
        EventContext eventContext = new EventContext(((Entity) StateMachineEventSelector_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        StateMachineEventSelector_HtmlTemplateComponent.this.transitions = StateMachineEventSelector_HtmlTemplateComponent.this.sm.getTransitions(eventContext);
        SimpleState sourceState = StateMachineEventSelector_HtmlTemplateComponent.this.sm.loadState(eventContext);
        StateMachineEventSelector_HtmlTemplateComponent.this.sourceStateName = (sourceState != null ? sourceState.getName() : "<no state>");
        // Editable only if the field is writable and either no collector exists or it holds no
        // event yet for this field's name; for example, a writable field whose event is already
        // queued renders without the combobox.
        StateMachineEventSelector_HtmlTemplateComponent.this.isUpdatable = StateMachineEventSelector_HtmlTemplateComponent.this.cfWrapper.isWriteAccessible() && (StateMachineEventSelector_HtmlTemplateComponent.this.getStateMachineEventsCollector() == null ||
          !(StateMachineEventSelector_HtmlTemplateComponent.this.getStateMachineEventsCollector().hasEvent(StateMachineEventSelector_HtmlTemplateComponent.this.getFieldName())));
      }
    };
    // Fires when the user picks an entry in the combobox; the selected value is the item id, which
    // geteventSelectData writes as the event name.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("eventSelect").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String eventName = ControllerOperations.getLabeledInputValue(StateMachineEventSelector_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("eventSelect")).getWidgetId(), String.class);
        CustomIssueExecutor executor = CustomIssueExecutor.getExecutor(StateMachineEventSelector_HtmlTemplateComponent.this);
        // Without a custom issue executor, the event is handled on the issue immediately; with
        // one, it is only recorded under the field name for the executor to use.
        if (executor == null) {
          StateMachineEventSelector_HtmlTemplateComponent.this.sm.handle(eventName, ((Entity) StateMachineEventSelector_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        } else {
          executor.getStateMachineEventsCollector().addEvent(StateMachineEventSelector_HtmlTemplateComponent.this.getFieldName(), eventName);
          // Refreshing re-runs the before-render handler, so isUpdatable turns false for this
          // field now that its event is queued and the combobox disappears.
          Widget.addCommandResponseSafe(StateMachineEventSelector_HtmlTemplateComponent.this, HtmlTemplate.refresh(StateMachineEventSelector_HtmlTemplateComponent.this));
        }
      }
    }));
    // Answers a client request for the list by sending the script from geteventSelectData back to
    // be evaluated in the browser.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("eventSelect").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = StateMachineEventSelector_HtmlTemplateComponent.this.geteventSelectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        StateMachineEventSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Every helper below runs its body through this executor, opening its own session only when the
   * thread is not already in the executor's session.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The wrapper comes from the persistent class of the field's "prototype" entity, built for
    // this issue, this field and that prototype.
    this.cfWrapper = ((CustomFieldPrototypeImpl) DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(((Entity) this.getTemplateParameters().get("cf")), "prototype"), "CustomFieldPrototype")).getWrapper(((Entity) this.getTemplateParameters().get("issue")), ((Entity) this.getTemplateParameters().get("cf")), AssociationSemantics.<Entity>getToOne(((Entity) this.getTemplateParameters().get("cf")), "prototype"));
    // The state machine is looked up from the field entity itself.
    this.sm = WorkflowRuleImpl.getStateMachine(((Entity) this.getTemplateParameters().get("cf")));
  }

  /**
   * Emits a span wrapper holding the value link and, when editable, the combobox; the span's id is
   * what a refresh replaces.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"));
    this.setRefreshElementId(id);
    // When the component is to be rendered hidden, nothing below is emitted.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelectWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Both branches emit the same link; the editable one wraps it in a div whose click runs
    // regCC2. Inside the first branch isUpdatable is true, so "disabled" is never added and the
    // rule marker is always added; the else branch is the reverse.
    if (isUpdatable) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" title=\"");
      // Tooltip is the prototype's name, a colon and the current value, such as a prototype
      // "State" with presentation "Open" giving "State: Open".
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "name", String.class, null) + ": " + cfWrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(cfWrapper.getPresentation()));
      if (((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Workflow-driven field"));
        builderContext.append("\"");
        builderContext.append(" class=\"sm-rule\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      builderContext.append("</a></div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "name", String.class, null) + ": " + cfWrapper.getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(cfWrapper.getPresentation()));
      if (((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Workflow-driven field"));
        builderContext.append("\"");
        builderContext.append(" class=\"sm-rule\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    if (isUpdatable) {
      // The combobox's input value starts as the field's current presentation and is registered
      // under the widget's full name so the change handler can read the selection.
      String value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(cfWrapper.getPresentation()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelect"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(" local=\"true\"");
      builderContext.append(">");
      builderContext.appendIndent();
      builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
      // The combobox list is prefilled with the script for every non-time event, built with an
      // empty prefix and no skip, and HTML-escaped because it sits inside a div.
      builderContext.append(HtmlStringUtil.html(((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).geteventSelectData("", null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the name of the field's prototype, which serves as the key for queued events in the
   * events collector.
   */
  private String getFieldName() {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // The executor is used only when the thread has no session or a session other than the
    // executor's; otherwise the body joins the current one.
    useExecutor = !(transactionSession != null && transactionSession == transactionExecutor.getSession());
    if (useExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    String funcRes;
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      funcRes = PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(((Entity) this.getTemplateParameters().get("cf")), "prototype"), "name", String.class, null);
    } catch (Throwable ex) {
      // With the executor in charge, it handles the failure and DoNothingException stops further
      // processing; otherwise runtime exceptions pass through and checked ones are wrapped.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw((RuntimeException) ex);
        }

        throw new RuntimeException(ex);
      }

    } finally {
      // The epilog runs only when this call opened the session, and it receives the session
      // returned by the prolog.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
    return funcRes;
  }

  /**
   * Returns the events collector of the enclosing custom issue executor, or null when there is
   * none.
   */
  private StateMachineEventsCollector getStateMachineEventsCollector() {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    useExecutor = !(transactionSession != null && transactionSession == transactionExecutor.getSession());
    if (useExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    StateMachineEventsCollector funcRes;
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      funcRes = StateMachineEventSelector_HtmlTemplateComponent.collectorOrNull(CustomIssueExecutor.getExecutor(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw((RuntimeException) ex);
        }

        throw new RuntimeException(ex);
      }

    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
    return funcRes;
  }

  /**
   * Lists the target state names of all transitions for the named event, joined with ", "; for
   * example, transitions to "Fixed" and to no target from "Open" give "Fixed, Open".
   */
  public String getTargetStates(final String event) {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    useExecutor = !(transactionSession != null && transactionSession == transactionExecutor.getSession());
    if (useExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    String funcRes;
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      // The lookup builds a new Event from the name, so it finds an entry only if Event equality
      // matches the instances used as map keys.
      List<Transition> _transitions = MapSequence.fromMap(transitions).get(new Event(event));
      funcRes = IterableUtils.join(ListSequence.fromList(_transitions).select(new ISelector<Transition, String>() {
        public String select(Transition it) {
          return (it.getTarget() != null ? it.getTarget().getName() : StateMachineEventSelector_HtmlTemplateComponent.this.sourceStateName);
        }
      }), ", ");
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw((RuntimeException) ex);
        }

        throw new RuntimeException(ex);
      }

    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
    return funcRes;
  }

  /**
   * Builds a script that fills an array with one entry per event and passes it to the client
   * combobox through its update call.
   */
  public String geteventSelectData(final String prefix, final Integer skip) {
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    useExecutor = !(transactionSession != null && transactionSession == transactionExecutor.getSession());
    if (useExecutor) {
      transactionSession = transactionExecutor.prolog();
    }
    String funcRes;
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      // Time events are dropped, so only events a user can trigger appear in the list; each
      // remaining event becomes its name.
      final Iterable<String> records = SetSequence.fromSet(MapSequence.fromMap(transitions).keySet()).where(new IWhereFilter<Event>() {
        public boolean accept(Event it) {
          return !(it instanceof TimeEvent);
        }
      }).select(new ISelector<Event, String>() {
        public String select(Event it) {
          return it.getName();
        }
      });
      final boolean remote = false;
      final int step = 20;
      int size = Sequence.fromIterable(records).count();
      // The page runs from 0 to the record count, so every record is emitted in one page.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String e) {
              // Each label is the event name followed by its target states in brackets, such as
              // "Fix (Fixed)".
              return e + " (" + StateMachineEventSelector_HtmlTemplateComponent.this.getTargetStates(e) + ")";
            }
          };
          for (String r : Sequence.fromIterable(records).page(from.value, to.value)) {
            // A comma goes before every entry except the first, keeping the array literal valid.
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Text and id are escaped as JavaScript string literals, so quotes in event or state
            // names do not break the script.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id is the raw event name converted by the type convert manager; the change
            // handler later reads this value back as the event name.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The script finds the client-side widget by this component's "eventSelect" widget id
          // and passes it the new array.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "eventSelect"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      funcRes = data;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw((RuntimeException) ex);
        }

        throw new RuntimeException(ex);
      }

    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
    return funcRes;
  }

  /**
   * Returns null for a missing executor so that callers can treat "no executor" and "no collector"
   * alike.
   */
  private static StateMachineEventsCollector collectorOrNull(CustomIssueExecutor checkedDotOperand) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.getStateMachineEventsCollector();
    }
    return null;
  }
}
