/*
 * Base class for a tree of page-template components that render markup, dispatch browser events
 * and actions, and queue JavaScript commands for the response. Each component picks a transaction
 * executor when it is built: a per-request one when it has no parent or its parent is a
 * LayoutComponent, otherwise one that inherits its parent's transaction. Nearly every public entry
 * point runs inside that executor's prolog, start, handleException and epilog sequence. Rendering
 * detaches the current children, lets the subclass rebuild them through the builder context, and
 * then destroys whatever old children remain. Event handling pushes request parameters to
 * tree-root components, runs action handlers children-first until one yields a response, and then
 * runs plain event handlers; bound input values are populated once, just before the first matching
 * handler runs.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import jetbrains.exodus.core.util.StringBuilderSpinAllocator;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.core.util.StringInterner;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each instance is one node; the parent link and the children map form the tree, and paths are
 * built by walking parent links toward the top.
 */
public abstract class TemplateComponent implements Serializable, ITemplateComponent {
  /**
   * One shared immutable map, returned whenever a component has no children, so callers must not
   * put into maps obtained from the children getters.
   */
  private static final Map<String, TemplateComponent> EMPTY = Collections.<String, TemplateComponent>emptyMap();
  protected static Log log = LogFactory.getLog(TemplateComponent.class);
  protected String templateName;
  protected String refName;
  protected Object callParam;
  protected TemplateComponent parentTemplateComponent;
  /**
   * Taken from the parent when the constructor receives null, so child components normally share
   * their root's controller.
   */
  protected final TemplateActionController templateActionController;
  private String refreshElementId;
  /**
   * Created lazily by addChildTemplateComponent and reset to null by
   * clearOldChildrenTemplateComponents at the start of every render or rebuild.
   */
  private Map<String, TemplateComponent> childrenTemplateComponents;
  private Map<String, Object> templateParameters;
  private Set<String> jsDependencies;
  private Map<String, List<TemplateEventHandler>> eventHandlers;
  protected _FunctionTypes._void_P1_E0<? super TBuilderContext> beforeRenderHandler;
  private Map<String, Widget> widgets;
  /**
   * Volatile because addCommandResponse creates the queue with double-checked locking, so other
   * threads must see a fully built queue.
   */
  private volatile ConcurrentLinkedQueue<JsCommandResponse> deferredCommands;
  private List<BoundValue> boundValues;
  protected IWrapper wrapper;
  @NotNull
  protected ITransactionExecutor executor;
  /**
   * Set only on components whose executor is a tree root, and cleared once the first matching
   * handler has populated bindings from it.
   */
  private PopulateParameters populateParameters;
  /**
   * Three states: null means not decided yet, true means the component was rendered through its
   * wrapper (hidden), false means it was rendered directly.
   */
  private Boolean templateNotLoaded = null;

