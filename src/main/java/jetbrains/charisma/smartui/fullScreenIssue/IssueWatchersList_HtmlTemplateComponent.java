/*
 * Renders the collapsible watcher list of one issue, taken from the "issue" template parameter, as
 * HTML with one Watcher_HtmlTemplateComponent child per user. The before-render handler gathers
 * direct watchers into issueWatchers and watchers reached through duplicate issues into
 * duplicatesWatchers. renderTemplate and doBuildComponentTree both read those two fields, so the
 * handler has to have run for the current issue first. A click on the title flips the session flag
 * "showWatchers" and refreshes the component; while the flag is off, only the title with its count
 * is written. Adding and listing watchers are each gated by a permission check on the issue.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueWatchersList_HtmlTemplateComponent extends TemplateComponent {
  private _FunctionTypes._void_P2_E0<? super Entity, ? super String> showTooltip;
  /**
   * Direct watchers: users with tag watch rules for the five notification types, plus distinct
   * owners of the issue's tags named "Star".
   */
  private Iterable<Entity> issueWatchers;
  /**
   * Maps each user who watches only through a duplicate issue to that duplicate issue; the value
   * is passed as the child's "issue" parameter with showInitiallIssue set to true.
   */
  private Map<Entity, Entity> duplicatesWatchers;

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name defaults to "IssueWatchersList"; the
   * no-argument form below does the same.
   */
  public IssueWatchersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueWatchersList", templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent() {
    super(null, null, "IssueWatchersList");
  }

  protected void initEventHandlers() {
    // Clicking the toggler widget flips the flag, which reads as true until first set, so the
    // first click collapses the list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("watchersListToggler").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BaseApplication.setSessionField("showWatchers", !(((Boolean) (BaseApplication.getSessionField("showWatchers", true)))), true);
        // The refresh re-renders this component, so the container class, the title and the list
        // pick up the new flag value.
        Widget.addCommandResponseSafe(IssueWatchersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueWatchersList_HtmlTemplateComponent.this));
      }
    }
    ));
    // Runs before each render and recomputes both watcher collections from the current issue; when
    // the "issue" parameter is null nothing is recomputed and the fields keep whatever they held.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        if (!(EntityOperations.equals(((Entity) IssueWatchersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), null))) {
          // Only watch rules for these five notification types count, and both lookups below share
          // this same array.
          RuleType[] ruleTypes = new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE};
          IssueWatchersList_HtmlTemplateComponent.this.issueWatchers = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) IssueWatchersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getTagWatchers(ruleTypes, ((Entity) IssueWatchersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
          IssueWatchersList_HtmlTemplateComponent.this.duplicatesWatchers = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) IssueWatchersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getDuplicatesTagWatchers(ruleTypes, ((Entity) IssueWatchersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
          // Owners of the issue's tags whose name equals "Star" are unioned in as direct watchers;
          // selectDistinct over "owner" yields each owner once even if several such tags share an
          // owner.
          IssueWatchersList_HtmlTemplateComponent.this.issueWatchers = QueryOperations.union(IssueWatchersList_HtmlTemplateComponent.this.issueWatchers, QueryOperations.selectDistinct(QueryOperations.query(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(((Entity) IssueWatchersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "tags")), "IssueTag", new PropertyEqual("name", "Star")), "owner"));
          // Users who watch the issue directly, Star owners included, are dropped from the
          // duplicates map, so they are not listed or counted twice.
          for (Entity user : Sequence.fromIterable(IssueWatchersList_HtmlTemplateComponent.this.issueWatchers)) {
            // Example: with direct watchers A and B and a duplicates map of {A, C}, A is removed,
            // leaving {C} and a title count of 3. Child names come from the watcher, so this also
            // keeps the child names of the two lists distinct.
            MapSequence.fromMap(IssueWatchersList_HtmlTemplateComponent.this.duplicatesWatchers).removeKey(user);
          }
        }
      }
    }
    ;
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is taken from an "id" parameter, falling back to the labeled input name of
    // watchersList; the same id is registered as the element to replace on refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the render, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-list-container ");
    // The "active" class marks the container as expanded while the session flag is on, which is
    // the default.
    if (((Boolean) (BaseApplication.getSessionField("showWatchers", true)))) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersListToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersListToggler"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Watchers <span class=\"light\">(");
    // The count is the direct watchers plus the duplicate-only entries; for example, 3 direct
    // watchers and 2 map entries show "(5)". It is written whether the list is expanded or
    // collapsed.
    builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(issueWatchers) + MapSequence.fromMap(duplicatesWatchers).count()));
    builderContext.append(")</span><span");
    builderContext.append(" class=\"arrow-r-grey\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The list is only written while expanded, so a collapsed list creates no Watcher children
    // during this render.
    if (((Boolean) (BaseApplication.getSessionField("showWatchers", true)))) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The "Add watcher..." link appears only to users allowed UPDATE_WATCHES on the issue,
      // whether or not any watchers exist yet.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).isAccessible(OperationImpl.UPDATE_WATCHES.get(), ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addWatcher"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries PredefinedField.WATCHER converted to text by the typeConvertManager bean; the
        // same field value is also passed into checkId for this link's id.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(PredefinedField.WATCHER)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addWatcher"), PredefinedField.WATCHER)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add watcher...</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // Direct watchers are listed only if there are some and VIEW_WATCHERS is granted, in the
      // order given by UserPresentation.sort.
      if (false == (QueryOperations.isEmpty(issueWatchers)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        for (Entity watcher : UserPresentation.sort(issueWatchers)) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");
          // Each direct row's child gets this issue and showInitiallIssue false, because the
          // watcher watches this issue itself.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          childTemplateParameters.put("watcher", watcher);
          childTemplateParameters.put("showInitiallIssue", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name is derived from the prefix "w" and the watcher, so the same user gets
            // the same name on every render, and an existing child from the previous build is
            // reused with fresh parameters instead of being recreated.
            String childTemplateName = ParameterUtil.getParameterString("w", watcher);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component there is no parent to attach to, so a detached child is
            // created and given its parameters afterwards.
            childTemplateComponent = new Watcher_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("w");
          childTemplateComponent.setCallParam(watcher);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child under its name among the current component's children before it
            // is built into the output.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      }
      // The duplicates section, with its heading row, appears only when some user watches solely
      // through a duplicate and VIEW_WATCHERS is granted.
      if (false == (MapSequence.fromMap(duplicatesWatchers).isEmpty()) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"watchers-role\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Watchers for duplicated issues");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        // The sorted map keys are the users; each row gets the mapped duplicate issue as its
        // "issue" and showInitiallIssue true, unlike the direct list.
        for (Entity watcher : UserPresentation.sort(MapSequence.fromMap(duplicatesWatchers).keySet())) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", MapSequence.fromMap(duplicatesWatchers).get(watcher));
          childTemplateParameters.put("watcher", watcher);
          childTemplateParameters.put("showInitiallIssue", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("w", watcher);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Watcher_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("w");
          childTemplateComponent.setCallParam(watcher);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</li>");
          builderContext.appendNewLine();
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
   * Builds the same Watcher children as renderTemplate, under the same conditions, sort order and
   * names, without writing markup; a change to either list there needs the same change here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Nothing is built while the list is collapsed, which matches the render.
    if (((Boolean) (BaseApplication.getSessionField("showWatchers", true)))) {
      if (false == (QueryOperations.isEmpty(issueWatchers)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        for (Entity watcher : UserPresentation.sort(issueWatchers)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          childTemplateParameters.put("watcher", watcher);
          childTemplateParameters.put("showInitiallIssue", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("w", watcher);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Here a detached child gets its parameters through the constructor, and no ref name
            // or call parameter is set, unlike in renderTemplate.
            childTemplateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      if (false == (MapSequence.fromMap(duplicatesWatchers).isEmpty()) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        // Duplicate-only watchers get their duplicate issue and showInitiallIssue true, as in the
        // render.
        for (Entity watcher : UserPresentation.sort(MapSequence.fromMap(duplicatesWatchers).keySet())) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", MapSequence.fromMap(duplicatesWatchers).get(watcher));
          childTemplateParameters.put("watcher", watcher);
          childTemplateParameters.put("showInitiallIssue", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("w", watcher);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }
}
