/*
 * Creates ActionControllers for one controller name, granting access by default unless a subclass
 * overrides hasAccess.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionFactory {
  private String controllerName;

  protected ActionFactory(String controllerName) {
    this.controllerName = controllerName;
  }

  public abstract ActionController createAction(String actionName, String windowId);

  public String getControllerName() {
    return controllerName;
  }

  public boolean hasAccess() {
    return true;
  }
}
