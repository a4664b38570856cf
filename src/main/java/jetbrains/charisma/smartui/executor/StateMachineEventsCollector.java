/*
 * Records, for each field name, the last state-machine event requested during a transaction and
 * fires them when CustomIssueExecutor flushes. addEvent counts only real changes, and the executor
 * compares that count with a snapshot to decide whether a long transaction has new work. handle
 * finds a state machine for each entry, through the issue's project and the field or, for a null
 * field, through the event itself, then clears the map. clear drops pending events but never
 * resets the counter.
 */
package jetbrains.charisma.smartui.executor;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StateMachineEventsCollector {
    protected static Log log = LogFactory.getLog(StateMachineEventsCollector.class);

    /**
     * Created lazily; null means no events are pending.
     */
    private Map<String, String> field2event;

    /**
     * Only ever grows, so callers compare it against snapshots rather than zero.
     */
    private int changesCount;

    StateMachineEventsCollector() {
    }

    /**
     * Replaces any earlier event for the same field, so only the last one fires. Re-adding the
     * same event leaves the count unchanged. A null field is a valid key in the backing HashMap.
     */
    public void addEvent(@Nullable String fieldName, @NotNull String event) {
        String field2eventEvent = MapSequence.fromMap(getField2event()).get(fieldName);
        if (equalsNullSafe(field2eventEvent, event)) {
            return;
        }
        MapSequence.fromMap(getField2event()).put(fieldName, event);
        changesCount++;
    }

    public boolean hasEvent(String fieldName) {
        return field2event == null ? false : MapSequence.fromMap(field2event).get(fieldName) != null;
    }

    public int getChangesCount() {
        return changesCount;
    }

    void clear() {
        if (field2event != null) {
            this.field2event = null;
        }
    }

    void handle(Entity issue) {
        // When the rule engine ignores this thread, pending events are kept rather than dropped.
        if (((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread()) {
            if (log.isTraceEnabled()) {
                log.trace("Business rules processing suspended. Skipping statemachine rules as well...");
            }
            return;
        }

        if (field2event == null) {
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("Process workflow state machines. Found " + MapSequence.fromMap(getField2event()).count() + " events.");
        }

        for (IMapping<String, String> change : MapSequence.fromMap(getField2event())) {
            String fieldName = change.key();
            String eventName = change.value();
            StateMachine stateMachine;
            // A null key marks an event not tied to a field, so the machine is looked up by the
            // event.
            if (fieldName != null) {
                stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), fieldName);
            } else {
                stateMachine = WorkflowRuleImpl.getStateMachine(issue, new Event(eventName));
            }
            if (stateMachine != null) {
                stateMachine.handle(eventName, issue);
            }
        }
        // Reached only when every handler returns normally; if one throws, the map survives and
        // all its events fire again on the next flush.
        clear();
    }

    private Map<String, String> getField2event() {
        if (field2event == null) {
            field2event = MapSequence.fromMap(new HashMap<String, String>());
        }
        return field2event;
    }

    private static boolean equalsNullSafe(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
