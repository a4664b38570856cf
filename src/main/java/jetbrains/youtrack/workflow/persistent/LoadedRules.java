/*
 * Registers two listeners on "WorkflowRule" entity events that keep the caches in the
 * loadedRulesLocal bean current, and removes both when the Spring container destroys this bean.
 * One listener forwards additions and removals, and turns a change of the "script" property into a
 * removal followed by an addition. The other empties the cached state machine fields on any add,
 * update or removal. The loadedRulesLocal bean is fetched from the ServiceLocator on each event
 * rather than held in a field.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

import org.springframework.beans.factory.DisposableBean;

public class LoadedRules implements DisposableBean {

  private EntityAdapter<Entity> rulesListener;
  private EntityAdapter<Entity> stateMachineRulesListener;

/*--Constructors--*/
  private LoadedRules() {
    // Listeners are installed at construction, so they stay registered for the bean's whole life
    // until destroy runs.
    installListeners();
  }

/*--Listeners--*/
  private void installListeners() {
    rulesListener = new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).addedSync(added);
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        // Only a change to "script" reloads the rule; updates to other properties leave the cached
        // Rule in place. Removing with the old entity first drops the cached entry and notifies
        // listeners, so the add that follows loads the rule again from the current entity.
        if (EntityOperations.hasChanges((TransientEntity) old, "script")) {
          removedSync(old);
          addedSync(current);
        }
      }

      @Override
      public void removedSync(Entity removed) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).removedSync(removed);
      }
    };
    EventsMultiplexer.getInstance().addListener("WorkflowRule", rulesListener);

    stateMachineRulesListener = new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearStateMachineFields();
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearStateMachineFields();
      }

      @Override
      public void removedSync(Entity removed) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearStateMachineFields();
      }
    };
    EventsMultiplexer.getInstance().addListener("WorkflowRule", stateMachineRulesListener);
  }

  public void destroy() {
    // Undoes both registrations made in installListeners.
    EventsMultiplexer.removeListenerSafe("WorkflowRule", stateMachineRulesListener);
    EventsMultiplexer.removeListenerSafe("WorkflowRule", rulesListener);
  }

}
