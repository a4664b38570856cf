/*
 * Renders an admin panel that lists every CustomFieldPrototype entity, sorted ascending by its
 * "ordinal" property. It shows a "Create custom field" link and either a header table plus a
 * draggable list or, when no prototypes exist, an info paragraph. Each list item embeds a
 * CustomField_HtmlTemplateComponent child, which is reused across renders when one with the same
 * name already exists. A "neworder" event from the customFieldsOrder widget rewrites the ordinals
 * in the submitted order and commits them. A listener registered in onEnter and removed in
 * onDestroy queues a refresh of the panel whenever a prototype is added or removed.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomFieldsList_HtmlTemplateComponent extends TemplateComponent {

  private boolean odd;
  /**
   * Holds the single listener instance added in onEnter, so onDestroy can remove that same object
   * from the events multiplexer.
   */
  private EntityAdapter prototypeListener;
  /**
   * Replaced with a new empty HashSet each time initTemplateProperties runs.
   */
  private Set<Entity> notAccessiblePrototypes;
  /**
   * Sorted prototype query, captured by the before-render handler.
   */
  private Iterable<Entity> customFields;

  /**
   * Child constructor with no action controller: passes null for the controller and keeps the
   * given parent and name.
   */
  public CustomFieldsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root constructor driven by an action controller, with no parent component.
   */
  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "CustomFieldsList" with no controller or parent.
   */
  public CustomFieldsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldsList", templateParameters);
  }

  public CustomFieldsList_HtmlTemplateComponent() {
    super(null, null, "CustomFieldsList");
  }

  @Override
  protected void initEventHandlers() {
    // Before each render, resets odd to true and captures the prototype query ordered ascending by
    // "ordinal".
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        CustomFieldsList_HtmlTemplateComponent.this.odd = true;
        CustomFieldsList_HtmlTemplateComponent.this.customFields = QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true));
      }
    };
    // Runs when the customFieldsOrder widget fires "neworder", which is the event for a drag
    // reorder of the list.
    addEventHandler(new TemplateEventHandler(this.getWidget("customFieldsOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        
        // Ordinals are renumbered from zero in the submitted order. For example, if the list is
        // submitted as C, A, B, then C gets 0, A gets 1 and B gets 2, so gaps or duplicates in the
        // old ordinals are removed.
        int i = 0;
        // Reads the labeled input values of the customFieldsOrder widget converted to Entity, in
        // their submitted order; each value becomes the next ordinal.
        for (Entity proto : ListSequence.fromList(ControllerOperations.getLabeledInputValues(CustomFieldsList_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("customFieldsOrder")).getWidgetId(), Entity.class, true))) {
          PrimitiveAssociationSemantics.set(proto, "ordinal", i++, Integer.class);
        }
        // Commits the changed ordinals through the current transient session, so later queries
        // sorted by "ordinal" see the new order.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    this.notAccessiblePrototypes = SetSequence.fromSet(new HashSet<Entity>());
  }

  @Override
  protected void onEnter() {
    // Only additions and removals of prototypes queue a refresh of this component. Both callbacks
    // do the same thing: add a command response that re-renders the panel, so the list and the
    // empty-state message stay current.
    this.prototypeListener = new EntityAdapter<Entity>() {public void addedAsync(Entity added) { Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this)); }public void removedAsync(Entity removed) { Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this)); }};
    ((EventsMultiplexerProxy)ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("CustomFieldPrototype", this.prototypeListener);
  }

  @Override
  protected void onDestroy() {
    // The finally block runs super.onDestroy even if unregistering the listener throws, so the
    // base teardown is never skipped.
    try {
      ((EventsMultiplexerProxy)ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("CustomFieldPrototype", this.prototypeListener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and the full labeled input name of
    // "fieldsList". Registering it as the refresh element id lets a refresh re-render this whole
    // panel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldsList"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, nothing else is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldsList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldsList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomFieldLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomFieldLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // Links to the CustomFieldPrototypeMaster template with a null "oldPrototype" query parameter,
    // converted by the typeConvertManager bean.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldPrototypeMaster", "", new QueryParameter("oldPrototype", null, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">");
    builderContext.append("Create custom field");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Chooses between the header table with the sortable list and the "No custom fields created."
    // paragraph, depending on whether any prototype exists.
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("CustomFieldPrototype"))) {
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Eight columns from this span plus the 12% column below make nine columns. That matches the
      // nine header cells: the drag handle, Name, Type, Defaults, Access, Default Visibilty, Auto
      // Attach, Usages and an empty last cell.
      builderContext.append("<col span=\"8\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"12%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th class=\"dragable-title\"></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"light\"");
      builderContext.append(">");
      builderContext.append("(drag rows to reorder)");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Type");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Defaults");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Access");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Default Visibilty");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Auto Attach");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append("Usages");
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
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
      // This list is the customFieldsOrder widget whose "neworder" event renumbers the ordinals.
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
      // A hidden input named after the customFieldsOrder labeled input sits inside the sortable
      // list.
      builderContext.append("<input");
      builderContext.append(" type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      // Iterates the same ordinal-sorted query as doBuildComponentTree, so the rendered items and
      // the built child components line up one to one.
      for (Entity f : QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder_si"));
        builderContext.append("\"");
        // The p0 attribute holds each prototype's string form from the typeConvertManager. checkId
        // also receives f, so each list item gets its own id for its entity.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(f)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder_si"), f)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("prototype", f);
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The child name is derived from "cf" and the prototype, so each prototype maps to its
          // own child. A child found under that name from the previous render is reused with fresh
          // parameters; otherwise a new child is created under this component.
          String childTemplateName = ParameterUtil.getParameterString("cf", f);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CustomField_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, a standalone child is created and given its parameters
          // separately.
          childTemplateComponent = new CustomField_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Each child gets the ref name "cf", and the prototype is set as its call parameter.
        childTemplateComponent.setRefName("cf");
        childTemplateComponent.setCallParam(f);
        {
          // The child is registered with the current component under its template name, so it can
          // be found again as an old child on the next render.
          TemplateComponent currentTemplateComponent_tmp_i = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_tmp_i != null) {
            currentTemplateComponent_tmp_i.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        // Renders the child's markup inside the list item before the item is closed.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(" class=\"info\"");
      builderContext.append(">");
      builderContext.append("No custom fields created.");
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // These two decreases undo the indents opened for the outer panel and content divs.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With no prototypes, no children are built; this matches the empty-state branch of
    // renderTemplate.
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("CustomFieldPrototype"))) {
      for (Entity f : QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true))) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("prototype", f);
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("cf", f);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Reuses the previous child when one exists with the same derived name; otherwise
          // creates one under the current component. The child is then registered under its
          // template name.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CustomField_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the child is created through the parameter-taking
          // constructor and is not registered anywhere.
          childTemplateComponent = new CustomField_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so that each child builds its own component tree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
