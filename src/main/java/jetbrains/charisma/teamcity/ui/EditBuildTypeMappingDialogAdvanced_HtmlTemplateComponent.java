/*
 * Renders the advanced part of a build type mapping dialog as HTML and answers two of its widget
 * events, all working on the entity passed as template parameter "bc". renderTemplate writes a
 * "Restrict Access" checkbox bound to the entity's accessRestricted flag. Only while that stored
 * flag is true, it also writes a multi-select list of root user groups bound to the entity's
 * visibleForGroups links. Each bound input is registered with a ValuePopulator that writes a
 * submitted value back to the entity and adds a field binding. Clicking the checkbox answers with
 * a refresh of this component, and loading the group widget sends JavaScript that fills it with
 * the root groups and the selected ones.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors that take a template name pass it through unchanged; whichever of action
   * controller or parent is not given goes to the superclass as null.
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name, the template name is fixed to "EditBuildTypeMappingDialogAdvanced" and the
   * component has neither a controller nor a parent.
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildTypeMappingDialogAdvanced", templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent() {
    super(null, null, "EditBuildTypeMappingDialogAdvanced");
  }

  @Override
  protected void initEventHandlers() {
    // A click on the checkbox only queues a refresh of this component, so the new render decides
    // again, from the stored accessRestricted value, whether the group list is written.
    addEventHandler(new TemplateEventHandler(getWidget("accessRestricted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke(
      ) {
        Widget.addCommandResponseSafe(EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this));
      }
    }));
    // When the "groups" widget loads, the reply is a piece of JavaScript to evaluate rather than
    // markup; it is built as text by ContentBuilder from the closure below.
    addEventHandler(new TemplateEventHandler(getWidget("groups").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke(
      ) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext
          ) {
            builderContext.appendIndent();
// The emitted call has the shape cr.findGlobal("<groups widget id>", []).update([all groups],
// [selected ids]); the widget id is escaped with stringLiteral because it sits inside a JS string
// literal.
builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groups"))));builderContext.append("\", []).update([");
            // Builds the first array, one {name, id} object per root group, with a comma before
            // every object except the first; the name comes from the group's "name" property, with
            // "All Users" passed to the getter as its fallback. For groups Dev and QA this gives
            // [{name: "Dev", id: "…"},{name: "QA", id: "…"}].
            boolean first = true;_FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity ug){return ((String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"));}};for(Entity r: Sequence.fromIterable(UserGroupRootImpl.getRootGroups())) {String v = renderer.invoke(r);if (!first) {builderContext.append(",");}else  {first = false;}
// The id is the entity's string form from the "typeConvertManager" bean, the same form used for
// the selected ids below and for the _id of each list item, so the client can match them.
builderContext.append("{name: \"");builderContext.append(BaseHtmlStringUtil.stringLiteral(v));builderContext.append("\", id: \"");builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));builderContext.append("\"}");}
builderContext.append("], [");
            // The second array lists the ids of the currently linked groups, comma-separated by
            // the same first-item rule as the first array.
            boolean firstItem = true;
            // registerInputValue both returns the bound value, here the entity's visibleForGroups
            // links, and registers the populator under the post parameter of the "groups" input,
            // so a later submission of that field rewrites the links.
            for (Entity r : Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups")), new ValuePopulator() {
              // Runs when a value for "groups" is submitted; getParameterValues(Entity.class)
              // gives the submitted groups as entities.
              public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedBv = bv;
                // rebind only when the submitted groups differ from the stored ones
                if (!QueryOperations.isEmpty(Sequence.fromIterable(typedBv.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups"))))) || !QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups"))).disjunction(Sequence.fromIterable(typedBv.getParameterValues(Entity.class))))) {
                  // Clearing first and then linking each submitted group makes the stored links
                  // equal the submitted list, including removal of groups left out; an empty
                  // submission leaves no links.
                  DirectedAssociationSemantics.clearToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups");
                  Sequence.fromIterable(typedBv.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                      DirectedAssociationSemantics.createToMany((Entity) getTemplateParameters().get("bc"), "visibleForGroups", it);
                    }
                  });
                }
                // The field binding is added whether or not the links were rewritten.
                typedBv.addFieldBinding(EntityFieldHandler.create(((Entity) getTemplateParameters().get("bc")).getId(), "visibleForGroups"));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"), true), true)))) {
              // Comma before every id except the first, so an entity with no linked groups
              // produces an empty array [].
              if (!firstItem) {
                builderContext.append(",");
              } else {
                firstItem = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
builderContext.append("]);");builderContext.appendNewLine();
builderContext.appendNewLine();
          }
        }, false, EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * The component's executor is an InheritTransactionExecutor; this method only assigns the
   * inherited executor field.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the whole section: an outer div, the checkbox row, and, depending on the stored flag,
   * the group row.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is derived from the labeled input name "advanced"; the outer div below gets its id
    // from the same name.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advanced"));
    // The refresh element id is set before the hidden check, so it is recorded even when nothing
    // else is written.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method ends here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
builderContext.append("<div");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("advanced"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advanced"))));builderContext.append("\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<div class=\"jt-fieldset-pair\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
// The label's for attribute is computed from the "accessRestricted" input name in the same way as
// that checkbox's id, so it points at the checkbox below.
builderContext.append("<label");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accessRestrictedLabel"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestrictedLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted")));builderContext.append("\">Restrict Access</label>");builderContext.appendNewLine();
builderContext.appendIndent();
// checked="checked" is written only when the registered bound value, the entity's stored
// accessRestricted, converts to true through InputUtil.toBoolean; registration also attaches the
// populator to this checkbox's post parameter.
builderContext.append("<input");builderContext.append(" name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"))));builderContext.append("\"");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accessRestricted"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"))));builderContext.append("\"");builderContext.append(" class=\"jt-input\"");builderContext.append(" type=\"checkbox\"");if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean) PrimitiveAssociationSemantics.get((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "accessRestricted", Boolean.class, null)), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedBv = bv;
        // The submitted parameter is read as a boolean and stored as the entity's
        // accessRestricted; a field binding for that property follows.
        PrimitiveAssociationSemantics.set((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "accessRestricted", typedBv.getParameterValue(boolean.class), Boolean.class);
        typedBv.addFieldBinding(EntityFieldHandler.create(((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getId(), "accessRestricted"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"), true), false))) {builderContext.append(" checked=\"checked\"");}builderContext.append("/>");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();
// The stored flag is read from the entity again at this point, so the group row follows the value
// it holds while rendering, not the checkbox state in the browser.
if (((Boolean) PrimitiveAssociationSemantics.get((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "accessRestricted", Boolean.class, null))) {
          builderContext.appendIndent();
builderContext.append("<div class=\"jt-fieldset-pair\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<label");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));builderContext.append("\"");builderContext.append(">Visible for Groups</label>");builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("<div class=\"combobox multi\">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<div class=\"inputWrapper\">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
// This input carries only the "groups" widget's cn and id; the options for it are written as the
// list items below and filled by the load handler.
builderContext.append("<input cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groups"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"))));builderContext.append("\"/>");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("<div class=\"contentWrapper\">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<ul class=\"comboboxList\">");builderContext.appendNewLine();
builderContext.increaseIndent();
// Tracks whether any root group was listed, so an empty list can be shown with a placeholder row.
boolean hasOptions = false;
            // Each root group becomes one list item; the label uses the same name renderer as the
            // load handler, and c is "checked" when the group is among the values
            // registerInputValue returns for "groups", otherwise "unchecked".
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity ug){return ((String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"));}};for(Entity r: Sequence.fromIterable(UserGroupRootImpl.getRootGroups())) {hasOptions = true;String v = renderer.invoke(r);String c = QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups")), new ValuePopulator() {
              public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedBv = bv;
                // rebind only when the submitted groups differ from the stored ones
                if (!QueryOperations.isEmpty(Sequence.fromIterable(typedBv.getParameterValues(Entity.class)).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups"))))) || !QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups"))).disjunction(Sequence.fromIterable(typedBv.getParameterValues(Entity.class))))) {
                  DirectedAssociationSemantics.clearToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups");
                  Sequence.fromIterable(typedBv.getParameterValues(Entity.class)).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                      DirectedAssociationSemantics.createToMany((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "visibleForGroups", it);
                    }
                  });
                }
                typedBv.addFieldBinding(EntityFieldHandler.create(((Entity) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getId(), "visibleForGroups"));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"), true), true)), r)?"checked":"unchecked";builderContext.appendIndent();
// _id holds the group's typeConvertManager string, the same id the load handler sends in both
// arrays.
builderContext.append("<li _id=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));builderContext.append("\">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
// The check state is shown only through this span's class, which is "checkbox checked" or
// "checkbox unchecked".
builderContext.append("<span class=\"checkbox ");builderContext.append(c);builderContext.append("\">&nbsp;</span>");builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("<span>");builderContext.append(HtmlStringUtil.html(v));builderContext.append("</span>");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</li>");builderContext.appendNewLine();}
// With no root groups the list still gets one row, with _id "nomatch" and the escaped text "<empty
// list>".
if (!hasOptions) {
              builderContext.appendIndent();
builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");builderContext.appendNewLine();
            }
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</ul>");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("<div class=\"jt-fieldset-descr\">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
// Fixed help text stating the tab's visibility when no group is selected; the apostrophes are
// written as the HTML entity &#39;.
builderContext.append("\nIf no group is selected, then the &#39;TeamCity Changes&#39; tab will be visible to all users");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();}
// Closes the outer div opened at the start; this runs whether or not the group row was written.
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");builderContext.appendNewLine();
  }
}
