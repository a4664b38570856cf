/*
 * Renders the edit panel for the project entity held in template parameter "p" and binds its
 * inputs back to that entity. renderTemplate emits label and input pairs for name, short name,
 * lead and description, plus a starting number and an assignee-group picker for new projects. Each
 * input is registered as a BoundValue whose ValuePopulator later writes the posted value onto the
 * entity and records a field binding. Two event handlers answer client widget loads with
 * JavaScript: a paged user list for the lead combobox, and the group lists for the assignee
 * picker. The firstIssueId field is reset before each render and filled only by a populator.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for "EditProjectMain". The constructors differ only in whether an action
 * controller, a parent component and an explicit parameter map are passed on to TemplateComponent.
 */
@SuppressWarnings("unchecked")
public class EditProjectMain_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Starting issue number shown in the nextIssueNumber input. The before-render handler sets it to
   * 1, and that input's populator overwrites it with the posted integer. Nothing in this class
   * writes it onto the project entity.
   */
  private int firstIssueId;

  /**
   * Nested under a parent component with no action controller. The map carries the template
   * parameters, including the "p" project that rendering and every populator read.
   */
  public EditProjectMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested form that leaves the parameter map to the base class.
   */
  public EditProjectMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public EditProjectMain_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Passes both the action controller and the parent component, together with the parameter map.
   */
  public EditProjectMain_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller or parent. The template name is fixed to "EditProjectMain".
   */
  public EditProjectMain_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProjectMain", templateParameters);
  }

  /**
   * Standalone form with neither a parameter map nor a controller.
   */
  public EditProjectMain_HtmlTemplateComponent() {
    super(null, null, "EditProjectMain");
  }

  /**
   * Wires a before-render reset and the two widget load events. The handlers look widgets up by
   * the names "projectLead" and "projectAssigneesGroups", the same names renderTemplate uses for
   * those widgets' ref paths and ids.
   */
  protected void initEventHandlers() {
    // Resets firstIssueId to 1 at the start of each render, so the starting-number input shows 1
    // by default.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        firstIssueId = 1;
      }
    };
    // Lead combobox load: the client sends a typed prefix and a skip offset. The reply is a script
    // built by getprojectLeadData, which refills one page of the dropdown.
    addEventHandler(new TemplateEventHandler(getWidget("projectLead").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() { 
        // The prefix is read as a String and the skip as an Integer. getprojectLeadData replaces a
        // null prefix with an empty search string.
        String data = getprojectLeadData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        // The built script is sent back as an eval response, so the client runs it as returned.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Assignee picker load: replies with a script that calls update on the client widget with two
    // arrays. The first holds every selectable group as {name, id}; the second holds the ids of
    // the groups linked to the assignee field's bundle. Example: groups A and B with only B linked
    // give update([{name: "A", id: ...},{name: "B", id: ...}], [B's id]).
    addEventHandler(new TemplateEventHandler(getWidget("projectAssigneesGroups").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() { 
        // ContentBuilder renders this closure to a string for this component, so
        // getCurrentTemplateComponent inside it resolves to this panel.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The widget id is escaped with stringLiteral because it is placed inside a JavaScript
            // string literal.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectAssigneesGroups"))));
            builderContext.append("\", []).update([");
            // first tracks whether a comma is needed, so the array gets separators between entries
            // only.
            boolean first = true;
            // A group whose name reads as absent is shown as "All Users", the fallback passed to
            // the property read.
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            };
            // Candidate groups are every UserGroup whose allUsersGroup flag is not true, sorted by
            // name.
            for (Entity r : QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), "UserGroup", new SortByProperty(null, "name", true))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id is the entity converted to a string by the typeConvertManager bean.
              // renderTemplate and the selected-ids array use the same conversion, so the client
              // can match entries across them.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            // A separate comma flag is used for the second array, the selected ids.
            boolean _first = true;
            // The selection is read through registerInputValue, which registers the same binding
            // as the picker in renderTemplate, and the value it returns is iterated. The stored
            // data is the "groups" link of the bundle reached from the project's assignee field.
            for (Entity r : InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(
              new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups")),
              new ValuePopulator() {
                @Override
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  // Runs when the form posts: it compares the posted groups with the bundle's
                  // current groups.
                  BoundValue<Iterable<Entity>> __bv = _bv;
                  // The two disjunction checks compare the posted set with the stored set in both
                  // orders. The association is rewritten only when either result is non-empty, so
                  // an unchanged selection leaves the bundle untouched.
                  if (!QueryOperations.isEmpty(Sequence.fromIterable(__bv.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups")))))
                    || !QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups"))).disjunction(Sequence.fromIterable(__bv.getParameterValues(Entity.class)))))
                    {
                      // Rewrites the link by clearing all groups and then adding each posted
                      // group. Groups that were not posted are dropped, and the resulting link set
                      // is the posted set.
                      DirectedAssociationSemantics.clearToMany(
                        AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups");
                      Sequence.fromIterable(__bv.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                        public void visit(Entity __addallit__) {
                          DirectedAssociationSemantics.createToMany(
                            AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"),
                            "groups",
                            __addallit__
                          );
                        }
                      });
                    }
                  // The binding is recorded on the bundle entity's "groups" link rather than on
                  // the project, because the value is stored there. It is added whether or not the
                  // set changed.
                  __bv.addFieldBinding(EntityFieldHandler.create(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle").getId(), "groups"));
                }
              }),
              ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssigneesGroups"), true, new Object[0]), true
            ))) {
              if (!(_first)) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-ids array and the update call.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditProjectMain_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * getprojectLeadData reads this executor's thread session and own session to decide whether to
   * open a session itself.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Emits the whole panel. Every field follows the same shape: a label whose for attribute points
   * at the field's id, then an input whose value comes from registerInputValue. That call ties the
   * shown value to a populator applied on post. The indent calls only shape the layout of the
   * generated HTML.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id doubles as the refresh element id. When tryRenderHidden returns true, none of
    // the visible markup below is emitted.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectMainPanel"));
    setRefreshElementId(id);
    if(tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn carries this component's ref path for the panel, and addTemplateParamAttributes adds the
    // template parameter attributes next to it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectMainPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectMainPanel"))));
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectNameLabel"))));
    builderContext.append("\"");
    // The for attribute is built from the projectName labeled name, the same name checkId receives
    // for the input id below, so the label and the field point at each other.
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName")));
    builderContext.append("\"");
    builderContext.append(">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the post parameter for projectName. The populator's registration uses
    // the same labeled name, so the posted value reaches it.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown value is the project's name, with "<undefined>" passed as the fallback; shortName
    // and description pass null instead. The result is HTML-escaped because it sits inside an
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>"),
      new ValuePopulator() {
        @Override
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", __bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "name"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"), true, new Object[0]), false
    )));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The focus script is written to the separate JavaScript content block, not the HTML stream,
    // so it is collected with the page's other scripts.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Focusing is wrapped in a try with an empty catch, so a failing focus call does not stop the
    // rest of the script block.
    builderContext.append("try {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectName"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} catch (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName")));
    builderContext.append("\"");
    // The short-name field is labelled "ID", matching the help text below, which says it becomes
    // the issue id prefix.
    builderContext.append(">ID</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Short-name value with null as the fallback. The populator writes the posted string back and
    // binds the "shortName" property, the same way as for the name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "shortName", String.class, null),
      new ValuePopulator() {
        @Override
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "shortName", __bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "shortName"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"), true, new Object[0]), false
    )));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Project ID is used as issue ID prefix. ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("For example, if project ID is XX, issue ID will look like XX-1.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The starting-number row is emitted only while the project entity is new. For a saved
    // project, neither the row nor its binding exists.
    if(EntityOperations.isNew((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextIssueNumberLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumberLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber")));
      builderContext.append("\"");
      builderContext.append(">Starting number</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextIssueNumber"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Unlike the other inputs, this value is bound to the firstIssueId field, not to the entity.
      // It shows the current field value (1 after the before-render reset), and its populator
      // stores the posted number back into the field.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Integer>create(firstIssueId, new ValuePopulator() {
        @Override
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Integer> __bv = _bv;
          // The posted value is read as int and unboxed. No field binding is recorded, unlike the
          // entity-backed inputs.
          firstIssueId = __bv.<Integer>getParameterValue(int.class).intValue();
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"), true, new Object[0]), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("ID of first issue in the project will have issue ID with this number as suffix. ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLeadLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLeadLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead")));
    builderContext.append("\"");
    builderContext.append(">Project lead</label>");
    builderContext.appendNewLine();
    // Registers the lead binding first and keeps the returned value. The same entity then fills
    // _valueId, the empty-class test, the visible text and valueId below.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "leader"), new ValuePopulator() {
      @Override
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        // On post, sets the project's "leader" link to the submitted user entity and records a
        // binding on that property.
        DirectedAssociationSemantics.setToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "leader", __bv.<Entity>getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "leader"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLead"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
    builderContext.append("\"");
    // The container carries the value id as _valueId and the inner input repeats it as valueId.
    // Both come from TypeConverterUtil on the same value, so they agree.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no leader, the input gets class empty and the placeholder text "select user".
    // getprojectLeadData uses the same text and class for its leading empty entry.
    if(EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\"");
    builderContext.append(" value=\"");
    // A set leader is shown through UserImpl's visible name with login and email.
    // getprojectLeadData renders dropdown entries the same way.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ?"select user"
      :
    new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(final Entity u) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
      }
    }.invoke(value)));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The assignee picker appears only for a new project whose assignee field is not null, because
    // the bound groups are read from that field's bundle.
    if(EntityOperations.isNew((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) && !EntityOperations.equals(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectAssigneesGroupsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssigneesGroupsLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssigneesGroups")));
      builderContext.append("\"");
      builderContext.append(">Project assignees</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Multi-select combobox. The list below is its server-rendered content; the
      // projectAssigneesGroups load handler sends the same data as a script.
      builderContext.append("<div class=\"combobox multi\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectAssigneesGroups"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssigneesGroups"))));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"contentWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"comboboxList\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // hasOptions records whether the query yielded any group, so an empty result can show a
      // placeholder item instead.
      boolean hasOptions = false;
      _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity g) {
          return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
        }
      };
      // Uses the same candidate query and name renderer as the load handler, so the
      // server-rendered list and a reloaded list show the same groups.
      for (Entity r : QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), "UserGroup", new SortByProperty(null, "name", true))) {
        hasOptions = true;
        String v = renderer.invoke(r);
        // Each iteration calls registerInputValue for projectAssigneesGroups and checks whether
        // the current group is in the returned selection. The result picks the checkbox class
        // checked or unchecked. Example: with only B linked, row A gets unchecked and row B gets
        // checked.
        String c = (QueryOperations.contains(InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Iterable<Entity>>create(
          new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups")),
          new ValuePopulator() {
            @Override
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              // Same populator as in the load handler: it rewrites the bundle's groups only when
              // the posted set differs from the stored one, then binds the bundle's "groups" link.
              BoundValue<Iterable<Entity>> __bv = _bv;
              if (!QueryOperations.isEmpty(Sequence.fromIterable(__bv.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups")))))
                || !QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups"))).disjunction(Sequence.fromIterable(__bv.getParameterValues(Entity.class)))))
              {
                DirectedAssociationSemantics.clearToMany(
                  AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"), "groups");
                Sequence.fromIterable(__bv.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                  public void visit(Entity __addallit__) {
                    DirectedAssociationSemantics.createToMany(
                      AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle"),
                      "groups",
                      __addallit__
                    );
                  }
                });
              }
              __bv.addFieldBinding(EntityFieldHandler.create(AssociationSemantics.getToOne(IssueAssigneeService.getAssigneeField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "bundle").getId(), "groups"));
            }
          }),
          ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssigneesGroups"), true, new Object[0]), true
        )), r) ?"checked"
          : 
        "unchecked");
        builderContext.appendIndent();
        builderContext.append("<li _id=\"");
        // The _id attribute uses the typeConvertManager string, matching the ids that the load
        // handler sends.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"checkbox ");
        builderContext.append(c);
        builderContext.append("\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span>");
        builderContext.append(HtmlStringUtil.html(v));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // When no candidate group exists, a single nomatch item shows the escaped text <empty list>.
      if(!(hasOptions)) {
        builderContext.appendIndent();
        builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Group of users who may be assigned to issues");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectDescrLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescrLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr")));
    builderContext.append("\"");
    builderContext.append(">Description</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectDescr"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ");
    // The textarea's extra class name is looked up in InlineClassIdMap under a fixed key.
    builderContext.append(InlineClassIdMap.getInstance().getId("EditProjectMain_brtg6m_b1a0b0a0g0a0a0a"));
    builderContext.append("\"");
    builderContext.append(">");
    // The description goes between the textarea tags, HTML-escaped, with null as the fallback. The
    // populator writes the posted text back to "description" and binds that property.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "description", String.class, null),
      new ValuePopulator() {
        @Override
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "description", __bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "description"));
        }
      }),
      ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"), true, new Object[0]), false
    )));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The save button reads Create for a new project and Save otherwise. Both labels render inside
    // the same saveProject widget.
    if(EntityOperations.isNew((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))) {
      builderContext.appendIndent();
      builderContext.append("Create");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("Save");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The cancel button carries only its ref path and id; no value is bound to it.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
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
   * Builds the script that answers a lead combobox load. It searches users by prefix, cuts a page
   * window of at most 20 results, and returns JavaScript that fills the widget. It runs inside the
   * executor's session, opening one when needed, and relies on the executor field that
   * createExecutor sets.
   */
  public String getprojectLeadData(final String prefix, final Integer skip) {
    // Reuse the current thread session if it belongs to this executor, otherwise open a new one
    ITransactionExecutor exec = executor;
    // The thread's current session is reused only if it is the executor's own session. Otherwise
    // prolog opens one, and useExec records that this call owns it.
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        // start runs only for a session that this call opened.
        exec.start();
      }
      
      // A null prefix is replaced by the empty string before the search. The true flag is passed
      // straight through to the userService search.
      Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(String prefix) {
          return ((UserService) ServiceLocator.getBean("userService")).search(prefix, true);
          }
      }.invoke((prefix == null ? "" : prefix));        
      // remote is always true, so the initial full range (0 to size) is always replaced by the
      // page window below.
      final boolean remote = true;
      // Page size: at most 20 user entries per load, not counting the placeholder entry.
      final int step = 20;
      // size counts all matches, not just the page. It is sent to the client and decides the final
      // flag.
      final int size = QueryOperations.getSize(records);
      
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      if(remote) {
        // The window end comes from FilterUtil.skip with the requested skip, the total and the
        // step. The start comes from FilterUtil.substract of the step from that end. The loop then
        // skips from entries and takes to minus from of them.
        to.value = FilterUtil.skip(skip, size, step);
        from.value = FilterUtil.substract(to.value, step);
      }
      
      // The script declares an array a of entries and passes it to the widget's update, together
      // with the total, the window start and end, and a flag.
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // emptyValue is a fixed non-empty string, so the isNotEmpty test always passes and the
          // placeholder entry always leads the array. That step also sets first to false, so every
          // user entry is preceded by a comma.
          String emptyValue = "select user";
          if(StringUtils.isNotEmpty(emptyValue)) {
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(final Entity u) {
                  return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
                }
              };
          // Iterates only the page window: skip from entries, then take to minus from. Example:
          // with 45 matches, from 20 and to 40, the 21st to 40th matches are emitted.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // Each entry id is the typeConvertManager string of the user, the same form
            // renderTemplate writes into _valueId and valueId for the selected lead.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectLead"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          // The last argument is true when all matches fit in one page. 15 matches give true; 20
          // or more give false.
          builderContext.append(Boolean.toString(size < step));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The string is returned as built; the Load handler wraps it in an eval response.
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
    }
    } finally {
      // epilog runs only for a session that prolog opened here, and it runs on both success and
      // failure.
      if (useExec)
        exec.epilog(tran);
    }
  }
}
