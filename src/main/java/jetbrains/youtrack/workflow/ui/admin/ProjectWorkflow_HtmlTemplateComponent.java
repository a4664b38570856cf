/*
 * Renders an administration panel listing the workflows that have at least one rule attached to
 * the entity passed as template parameter "p", and handles the panel's attach, import, edit and
 * detach actions. Before each render, a handler queries the rules linked to "p" and groups them by
 * workflow into attachedRules, which renderTemplate, doBuildComponentTree and the isActive
 * predicate all read. renderTemplate writes the HTML and creates or reuses named child components:
 * a note, a name cell and a rules cell per workflow, and three dialogs. doBuildComponentTree
 * rebuilds the same children under the same names without writing output. Click handlers open the
 * dialog children, and the detach and upload paths change data and request a refresh of the panel.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * State is rebuilt for every render by the before-render handler. The event handlers depend on
 * children registered during the most recent render or tree build, which they look up by template
 * name and cast to a concrete dialog type.
 */
public class ProjectWorkflow_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Maps each workflow to the rules of that workflow that are linked to "p", in ascending
   * rule-name order. Keys are only workflows with at least one such rule, so the key count is both
   * the number of table rows and the "total" in the header. The field stays null until the
   * before-render handler runs, and renderTemplate and doBuildComponentTree read it, so that
   * handler must run first.
   */
  private Map<Entity, List<Entity>> attachedRules;
  /**
   * Row-striping toggle. It is reset to true before each render and flipped by isOdd once per
   * table row, so the first row gets no "odd" class and stripes alternate from the second row on.
   */
  private boolean odd;

  /**
   * Child form with no action controller. The caller supplies the parent, the name it is
   * registered under and the parameters, which must include the "p" entity.
   */
  public ProjectWorkflow_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same child form without parameters; "p" has to be supplied later through setTemplateParameters
   * before the handlers or rendering read it.
   */
  public ProjectWorkflow_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form bound to an action controller, with no parent component.
   */
  public ProjectWorkflow_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form passing both the action controller and the parent straight to TemplateComponent.
   */
  public ProjectWorkflow_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance under the default template name "ProjectWorkflow", with neither controller
   * nor parent.
   */
  public ProjectWorkflow_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectWorkflow", templateParameters);
  }

  /**
   * Standalone instance with the default name and no parameters.
   */
  public ProjectWorkflow_HtmlTemplateComponent() {
    super(null, null, "ProjectWorkflow");
  }

  /**
   * Registers the before-render handler and five event handlers. The widget names used here
   * ("attachWorkflow1", "uploadWorkflow2" and so on) and the "detach" event path are the same
   * names renderTemplate writes into the links' cn and id attributes.
   */
  @Override
  protected void initEventHandlers() {
    // Runs before each render and rebuilds the grouped rule map from the database, so the page
    // reflects current attachments rather than data left over from an earlier request.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Restarts striping so every render produces the same pattern, whatever row count the
        // previous render had.
        ProjectWorkflow_HtmlTemplateComponent.this.odd = true;
        // Two chained queries: first the WorkflowRule entities whose "projects" link matches "p",
        // then the same set sorted by "name" ascending. The grouping below appends in iteration
        // order, so each per-workflow list ends up sorted by rule name; rules "b" and "a" of one
        // workflow are stored as [a, b].
        Iterable<Entity> rules = QueryOperations.query(QueryOperations.query(null, "WorkflowRule", new LinkEqual("projects", (Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"))), "WorkflowRule", new SortByProperty(null, "name", true));
        // A new map is built on every render and the old one is dropped, so a workflow that lost
        // all its rules for "p" disappears from the next page.
        ProjectWorkflow_HtmlTemplateComponent.this.attachedRules = MapSequence.fromMap(new HashMap<Entity, List<Entity>>());
        // Each rule is filed under the entity its "workflow" link points to; getToOne is read once
        // for the lookup and again for the put when a new key is created.
        for (final Entity r : Sequence.fromIterable(rules)) {
          List<Entity> _rules = MapSequence.fromMap(ProjectWorkflow_HtmlTemplateComponent.this.attachedRules).get(AssociationSemantics.getToOne(r, "workflow"));
          // The first rule seen for a workflow creates its list and later rules of the same
          // workflow reuse it. Trace: rules r1 (w1), r2 (w2), r3 (w1) give {w1: [r1, r3], w2:
          // [r2]}.
          if (_rules == null) {
            _rules = ListSequence.fromList(new ArrayList<Entity>());
            MapSequence.fromMap(ProjectWorkflow_HtmlTemplateComponent.this.attachedRules).put(AssociationSemantics.getToOne(r, "workflow"), _rules);
          }
          // Appending keeps the name order produced by the query.
          ListSequence.fromList(_rules).addElement(r);
        }
      }
    };
    // There are two attach links because renderTemplate emits attachWorkflow1 in the empty-state
    // branch and attachWorkflow2 in the table branch. Both handlers fetch the child registered as
    // "selectWorkflows" and open it for "p"; the cast requires that child to be a
    // SelectWorkflowsDialog, which both render passes register.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("attachWorkflow1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectWorkflowsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("selectWorkflows")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
      }
    }));
    // Table-branch twin of the handler above, with the same effect.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("attachWorkflow2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectWorkflowsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("selectWorkflows")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
      }
    }));
    // Import links follow the same split: uploadWorkflow1 belongs to the empty state and
    // uploadWorkflow2 to the table state. Both open the child registered as "uploadWorkflow" for
    // "p".
    this.addEventHandler(new TemplateEventHandler(this.getWidget("uploadWorkflow1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ImportWorkflowDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("uploadWorkflow")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
      }
    }));
    // Table-branch twin of the import handler above.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("uploadWorkflow2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ImportWorkflowDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("uploadWorkflow")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
      }
    }));
    // The Detach link is bound by event path rather than by widget, because one link is written
    // per table row. The target workflow arrives as the event parameter "__param__w", requested as
    // an Entity.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_detach")) {
      public void handle() {
        // detach opens its own transaction if needed and then asks for the panel to be refreshed.
        ProjectWorkflow_HtmlTemplateComponent.this.detach(ControllerOperations.getEventParameter("__param__w", Entity.class));
      }
    });
  }

  /**
   * Every private helper below reads this executor for its session and for the prolog, start,
   * handleException and epilog steps.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Writes the panel HTML. Each child is first looked up with getOldChildTemplateComponent by name
   * and reused if present, so the names and order here must match doBuildComponentTree, or a
   * different instance is created on the next pass.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the "id" parameter and this component's labelled name
    // "projectWorkflow".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectWorkflow"));
    // Stored as the refresh element id before any output, so it is set even when the hidden path
    // below returns early.
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written and no child is created
    // or re-registered on this pass.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer panel div. cn carries the reference path for "projectWorkflow", and the id goes
    // through checkId and then HTML escaping.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectWorkflow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectWorkflow"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Inner content div. Everything that follows, including the three dialogs, is nested inside
      // it; it is closed by the first of the two closing tags at the end.
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // WorkflowNote child. It has no parameters and a fixed name, so the same instance is found
        // again on later renders and only its (empty) parameter map is replaced.
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // With no current component, as in standalone rendering, a fresh note is created and is
        // not registered as a child anywhere.
        if (currentTemplateComponent != null) {
          String childTemplateName = "WorkflowNote";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new WorkflowNote_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The reference name is set before registration and building, on both the new and the
        // reused path.
        childTemplateComponent.setRefName("WorkflowNote");
        {
          // Registration uses the child's own template name, which is "WorkflowNote" on the
          // registered path.
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        // The note renders in place, before the empty-state text or the table.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The empty-state branch is chosen when no workflow has a rule linked to "p" (count 0). It
      // shows a message and the links with suffix 1; otherwise the links with suffix 2 are
      // followed by the table.
      if (MapSequence.fromMap(this.attachedRules).count() <= 0) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"info\">Project has no attached workflows.</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Attach link for the empty state. cn ties it to the attachWorkflow1 click handler, and
        // the href does nothing, so only that handler acts.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachWorkflow1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachWorkflow1"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Attach one of existing workflows"));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Attach Workflow</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The separator is placed in its own span with class lightText, between the two links.
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append(" | ");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        // Import link for the empty state, tied to the uploadWorkflow1 handler.
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadWorkflow1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadWorkflow1"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Import workflow distributive"));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Import Workflow</a>");
        builderContext.appendNewLine();
      } else {
        // Same pair of links as the empty state but with suffix 2, so the two variants have
        // distinct widget names and ids.
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachWorkflow2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachWorkflow2"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Attach one of existing workflows"));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Attach Workflow</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append(" | ");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadWorkflow2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadWorkflow2"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Import workflow distributive"));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Import Workflow</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Three columns at 45, 35 and 20 percent, holding the workflow name cell, the rules cell
        // and the Export and Detach actions.
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<col width=\"45%\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<col width=\"35%\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<col width=\"20%\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<thead>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<th>Workflow <span class=\"light\">(");
              // Counts workflows (map keys), not rules: five rules spread over two workflows shows
              // "(2 total)".
              builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(this.attachedRules).count()));
              builderContext.append(" total)</span></th>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<th>Rules</th>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<th>&nbsp;</th>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</thead>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tbody>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Iterates the map's keys re-sorted by workflow "name" ascending, because HashMap key
          // order is unspecified. doBuildComponentTree runs the same query, so both passes visit
          // the workflows in the same order.
          for (final Entity w : QueryOperations.query(MapSequence.fromMap(this.attachedRules).keySet(), "Workflow", new SortByProperty(null, "name", true))) {
            {
              builderContext.appendIndent();
              builderContext.append("<tr class=\"");
              // isOdd flips the field and returns the new value; starting from true, rows get "",
              // "odd", "", "odd", and so on. Each row must call it exactly once, since any extra
              // call shifts the pattern for every row after it. The cast assumes the current
              // component is this class.
              if (((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
                builderContext.append("odd");
              }
              builderContext.append("\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td>");
                TemplateComponent childTemplateComponent;
                Map<String, Object> childTemplateParameters = new StringHashMap();
                // The name cell receives the workflow as its "workflow" parameter.
                childTemplateParameters.put("workflow", w);
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  // The child name is derived from "name" and the workflow, so each workflow keeps
                  // its own name-cell instance that can be found again on the next render. A fixed
                  // name would make every row look up the same instance.
                  String childTemplateName = ParameterUtil.getParameterString("name", w);
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                } else {
                  childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent();
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
                // Every row uses refName "name"; setCallParam(w) records which workflow this
                // instance belongs to.
                childTemplateComponent.setRefName("name");
                childTemplateComponent.setCallParam(w);
                {
                  // Registered under the per-workflow template name, so one parent holds one name
                  // cell per row.
                  final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent1 != null) {
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                  }
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
              builderContext.append("</td>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<td>");
              TemplateComponent childTemplateComponent;
              Map<String, Object> childTemplateParameters = new StringHashMap();
              // The rules cell receives every rule of the workflow through its "rules" link, not
              // only those linked to "p"; the isActive predicate marks which of them are attached.
              childTemplateParameters.put("rules", new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules")));
              // isActive and edit are built on the current component, so they read this
              // component's attachedRules and its "p" parameter.
              childTemplateParameters.put("isActive", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIsActive());
              // edit is bound to this row's workflow, so the dialog it opens is scoped to w.
              childTemplateParameters.put("edit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit(w));
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                // Named from "rules" and w, which keeps it apart from the name cell of the same
                // workflow and from the rules cells of other rows.
                String childTemplateName = ParameterUtil.getParameterString("rules", w);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new Rules_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new Rules_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              // As with the name cell, refName is shared by all rows and the call parameter
              // identifies the workflow.
              childTemplateComponent.setRefName("rules");
              childTemplateComponent.setCallParam(w);
              {
                final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                  currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              builderContext.append("</td>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // Actions cell holding the Export and Detach links.
              builderContext.append("<td class=\"align-right\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html("Export workflow distributive"));
                builderContext.append("\"");
                builderContext.append(" href=\"");
                // Export is an ordinary link to the "WorkflowDistributive" dispatch action, with a
                // fileName query parameter set to the workflow name plus ".zip"; a workflow named
                // "demo" gives fileName "demo.zip". The name is read with null as its default.
                builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("WorkflowDistributive", "fileName", new QueryParameter("fileName", PrimitiveAssociationSemantics.<String>get(w, "name", String.class, null) + ".zip", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
                builderContext.append("\">Export</a>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<span");
                builderContext.append(" class=\"lightText\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append(" | ");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</span>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // Detach link. cn ties it to the "detach" event path; p0 holds the workflow
                // converted to a string by typeConvertManager, and p1 and p2 hold the workflow
                // name and the name of "p".
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detach"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(w)));
                builderContext.append("\"");
                builderContext.append(" p1=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(w, "name", String.class, null))));
                builderContext.append("\"");
                builderContext.append(" p2=\"");
                // The name of "p" defaults to "<undefined>" when the property is unset, and the
                // converted string is HTML-escaped like the other attributes.
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>"))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // checkId receives the workflow and both names in addition to the base name, so
                // each row's Detach link gets its own id.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detach"), w, PrimitiveAssociationSemantics.<String>get(w, "name", String.class, null), PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>"))));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html("Detach the workflow from the project"));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">Detach</a>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        // These closing steps balance the increaseIndent calls made before the tbody and table
        // tags; the per-row closing was done inside the loop.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
      {
        // The dialogs are registered after the branch whatever the count, so the handlers can find
        // "selectWorkflows" and "uploadWorkflow" in both the empty and the table state.
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Fixed name matching the lookup in the attach handlers.
          String childTemplateName = "selectWorkflows";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectWorkflowsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SelectWorkflowsDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("selectWorkflows");
        {
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        // Built after registration, like the other children.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Fixed name matching the lookup in the callback returned by createEdit.
          String childTemplateName = "selectRules";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectRulesDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SelectRulesDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("selectRules");
        {
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // After an import succeeds, the onSubmit callback refreshes this panel so the re-query
        // shows any new attachment.
        childTemplateParameters.put("onSubmit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnWorkflowUpload());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "uploadWorkflow";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The reference name matches the lookup key used by the import handlers.
        childTemplateComponent.setRefName("uploadWorkflow");
        {
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the inner content div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the outer panel div that carries the refresh id.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the same child tree as renderTemplate without writing HTML: the note, then a name
   * cell and a rules cell per workflow, then the three dialogs, using the same names so existing
   * instances are reused.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Registration here is done directly on the current component, without the second lookup
    // renderTemplate performs.
    if (currentTemplateComponent != null) {
      String childTemplateName = "WorkflowNote";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Reuse first, otherwise a new child under the fixed name; the branches are ordered the
      // other way round from renderTemplate but have the same effect.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the parameter-taking constructor is used instead of the
      // no-argument constructor plus setTemplateParameters.
      childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Per-workflow children exist only when at least one workflow is attached, matching the table
    // branch of renderTemplate.
    if (MapSequence.fromMap(this.attachedRules).count() > 0) {
      // Same name-sorted query as renderTemplate, so children are created in the same order in
      // both passes.
      for (final Entity w : QueryOperations.query(MapSequence.fromMap(this.attachedRules).keySet(), "Workflow", new SortByProperty(null, "name", true))) {
        {
          TemplateComponent childTemplateComponent1;
          Map<String, Object> childTemplateParameters1 = new StringHashMap();
          childTemplateParameters1.put("workflow", w);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Same child-name derivation as the render pass, so the instance created here is the
            // one renderTemplate finds.
            String childTemplateName = ParameterUtil.getParameterString("name", w);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new WorkflowNameCell_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
        {
          TemplateComponent childTemplateComponent1;
          Map<String, Object> childTemplateParameters1 = new StringHashMap();
          // The parameters match the render pass exactly, so a reused rules cell sees the same
          // data from either pass.
          childTemplateParameters1.put("rules", new StaticTypedIterableDecorator("WorkflowRule", AssociationSemantics.getToMany(w, "rules")));
          childTemplateParameters1.put("isActive", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIsActive());
          childTemplateParameters1.put("edit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit(w));
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Same per-workflow name as renderTemplate's rules cell.
            String childTemplateName = ParameterUtil.getParameterString("rules", w);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new Rules_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new Rules_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
      }
    }
    {
      // selectWorkflows dialog under its fixed name, needed by the attach handlers.
      TemplateComponent childTemplateComponent1;
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "selectWorkflows";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new SelectWorkflowsDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new SelectWorkflowsDialog_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    {
      // selectRules dialog, needed by the callback from createEdit.
      TemplateComponent childTemplateComponent1;
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "selectRules";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new SelectRulesDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new SelectRulesDialog_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    {
      // uploadWorkflow dialog with a fresh onSubmit refresh callback.
      TemplateComponent childTemplateComponent1;
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("onSubmit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnWorkflowUpload());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "uploadWorkflow";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new ImportWorkflowDialog_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }
  /**
   * Flips the striping flag and returns the new value, inside a transaction opened only when the
   * caller has none of its own.
   */
  private boolean isOdd() {
    ITransactionExecutor executor = this.executor;
    // The session bound to this thread decides whether this call joins an existing transaction or
    // opens one; the same pattern repeats in every helper below.
    TransientStoreSession transientSession = executor.getThreadSession();
    boolean useExecutor;
    // A new transaction is opened when the thread has no session or has one that is not the
    // executor's; prolog returns the session later handed to epilog.
    if (transientSession == null || transientSession != executor.getSession()) {
      transientSession = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    // start is only called on a transaction opened here; a joined transaction is left to its
    // owner.
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        // The assignment expression both stores and returns the flipped value: from true it stores
        // false and returns false.
        return this.odd = !this.odd;
      }
    } catch (Throwable ex) {
      // If this call opened the transaction, the executor handles the failure and a
      // DoNothingException is thrown instead. Otherwise runtime exceptions are rethrown unchanged
      // and checked ones are wrapped, so the owning transaction sees the failure.
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog closes only a transaction opened by this call, and runs on success and on failure
      // alike.
      if (useExecutor) {
        executor.epilog(transientSession);
      }
    }
  }
  /**
   * Builds the predicate the rules cell uses to mark which rules of a workflow are attached to
   * "p". The transaction only covers creating the closure; the closure runs later, whenever the
   * rules cell calls it.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> createIsActive() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transientSession = executor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != executor.getSession()) {
      transientSession = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(final Entity rule) {
            // Looks up the list stored for the rule's workflow and tests whether the rule is in
            // it. attachedRules is read on each call rather than captured, so it reflects the
            // latest before-render data. With {w1: [r1, r3]}, rule r3 of w1 gives true and r2 of
            // w1 gives false.
            return QueryOperations.contains((Iterable<Entity>) MapSequence.fromMap(ProjectWorkflow_HtmlTemplateComponent.this.attachedRules).get(AssociationSemantics.getToOne(rule, "workflow")), rule);
          }
        };
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        executor.epilog(transientSession);
      }
    }
  }
  /**
   * Builds the edit action for one workflow row; the transaction only covers creating the closure.
   */
  private _FunctionTypes._void_P0_E0 createEdit(final Entity workflow) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transientSession = executor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != executor.getSession()) {
      transientSession = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        // When invoked, it opens the dialog registered as "selectRules" for "p" and the captured
        // workflow; the cast requires that child to be a SelectRulesDialog.
        return new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((SelectRulesDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("selectRules")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"), workflow);
          }
        };
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        executor.epilog(transientSession);
      }
    }
  }
  /**
   * Detaches workflow w from "p" through the persistent Workflow class, then queues a refresh of
   * this panel, all within one transaction when none is open.
   */
  private void detach(Entity w) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transientSession = executor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != executor.getSession()) {
      transientSession = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).detach((Entity) this.getTemplateParameters().get("p"), w);
        // Queued after the detach succeeds, so the refreshed panel re-runs the before-render query
        // and no longer lists w if it has no remaining rules linked to "p".
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        executor.epilog(transientSession);
      }
    }
  }
  /**
   * Builds the callback the import dialog calls after an upload; the transaction only covers
   * creating the closure.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> createOnWorkflowUpload() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession transientSession = executor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != executor.getSession()) {
      transientSession = executor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        executor.start();
      }
      {
        return new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(final Entity workflow) {
            // The uploaded workflow argument is not used; refreshing the whole panel is enough
            // because the before-render handler re-queries the rules linked to "p".
            Widget.addCommandResponseSafe(ProjectWorkflow_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectWorkflow_HtmlTemplateComponent.this));
          }
        };
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        executor.epilog(transientSession);
      }
    }
  }
}
