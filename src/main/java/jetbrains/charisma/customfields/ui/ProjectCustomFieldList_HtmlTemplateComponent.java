/*
 * Renders a project's custom-field settings panel and handles the actions offered on it. The
 * project entity comes from the "project" template parameter. Before each render the project's
 * sorted fields are loaded into projectFields. Rendering then writes either an "attach" hint for
 * an empty project or a sortable list, one row per field with name, type, bundle, per-type
 * defaults child, empty-value text and a detach link. A shared dialog child named "apcfd" is
 * rendered after the list. Client events reorder fields, reset the order, open the dialog or
 * detach a field. Detaching queues a background job and greys out that row's links. A listener
 * registered in onEnter and removed in onDestroy refreshes the panel when matching
 * ProjectCustomField entities are added, or when the project itself is gone.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.SimpleState;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "ProjectCustomFieldList" template. Every action method below wraps
 * its body in the same executor pattern: it reuses the thread's session when it is the executor's
 * own, and otherwise opens one with prolog/start and restores the previous one with epilog.
 */
public class ProjectCustomFieldList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Alternation flag consumed by isOdd. The before-render handler sets it to true, so the first
   * isOdd call of a render returns false and the next returns true.
   */
  private boolean odd;
  private SimpleState initialState;
  private String detachFieldKey;
  /**
   * Created empty by initTemplateProperties as a hash set; isNotAccessible answers membership
   * questions against it.
   */
  private Set<Entity> notAccessibleFields;
  /**
   * Holds the project's fields in sorted order as of the last before-render pass. renderTemplate,
   * doBuildComponentTree, calculateNotAccessibleFields and resetToDefaultOrder all iterate this
   * snapshot rather than re-querying, so they act on the rows the user last saw.
   */
  private Iterable<Entity> projectFields;
  /**
   * Kept as a field because onDestroy must pass the very same listener object to removeListener
   * that onEnter registered.
   */
  private EntityAdapter projectCFListener;

  /**
   * Each constructor forwards to TemplateComponent, passing null for the controller or parent it
   * does not take. Forms that take no template name use "ProjectCustomFieldList".
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when there is neither controller nor parent, as for a standalone instance; the template
   * name is fixed to "ProjectCustomFieldList".
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldList", templateParameters);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldList");
  }

  /**
   * Installs the before-render hook plus five event handlers: one for the sortable list's
   * "neworder" event and four for "methodCall_…" paths. Those paths must match the names client
   * code uses, including the one written by detach's confirm script.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // getPersistentClassInstance returns the persistent-class object for "Project", whose
        // methods take the entity explicitly; the same project entity is therefore passed twice.
        // Reloading on every render makes added, removed or reordered fields appear.
        ProjectCustomFieldList_HtmlTemplateComponent.this.projectFields = ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"), "Project")).getSortedFields((Entity) ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"));
        // Resets the alternation so that every render starts from the same state, whatever isOdd
        // calls happened in the previous one.
        ProjectCustomFieldList_HtmlTemplateComponent.this.odd = true;
        // Must run after projectFields is assigned, because calculateNotAccessibleFields iterates
        // that field.
        ProjectCustomFieldList_HtmlTemplateComponent.this.calculateNotAccessibleFields();
      }
    };
    // Fires when the client posts a new order for the customFieldsOrder list; the posted values
    // are the row entities in their new order.
    addEventHandler(new TemplateEventHandler(getWidget("customFieldsOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Ordinals are assigned by position in the posted list, starting at zero. For example,
        // rows posted as C, A, B get ordinals 0, 1 and 2. Fields absent from the post keep their
        // old ordinal.
        int i = 0;
        // The project's fieldsSorted flag is written before the ordinals and is set even when the
        // posted list is empty.
        PrimitiveAssociationSemantics.set((Entity) ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"), "fieldsSorted", true, Boolean.class);
        // Reads the posted values of the customFieldsOrder widget, converted back to entities, in
        // the order the client sent them.
        for (Entity f : ListSequence.fromList(ControllerOperations.<Entity>getLabeledInputValues(ProjectCustomFieldList_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("customFieldsOrder")).getWidgetId(), Entity.class, true))) {
          PrimitiveAssociationSemantics.set(f, "ordinal", i++, Integer.class);
        }
        // intermediateCommit persists the flag and ordinals within the current transient session,
        // so they are stored without ending the request's session.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }));
    // The client passes the row's entity under the name "__param__cf"; it is converted to an
    // Entity before doEdit opens the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_doEdit")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.doEdit(ControllerOperations.getEventParameter("__param__cf", Entity.class));
      }
    });
    // "__param__field" is the parameter name that detach's generated confirm script sends, so the
    // two names have to stay identical.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_removeCustomField")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.removeCustomField(ControllerOperations.getEventParameter("__param__field", Entity.class));
      }
    });
    // Detach link clicks arrive here with the row entity under "__param__cf"; detach then decides
    // whether a confirmation is needed.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_detach")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.detach(ControllerOperations.getEventParameter("__param__cf", Entity.class));
      }
    });
    // Takes no parameters; resetToDefaultOrder works on the projectFields snapshot from the last
    // render.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetToDefaultOrder")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.resetToDefaultOrder();
      }
    });
  }

  /**
   * Every action method reads this executor to decide whether to open its own session or reuse the
   * thread's current one.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Runs at initialisation; gives notAccessibleFields an empty set, so isNotAccessible never sees
   * null.
   */
  protected void initTemplateProperties() {
    detachFieldKey = "detach-custom-field";
    notAccessibleFields = SetSequence.fromSet(new HashSet<Entity>());
  }

  /**
   * Subscribes to ProjectCustomField entity events for the component's lifetime; onDestroy undoes
   * this.
   */
  protected void onEnter() {
    projectCFListener = new EntityAdapter<Entity>() {
      // Reads the project's name only to provoke EntityRemovedInDatabaseException; the value
      // itself is discarded. The panel refreshes only when the project itself has been removed,
      // not on every removed field.
      public void removedAsync(Entity removed) {
        try {
          ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"), "Project")).getName((Entity) ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"));
        } catch (EntityRemovedInDatabaseException e) {
          // addCommandResponseSafe queues a client-side refresh of this component from the
          // asynchronous listener thread.
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      }

      // Refreshes only when the newly added field belongs to this component's project, so
      // additions to other projects leave the panel untouched.
      public void addedAsync(Entity added) {
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(added, "project"), (Entity) ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"))) {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("ProjectCustomField", projectCFListener);
  }

  /**
   * Removal is done in try so that super.onDestroy runs in finally even if removeListener throws.
   */
  protected void onDestroy() {
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("ProjectCustomField", projectCFListener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the panel's HTML through builderContext. The outer div's id defaults to the full
   * labeled name of "projectCutomFields" unless an "id" parameter overrides it. That id is also
   * registered as the refresh element, so a refresh replaces this div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"));
    setRefreshElementId(id);
    // When tryRenderHidden has already produced the output for this id, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectCutomFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The branch is chosen from the project's live "fields" association, not from projectFields.
    // An empty project gets the info paragraph; otherwise the header, actions and sortable list
    // are written.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "fields")))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Project has no custom fields. ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFirstCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFirstCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Links to the "ProjectCustomFieldMaster" template with the project passed as a query
      // parameter. The project is converted to text by the typeConvertManager bean, and the whole
      // URI is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter<Entity>("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Attach Existing Field</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      // Non-empty case: offers the same attach link under a shorter label, a reset-order action,
      // the header table and the sortable list.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter<Entity>("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Attach Field</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("|");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetToDefaultOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetToDefaultOrder"))));
      builderContext.append("\"");
      // The href does nothing; the action is tied to the link through its cn reference path for
      // "resetToDefaultOrder" rather than through navigation.
      builderContext.append(" href=\"javascript:void(0)\">Reset to default order</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The header table declares seven columns of 1, 24, 12, 24, 15, 17 and 7 percent, totalling
      // 100. Each row's table repeats the same widths, so headers line up with cells only while
      // both lists match.
      builderContext.append("<table");
      builderContext.append(" class=\"sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"24%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"12%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"24%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"7%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(" class=\"dragable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"light\"");
      builderContext.append(">(drag rows to reorder)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Field Type");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">Value Bundle</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Default Value(s)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Empty Value");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The list element is the customFieldsOrder widget whose "neworder" event the first handler
      // processes; each li carries its field entity so the posted order can be turned back into
      // entities.
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Hidden input named with the widget's post parameter name; it is the form field under which
      // the reordered values are submitted.
      builderContext.append("<input type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Rows come from the projectFields snapshot, which is already in sorted order, read through
      // the current template component cast back to this class.
      for (Entity cf : ((ProjectCustomFieldList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectFields) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder_si"));
        builderContext.append("\"");
        // p0 holds the field entity's string form; the same entity is passed to checkId, so each
        // row's id differs from the others.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder_si"), cf)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<table");
        builderContext.append(" class=\"sortable-row\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col width=\"1%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"24%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"12%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"24%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"17%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"7%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"dragable\"");
        builderContext.append(">&nbsp;</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // While the job container holds an unfinished job keyed by this field, as
        // removeCustomField creates, the name is plain grey text instead of an edit link. This
        // stops edits during a pending detach.
        if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(cf)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null)));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The edit link's id includes the field, matching the single parameter that
          // removeCustomField's script passes when it looks up the "edit" widget.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), cf)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Shows the prototype's type name when getType returns a type; otherwise the prototype's
        // jiraId attribute is written in its place.
        if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")).getName()));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "jiraId", String.class, null)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The bundle cell stays empty for fields with no bundle; otherwise it shows the bundle
        // name, as a link or greyed, followed by its element count.
        if (!(EntityOperations.equals(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf), null))) {
          if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(cf)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf), "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBundle"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            // p1 carries the bundle's string form. The editBundle id is built from both field and
            // bundle, which removeCustomField's script reproduces with the two captured strings.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBundle"), cf, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf), "name", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Number of values"));
          builderContext.append("\"");
          builderContext.append(" class=\"light\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("(");
          // The number in parentheses is the bundle's element count, for example "(12)" for a
          // bundle with twelve values.
          builderContext.append(HtmlStringUtil.html(((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf), "Bundle")).getElementsCount(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf))));
          builderContext.append(")");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // A workflow marker is added only when WorkflowRuleImpl finds a state machine for this
        // project and the field's prototype.
        if (WorkflowRuleImpl.getStateMachine((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), AssociationSemantics.<Entity>getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Workflow-driven field. Default value will be substituted by the Workflow."));
          builderContext.append("\"");
          builderContext.append(" class=\"sm-rule floatLeft\"");
          builderContext.append("></span>");
          builderContext.appendNewLine();
        }
        // The defaults cell is rendered by a child template whose name comes from the prototype
        // type's getDefaultsRenderer, with the row's field passed as "projectCF".
        Map<String, Object> childTemplateParameters = new StringHashMap();
        {
          childTemplateParameters.put("projectCF", cf);
        }

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")).getDefaultsRenderer();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child's ref name combines "def" with the prototype name. This lets
          // getOldChildTemplateComponent hand back the same row's child on re-render, so its state
          // carries over and it only receives new parameters.
          String childTemplateRefName = ParameterUtil.getParameterString("def", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The child template is only known at render time, so its script dependencies are added
        // here explicitly.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent.setRefName("def");
        childTemplateComponent.setCallParam((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return true;
          }
        };
        // Renders the child inline inside the defaults cell, after it has been registered under
        // the current component.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // When the field's canBeEmpty flag is true the cell shows the field's nullValueText;
        // otherwise it shows a fixed grey "Can't be empty" label.
        if ((Boolean) PrimitiveAssociationSemantics.get(cf, "canBeEmpty", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(cf, "nullValueText", String.class, null)));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">Can&#39;t be empty</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // As with the name cell, a pending job for this field replaces the Detach link with grey
        // text, so a second detach cannot be started from the page.
        if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(cf)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">Detach</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          // p1 carries the prototype name in its converted string form; together with p0 it forms
          // the remove link's per-row identity.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), cf, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Detach</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // The dialog child "apcfd" is rendered after either branch, with empty parameters. That way it
    // is registered on this component and doEdit can fetch it by that name.
    Map<String, Object> childTemplateParameters = new StringHashMap();

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    String childTemplateName = "apcfd";
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      // An existing dialog from an earlier render is reused and only given fresh parameters, so
      // its state survives refreshes.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("apcfd");
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Unlike the per-row defaults child, which answers true, the dialog's wrapper answers false
    // from shouldRenderUnWrapped.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Closes the panel-content div and the outer div opened at the start of renderTemplate.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML. It has to create the same children under
   * the same ref names as renderTemplate, "def" plus prototype name and "apcfd", so that rendering
   * finds them through getOldChildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same emptiness test as renderTemplate, so defaults children exist exactly when rows
    // are rendered.
    if (!QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "fields")))) {
      for (Entity cf : ((ProjectCustomFieldList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectFields) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        {
          childTemplateParameters.put("projectCF", cf);
        }

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")).getDefaultsRenderer();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("def", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Ref name and call parameter match those renderTemplate sets, so both passes identify the
        // same child.
        childTemplateComponent.setRefName("def");
        childTemplateComponent.setCallParam((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    String childTemplateName = "apcfd";
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The dialog is registered on this component here too, whether it was reused or newly
      // created.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the dialog is built standalone from the parameter-only
      // constructor and is not registered anywhere.
      childTemplateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Flips odd and returns the new value inside the executor pattern. Under the executor a failure
   * goes to handleException and becomes DoNothingException; otherwise runtime exceptions are
   * rethrown as they are and checked ones are wrapped in RuntimeException.
   */
  private boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Toggle before returning: from odd = true, the calls yield false, true, false and so on.
      odd = !odd;
      return odd;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Returns a callback, not a result. Invoking it later queues a refresh of this component; doEdit
   * hands it to the dialog as the action to run after the dialog submits.
   */
  public _FunctionTypes._void_P0_E0 onSubmit() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Looks up the "apcfd" child registered by renderTemplate or doBuildComponentTree and opens it
   * for the given field, with onSubmit's refresh callback attached.
   */
  public void doEdit(Entity cf) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      ((ProjectCustomFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("apcfd")).showDlg(cf, onSubmit());
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Queues deletion of a field as a background job instead of deleting in the request, then tells
   * the client to disable that row's edit, bundle and detach links. The job is keyed by the field,
   * which makes later renders grey out the row through hasNotFinishedJobForParams.
   */
  public void removeCustomField(Entity field) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The field's and bundle's string forms are captured now, in the request, because the client
      // script below needs them, and final locals can be used inside the anonymous builder.
      final String cf = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(field);
      final String bundle = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field));
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        // Runs on the job's own thread: it opens a transient session only when none is current. If
        // one is current it runs inside it and leaves commit or abort to its owner.
        public void run() {
          boolean newTransaction = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession transientSession = DnqUtils.beginTransientSession("run_0");
          try {
            // clearValuesAndDelete is given the captured field entity; the job does not re-fetch
            // it by id.
            ProjectCustomFieldImpl.clearValuesAndDelete(field);
          } catch (Throwable t) {
            // On failure, a session this job began is aborted with the throwable, and the error is
            // rethrown, wrapped in RuntimeException if it is checked. The finally block then calls
            // commit for any session the job began.
            if (newTransaction) {
              TransientStoreUtil.abort(t, transientSession);
            }
            if (t instanceof RuntimeException) {
              throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
          } finally {
            if (newTransaction) {
              TransientStoreUtil.commit(transientSession);
            }
          }
        }
      }, "Detach custom field " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null) + " from project " + (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("project"), "name", String.class, "<undefined>"), field);
      // The eval response runs three jQuery calls that look up the row's widgets through
      // cr.findGlobal, using the widget id and the same parameters rendering used (field; field
      // and bundle; field). Each element gets the lightText class and a disabled attribute.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "edit"))));
          builderContext.append("\", [\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(cf));
          builderContext.append("\"])).addClass(\"lightText\").attr(\"disabled\", \"true\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editBundle"))));
          builderContext.append("\", [\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(cf));
          builderContext.append("\", \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(bundle));
          builderContext.append("\"])).addClass(\"lightText\").attr(\"disabled\", \"true\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "remove"))));
          builderContext.append("\", [\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(cf));
          builderContext.append("\"])).addClass(\"lightText\").attr(\"disabled\", \"true\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Detaches a field from the project, asking the user first when issues still hold values for it.
   */
  public void detach(final Entity cf) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // A field whose prototype is already gone is not processed further; the panel is refreshed
      // instead so the row disappears or updates.
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(cf, "prototype"), null)) {
        Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        return;
      }
      // Counts issues that hold a value for this field. A count of zero means nothing would be
      // lost, so no confirmation is needed.
      final int usages = QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getIssuesWithValues(cf));
      if (usages > 0) {
        // With usages = 3 the client sees "This field is not empty in 3 issues. After field
        // deletion these values will be lost. Do you want to continue?". Confirming calls
        // methodCall_removeCustomField with the field under "__param__field", which reaches
        // removeCustomField through the handler registered in initEventHandlers.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"This field is not empty in \" + ");
            builderContext.append(String.valueOf(usages));
            builderContext.append(" + \" issues. After field deletion these values will be lost. Do you want to continue?\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_removeCustomField")));
            builderContext.append("\", {__param__field: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
            builderContext.append("\"});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        // Runs removeCustomField directly within this call; its own executor check decides whether
        // it reuses the session opened here.
        removeCustomField(cf);
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Runs under the executor pattern over the projectFields snapshot, so the before-render handler
   * calls it only after loading that snapshot.
   */
  private void calculateNotAccessibleFields() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Returns at once when the job container reports no jobs at all, skipping the per-field
      // checks.
      if (!(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasJobs())) {
        return;
      }
      for (Entity field : Sequence.fromIterable(projectFields)) {
        if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(field)) {
        }
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Restores each field's ordinal from its prototype's ordinal, persists the change and refreshes
   * the panel. The next render's getSortedFields then shows the new order.
   */
  public void resetToDefaultOrder() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Sequence.fromIterable(projectFields).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Copies the prototype's "ordinal" value as it is onto the project field. For example, a
          // prototype with ordinal 4 gives the field ordinal 4, whatever position the user had
          // dragged it to.
          PrimitiveAssociationSemantics.set(it, "ordinal", (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(it, "prototype"), "ordinal", Integer.class, null), Integer.class);
        }
      });
      // Persists the copied ordinals before the refresh is queued, so the re-render reads the
      // reset order.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Reports whether the given field is in notAccessibleFields, under the executor pattern.
   */
  public boolean isNotAccessible(Entity cf) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (threadSession != null && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      try {
        // When the membership check throws EntityRemovedInDatabaseException because the entity is
        // gone from the database, the field is reported as accessible (false) instead of failing
        // the render.
        return QueryOperations.contains(notAccessibleFields, cf);
      } catch (EntityRemovedInDatabaseException e) {
        return false;
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }
}