  /**
   * The controller must be resolved and init called before the executor is touched, because init
   * creates the executor that the rest of the constructor uses.
   */
  protected TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName) {
    if (templateActionController == null && parentTemplateComponent != null) {
      this.templateActionController = parentTemplateComponent.templateActionController;
    } else {
      this.templateActionController = templateActionController;
    }
    init(parentTemplateComponent, templateName);
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // reuse the thread's session only if it already belongs to this executor
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      this.templateParameters = initTemplateParameters();
      this.onEnter();
    } catch (Throwable t) {
      if (useTxExecutor) {
        txExecutor.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Differs from the first constructor only in taking a parameter map and in calling
   * initTemplateProperties before onEnter.
   */
  protected TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    if (templateActionController == null && parentTemplateComponent != null) {
      this.templateActionController = parentTemplateComponent.templateActionController;
    } else {
      this.templateActionController = templateActionController;
    }
    init(parentTemplateComponent, templateName);
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // reuse the thread's session only if it already belongs to this executor
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = executor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // A null map falls back to initTemplateParameters, which returns null here, so
      // getTemplateParameters will throw unless a subclass or setTemplateParameters supplies a
      // map.
      if (templateParameters == null) {
        this.templateParameters = initTemplateParameters();
      } else {
        this.templateParameters = templateParameters;
      }
      initTemplateProperties();
      this.onEnter();
    } catch (Throwable t) {
      if (useTxExecutor) {
        txExecutor.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * The parent must be set before createExecutor runs, because the executor choice depends on
   * isRootComponent, which reads the parent field.
   */
  protected final void init(TemplateComponent parentTemplateComponent, String templateName) {
    this.parentTemplateComponent = parentTemplateComponent;
    this.templateName = StringInterner.intern(templateName);
    createExecutor();
  }

  void setWrapper(IWrapper wrapper) {
    this.wrapper = wrapper;
  }

  public boolean hasLongTransactionExecutor() {
    return executor instanceof LongTransactionExecutor;
  }

  protected Map<String, Object> initTemplateParameters() {
    return null;
  }

  /**
   * A top-level component or a direct child of a layout gets its own per-request transaction; for
   * example, a grid nested inside a page component inherits the page's transaction.
   */
  protected void createExecutor() {
    executor = (isRootComponent() || this instanceof LayoutComponent ? new PerRequestTransactionExecutor() : new InheritTransactionExecutor());
  }

  public void setRefName(String shortName) {
    this.refName = StringInterner.intern(shortName);
  }

  public String getRefName() {
    return refName;
  }

  public Object getCallParam() {
    return callParam;
  }

  public void setCallParam(Object refParam) {
    this.callParam = refParam;
  }

  protected void initEventHandlers() {
  }

  protected void onEnter() {
  }

  /**
   * Only session-scoped executors abort the current transient session here; other executors leave
   * the transaction alone.
   */
  protected void onDestroy() {
    if (executor instanceof SessionExecutor) {
      TransientStoreUtil.abort(DnqUtils.getCurrentTransientSession());
    }
  }

  private Map<String, Widget> getWidgets() {
    if (widgets == null) {
      widgets = new StringHashMap<Widget>();
    }
    return widgets;
  }

  /**
   * Never returns null: an unknown id creates a Widget and caches it, so repeated calls with the
   * same id return the same instance.
   */
  @Override
  public Widget getWidget(String widgetId) {
    Map<String, Widget> widgets = getWidgets();
    Widget w = widgets.get(widgetId);
    if (w == null) {
      w = new Widget(this, widgetId);
      widgets.put(widgetId, w);
    }
    return w;
  }

  /**
   * A null command is ignored. Adding a command while deferred commands are being prebuilt is
   * rejected only during request processing for this controller's window; outside a request, or
   * for another window, it is queued anyway.
   */
  @Override
  public void addCommandResponse(JsCommandResponse cr) {
    if (cr != null) {
      if (deferredCommands == null) {
        synchronized (this) {
          if (deferredCommands == null) {
            deferredCommands = new ConcurrentLinkedQueue<JsCommandResponse>();
          }
        }
      }
      // Window ids compare null-safely, so two null ids count as the same window.
      if (BaseApplication.isInsideRequestProcessing() && equalsNullSafe(BaseApplication.getCurrentWindowId(), templateActionController.getWindowId())) {
        if (templateActionController.isDeferredCommandsPrebuilding()) {
          throw new IllegalStateException("Can't add deferred command while prebuilding them.");
        }
      }
      deferredCommands.add(cr);
    }
  }

  /**
   * The map is assigned before initEventHandlers runs, because subclasses register through
   * addEventHandler, which calls back into this getter and would otherwise recurse.
   */
  private Map<String, List<TemplateEventHandler>> getEventHandlers() {
    if (eventHandlers == null) {
      eventHandlers = new StringHashMap<List<TemplateEventHandler>>();
      initEventHandlers();
    }
    return eventHandlers;
  }

  /**
   * Returns null when nothing is registered under the name; otherwise a lazy view that leaves out
   * action handlers, which may still be empty.
   */
  private Iterable<TemplateEventHandler> getEventHandlers(String eventName) {
    List<TemplateEventHandler> res = getEventHandlers().get(eventName);
    return res == null ? null : ListSequence.fromList(res).where(new IWhereFilter<TemplateEventHandler>() {
      public boolean accept(TemplateEventHandler it) {

        return !(it instanceof TemplateActionHandler);


      }
    });
  }

  /**
   * The counterpart of the event-name filter: keeps only action handlers and returns null when
   * nothing is registered under the name.
   */
  private Iterable<TemplateEventHandler> getTemplateActionHandlers(String actionName) {
    List<TemplateEventHandler> list = getEventHandlers().get(actionName);
    return list == null ? null : ListSequence.fromList(list).where(new IWhereFilter<TemplateEventHandler>() {
      public boolean accept(TemplateEventHandler it) {

        return it instanceof TemplateActionHandler;


      }
    });
  }

  /**
   * Handlers are grouped by event name in registration order; registering the same handler twice
   * makes it run twice.
   */
  protected void addEventHandler(TemplateEventHandler eventHandler) {
    Map<String, List<TemplateEventHandler>> handlers = getEventHandlers();
    String eventName = eventHandler.getEventName();
    List<TemplateEventHandler> list = handlers.get(eventName);
    if (list == null) {
      list = ListSequence.fromList(new LinkedList<TemplateEventHandler>());
      handlers.put(eventName, list);
    }
    list.add(eventHandler);
  }

  /**
   * A BoundValue is given the request parameter name and the comma-separated flag and is recorded
   * for later population; renderTemplate clears the list, so only values registered during the
   * latest render are populated. Returns the input's current value, or null for a null input.
   */
  public <T> T registerInputValue(final InputValue<T> inputValue, final String parameterName, final boolean commaSeparated) {
    if (inputValue instanceof BoundValue) {
      final BoundValue<T> boundValue = ((BoundValue<T>) inputValue);
      boundValue.setParameterName(parameterName);
      boundValue.setCommaSeparated(commaSeparated);
      if (this.boundValues == null) {
        this.boundValues = ListSequence.fromList(new ArrayList<BoundValue>());
      }
      ListSequence.fromList(this.boundValues).addElement(boundValue);
    }
    T value = null;
    if (inputValue != null) {
      value = inputValue.get();
    }
    return value;
  }

  public String getTemplateName() {
    return templateName;
  }

  public TemplateActionController getTemplateActionController() {
    // The constructor has normally copied the parent's controller already; this walks up again in
    // case the field is still null.
    return this.templateActionController == null && getParentTemplateComponent() != null ? getParentTemplateComponent().getTemplateActionController() : this.templateActionController;
  }

  /**
   * Joins templateName values from the topmost ancestor down with dots; for example, root "page",
   * child "list" and grandchild "row" give "page.list.row". The pooled builder is returned in
   * finally even if building fails.
   */
  @Override
  public String getTemplatePath() {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      this.getTemplatePath(builder);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  private void getTemplatePath(StringBuilder builder) {

    final TemplateComponent parent = parentTemplateComponent;
    if (parent == null) {
      builder.append(templateName);
    } else {
      // The parent's part is appended first, so the recursion yields a root-to-leaf order.
      parent.getTemplatePath(builder);
      builder.append('.');
      builder.append(templateName);
    }
  }

  public String getRefPath() {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      this.getRefPath(builder);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Same recursion as the template path, but joins the refName values set through setRefName
   * instead.
   */
  public void getRefPath(StringBuilder builder) {

    final TemplateComponent parent = parentTemplateComponent;
    if (parent == null) {
      builder.append(refName);
    } else {
      parent.getRefPath(builder);
      builder.append('.');
      builder.append(refName);
    }
  }

  /**
   * Template path, a colon, then the event name; for example "page.list" and "click" give
   * "page.list:click", the form that populateBindingsNew splits on '.' and ':'.
   */
  public String getEventPath(String eventName) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      this.getTemplatePath(builder);
      builder.append(':');
      builder.append(eventName);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Appends one more dot-separated segment to this component's ref path, for a child given by its
   * short name.
   */
  public String getRefPath(String componentShortName) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      this.getRefPath(builder);
      builder.append('.');
      builder.append(componentShortName);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  public String getFullLabeledInputName(String shortLabeledInputName) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      return getFullLabeledInputName(builder, shortLabeledInputName);
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Appends to whatever the builder already holds, so the caller must pass an empty builder to get
   * just the full name.
   */
  protected String getFullLabeledInputName(StringBuilder builder, String shortLabeledInputName) {
    this.getTemplatePath(builder);
    builder.append('.');
    builder.append(shortLabeledInputName);
    return builder.toString();
  }

  /**
   * Follows parent links to the component with no parent; unlike isRootComponent, a child of a
   * layout is not treated as a root here.
   */
  public TemplateComponent getRootTemplateComponent() {
    TemplateComponent currentTemplateComponent = this;
    while (currentTemplateComponent.getParentTemplateComponent() != null) {
      currentTemplateComponent = currentTemplateComponent.getParentTemplateComponent();
    }
    return currentTemplateComponent;
  }

  /**
   * True for the topmost component and for direct children of a LayoutComponent; this decides the
   * executor type in createExecutor.
   */
  protected boolean isRootComponent() {
    if (parentTemplateComponent == null) {
      return true;
    }
    if (parentTemplateComponent instanceof LayoutComponent) {
      return true;
    }
    return false;
  }

  public TemplateComponent getParentTemplateComponent() {
    return parentTemplateComponent;
  }

  private void setParentTemplateComponent(TemplateComponent parentTemplateComponent) {
    this.parentTemplateComponent = parentTemplateComponent;
  }

  /**
   * A second child under the same name replaces the first in the map; the child's parent is always
   * re-pointed to this component.
   */
  public void addChildTemplateComponent(String templateName, TemplateComponent childTemplateComponent) {
    if (childrenTemplateComponents == null) {
      childrenTemplateComponents = new StringHashMap<TemplateComponent>();
    }
    childrenTemplateComponents.put(templateName, childTemplateComponent);
    childTemplateComponent.setParentTemplateComponent(this);
  }

  public Map<String, TemplateComponent> getChildrenTemplateComponents() {
    return childrenTemplateComponents != null ? childrenTemplateComponents : EMPTY;
  }

  /**
   * Throws when no map came from the constructor, initTemplateParameters or setTemplateParameters;
   * the message names the parent component.
   */
  public Map<String, Object> getTemplateParameters() {
    if (templateParameters == null) {
      throw new RuntimeException("No template parameters passed to child. Try to regenerate " + parentTemplateComponent);
    }
    return templateParameters;
  }

  /**
   * The first call keeps the caller's map itself, so later changes to that map are seen here;
   * later calls copy entries in, and a duplicate key overwrites the stored value.
   */
  public void setTemplateParameters(Map<String, Object> newTemplateParameters) {
    if (templateParameters == null) {
      templateParameters = newTemplateParameters;
    } else {
      this.templateParameters.putAll(newTemplateParameters);
    }
  }

  /**
   * Failures are passed to the executor's handleException and not rethrown here, so the caller
   * sees a normal return unless the handler throws.
   */
  public void render(TBuilderContext builderContext) {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      renderTemplate(builderContext);
    } catch (Throwable t) {
      executor.handleException(t);
      return;
    } finally {
      executor.epilog(session);
    }

  }

  /**
   * Renders into a fresh builder context with this component as current and no layout. A non-local
   * builder thread context is set up for the render and closed in finally.
   */
  public String asString() {
    TBuilderContext builderContext = new TBuilderContext();
    builderContext.pushCurrentTemplateComponent(this);
    builderContext.setCurrentLayoutName(null);
    builderContext.setCurrentTemplateName(getTemplateName());
    String content = null;
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      render(builderContext);
      content = builderContext.getText();
    } finally {
      BuilderThreadContext.close();
    }
    builderContext.popCurrentTemplateComponent();
    return content;
  }

  /**
   * Cached hidden-or-direct decisions are cleared in all descendants, but not in this component,
   * so wrappers decide again during this render.
   */
  public String getRefreshContent() {
    clearNotLoadedProperties();
    TBuilderContext builderContext = new TBuilderContext();
    // Script includes are kept, and the window id comes from the controller, so the refreshed
    // fragment carries its own scripts for that window.
    builderContext.setSkipScriptIncludes(false);
    builderContext.setWindowId(getTemplateActionController().getWindowId());
    render(builderContext);
    HtmlComponentUtil.addTemplatePaths(builderContext, this);
    HtmlComponentUtil.addResponseTimeJs(builderContext);
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A named placeholder is left inside the document-ready function rather than literal script,
    // so the builder context can put the collected JavaScript there.
    builderContext.addContentPlaceholder("__JAVASCRIPT_CONTENT__");

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    return builderContext.getText();
  }

  /**
   * Clears the cached decision depth-first for every descendant; this component's own flag is left
   * unchanged.
   */
  private void clearNotLoadedProperties() {
    if (childrenTemplateComponents != null) {
      for (TemplateComponent child : Sequence.fromIterable(childrenTemplateComponents.values())) {
        child.templateNotLoaded = null;
        child.clearNotLoadedProperties();
      }
    }

  }

  /**
   * Resets the JS dependency set and bound values so that they reflect only this render; the JS
   * set is read only from the root, so resetting it matters there.
   */
  private void renderTemplate(TBuilderContext builderContext) {
    jsDependencies = null;
    boundValues = null;
    builderContext.pushCurrentTemplateComponent(this);
    try {
      // Called for its side effect: it makes sure initEventHandlers has run before the
      // before-render hooks and the subclass render.
      getEventHandlers();
      if (beforeRenderHandler != null) {
        beforeRenderHandler.invoke(builderContext);
      }
      doBeforeRender(builderContext);
      // Children are detached and handed to the builder context so the render can rebuild the
      // children map from scratch.
      Map<String, TemplateComponent> oldChildrenTemplateComponents = clearOldChildrenTemplateComponents();
      builderContext.pushOldChildrenTemplateComponents(oldChildrenTemplateComponents);
      try {
        renderTemplate(templateParameters, builderContext);
        // Runs only when rendering succeeds; every component still in the old map afterward is
        // destroyed, while the context stack is unwound in finally either way.
        for (TemplateComponent component : Sequence.fromIterable(oldChildrenTemplateComponents.values())) {
          component.destroy();
        }
      } finally {
        builderContext.popOldChildrenTemplateComponents();
      }
    } finally {
      builderContext.popCurrentTemplateComponent();
    }
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void initTemplateProperties() {
  }

  protected abstract void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext);

  /**
   * Runs in this component's executor but rebuilds from the topmost ancestor, so calling it on any
   * node rebuilds the whole tree; the builder context is thrown away afterward.
   */
  void rebuildRootComponent() {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      TBuilderContext builderContext = new TBuilderContext();
      getRootTemplateComponent().buildComponentTree(builderContext);
    } catch (Throwable t) {
      executor.handleException(t);
      return;
    } finally {
      executor.epilog(session);
    }
  }

  /**
   * Like renderTemplate, it detaches the children and pushes them as old children, but it calls
   * doBuildComponentTree and never destroys the old children. It throws if template parameters are
   * missing.
   */
  private void buildComponentTree(TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(this);
    Map<String, TemplateComponent> oldChildrenTemplateComponents = clearOldChildrenTemplateComponents();
    builderContext.pushOldChildrenTemplateComponents(oldChildrenTemplateComponents);
    doBuildComponentTree(getTemplateParameters(), builderContext);
    builderContext.popOldChildrenTemplateComponents();
    builderContext.popCurrentTemplateComponent();
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  /**
   * Does nothing unless the request carries parameters for this template path, and then skips the
   * whole subtree. Children populate first, except tree-root children, which populate from their
   * own stored parameters. The child on the path of the event's component populates after its
   * siblings, so the inputs of the component that raised the event win over other inputs bound to
   * the same value (a hidden view's copy of a field posts the old value).
   */
  private void populateBindingsNew(PopulateParameters populateParameters, String eventName) {
    if (populateParameters.hasParameters(this.getTemplatePath())) {
      TemplateComponent eventChild = null;
      for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
        if (!(childTemplateComponent.getExecutor().isTreeRoot())) {
          String path = childTemplateComponent.getTemplatePath();
          // The child is on the event's path when the event name continues past the child's path
          // with '.' or ':'; for example, child "page.form" matches "page.form.save:click" and
          // "page.form:submit", but not "page.formX:click".
          if (eventName.startsWith(path) && eventName.length() > path.length() && ".:".indexOf(eventName.charAt(path.length())) >= 0) {
            eventChild = childTemplateComponent;
          } else {
            childTemplateComponent.populateBindingsNew(populateParameters, eventName);
          }
        }
      }
      if (eventChild != null) {
        eventChild.populateBindingsNew(populateParameters, eventName);
      }
      // This component's own bound values are populated after all of its children's.
      if (boundValues != null) {
        TemplateComponentProvider templateComponentProvider = new TemplateComponentProvider(this);
        for (BoundValue boundValue : ListSequence.fromList(boundValues)) {
          boundValue.populate(populateParameters, templateComponentProvider);
        }
      }
    }
  }

  /**
   * Children run first, each under its own executor, and then this component drains its own queue,
   * so parent commands are added to the composite command after their descendants' commands.
   */
  protected void prebuildCompositeCommandsContent(TemplateActionController actionController) {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      // The loop runs over a snapshot copy, so it is unaffected if a command's root rebuild resets
      // the children map.
      for (TemplateComponent childTemplateComponent : new ArrayList<TemplateComponent>(getChildrenTemplateComponents().values())) {
        childTemplateComponent.prebuildCompositeCommandsContent(actionController);
      }
      if (deferredCommands != null) {
        // At most as many commands as were queued at the start are taken, so commands added during
        // the drain stay queued for a later pass.
        int maxSize = deferredCommands.size();
        // The linked set keeps first-seen order and drops commands that are equal; for example, a
        // queue of a, b, a yields a then b.
        Set<JsCommandResponse> set = new LinkedHashSet<JsCommandResponse>();
        for (int i = 0; i < maxSize; i++) {
          JsCommandResponse command = deferredCommands.poll();
          if (command == null) {
            break;
          }
          set.add(command);
        }
        for (JsCommandResponse command : set) {
          // The root is rebuilt before prebuilding any command that needs fresh template
          // parameters; whether a rebuild is really needed is left to the controller.
          if (command.isRequiresRebuildTemplateParameters()) {
            actionController.rebuildRootIfNeeded();
          }
          command.prebuildContent();
          BaseApplication.getCompositeCommand().addCommand(command, this);
        }
      }
    } catch (Throwable t) {
      executor.handleException(t);
      return;
    } finally {
      executor.epilog(session);
    }
  }

  /**
   * Action handlers are tried first; event handlers run only when no action handler gave a
   * response, and their outcome is never returned. A DoNothingException anywhere becomes a null
   * result.
   */
  public ResponseAction newHandleEvent(String eventName, PopulateParameters populateParameters) {
    try {
      setPopulateParameters(populateParameters);
      ResponseAction ra = newHandleByActionHandlers(eventName, null);
      if (ra == null) {
        newHandleByEventHandlers(eventName, null);
      }
      return ra;
    } catch (DoNothingException e) {
      return null;
    }
  }

  /**
   * Walks the whole tree children-first, but stores the parameters only on components whose
   * executor is a tree root; every other component keeps its field unchanged.
   */
  private void setPopulateParameters(PopulateParameters populateParameters) {
    for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
      childTemplateComponent.setPopulateParameters(populateParameters);
    }
    if (executor.isTreeRoot()) {
      this.populateParameters = populateParameters;
    }
  }

  /**
   * Post-order: every child subtree handles the event before this component does. Each tree-root
   * component becomes the root for its own subtree; other components use the root passed down.
   */
  private void newHandleByEventHandlers(String eventName, TemplateComponent treeRoot) {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      TemplateComponent root = executor.isTreeRoot() ? this : treeRoot;
      for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
        childTemplateComponent.newHandleByEventHandlers(eventName, root);
      }
      doNewHandleEvent(eventName, root);
    } catch (Throwable t) {
      executor.handleException(t);
      return;
    } finally {
      executor.epilog(session);
    }
  }

  /**
   * Also children first, but the first non-null response stops the search, so later siblings and
   * this component are skipped. A failure is handled by the executor and reads as a null response,
   * so the search goes on.
   */
  private ResponseAction newHandleByActionHandlers(String actionName, TemplateComponent treeRoot) {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      TemplateComponent root = executor.isTreeRoot() ? this : treeRoot;
      for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
        ResponseAction ra = childTemplateComponent.newHandleByActionHandlers(actionName, root);
        if (ra != null) {
          return ra;
        }
      }
      return doNewHandleAction(actionName, root);
    } catch (Throwable t) {
      executor.handleException(t);
      return null;
    } finally {
      executor.epilog(session);
    }
  }

  /**
   * Bindings are populated from the tree root's parameters only once, when the first component
   * with matching handlers runs, because the parameters are cleared right after.
   */
  private void doNewHandleEvent(String eventName, final TemplateComponent treeRoot) {
    final Iterable<TemplateEventHandler> templateEventHandlers = getEventHandlers(eventName);
    if (templateEventHandlers != null && Sequence.fromIterable(templateEventHandlers).isNotEmpty()) {
      // Population is skipped when this component was rendered hidden (flag true); an undecided
      // null flag counts as loaded, and skipped parameters remain for a later handler.
      if (treeRoot.populateParameters != null && (isTemplateNotLoaded() == null || !isTemplateNotLoaded())) {
        treeRoot.populateBindingsNew(treeRoot.populateParameters, eventName);
        treeRoot.populateParameters = null;
      }
      for (TemplateEventHandler eh : Sequence.fromIterable(templateEventHandlers)) {
        if (eh instanceof TemplateActionHandler) {
          throw new IllegalArgumentException(("Template action handler among event handlers for event: " + eventName));
        }
        eh.handle();
      }
    }
  }

  /**
   * Every child is visited even if some throw; each failure is logged, only the last one is
   * rethrown, and that happens after this component's executor has run its after-events step.
   */
  public void onAfterEventHandle() {
    RuntimeException ex = null;
    for (TemplateComponent component : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
      try {
        component.onAfterEventHandle();
      } catch (RuntimeException e) {
        if (log.isWarnEnabled()) {
          log.warn("Exception while after event handle request", e);
        }
        ex = e;
      }
    }

    executor.doAfterEventsHandle();

    if (ex != null) {
      throw ex;
    }
  }

  /**
   * Same error policy as onAfterEventHandle: all children finish, then this executor finishes,
   * then the last child failure is rethrown.
   */
  public void onFinishRequest() {
    RuntimeException ex = null;
    for (TemplateComponent component : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
      try {
        component.onFinishRequest();
      } catch (RuntimeException e) {
        if (log.isWarnEnabled()) {
          log.warn("Exception while finish request", e);
        }
        ex = e;
      }
    }

    executor.finish();

    if (ex != null) {
      throw ex;
    }
  }

  public void destroy() {
    destroy(0);
  }

  /**
   * Children are destroyed inside this component's transaction, started with the given timeout.
   * The first child failure stops the remaining siblings but not onDestroy, and it is rethrown
   * after epilog; failures in onDestroy go to the executor instead.
   */
  public void destroy(int timeout) {
    RuntimeException ex = null;
    TransientStoreSession old = executor.prolog();
    try {
      executor.start(timeout);
      try {
        for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
          childTemplateComponent.destroy(timeout);
        }
      } catch (RuntimeException e) {
        ex = e;
      }
      onDestroy();
    } catch (RuntimeException e) {
      executor.handleException(e);
    } finally {
      executor.epilog(old);
    }
    if (ex != null) {
      throw ex;
    }
  }

  /**
   * Unlike event handling, the parameters are populated here whatever the hidden flag says.
   * Handlers run in registration order until one sets a response action, and the later ones are
   * skipped.
   */
  private ResponseAction doNewHandleAction(String actionName, final TemplateComponent treeRoot) {
    final Iterable<TemplateEventHandler> templateActionHandlers = getTemplateActionHandlers(actionName);
    if (templateActionHandlers != null && Sequence.fromIterable(templateActionHandlers).isNotEmpty()) {
      if (treeRoot.populateParameters != null) {
        treeRoot.populateBindingsNew(treeRoot.populateParameters, actionName);
        treeRoot.populateParameters = null;
      }
      for (TemplateEventHandler eh : templateActionHandlers) {
        if (!(eh instanceof TemplateActionHandler)) {
          throw new IllegalArgumentException(("Template event handler among action handlers for action: " + actionName));
        }
        eh.handle();
        if (((TemplateActionHandler) eh).getResponseAction() != null) {
          return ((TemplateActionHandler) eh).getResponseAction();
        }
      }
    }
    return null;
  }

  /**
   * Runs the controller's parameter filling inside this component's transaction; failures go to
   * the executor and are not rethrown.
   */
  public void fillTemplateParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      fillLayoutParameters(templateParameters, builderContext);
    } catch (Throwable t) {
      executor.handleException(t);
      return;
    } finally {
      executor.epilog(session);
    }
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    if (templateActionController != null) {
      templateActionController.fillParameters(templateParameters, builderContext);
    }
  }

  /**
   * A failure during the check is handled by the executor and reads as access denied.
   */
  public boolean hasAccess(TBuilderContext builderContext) {
    TransientStoreSession session = executor.prolog();
    try {
      executor.start();
      return doHasAccess(builderContext);
    } catch (Throwable t) {
      executor.handleException(t);
      return false;
    } finally {
      executor.epilog(session);
    }
  }

  /**
   * With no controller, access is always granted; otherwise the controller decides from this
   * component's own parameters.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    if (templateActionController != null) {
      return templateActionController.hasAccess(this.templateParameters, builderContext);
    }
    return true;
  }

  /**
   * Returns the current children, or the shared empty map, and nulls the field, so the next
   * addChildTemplateComponent starts a new map; the returned map is not changed here.
   */
  protected Map<String, TemplateComponent> clearOldChildrenTemplateComponents() {
    Map<String, TemplateComponent> oldChildrenTemplateComponents = getChildrenTemplateComponents();
    this.childrenTemplateComponents = null;
    return oldChildrenTemplateComponents;
  }

  /**
   * Dependencies are kept only on the topmost ancestor, so every node of a tree reports the same
   * set, or an empty sequence before any were added.
   */
  public Iterable<String> getJsDependencies() {
    TemplateComponent root = getRootTemplateComponent();
    return root.jsDependencies != null ? root.jsDependencies : Sequence.fromIterable(Collections.<String>emptyList());
  }

  /**
   * Stored on the topmost ancestor as interned strings in a set, so repeated names are kept once.
   */
  public void addJsDependencies(Iterable<String> jsDepenedencies) {
    TemplateComponent root = this.getRootTemplateComponent();
    if (root.jsDependencies == null) {
      root.jsDependencies = SetSequence.fromSet(new HashSet<String>());
    }
    for (String dep : jsDepenedencies) {
      SetSequence.fromSet(root.jsDependencies).addElement(StringInterner.intern(dep));
    }
  }

  public ResponseAction getDefaultResponse() {
    return ResponseFactory.getInstance().getDefaultResponse();
  }

  /**
   * Returns an empty string in place of null, so callers can append it without a check.
   */
  public String getRefreshElementId() {
    return refreshElementId != null ? refreshElementId : "";
  }

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = StringInterner.intern(refreshElementId);
  }

  @Override
  public TemplateComponent getChild(String name) {
    // Unlike the static helper with the same name, this returns null both when there are no
    // children and when the name is unknown.
    return childrenTemplateComponents == null ? null : childrenTemplateComponents.get(name);
  }

  /**
   * The hidden-or-direct decision is made once and cached. While the wrapper decides, this
   * component is popped so the wrapper sees the enclosing component as current, and it is pushed
   * back in finally even if the wrapper throws. A true result means the wrapper produced the
   * output, and the flag then makes event handling skip binding population.
   */
  protected boolean tryRenderHidden(Map<String, Object> rootMap, TBuilderContext builderContext, String id) {
    Boolean isNotLoadedInitially = templateNotLoaded;
    IWrapper wrapper = this.wrapper;
    if (wrapper != null) {
      if (isNotLoadedInitially == null) {
        try {
          builderContext.popCurrentTemplateComponent();
          isNotLoadedInitially = !(wrapper.shouldRenderUnWrapped(builderContext));
        } finally {
          builderContext.pushCurrentTemplateComponent(this);
          templateNotLoaded = isNotLoadedInitially;
        }
      }
      if (isNotLoadedInitially) {
        wrapper.renderTemplate(rootMap, builderContext, id);
        return true;
      } else {
        return false;
      }
    } else {
      // With no wrapper the component always renders directly, and that is cached as false.
      templateNotLoaded = false;
      return false;
    }
  }

  public Boolean isTemplateNotLoaded() {
    return templateNotLoaded;
  }

  public void setTemplateNotLoaded(Boolean value) {
    this.templateNotLoaded = value;
  }

  /**
   * This class only passes the call to its parent, so unless some override answers, the top of the
   * chain yields null.
   */
  public TemplateComponent getNestedTemplateComponent() {
    TemplateComponent result = null;
    TemplateComponent parentTemplateComponent = getParentTemplateComponent();
    if (parentTemplateComponent != null) {
      result = parentTemplateComponent.getNestedTemplateComponent();
    }
    return result;
  }

  public ITransactionExecutor getExecutor() {
    return executor;
  }

  public void setExecutor(ITransactionExecutor executor) {
    this.executor = executor;
  }

  /**
   * Null-safe static helpers: a null instance gives the shared empty map, a null child or a null
   * widget.
   */
  public static Map<String, TemplateComponent> getChildrenTemplateComponents(TemplateComponent instance) {
    if (instance == null) {
      return EMPTY;
    }
    return instance.childrenTemplateComponents != null ? instance.childrenTemplateComponents : EMPTY;
  }

  public static TemplateComponent getChildTemplateComponent(TemplateComponent instance, String name) {
    return instance == null ? null : instance.getChild(name);
  }

  public static Widget getWidget(TemplateComponent instance, String widgetName) {
    return instance == null ? null : instance.getWidget(widgetName);
  }

  /**
   * Static entry that runs a tree build inside the given instance's own transaction; failures are
   * handled by that executor and not rethrown.
   */
  protected static void buildComponentTree(TemplateComponent instance, TBuilderContext builderContext) {
    TransientStoreSession session = instance.executor.prolog();
    try {
      instance.executor.start();
      instance.buildComponentTree(builderContext);
    } catch (Throwable t) {
      instance.executor.handleException(t);
      return;
    } finally {
      instance.executor.epilog(session);
    }
  }

  /**
   * Runs the same render as render(), with the same transaction wrapping and the same error
   * handling.
   */
  public static void buildTemplateComponent(TemplateComponent instance, TBuilderContext builderContext) {
    TransientStoreSession session = instance.executor.prolog();
    try {
      instance.executor.start();
      instance.renderTemplate(builderContext);
    } catch (Throwable t) {
      instance.executor.handleException(t);
      return;
    } finally {
      instance.executor.epilog(session);
    }
  }

  /**
   * The class name comes from the templateDependencyManager bean and is loaded through the
   * thread's context class loader, then built with its no-argument constructor. Any failure is
   * rethrown as a RuntimeException.
   */
  public static TemplateComponent create(final String templateName) {
    try {
      Class templateClazz = Thread.currentThread().getContextClassLoader().loadClass(((TemplateDependencyManager) ServiceLocator.getBean("templateDependencyManager")).getTemplateClassName(templateName));
      return (TemplateComponent) templateClazz.newInstance();
    } catch (InstantiationException instantiationException) {
      throw new RuntimeException(instantiationException.getCause());
    } catch (Exception exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * Needs a public constructor taking a parent, a ref name and a parameter map. A runtime
   * exception thrown by that constructor comes back unwrapped; other causes are wrapped in a
   * RuntimeException.
   */
  public static TemplateComponent create(final String templateName, TemplateComponent parentTemplateComponent, String refTemplateName, Map<String, Object> templateParameters) {
    try {
      Class templateClazz = Thread.currentThread().getContextClassLoader().loadClass(((TemplateDependencyManager) ServiceLocator.getBean("templateDependencyManager")).getTemplateClassName(templateName));
      return (TemplateComponent) templateClazz.getConstructor(TemplateComponent.class, String.class, Map.class).newInstance(parentTemplateComponent, refTemplateName, templateParameters);
    } catch (InvocationTargetException invocationException) {
      Throwable cause = invocationException.getCause();
      throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    } catch (InstantiationException instantiationException) {
      throw new RuntimeException(instantiationException.getCause());
    } catch (Exception exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * A null first argument equals only null; otherwise the first argument's equals decides.
   */
  private static boolean equalsNullSafe(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
