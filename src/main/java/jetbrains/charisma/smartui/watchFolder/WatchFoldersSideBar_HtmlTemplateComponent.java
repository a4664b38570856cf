/*
 * Renders a collapsible sidebar block of watch folders and handles its two client actions,
 * expand/collapse and show-all. It reads its data from the template parameters "wfSettings" (name,
 * expanded and collapsible flags, pinned and unpinned folder queries), "project" and "counts".
 * renderTemplate writes a title div with the pinned-folder count. When the block is expanded, it
 * also writes a list with one "wf" child component per pinned folder, a "more" item and, when
 * allShown is set, the unpinned folders. doBuildComponentTree repeats the same conditions to
 * rebuild the child tree without writing HTML. The action methods run inside a transaction they
 * open only when the thread has none from this component's executor. They answer either with a
 * small script or with a full refresh through refreshCounts.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchFoldersSideBar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Whether the folder list is assumed to be present on the page. It starts as the expanded flag
   * read in onEnter and is set true by refreshCounts. toggle uses it to choose between flipping a
   * CSS class on the client and doing a full refresh. Example: a sidebar entered collapsed has
   * inited false, so its first expand refreshes; after that every toggle only flips "active".
   */
  private boolean inited;
  private Iterable<Entity> watchFolders;
  /**
   * Size of the pinned-folder query, set by the before-render handler and read by renderTemplate
   * and doBuildComponentTree. Zero selects the "No Pinned" placeholder instead of child
   * components.
   */
  private int pinnedFoldersCount;
  /**
   * Cached size of the unpinned-folder query, written only by initAndGetUnpinnedFoldersCount.
   * renderTemplate prints it in the "more" link after calling that method in the same pass.
   */
  private int unpinnedFoldersCount;
  /**
   * Whether unpinned folders are listed below the "more" item. initTemplateProperties resets it to
   * false and toggleShowAll flips it.
   */
  private boolean allShown;


  /**
   * The constructors differ only in which of the controller and parent are passed; the missing one
   * is given to the superclass as null.
   */
  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors with no controller and no parent use the fixed template name
   * "WatchFoldersSideBar".
   */
  public WatchFoldersSideBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFoldersSideBar", templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent() {
    super(null, null, "WatchFoldersSideBar");
  }

  /**
   * Registers the before-render count and routes the event paths "methodCall_toggle" and
   * "methodCall_toggleShowAll" to toggle and toggleShowAll on this instance.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The cast assumes "wfSettings" holds a WatchFolderSidebarSettings; any other value throws
        // ClassCastException here. getWatchFolders(true) is the pinned query, and its size becomes
        // the count shown in the title.
        pinnedFoldersCount = QueryOperations.getSize(((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getWatchFolders(true));
      }
    };
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggle")) {
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.toggle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleShowAll")) {
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.toggleShowAll();
      }
    });
  }

  /**
   * Every transaction wrapper in this class reads this executor field, so the action methods
   * depend on it being assigned here.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void initTemplateProperties() {
    // Unpinned folders start hidden until the user asks for them with toggleShowAll.
    allShown = false;
  }

  protected void onEnter() {
    // Snapshots the expanded flag when the component is entered. If the sidebar is already
    // expanded, the list was rendered, and toggle can simply flip the class on the client.
    inited = ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getExpanded();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to the full labeled name of
    // "watchFoldersSideBar". It is registered as the refresh target, so a refresh replaces this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFoldersSideBar"));
    this.setRefreshElementId(id);
    // When tryRenderHidden has already handled the output, the rest of the markup is skipped.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFoldersSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFoldersSideBar"))));
    builderContext.append("\"");
    // The "active" class marks the expanded state. toggle's script flips exactly this class when
    // the list is already in the page.
    builderContext.append(" class=\"jt-list-container ");
    if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getExpanded()) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderSideBarTitleDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSideBarTitleDiv"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The title shows the settings name, a tooltip "Number of <name>" and the pinned count in
    // parentheses, e.g. three pinned folders gives "(3)". Every text value is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getName()));
    builderContext.append(" <span title=\"");
    builderContext.append("Number of ");
    builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getName()));
    builderContext.append("\" class=\"light\">");
    builderContext.append("(");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(this.pinnedFoldersCount)));
    builderContext.append(")");
    builderContext.append("</span><span");
    builderContext.append(" class=\"arrow-r-grey\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The list is written only when expanded. A sidebar rendered collapsed has no list in its
    // HTML, which is why toggle must refresh on the first expand instead of just flipping the
    // class.
    if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getExpanded()) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // pinnedFoldersCount was set by the before-render handler from the same pinned query that
      // the loop below iterates.
      if (this.pinnedFoldersCount > 0) {
        for (Entity watchFolder : ((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getWatchFolders(true)) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Each child gets a fresh parameter map carrying the shared project and counts plus its
          // own folder.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
          childTemplateParameters.put("watchFolder", (watchFolder));
          childTemplateParameters.put("counts", ((WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "wf";
            // A child named "wf" left from the previous pass is reused with new parameters;
            // otherwise a new one is created under this component. Every folder child uses the
            // same name and ref name "wf".
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child is created with no parent and receives its
            // parameters afterwards.
            childTemplateComponent = new WatchFolder_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("wf");
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // Adding the child to the current component keeps it in the tree that later passes
            // look up.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child writes its own markup into the same builder, inside the open li element.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      } else {
        // Placeholder item shown when no folder is pinned, e.g. "No Pinned <name>".
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span>");
        builderContext.append("No Pinned ");
        builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getName()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // This call refreshes unpinnedFoldersCount, which the "more" link prints further down. It
      // must run before that text is written, or a stale count would appear. The "more" item
      // exists only when at least one unpinned folder exists.
      if (((WatchFoldersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initAndGetUnpinnedFoldersCount() > 0) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moreItem"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreItem"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-list-item ");
        // With all folders shown, the "more" item gets a bottom border that separates it from the
        // unpinned items listed after it.
        if (allShown) {
          builderContext.append("border-bottom");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showAll"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAll"))));
        builderContext.append("\"");
        builderContext.append(" class=\"more\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Prints the cached unpinned count, e.g. 5 unpinned folders gives "5 more".
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(this.unpinnedFoldersCount)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" more");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"more-arrow\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // HTML entity for a down-pointing triangle, used as the expand arrow.
        builderContext.append("&#9660;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        // Unpinned folders are written only after the user has toggled show-all. Each one gets the
        // same "wf" child handling as the pinned loop, but from getWatchFolders(false).
        if (allShown) {
          for (Entity watchFolder : ((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getWatchFolders(false)) {
            builderContext.appendIndent();
            builderContext.append("<li class=\"jt-list-item\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
            childTemplateParameters.put("watchFolder", (watchFolder));
            childTemplateParameters.put("counts", ((WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "wf";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new WatchFolder_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("wf");
            currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the "wf" children under the same conditions as renderTemplate: expanded, at least one
   * pinned folder, and unpinned folders only when some exist and allShown is set. This keeps the
   * component tree in step with what rendering would produce, but writes no output.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getExpanded()) {
      if (this.pinnedFoldersCount > 0) {
        for (Entity watchFolder : ((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getWatchFolders(true)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
          childTemplateParameters.put("watchFolder", (watchFolder));
          childTemplateParameters.put("counts", ((WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "wf";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component, the child is built through the parameter-only
            // constructor, so it gets the default template name and no parent.
            childTemplateComponent = new WatchFolder_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // The count call comes first in the && and therefore always runs, refreshing
      // unpinnedFoldersCount even when allShown is false.
      if (((WatchFoldersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).initAndGetUnpinnedFoldersCount() > 0 && allShown) {
        for (Entity watchFolder : ((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getWatchFolders(false)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
          childTemplateParameters.put("watchFolder", (watchFolder));
          childTemplateParameters.put("counts", ((WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "wf";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new WatchFolder_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Expands or collapses the sidebar, but only when the settings allow collapsing; otherwise it
   * does nothing. Any refresh it triggers runs inside the transaction opened here.
   */
  public void toggle() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // A new transaction is opened only when the thread has no session or has one from a different
    // executor. Otherwise the caller's transaction is reused, and prolog, start and epilog are
    // left to that caller.
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      if (((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).isCollapsible()) {
        ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).setExpanded(!((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getExpanded());
        if (inited) {
          // The list is already on the page, so a script finds the widget element by its id and
          // toggles "active" on the client; nothing is re-rendered.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFoldersSideBar"))));
              builderContext.append("\", [])).toggleClass(\"active\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else {
          // The list has never been rendered, so expanding triggers refreshCounts, which renders
          // it and sets inited. Collapsing in this state sends no response.
          if (((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getExpanded()) {
            this.refreshCounts();
          }
        }
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        // Only the owner closes the transaction, using the session returned by prolog.
        txExecutor.epilog(txSession);
      }
    }

  }

  /**
   * Stores the unpinned-folder count in the field and returns it, so one call serves both the
   * render condition and the later "more" text. It uses the same transaction pattern as toggle.
   */
  public int initAndGetUnpinnedFoldersCount() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      int result = this.unpinnedFoldersCount = QueryOperations.getSize(((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getWatchFolders(false));
      return result;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Asks the counts object to update its values into a new map, then sends a script built from
   * whatever entries the map holds, then runs the counts object's command. All three steps share
   * one transaction.
   */
  public void updateCountsTick() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // The map is read only after update returns, so every entry update puts into it becomes one
      // text update on the client.
      final Map<Entity, Integer> updated = MapSequence.fromMap(new HashMap<Entity, Integer>());
      ((WatchFolderCounts) getTemplateParameters().get("counts")).update(updated);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // Each entry produces a line that sets the text of the element whose id comes from the
          // folder's "ic" parameter string. For example, a folder whose count is 7 gets
          // .text("7"), with the value escaped as a string literal.
          for (Entity watchFolder : SetSequence.fromSet(MapSequence.fromMap(updated).keySet())) {
            // Unboxing to int throws NullPointerException if the map holds a null count.
            int c = MapSequence.fromMap(updated).get(watchFolder);
            builderContext.appendIndent();
            builderContext.append("$(\"#\" + \"");
            builderContext.append(ParameterUtil.getParameterString("ic", (watchFolder)));
            builderContext.append("\").text(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(String.valueOf(c)));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      ((WatchFolderCounts) getTemplateParameters().get("counts")).executeCommand();
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }

  }

  /**
   * Flips allShown and re-renders through refreshCounts inside the same transaction, so the "more"
   * border and the unpinned items appear or disappear together.
   */
  public void toggleShowAll() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      this.allShown = !(this.allShown);
      this.refreshCounts();
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }

  }

  /**
   * Counts every folder about to be shown and re-renders the whole sidebar. It is called from
   * toggle on the first expand and from toggleShowAll, and it joins their transaction.
   */
  void refreshCounts() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession == null || txSession != txExecutor.getSession()) {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // After this refresh, the page holds the current list, so later toggles can use the
      // client-side class flip.
      this.inited = true;
      // Only the field is cleared here; the local variable below has the same name and shadows it.
      this.watchFolders = null;
      // Starts from the pinned folders; when all are shown, the unpinned ones are appended with
      // concat, matching what the refreshed HTML will list.
      Iterable<Entity> watchFolders = ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getWatchFolders(true);
      if (allShown) {
        watchFolders = QueryOperations.concat(watchFolders, ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getWatchFolders(false));
      }
      // Each shown folder is passed to count, and then executeCommand runs once for the whole
      // batch.
      for (Entity watchFolder : Sequence.fromIterable(watchFolders)) {
        ((WatchFolderCounts) getTemplateParameters().get("counts")).count((watchFolder));
      }
      ((WatchFolderCounts) getTemplateParameters().get("counts")).executeCommand();
      // Queues a refresh of this component as a command response, so the new HTML replaces the
      // element registered by setRefreshElementId.
      Widget.addCommandResponseSafe(WatchFoldersSideBar_HtmlTemplateComponent.this, HtmlTemplate.refresh(WatchFoldersSideBar_HtmlTemplateComponent.this));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }

  }
}
