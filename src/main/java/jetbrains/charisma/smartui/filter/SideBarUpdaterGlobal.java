/*
 * Keeps the watch-folder side bars of open pages in step with changes to issue tags, saved queries
 * and the sharing settings attached to them. init registers entity listeners with the events
 * multiplexer. Each listener picks one of two refresh actions, wraps it in a per-user filter
 * (whereHasAccess or whereSharingChanged) and hands it to the sideBarUpdater bean. The bean runs
 * it through forCurrentTemplate, forEachTemplate, or both, depending on the callback. Nothing is
 * refreshed until init has registered the listeners.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFolderCounts;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class SideBarUpdaterGlobal {
  
  /**
   * Refresh action for tag changes: re-renders the child component stored under "tsb" and restarts
   * the ticker widget named by the countIssuesTicker parameter with the value 5000. The user
   * argument is not read here; only the filters that wrap this action use it.
   */
  private static final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> REFRESH_TAGS = new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
    public void invoke(Searches_HtmlTemplateComponent component, Entity user) {
      // The child is looked up twice by the same key, once as the target of the response and once
      // to build the refresh, so both refer to the same "tsb" component.
      Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("tsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("tsb"))));
      Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), 5000));
    }
  };
  /**
   * Same as REFRESH_TAGS, but re-renders the "sqsb" child, so saved-query changes redraw a
   * different side-bar section while restarting the same count ticker.
   */
  private static final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> REFRESH_SAVED_QUERIES = new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
    public void invoke(Searches_HtmlTemplateComponent component, Entity user) {
      Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("sqsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("sqsb"))));
      Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), 5000));
    }
  };

  /**
   * Sync callbacks only reach the template of the current request through forCurrentTemplate.
   * Async callbacks reach every template through forEachTemplate. That split is kept across all
   * listeners, with removal as the exception.
   */
  public void init() {
    // Issue tags are themselves watch folders, so the changed tag is passed as the folder whose
    // read access decides, per user, whether that user's side bar is refreshed.
    EventsMultiplexer.getInstance().addListener("IssueTag", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_TAGS, added));
      }
      public void addedSync(Entity added) {
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_TAGS, added));
      }
      // Removal runs on both the current template and every template, because only the
      // before-flush callback reports it here. Since whereHasAccess skips the access check for
      // removed folders, each visited template refreshes.
      public void removedSyncBeforeFlush(Entity removed) {
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_TAGS, removed));
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_TAGS, removed));
      }
      public void updatedAsync(Entity old, Entity current) {
        // Only a change to the tag name triggers a refresh; other field changes leave the side bar
        // as it is.
        if (EntityOperations.hasChanges((TransientEntity)old, "name")) {
          ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_TAGS, current));
        }
        if (EntityOperations.hasChanges((TransientEntity)old, "issues")) {
        }
      }
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity)old, "name")) {
          ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_TAGS, current));
        }
        if (EntityOperations.hasChanges((TransientEntity)old, "issues")) {
        }
      }
    });
    // Saved queries follow the tag pattern with REFRESH_SAVED_QUERIES. Unlike tags, a removal
    // refreshes through forEachTemplate only, not forCurrentTemplate.
    EventsMultiplexer.getInstance().addListener("SavedQuery", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_SAVED_QUERIES, added));
      }
      public void addedSync(Entity added) {
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_SAVED_QUERIES, added));
      }
      public void removedSyncBeforeFlush(Entity removed) {
        ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_SAVED_QUERIES, removed));
      }
      public void updatedAsync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity)old, "name")) {
          ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_SAVED_QUERIES, current));
        }
      }
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity)old, "name")) {
          ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereHasAccess(REFRESH_SAVED_QUERIES, current));
        }
      }
    });
    // A sharing setting belongs to a watch folder through its "watchFolder" link. The last two
    // arguments of shared select current-template and every-template refreshes: added async gives
    // every only, added sync gives current only, removal gives both.
    EventsMultiplexer.getInstance().addListener("SharingSetting", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        shared(AssociationSemantics.<Entity>getToOne(added, "watchFolder"), null, added, false, true);
      }
      public void addedSync(Entity added) {
        shared(AssociationSemantics.<Entity>getToOne(added, "watchFolder"), null, added, true, false);
      }
      public void removedSyncBeforeFlush(Entity removed) {
        // The removed setting is passed as the previous one and null as the current one.
        // whereSharingChanged therefore treats the folder as no longer shared through it, and
        // refreshes users who were in its group.
        shared(AssociationSemantics.<Entity>getToOne(removed, "watchFolder"), removed, null, true, true);
      }
      public void updatedAsync(Entity old, Entity current) {
        // Only a change of userGroup alters who can see the folder, so other updates are ignored.
        if (EntityOperations.hasChanges((TransientEntity)old, "userGroup")) {
          shared(AssociationSemantics.<Entity>getToOne(current, "watchFolder"), old, current, false, true);
        }
      }
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity)old, "userGroup")) {
          shared(AssociationSemantics.<Entity>getToOne(current, "watchFolder"), old, current, true, false);
        }
      }
      // Picks the refresh action from the folder's entity type. A folder that is neither an
      // IssueTag nor a SavedQuery leaves process null, and nothing is scheduled.
      private void shared(final Entity watchFolder, final Entity prevSetting, final Entity currSetting, boolean current, boolean every) {
        _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process = null;
        if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
          process = REFRESH_TAGS;
        } else if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
          process = REFRESH_SAVED_QUERIES;
        }
        if (process != null) {
          if (current) {
            ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(SideBarUpdaterGlobal.whereSharingChanged(process, watchFolder, prevSetting, currSetting));
          }
          if (every) {
            ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(SideBarUpdaterGlobal.whereSharingChanged(process, watchFolder, prevSetting, currSetting));
          }
        }
      }
    });
  }

  /**
   * Wraps an action so it runs for a given user only if the folder is removed or the user has READ
   * access to it. The isRemoved test comes first, so isAccessible is never called on a removed
   * folder.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> whereHasAccess(final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process, final Entity watchFolder) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(Searches_HtmlTemplateComponent component, Entity user) {
        if (EntityOperations.isRemoved(watchFolder) || ((WatchFolderImpl)DnqUtils.<Entity>getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(OperationImpl.READ.get(), user, watchFolder)) {
          process.invoke(component, user);
        }
      }
    };
  }

  /**
   * Wraps an action so it runs only for users whose view of the folder flips because of the
   * setting change. The owner is skipped unless the folder is removed. Example: a setting moved
   * from group A (user is a member) to group B (user is not) gives wasVisible true and isVisible
   * false, so the side bar refreshes. A member of both groups gets no refresh.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> whereSharingChanged(final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process, final Entity watchFolder, final Entity prev, final Entity curr) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(Searches_HtmlTemplateComponent component, Entity user) {
        if (EntityOperations.isRemoved(watchFolder) || !EntityOperations.equals(user, ((WatchFolderImpl)DnqUtils.<Entity>getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder))) {
          // A null previous setting, as on an add, counts as not visible. The short-circuit keeps
          // userGroup from being read off null, and the next line treats a null current setting,
          // as on a removal, the same way.
          boolean wasVisible = !EntityOperations.equals(prev, null) && ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.<Object>getToOne(prev, "userGroup"), user);
          boolean isVisible = !EntityOperations.equals(curr, null) && ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.<Object>getToOne(curr, "userGroup"), user);
          if (wasVisible != isVisible) {
            process.invoke(component, user);
          }
        }
      }
    };
  }

  /**
   * Builds an action that asks the component's WatchFolderCounts for the folder's count text and
   * then calls executeCommand on it. It then sends a JavaScript eval response that writes that
   * text into the page element whose id is the folder's "ic" parameter.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> updateCount(final Entity folder) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(final Searches_HtmlTemplateComponent component, Entity user) {
        WatchFolderCounts wfCounts = Searches_HtmlTemplateComponent.get$Counts(component);
        final String counts = wfCounts.count(folder);
        wfCounts.executeCommand();
        component.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext context) {
            // Declares the jQuery script as a dependency of the generated snippet, so the $ call
            // below has the library on the page.
            LinkUtil.addScriptDependencies(context, ListSequence.<String>fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery"));
            context.appendIndent();
            context.append("$(\"#\" + \"");
            context.append(ParameterUtil.getParameterString("ic", folder));
            context.append("\").text(\"");
            // The counts string is passed through BaseHtmlStringUtil.stringLiteral before being
            // placed inside the double quotes of the jQuery text call.
            context.append(BaseHtmlStringUtil.stringLiteral(counts));
            context.append("\");");
            context.appendNewLine();
          }
        }, false, component)));
      }
    };
  }
}
