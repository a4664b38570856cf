/*
 * Renders a project's menu item that links to the project's Issues page and, for qualifying users,
 * adds a drop-down combo box listing their pinned saved searches and tags. Before rendering, a
 * handler computes userHasWatchFolder, and renderTemplate reads that field to decide whether to
 * emit the drop-down markup and its script registration. When the combo loads, the client sends a
 * Load event, answered with script that builds the item array from getWatchFolders and passes it
 * to the combo's update. A change event on the combo either redirects to the chosen folder's URL
 * or reports that the element is gone and refreshes. Every data method runs under the shared
 * executor, joining the thread's session when it already belongs to that executor and otherwise
 * opening and closing its own.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssuesItemAndUserWatchFolders_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Set by the before-render handler and read only in renderTemplate, so it reflects the user's
   * state at render time, not at construction.
   */
  private boolean userHasWatchFolder;
  
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * These two constructors have no controller or parent and fix the template name to
   * "IssuesItemAndUserWatchFolders"; the others take the name from the caller.
   */
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuesItemAndUserWatchFolders", templateParameters);
  }
  
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent() {
    super(null, null, "IssuesItemAndUserWatchFolders");
  }
  
  /**
   * Registers two handlers on the userWatchFoldersCombo widget and sets the before-render hook
   * that fills userHasWatchFolder.
   */
  protected void initEventHandlers() {
    TemplateEventHandler eventHandler;
    eventHandler = new TemplateEventHandler(getWidget("userWatchFoldersCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The combo's selected value is read back as an Entity from the widget's labeled input; it
        // comes back null when the selected folder no longer exists.
        final Entity folder = ControllerOperations.getLabeledInputValue(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("userWatchFoldersCombo")).getWidgetId(), Entity.class);
        if (!EntityOperations.equals(folder, null)) {
          // Redirects to the URL the WatchFolder persistent class builds for this folder, scoped
          // by the "project" template parameter.
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).getUrl(((Entity)IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.getTemplateParameters().get("project")), folder)));
        } else {
          // The folder is gone, so a message is shown for 3000 ms and the component is refreshed
          // to rebuild the list without it.
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, "Element was removed", 3000));
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this));
        }
      }
    });
    addEventHandler(eventHandler);
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // Computed here so renderTemplate, which may run inside a nested builder context, only
        // needs a field read instead of a transactional query.
        IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.userHasWatchFolder = IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.userHasWatchFolders();
      }
    };
    eventHandler = new TemplateEventHandler(getWidget("userWatchFoldersCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the prefix and skip event parameters, builds the combo's item script, and sends it
        // back for the client to evaluate.
        String data = IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.getuserWatchFoldersComboData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    });
    addEventHandler(eventHandler);
  }
  
  /**
   * The executor chosen here is the one used by getWatchFolders, wherePinned, userHasWatchFolders
   * and getuserWatchFoldersComboData.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of issuesListItem unless an "id"
    // parameter overrides it; it is registered as the refresh target so a refresh replaces this
    // li.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"));
    setRefreshElementId(id);
    // When the hidden rendering path handles the component, nothing below runs, including the
    // closing </li>.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesListItem"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"))));
      builderContext.append("\"");
      builderContext.append(" class=\"menu-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link points to the Issues template with projectKey set to the project entity's
      // shortName, converted through the typeConvertManager bean.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", ((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), "shortName", String.class, null)), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("Issues");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // Casts the current template component back to this class to read the flag; the drop-down
      // span, combo div and script are all emitted only when it is true.
      if (((IssuesItemAndUserWatchFolders_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).userHasWatchFolder) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersMenu"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersMenu"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip appends the presentation of the key stroke registered under "MyWatchFolder",
        // for example "(…)" after the label.
        builderContext.append(HtmlStringUtil.html("My pinned saved searches and tags " + "(" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getPresentation() + ")"));
        builderContext.append("\"");
        builderContext.append(" class=\"drop-down\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"arrow-d-link\"");
          builderContext.append("></span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        // Registers the combo's input with a null value, taking the parameter name from the posted
        // request if present; the result is written into _valueId below.
        final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersCombo"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.<Entity>toString(value)));
        builderContext.append("\"");
        builderContext.append(" bid=\"");
        // bid ties the combo to the userWatchFoldersMenu span's id, so both ids must come from the
        // same full labeled input names.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersMenu"))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        // This script goes to the separate JavaScript content block, not inline, and hands the
        // menu widget, looked up by its id, to the header's setUserWatchFolder.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.Header.getInstance().setUserWatchFolder(cr.findGlobal(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userWatchFoldersMenu"))));
        builderContext.append("\", []));");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
    }
    // Closes the indent opened after the <li> tag; it runs whether or not the drop-down was
    // rendered.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }
  
  /**
   * Returns the current user's saved queries followed by their tags, each list passed through
   * wherePinned; the saved queries always come first in the result.
   */
  public Iterable<Entity> getWatchFolders() {
    final ITransactionExecutor exec = executor;
    Iterable<Entity> result = null;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    {
      // Joins the existing transaction when the thread's session is the executor's own session, as
      // happens when these methods call each other; otherwise prolog opens one that epilog closes
      // in finally.
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      } else {
        tran = exec.prolog();
      }
    }
    try {
      {
        if (useExec) {
          exec.start();
        }
        result = QueryOperations.concat(wherePinned(SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident())), wherePinned(IssueTagImpl.getTags(CurrentUserResidence.getResident())));
      }
    } catch (Throwable ex) {
      {
        // With its own transaction the executor handles the error and a DoNothingException is
        // thrown instead; inside a joined transaction the error propagates, and checked exceptions
        // are wrapped in RuntimeException.
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      {
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }
    return result;
  }
  
  /**
   * Keeps only entities for which the WatchFolder persistent class's isNotUnpinned returns true
   * for the current user.
   */
  private Iterable<Entity> wherePinned(final Iterable<Entity> watchFolders) {
    final ITransactionExecutor exec = executor;
    Iterable<Entity> result = null;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    {
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      } else {
        tran = exec.prolog();
      }
    }
    try {
      {
        if (useExec) {
          exec.start();
        }
        // An empty input yields an empty iterable typed as "WatchFolder" rather than a filter over
        // nothing, so callers such as QueryOperations.concat still receive a typed entity
        // iterable.
        result = QueryOperations.isEmpty(watchFolders) ? new StaticTypedIterableDecorator("WatchFolder", EntityIterableBase.EMPTY) : Sequence.fromIterable(watchFolders).where(new IWhereFilter<Entity>() {
          public boolean accept(final Entity it) {
            return ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(CurrentUserResidence.getResident(), it);
          }
        });
      }
    } catch (Throwable ex) {
      {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      {
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }
    return result;
  }
  
  /**
   * True only when the resident is not a guest, holds CREATE_WATCH_FOLDER, and has at least one
   * entity in its "tags" association or at least one own saved query.
   */
  private boolean userHasWatchFolders() {
    final ITransactionExecutor exec = executor;
    boolean result = false;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    {
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      } else {
        tran = exec.prolog();
      }
    }
    try {
      {
        if (useExec) {
          exec.start();
        }
        // The conditions short-circuit left to right: a guest is never checked for the permission,
        // and the saved queries are queried only when the tags list is empty. For example, a
        // non-guest with the permission, zero tags and two own saved queries gives true.
        result = !((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), CurrentUserResidence.getResident()) && (!QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "tags"))) || !QueryOperations.isEmpty(SavedQueryImpl.getOwn(CurrentUserResidence.getResident())));
      }
    } catch (Throwable ex) {
      {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      {
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }
    return result;
  }
  
  /**
   * Builds a script that declares an array a of combo items and calls update(a) on the combo
   * widget found by its id; the Load handler sends it to the client to evaluate.
   */
  public String getuserWatchFoldersComboData(String prefix, Integer skip) {
    final ITransactionExecutor exec = executor;
    String result = null;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    {
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      } else {
        tran = exec.prolog();
      }
    }
    try {
      {
        if (useExec) {
          exec.start();
        }
        // Called inside this method's transaction, so getWatchFolders and wherePinned can join it
        // instead of opening their own.
        final Iterable<Entity> records = getWatchFolders();
        boolean remote = false;
        final int step = 20;
        int size = QueryOperations.getSize(records);
        // from starts at 0 and to at the record count, so the page below covers every record: with
        // 5 folders it is take(skip(records, 0), 5 - 0), i.e. all 5.
        final Wrappers._int to = new Wrappers._int(size);
        final Wrappers._int from = new Wrappers._int(0);
        result = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("");
            builderContext.appendIndent();
            builderContext.append("var a = [");
            // first suppresses the comma before the first item, so two folders A and B produce
            // [{text: "A", …},{text: "B", …}] with a single separator.
            boolean first = true;
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(final Entity wf) {
                return (String)PrimitiveAssociationSemantics.get(wf, "name", String.class, null);
              }
            };
            {
              Iterable<Entity> page = Sequence.fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(records, from.value), to.value - from.value));
              for (Entity r : Sequence.fromIterable(page)) {
                {
                  if (!first) {
                    builderContext.append(",");
                  } else {
                    first = false;
                  }
                  builderContext.append("{text: \"");
                  // The folder's "name" is escaped as a string literal so quotes in a name cannot
                  // break the generated script.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                  builderContext.append("\", id: \"");
                  // The item id is the entity's string form from the typeConvertManager, the same
                  // kind of value the change handler later reads back as an Entity.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                  builderContext.append("\", empty: false}");
                }
              }
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is resolved from the current component, so the update targets the
            // combo rendered by this component.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userWatchFoldersCombo"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.append("");
          }
        }, false, this);
      }
    } catch (Throwable ex) {
      {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      {
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }
    return result;
  }
}
