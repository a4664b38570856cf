/*
 * Renders a mobile selector that lets a user fire a workflow state-machine event on an issue's
 * custom field. onEnter resolves the field wrapper and the state machine from the "cf" and "issue"
 * template parameters. Before each render, a handler computes the issue's available transitions,
 * the name of its current state and whether the field may be changed. renderTemplate then emits
 * either a select of user events, each labelled with its target states, or just the field's
 * presentation text. Choosing an option either fires the event on the issue at once or, inside a
 * custom issue executor, records it in that executor's collector and refreshes the component.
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
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlSelectComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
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

public class StateMachineEventSelectorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Wrapper for the field on this issue, resolved in onEnter; it supplies write access, the
   * presentation text and the message callback.
   */
  private CustomFieldWrapper cfWrapper;
  /**
   * State machine bound to the "cf" entity, set in onEnter and used both for rendering and for
   * firing events.
   */
  private StateMachine sm;
  /**
   * Name of the issue's current state, or "<no state>" when none loads; it labels transitions that
   * have no target.
   */
  private String sourceStateName;
  /**
   * Events mapped to their transitions for the issue, refilled before each render; the keys become
   * the select options.
   */
  private Map<Event, List<Transition>> transitions;
  /**
   * True only when the field is writable and no event for this field has been collected yet; it
   * decides both what is rendered and whether the change handler runs.
   */
  private boolean isUpdatable;

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateMachineEventSelectorMobile", templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent() {
    super(null, null, "StateMachineEventSelectorMobile");
  }

  /**
   * The change handler's guard reads isUpdatable as it was computed at the last render, so a
   * selection is ignored once the component is no longer updatable.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        // Transitions and the current state depend on the issue's present data, so they are
        // recomputed on every render rather than once in onEnter.
        EventContext eventContext = new EventContext((Entity) getTemplateParameters().get("issue"));
        transitions = sm.getTransitions(eventContext);

        SimpleState sourceState = sm.loadState(eventContext);
        sourceStateName = sourceState != null ? sourceState.getName() : "<no state>";
        // Example: for a writable field named "State" whose collector already holds an event for
        // "State", this gives false, so only the presentation text is rendered.
        isUpdatable = cfWrapper.isWriteAccessible() && (getStateMachineEventsCollector() == null || !getStateMachineEventsCollector().hasEvent(getFieldName()));

      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("eventSelect").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The selected value is an event name, because every option value is built from an event's
        // name.
        String eventName = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("eventSelect")).getWidgetId(), String.class);
        CustomIssueExecutor executor = CustomIssueExecutor.getExecutor(StateMachineEventSelectorMobile_HtmlTemplateComponent.this);
        // Without a custom issue executor the event is applied to the issue immediately. Otherwise
        // it is only recorded under the field name and the component is refreshed; on that render
        // the collector holds the event, so isUpdatable becomes false and the select is replaced
        // by text.
        if (executor == null) {
          sm.handle(eventName, (Entity) getTemplateParameters().get("issue"));
        } else {
          executor.getStateMachineEventsCollector().addEvent(getFieldName(), eventName);
          Widget.addCommandResponseSafe(StateMachineEventSelectorMobile_HtmlTemplateComponent.this, HtmlTemplate.refresh(StateMachineEventSelectorMobile_HtmlTemplateComponent.this));
        }
      }
    },new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the handler: the change is processed only while isUpdatable is true.
      public Boolean invoke(){
        return StateMachineEventSelectorMobile_HtmlTemplateComponent.this.isUpdatable;
      }
      }));
  }

  /**
   * The private helpers below run through this executor. When the thread's session already belongs
   * to it they reuse that session; otherwise they open and close their own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The wrapper comes from the field's prototype entity, viewed as a CustomFieldPrototypeImpl
    // and bound to this issue and field.
    this.cfWrapper = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype"), "CustomFieldPrototype")).getWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")), AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype"));
    this.sm = WorkflowRuleImpl.getStateMachine((Entity) getTemplateParameters().get("cf"));
    final StateMachineEventSelectorMobile_HtmlTemplateComponent t = StateMachineEventSelectorMobile_HtmlTemplateComponent.this;
    // Messages reported through the wrapper appear as a highlight on the select widget; t captures
    // this component for use inside the callback.
    cfWrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(t.getWidget(ParameterUtil.getParameterString("eventSelect")), HtmlSelectComponent.highlight(t.getWidget(ParameterUtil.getParameterString("eventSelect")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter when one is given, otherwise the full labeled input
    // name of "eventSelectWrapper"; the same id is the target for refreshes.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"));

    this.setRefreshElementId(id);

    // When the component renders hidden, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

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

    // isUpdatable is read from the current template component, as set by the before-render
    // handler.
    if (((StateMachineEventSelectorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable) {
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" class=\"sm-rule\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Workflow-driven field");

      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      String selectedOption = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"), true), false);
      // Option labels come from getNameFromEvent, so an event "Fix" whose transition targets
      // "Fixed" is shown as "Fix (Fixed)".
      final _FunctionTypes._return_P1_E0<? extends String, ? super String> optionText = (((_FunctionTypes._return_P1_E0<? extends String, ? super String>) new _FunctionTypes._return_P1_E0<String, String>() {

        public String invoke(String e) {
          return ((StateMachineEventSelectorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNameFromEvent(e);
        }
      }));


      builderContext.appendIndent();
      builderContext.append("<select");

      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"))));
      builderContext.append("\"");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelect"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      // A first option with an empty value shows the field's current presentation. It is left out
      // when the presentation is null.
      String emptyOptionText = cfWrapper.getPresentation();
      if (null != emptyOptionText) {
        builderContext.appendIndent();
        builderContext.append("<option value=\"\">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }

      // Time events are filtered out, so only the remaining events are offered to the user. Each
      // option value is the event name as converted by the typeConvertManager bean, and the
      // options follow the order of the map's key set.
      for (final String currentOption : SetSequence.fromSet(MapSequence.fromMap(((StateMachineEventSelectorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).transitions).keySet()).where(new IWhereFilter<Event>() {
        public boolean accept(Event it) {
          return !(it instanceof TimeEvent);
        }
      }).select(new ISelector<Event, String>() {
        public String select(Event it) {
          return it.getName();
        }
      })) {


        builderContext.appendIndent();
        builderContext.append("<option value=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</select>");
      builderContext.appendNewLine();
    } else {
      // Not updatable: only the field's presentation text is written, with no select and no event
      // choice.
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(cfWrapper.getPresentation()));
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");



    builderContext.appendNewLine();

  }



  /**
   * Reads the name of the field's prototype inside a transaction. useExecutor is true only when
   * this call opened the session itself; in that case any error goes to handleException and is
   * replaced by DoNothingException, and epilog ends the session. When the session is reused,
   * runtime exceptions pass through unchanged and checked ones are wrapped in RuntimeException.
   * The next three helpers use the same pattern.
   */
  private String getFieldName() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // reuse the thread's session if it already belongs to this executor
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype"), "name", String.class, null);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }



  /**
   * Returns the event collector of the custom issue executor that encloses this component, or null
   * when there is none.
   */
  private StateMachineEventsCollector getStateMachineEventsCollector() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return nullSafeCollector(CustomIssueExecutor.getExecutor(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }



  /**
   * Joins the target state names of all the event's transitions with ", ". A transition without a
   * target counts as staying put, so sourceStateName is used for it. Example: in state "Open", one
   * transition to "Fixed" and one with no target give "Fixed, Open". The lookup key is a new Event
   * built from the name, so a value is found only when that Event equals a stored key.
   */
  private String getTargetStates(final String event) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return IterableUtils.join(ListSequence.fromList(MapSequence.fromMap(transitions).get(new Event(event))).select(new ISelector<Transition, String>() {
        public String select(Transition it) {
          return it.getTarget() != null ? it.getTarget().getName() : sourceStateName;
        }
      }), ", ");
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }



  /**
   * Builds an option label from the event name followed by its target states in parentheses, e.g.
   * "Fix (Fixed, Open)".
   */
  private String getNameFromEvent(final String e) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (session != null && session == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return e + " (" + getTargetStates(e) + ")";
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }


  /**
   * Returns null when there is no custom issue executor, which isUpdatable treats as no event
   * having been collected.
   */
  private static StateMachineEventsCollector nullSafeCollector(CustomIssueExecutor issueExecutor) {
    if (null != issueExecutor) {
      return issueExecutor.getStateMachineEventsCollector();
    }
    return null;
  }

}
