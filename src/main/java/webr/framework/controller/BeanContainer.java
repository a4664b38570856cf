/*
 * Holds one scope's named beans, the servlet config and context it was built with, and callbacks
 * to run when the scope ends. Reads go straight to the volatile map, while setBean and remove each
 * build a new map and swap it in. destroy runs every registered callback.
 */
package webr.framework.controller;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jetbrains.exodus.core.dataStructures.hash.HashMap;

import org.jetbrains.annotations.NotNull;

public class BeanContainer {
  /**
   * Keyed by bean name, so registering a second callback under the same name replaces the first.
   */
  private final Map<String, Runnable> destructionCallbacks = new HashMap<>();

  private final ServletContext context;
  private final ServletConfig config;

  protected final Object writeSynchObject = new Object();
  private volatile Map<String, Object> beans = new HashMap<>();

  public BeanContainer(ServletConfig config, ServletContext context) {
    this.config = config;
    this.context = context;
  }

  public Object getBean(@NotNull String name) {
    return beans.get(name);
  }

  public ServletConfig getConfig() {
    return config;
  }

  public ServletContext getContext() {
    return context;
  }

  void setBean(@NotNull String name, @NotNull Object bean) {
    // copy-on-write: readers always see a complete snapshot of the map
    final Map<String, Object> beans = this.beans;
    final Map<String, Object> result = new HashMap<>(beans.size() + 1);
    for (String existing : beans.keySet()) {
      result.put(existing, beans.get(existing));
    }
    result.put(name, bean);
    this.beans = result;
  }

  Object remove(@NotNull String removed) {
    final Map<String, Object> beans = this.beans;
    // Copies every entry except the removed name into a fresh map before publishing it.
    final Map<String, Object> result = new HashMap<>(beans.size() - 1);
    for (String name : beans.keySet()) {
      if (!removed.equals(name)) {
        result.put(name, beans.get(name));
      }
    }
    this.beans = result;
    // Reads from the old snapshot, so the caller gets the bean that was removed, or null if the
    // name was absent.
    return beans.get(removed);
  }

  void registerDestructionCallback(String name, Runnable callback) {
    destructionCallbacks.put(name, callback);
  }

  /**
   * Runs callbacks in map iteration order and leaves both the callbacks and the beans in place
   * afterwards.
   */
  void destroy() {
    for (String name : destructionCallbacks.keySet()) {
      Runnable callback = destructionCallbacks.get(name);
      callback.run();
    }
  }
}
