package jetbrains.mps.webr.runtime.templateComponent;

/**
 * The factory of a page, found by the page's name (the first element of its URL). createAction
 * gets the URL's id value and the window id.
 */
public abstract class RootTemplateController extends ActionFactory {
  private volatile Boolean allowAnonymous;

  protected RootTemplateController(String name) {
    super(name);
  }

  /**
   * Whether the page may be opened without logging in: what its actions answer to
   * allowAnonymous().
   */
  public boolean getAllowAnonymous() {
    Boolean result = allowAnonymous;
    if (result == null) {
      ActionController action = createAction(null, null);
      result = action instanceof TemplateActionController && ((TemplateActionController) action).allowAnonymous();
      allowAnonymous = result;
    }
    return result;
  }
}
