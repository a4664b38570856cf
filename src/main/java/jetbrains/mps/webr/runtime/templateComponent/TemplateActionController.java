package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.ConvertException;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The controller of one page in one browser window. Entering it builds the page's component tree
 * (its layout with the page nested in it) and renders it as one HTML page; the tree then stays with
 * the window, and the page's events (POST /_events) run on it.
 */
public abstract class TemplateActionController extends ActionController {
  private TemplateComponent rootTemplateComponent;
  private transient boolean deferredCommandsPrebuilding;
  private transient boolean rootRebuilt;

  protected TemplateActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
  }

  /**
   * Builds the tree: the layout, or null when the page may not be shown.
   */
  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  public boolean allowAnonymous() {
    return false;
  }

  /**
   * The layout, or with nested true the page inside it. Null before the page was entered.
   */
  public TemplateComponent getRootTemplateComponent(boolean nested) {
    TemplateComponent root = rootTemplateComponent;
    if (nested && root instanceof LayoutComponent && ((LayoutComponent) root).getNestedTemplateComponent() != null) {
      return ((LayoutComponent) root).getNestedTemplateComponent();
    }
    return root;
  }

  /**
   * The layout's parameter map receives the parameters of the page being built (the current
   * component), so that the layout can show what the page shows; a page that has none takes the
   * layout's map as its own, and the two share it.
   */
  public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    TemplateComponent current = builderContext.getCurrentTemplateComponent();
    if (current == null || templateParameters == null) {
      return;
    }
    Map<String, Object> own;
    try {
      own = current.getTemplateParameters();
    } catch (RuntimeException noParameters) {
      current.setTemplateParameters(templateParameters);
      return;
    }
    if (own != templateParameters) {
      for (Map.Entry<String, Object> entry : own.entrySet()) {
        if (!templateParameters.containsKey(entry.getKey())) {
          templateParameters.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  public boolean hasAccess(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    return checkAccess();
  }

  /**
   * An id value the URL could not carry in its path (empty, or holding '/') comes in the query
   * under the id parameter's name.
   */
  @Override
  protected IdParameter getIdParameter() {
    IdParameter idParameter = super.getIdParameter();
    HttpServletRequest request = BaseApplication.getRequest();
    if (idParameter != null && (idParameter.getValue() == null || idParameter.getValue().length() == 0) && request != null) {
      String value = request.getParameter(idParameter.getName());
      if (value != null && value.length() > 0) {
        return new IdParameter(idParameter.getName(), value);
      }
    }
    return idParameter;
  }

  public boolean isDeferredCommandsPrebuilding() {
    return deferredCommandsPrebuilding;
  }

  /**
   * Rebuilds the tree's parameters once per event request, before the first queued command that
   * needs fresh parameters renders.
   */
  public void rebuildRootIfNeeded() {
    if (!rootRebuilt && rootTemplateComponent != null) {
      rootRebuilt = true;
      rootTemplateComponent.rebuildRootComponent();
    }
  }

  /**
   * Builds the tree anew and renders the page.
   */
  protected ResponseAction doEnterAction() {
    BaseApplication.setCurrentWindowId(getWindowId());
    TemplateComponent old = rootTemplateComponent;
    TBuilderContext builderContext = new TBuilderContext();
    builderContext.setWindowId(getWindowId());
    TemplateComponent root;
    try {
      root = createTemplateComponent(builderContext);
    } catch (PageNotFoundException e) {
      return ResponseFactory.getInstance().getNotFoundResponse(e.getMessage());
    } catch (ConvertException e) {
      // a URL parameter that is no value of the page's type (e.g. /Users?reporter=true): malformed
      return ResponseFactory.getInstance().getBadRequestResponse(e.getMessage());
    }
    if (root == null) {
      return getForbiddenResponse();
    }
    rootTemplateComponent = root;
    if (old != null && old != root) {
      destroyTree(old);
    }
    try {
      TemplateComponent.buildTemplateComponent(root, builderContext);
    } finally {
      finishRequest();
    }
    // a page that sends the browser elsewhere while it is entered answers with that redirect
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null && request.getAttribute(BaseHtmlTemplate.REDIRECT) != null) {
      return ResponseFactory.getInstance().getRedirectResponse((String) request.getAttribute(BaseHtmlTemplate.REDIRECT));
    }
    return ResponseFactory.getInstance().getHtmlResponse(builderContext.getText());
  }

  /**
   * Runs the handlers registered for the event on this window's components; the widget that
   * raised it is the event source meanwhile. The answer is the response an action handler gave,
   * else the request's collected commands (re-rendered widgets, messages, redirects ...).
   */
  public ResponseAction handleEvent(String eventName) {
    synchronized (this) {
      touch();
      if (rootTemplateComponent == null) {
        return ResponseFactory.getJsResponseFactory().getEvalResponse("window.location.reload()");
      }
      if (!checkAccess()) {
        return ResponseFactory.getJsResponseFactory().getForbiddenResponse("No access to [" + getActionName() + "]");
      }
      BaseApplication.setCurrentWindowId(getWindowId());
      rootRebuilt = false;
      HttpServletRequest request = BaseApplication.getRequest();
      ResponseAction responseAction = null;
      HtmlComponentUtil.setSource(findWidget(eventName));
      // a handler may end the window (log-out ends the session): its trees still send their answer
      List<TemplateComponent> trees = getTrees();
      try {
        for (TemplateComponent tree : trees) {
          responseAction = tree.newHandleEvent(eventName, new PopulateParameters(request));
          if (responseAction != null) {
            break;
          }
        }
        for (TemplateComponent tree : trees) {
          tree.onAfterEventHandle();
        }
        deferredCommandsPrebuilding = true;
        try {
          for (TemplateComponent tree : trees) {
            tree.prebuildCompositeCommandsContent(this);
          }
        } finally {
          deferredCommandsPrebuilding = false;
        }
      } finally {
        HtmlComponentUtil.setSource(null);
        finishRequest(trees);
      }
      return responseAction != null ? responseAction : BaseApplication.getCompositeCommand();
    }
  }

  @Override
  public void destroy() {
    TemplateComponent root = rootTemplateComponent;
    rootTemplateComponent = null;
    try {
      if (root != null) {
        destroyTree(root);
      }
    } finally {
      super.destroy();
    }
  }

  /**
   * The widget an event name ("<template path>.<widget>:<type>") comes from: the widget of the
   * component at that template path, or a stand-in with the same id when there is none.
   */
  protected Widget findWidget(String eventName) {
    if (eventName == null) {
      return null;
    }
    int colon = eventName.lastIndexOf(':');
    String widgetId = colon < 0 ? eventName : eventName.substring(0, colon);
    int dot = widgetId.lastIndexOf('.');
    if (dot < 0 || rootTemplateComponent == null) {
      return null;
    }
    String componentPath = widgetId.substring(0, dot);
    String widgetName = widgetId.substring(dot + 1);
    TemplateComponent component = findComponent(rootTemplateComponent, componentPath);
    if (component != null) {
      return component.getWidget(widgetName);
    }
    final String path = componentPath;
    return new Widget(new FakeTemplateComponent(null, null) {
      @Override
      public String getTemplatePath() {
        return path;
      }

      @Override
      public TemplateComponent getNearestRealComponent() {
        return getRootTemplateComponent(true);
      }
    }, widgetName);
  }

  /**
   * The component whose template path is the given one, walking down from the root by template
   * names (which may themselves hold dots).
   */
  private static TemplateComponent findComponent(TemplateComponent root, String templatePath) {
    String name = root.getTemplateName();
    if (name == null || !templatePath.startsWith(name)) {
      return null;
    }
    if (templatePath.length() == name.length()) {
      return root;
    }
    if (templatePath.charAt(name.length()) != '.') {
      return null;
    }
    String rest = templatePath.substring(name.length() + 1);
    List<TemplateComponent> children = new ArrayList<TemplateComponent>(root.getChildrenTemplateComponents().values());
    TemplateComponent nested = root.getNestedTemplateComponent();
    if (root instanceof LayoutComponent && nested != null && !children.contains(nested)) {
      children.add(nested);
    }
    for (TemplateComponent child : children) {
      TemplateComponent found = findComponent(child, rest);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The layout's tree and, when the layout does not hold the page among its children, the page's.
   */
  private List<TemplateComponent> getTrees() {
    List<TemplateComponent> trees = new ArrayList<TemplateComponent>();
    TemplateComponent root = rootTemplateComponent;
    if (root != null) {
      TemplateComponent nested = root instanceof LayoutComponent ? root.getNestedTemplateComponent() : null;
      if (nested != null && !root.getChildrenTemplateComponents().containsValue(nested)) {
        trees.add(nested);
      }
      trees.add(root);
    }
    return trees;
  }

  /**
   * Commits (or aborts after a failure) what the request did in the trees' sessions.
   */
  private void finishRequest() {
    finishRequest(getTrees());
  }

  private void finishRequest(List<TemplateComponent> trees) {
    RuntimeException failure = null;
    for (TemplateComponent tree : trees) {
      try {
        tree.onFinishRequest();
      } catch (RuntimeException e) {
        failure = e;
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  private static void destroyTree(TemplateComponent root) {
    TemplateComponent nested = root instanceof LayoutComponent ? root.getNestedTemplateComponent() : null;
    try {
      if (nested != null && !root.getChildrenTemplateComponents().containsValue(nested)) {
        nested.destroy();
      }
    } finally {
      root.destroy();
    }
  }
}
