/*
 * Keeps a registry of sidebar search components, each mapped to the user who was resident when it
 * registered, and runs callbacks over them. forEachTemplate visits every registered component
 * except the one belonging to the current request's window; forCurrentTemplate visits only that
 * one. Every iteration and lookup of the map happens while holding its lock, and callbacks run
 * after the lock is released.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SideBarUpdater {
  private final Map<Searches_HtmlTemplateComponent, Entity> listeners = MapSequence.fromMap(new HashMap<Searches_HtmlTemplateComponent, Entity>());

  /**
   * Returns non-null only when the request has a window id, that window's controller is
   * template-based, and its root is exactly Issues_RootHtmlTemplateComponent (class equality
   * excludes subclasses); it then walks child "sb", then that component's child "s".
   */
  private Searches_HtmlTemplateComponent getCurrentTemplate() {
    Searches_HtmlTemplateComponent template = null;
    WindowManager manager = WindowManager.getWindowManager();
    if (manager != null) {
      String windowId = manager.getRequestWindowId();
      if (windowId != null) {
        ActionController actionController = WindowManager.getWindowManager().getActionController(windowId);
        if (actionController instanceof TemplateActionController) {
          TemplateActionController controller = (TemplateActionController) actionController;
          TemplateComponent rootComponent = controller.getRootTemplateComponent(true);
          if (rootComponent.getClass().equals(Issues_RootHtmlTemplateComponent.class)) {
            Issues_RootHtmlTemplateComponent issues = (Issues_RootHtmlTemplateComponent) rootComponent;
            template = (Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(issues).get("sb")).get("s");
          }
        }
      }
    }
    return template;
  }

  public void addListener(Searches_HtmlTemplateComponent template) {
    synchronized (listeners) {
      // Registering the same component again replaces the stored user with the current resident.
      MapSequence.fromMap(listeners).put(template, CurrentUserResidence.getResident());
    }
  }


  public void removeListener(Searches_HtmlTemplateComponent temlpate) {
    synchronized (listeners) {
      MapSequence.fromMap(listeners).removeKey(temlpate);
    }
  }

  void forEachTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process) {
    final Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    // The size is read before the lock is taken and serves only as the initial capacity of the
    // copy.
    List<Tuples._2<Searches_HtmlTemplateComponent, Entity>> copy = ListSequence.fromList(new ArrayList<Tuples._2<Searches_HtmlTemplateComponent, Entity>>(MapSequence.fromMap(listeners).count()));
    synchronized (listeners) {
      for (Searches_HtmlTemplateComponent template : SetSequence.fromSet(MapSequence.fromMap(listeners).keySet())) {
        // Comparison is by identity; when there is no current template, every registered component
        // is copied.
        if (template != currentTemplate) {
          ListSequence.fromList(copy).addElement(MultiTuple.<Searches_HtmlTemplateComponent, Entity>from(template, MapSequence.fromMap(listeners).get(template)));
        }
      }
    }
    // Callbacks run on the copy after the lock is released, so they may add or remove listeners
    // without disturbing the iteration.
    for (Tuples._2<Searches_HtmlTemplateComponent, Entity> pair : ListSequence.fromList(copy)) {
      process.invoke(pair._0(), pair._1());
    }
  }


  void forCurrentTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    if (currentTemplate != null) {
      Entity user;
      synchronized (listeners) {
        user = MapSequence.fromMap(listeners).get(currentTemplate);
      }
      // Nothing runs when the current component was never registered, because the lookup then
      // yields no user.
      if (!EntityOperations.equals(user, null)) {
        process.invoke(currentTemplate, user);
      }
    }
  }
}
