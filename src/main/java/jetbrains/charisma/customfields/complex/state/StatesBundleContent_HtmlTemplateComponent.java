/*
 * Renders an HTML panel that lists the states of the Entity passed as template parameter "bundle",
 * and handles the panel's click and reorder events. Before each render, beforeRenderHandler
 * computes the editable, canCopyFromBundle and notAccessibleFields fields. renderTemplate reads
 * them to choose which links, columns and cells to emit, and the event handlers pair each action
 * with a function returning editable. The handlers call editValue, copyFrom and delete, which
 * reach the "editDialog" and "copyFrom" child components built in renderTemplate and
 * doBuildComponentTree, and queue a refresh of this component when done. Each action method runs
 * inside the component's executor and checks for a removed bundle or state before doing anything
 * else.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent;
import jetbrains.charisma.service.EntityRemovedService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "StatesBundleContent", whose state is the three per-render fields below
 * plus the "bundle" entry of its template parameters.
 */
public class StatesBundleContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in beforeRenderHandler from JobUtil.getEditableAndListen. It decides whether the add and
   * copy links, the extra narrow column and the delete cells are rendered, is returned by each
   * guarded handler's second function, and is passed on to JobUtil.deleteField.
   */
  private boolean editable;
  /**
   * True when at least one StatesBundle other than the current one exists; only then are the "copy
   * states" links rendered.
   */
  private boolean canCopyFromBundle;
  /**
   * States of the bundle that are shown read-only: renderTemplate tests each state against it with
   * QueryOperations.contains and draws grey text instead of edit and delete links.
   */
  private Iterable<Entity> notAccessibleFields;
  private IEntityListener<Entity> entityListener;
  /**
   * Each constructor forwards to TemplateComponent; a null controller or parent is passed where
   * the signature has none.
   */
  public StatesBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StatesBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StatesBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StatesBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name, the template name "StatesBundleContent" is used.
   */
  public StatesBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatesBundleContent", templateParameters);
  }

  public StatesBundleContent_HtmlTemplateComponent() {
    super(null, null, "StatesBundleContent");
  }

  /**
   * Registers the pre-render computation and one handler per interactive widget; the widget names
   * here must match the names used in renderTemplate's cn attributes.
   */
  @Override
  protected void initEventHandlers() {
    // Runs before each render, so the three fields reflect the current bundle and store contents
    // every time the panel is drawn or refreshed.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        editable = JobUtil.getEditableAndListen(((Entity)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")), StatesBundleContent_HtmlTemplateComponent.this);
        // Takes all StatesBundle entities, removes the current bundle and negates the emptiness
        // test. Example: with bundles A and B in the store and A shown, the exclusion leaves {B},
        // so the result is true; with only A, it leaves nothing and the result is false.
        canCopyFromBundle = !(QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.queryGetAll("StatesBundle"), QueryOperations.<Entity>singleton(((Entity)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))))));
        notAccessibleFields = JobUtil.getNotAccessibleFields(((Entity)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")));
      }
    };

    // "Add new state" link, rendered only in the empty-bundle branch. The function passed after
    // the action returns editable, the same flag that governs whether the link is drawn.
    addEventHandler(new TemplateEventHandler(getWidget("addState").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // checkBundleIsNotRemoved returns true when the bundle is gone, in which case
        // EntityRemovedService has already redirected and nothing else is done.
        if (checkBundleIsNotRemoved()) {
          return;
        }
        // A null value tells the edit dialog to create a new state rather than edit an existing
        // one.
        editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));

    // Same action as addState, bound to the "Add state" link that is rendered only when the bundle
    // already has children.
    addEventHandler(new TemplateEventHandler(getWidget("addState2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (checkBundleIsNotRemoved()) {
          return;
        }
        editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));

    // Parameter 0 is the state entity that renderTemplate wrote into the link's p0 attribute
    // through typeConvertManager, converted back to an Entity here.
    addEventHandler(new TemplateEventHandler(getWidget("editState").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Checks the bundle first and then the state, so a click on a state deleted meanwhile
        // refreshes the panel instead of opening the dialog.
        if (checkValueIsNotRemoved(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))) {
          return;
        }
        editValue(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));

    // Fired by the sortable statesOrder list after the user drags states into a new order.
    addEventHandler(new TemplateEventHandler(getWidget("statesOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (checkBundleIsNotRemoved()) {
          return;
        }
        // A mutable holder is needed because the anonymous visitor can only capture effectively
        // final locals, and the counter must advance across visits.
        final Wrappers._int position = new Wrappers._int(0);
        // Reads the entities posted for the list widget in their submitted order and gives each
        // its zero-based index as ordinal. Example: a posted order C, A, B sets C=0, A=1, B=2,
        // regardless of their previous ordinals.
        ListSequence.fromList(ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("statesOrder")).getWidgetId(), Entity.class, true)).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "ordinal", position.value++, Integer.class);
          }
        });
        // Commits the new ordinals within the current session so later reads, such as getSorted on
        // the next render, see them.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));

    // "copy states" link of the empty-bundle branch; copyFrom does the removed-bundle check itself
    // inside its transaction.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));

    // "Copy states" link of the non-empty branch, with the same action as copyValuesFromBundle.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));

    // Handles the "methodCall_delete" event path; the entity comes from the "__param__v" event
    // parameter. This registration carries no guard function, and delete receives editable as an
    // argument instead.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete(ControllerOperations.getEventParameter("__param__v", Entity.class));
      }
    });
  }
  /**
   * The action methods below compare this executor's session with the thread's session to decide
   * whether to open their own transaction.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  @SuppressWarnings("unchecked")
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" request parameter when given, else the full labeled name of "enumValues". The
    // same value becomes the refresh element id, so HtmlTemplate.refresh(this) replaces this outer
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already handled output for this id, and nothing
    // below runs, including the child dialogs.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Branches on whether the bundle's "children" association, viewed as "Field" entities, is
    // empty: empty gives an info paragraph with optional add and copy links, otherwise a header
    // table and a sortable list of states.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Field", AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children")))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("States bundle is empty. ");
      builderContext.appendNewLine();
      // Without edit rights, the paragraph holds only the empty-bundle text.
      if ((editable)) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addState"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addState"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add new state</a>");
        builderContext.appendNewLine();
        // The copy link is shown only when another bundle exists to copy from, as computed in
        // beforeRenderHandler.
        if ((canCopyFromBundle)) {
          builderContext.appendIndent();
          builderContext.append("or");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">copy states</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("from another bundle.");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();

    } else {
      // Uses the "addState2" and "copyValuesFromBundle2" widget names, because this branch's links
      // differ from those of the empty branch.
      if ((editable)) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addState2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addState2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add state</a>");
        builderContext.appendNewLine();
        if ((canCopyFromBundle)) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"lightText\"> | </span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Copy states from another bundle"));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Copy states</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Four columns for the drag handle, name, description and issues, plus a fifth 6% column
      // only when editable. This matches the extra header cell and the delete cell that are
      // emitted under the same condition.
      builderContext.append("<col span=\"4\"/>");
      builderContext.appendNewLine();
      if ((editable)) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"6%\"/>");
        builderContext.appendNewLine();
      }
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
      builderContext.append("<th>Name <span class=\"light\"> (");
      // The total counts getElements of the bundle, while the rows below come from getSorted; the
      // count is converted and HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((StatesBundleImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "StatesBundle")).getElements(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))));
      builderContext.append(" total)</span></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Issues</th>");
      builderContext.appendNewLine();
      if ((editable)) {
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
      }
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
      // The list's id is derived from "statesOrder", the widget whose "neworder" event reads the
      // posted order back in initEventHandlers.
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statesOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statesOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input type=\"hidden\" name=\"");
      // Hidden input named through getParameterStringWithPost for the statesOrder labeled input.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statesOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();

      // Rows are emitted in getSorted order, so one list item is written per state of the bundle.
      for (Entity state : ((StatesBundleImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "StatesBundle")).getSorted(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statesOrder_si"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The state is serialized by typeConvertManager into p0 so the event carries the entity
        // back to the server.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(state)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing the state to checkId as well gives each list item an id of its own.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statesOrder_si"), state)));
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
        builderContext.append("<col span=\"4\"/>");
        builderContext.appendNewLine();
        if ((editable)) {
          builderContext.appendIndent();
          builderContext.append("<col width=\"6%\"/>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"dragable\"></td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // Inaccessible states show their name as grey text without an edit link, so no editState
        // event can be raised for them from this row.
        if (QueryOperations.contains(((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, state)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(" style=\"");
          // The Boolean is unboxed, so isResolved must hold a value for every state shown;
          // resolved states are drawn struck through.
          if (((Boolean)PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null))) {
            builderContext.append("text-decoration: line-through");
          }
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(state, "name", String.class, null))));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editState"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(state)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editState"), state)));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          // The link's CSS class comes from FieldImpl.getMyColor for this state.
          builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(state, "Field")).getMyColor(state));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          if (((Boolean)PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null))) {
            builderContext.appendIndent();
            builderContext.append("<span style=\"text-decoration: line-through\">");
            builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(state, "name", String.class, null))));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(state, "name", String.class, null))));
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

        // StringUtils.isEmpty is true for null or an empty string; only then is the grey "no
        // description" cell written, otherwise the escaped description is.
        if (StringUtils.isEmpty(((String)PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>")))) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"lightText\">no description</td>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>"))));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // Links to the "Issues" template with a "q" query parameter built by StateQueryBuilder
        // from this state and converted by typeConvertManager; the whole URL is HTML-escaped.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", new StateQueryBuilder().toQuery(state), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">Issues</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // The delete cell exists only when editable, keeping rows aligned with the optional fifth
        // column.
        if ((editable)) {
          builderContext.appendIndent();
          builderContext.append("<td align=\"right\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          // Inaccessible states get an inert grey "Delete" label instead of a link.
          if (QueryOperations.contains(((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, state)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">Delete</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            // The delete link carries the state in p0 and its name in p1; both are also passed to
            // checkId, so ids differ per state.
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteState"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(state)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((String)PrimitiveAssociationSemantics.get(state, "name", String.class, null)))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteState"), state, ((String)PrimitiveAssociationSemantics.get(state, "name", String.class, null)))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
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
    // render template component editDialog
    Map<String, Object> dialogParameters = new StringHashMap();
    // Reuses an existing "editDialog" child from the previous build when there is one, resetting
    // its parameters to an empty map, and otherwise creates a new one under the current component.
    TemplateComponent dialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent dialog;
    if (dialogParent != null) {
      String childTemplateName = "editDialog";
      dialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (dialog == null) {
        dialog = new EditStateDialog_HtmlTemplateComponent(dialogParent, childTemplateName, dialogParameters);
      } else {
        dialog.setTemplateParameters(dialogParameters);
      }
    } else {
      dialog = new EditStateDialog_HtmlTemplateComponent();
      dialog.setTemplateParameters(dialogParameters);
    }
    // The ref name must stay "editDialog", because editValue looks the child up by that key.
    dialog.setRefName("editDialog");
    TemplateComponent dialogContainer = builderContext.getCurrentTemplateComponent();
    if (dialogContainer != null) {
      // Registers the dialog as a child so getChildrenTemplateComponents(this) can find it during
      // later events.
      dialogContainer.addChildTemplateComponent(dialog.getTemplateName(), dialog);
    }
    new AbstractWrapper(dialog) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Renders the dialog inside the panel-content div, before the closing tags below.
    TemplateComponent.buildTemplateComponent(dialog, builderContext);
    // render template component copyFrom
    Map<String, Object> copyFromParameters = new StringHashMap();
    // Same reuse-or-create steps as for the edit dialog, under the name "copyFrom" that copyFrom()
    // looks up.
    TemplateComponent copyFromParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent copyFrom;
    if (copyFromParent != null) {
      String childTemplateName = "copyFrom";
      copyFrom = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (copyFrom == null) {
        copyFrom = new CopyFromBundle_HtmlTemplateComponent(copyFromParent, childTemplateName, copyFromParameters);
      } else {
        copyFrom.setTemplateParameters(copyFromParameters);
      }
    } else {
      copyFrom = new CopyFromBundle_HtmlTemplateComponent();
      copyFrom.setTemplateParameters(copyFromParameters);
    }
    copyFrom.setRefName("copyFrom");
    TemplateComponent copyFromContainer = builderContext.getCurrentTemplateComponent();
    if (copyFromContainer != null) {
      copyFromContainer.addChildTemplateComponent(copyFrom.getTemplateName(), copyFrom);
    }
    new AbstractWrapper(copyFrom) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Renders the copy dialog after the edit dialog, still inside the panel-content div.
    TemplateComponent.buildTemplateComponent(copyFrom, builderContext);
    // END render template components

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
   * Builds the same two child components without writing HTML, under the names "editDialog" and
   * "copyFrom" that editValue and copyFrom look up. Unlike renderTemplate, a parentless build
   * creates each child through its map-taking constructor.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> dialogParameters = new StringHashMap();
    TemplateComponent dialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent dialog;
    if (dialogParent != null) {
      String childTemplateName = "editDialog";
      dialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (dialog != null) {
        dialog.setTemplateParameters(dialogParameters);
      } else {
        dialog = new EditStateDialog_HtmlTemplateComponent(dialogParent, childTemplateName, dialogParameters);
      }
      // The child is attached to the parent whether it was reused or freshly created.
      dialogParent.addChildTemplateComponent(dialog.getTemplateName(), dialog);
    } else {
      dialog = new EditStateDialog_HtmlTemplateComponent(dialogParameters);
    }
    TemplateComponent.buildComponentTree(dialog, builderContext);

    Map<String, Object> copyFromParameters = new StringHashMap();
    TemplateComponent copyFromParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent copyFrom;
    if (copyFromParent != null) {
      String childTemplateName = "copyFrom";
      copyFrom = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (copyFrom != null) {
        copyFrom.setTemplateParameters(copyFromParameters);
      } else {
        copyFrom = new CopyFromBundle_HtmlTemplateComponent(copyFromParent, childTemplateName, copyFromParameters);
      }
      // Attached like the edit dialog, so copyFrom() finds the child under its template name.
      copyFromParent.addChildTemplateComponent(copyFrom.getTemplateName(), copyFrom);
    } else {
      copyFrom = new CopyFromBundle_HtmlTemplateComponent(copyFromParameters);
    }
    TemplateComponent.buildComponentTree(copyFrom, builderContext);
  }

  /**
   * Deletes one state through JobUtil.deleteField and queues a refresh of this component. It runs
   * inside the executor's transaction unless the thread is already in the executor's session.
   */
  public void delete(final Entity v) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread's session is the executor's own, the work joins it and prolog, start and
    // epilog are skipped; otherwise prolog opens a session that epilog closes in finally.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // An early return still passes through finally, so a transaction opened here is always
      // closed by epilog.
      if (checkValueIsNotRemoved(v)) {
        return;
      }
      // editable is passed through so JobUtil.deleteField receives the edit rights computed at the
      // last render.
      JobUtil.deleteField(v, this, editable);
      // Queues a refresh so the removed row disappears from the list.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // In its own transaction the executor handles the failure and a DoNothingException is
      // thrown. When joined to an outer session, unchecked exceptions pass through unchanged and
      // checked ones are wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the edit dialog for the given state, or for a new one when value is null, using the same
   * transaction pattern as delete.
   */
  private void editValue(final Entity value) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((EditStateDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(value, ((Entity)getTemplateParameters().get("bundle")), new _FunctionTypes._void_P1_E0<Entity>() {
        // The callback ignores its argument and only queues a refresh of this component.
        public void invoke(Entity v) {
          Widget.addCommandResponseSafe(StatesBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(StatesBundleContent_HtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the copy dialog with the current bundle and every StatesBundle entity, the current one
   * included.
   */
  private void copyFrom() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Stops when the bundle was removed; the redirect has already been issued by the check.
      if (checkBundleIsNotRemoved()) {
        return;
      }
      ((CopyFromBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("copyFrom")).showDlg(((Entity)getTemplateParameters().get("bundle")), QueryOperations.<Entity>queryGetAll("StatesBundle"), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity b) {
          // As with editValue, the callback only queues a refresh; the copied bundle passed in is
          // not used.
          Widget.addCommandResponseSafe(StatesBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(StatesBundleContent_HtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true when the bundle has been removed, after EntityRemovedService has redirected to
   * the custom fields configuration page.
   */
  private boolean checkBundleIsNotRemoved() {
    ITransactionExecutor   exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The redirect target is the "CustomFieldsConfiguration" template with a "#tab=States"
      // fragment, and "Bundle was removed" is the message passed along.
      return EntityRemovedService.redirectIfRemoved(((Entity)getTemplateParameters().get("bundle")), this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=States", "Bundle was removed");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true when either the bundle or the given state has been removed, and the caller must
   * then abort.
   */
  private boolean checkValueIsNotRemoved(final Entity state) {
    ITransactionExecutor   exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The bundle is checked first, so a removed bundle leads to a redirect rather than a plain
      // refresh.
      if (checkBundleIsNotRemoved()) {
        return true;
      }
      // refreshIfRemoved covers the case where only the state is gone, passing the message "Value
      // was removed".
      return EntityRemovedService.refreshIfRemoved(state, this, "Value was removed");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
