/*
 * Renders and drives an "Assign Role" dialog that has a single-choice role combobox, a
 * multi-choice project combobox and Ok/Cancel buttons. showDlg opens it: it stores the `ur`
 * entity, puts `r` and `projects` into the template parameters, and then queues refresh, load,
 * show and focus commands, so renderTemplate rebuilds the HTML from those parameters. Client
 * events call back in: the role box's Load event fetches a script from getroleRoleData, the
 * projects box's load event gets an inline script, Ok runs save and Cancel runs cancel. save
 * checks that a role is chosen, passes `ur`, the role and the selected projects to the `onSubmit`
 * callback, and hides the dialog. cancel, save, showDlg and getroleRoleData each either join the
 * executor's current session or open and close their own.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One dialog component; the `ur` field and the template parameters `r`, `projects` and `onSubmit`
 * are the state shared between showDlg, renderTemplate and save.
 */
public class EditUserRoleDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by showDlg and passed unchanged as the first argument to `onSubmit` in save, so it
   * stays null if save runs before any showDlg call.
   */
  private Entity ur;

  /**
   * The constructors differ only in whether the component hangs under a parent component, an
   * action controller or neither; the two that take no template name use "EditUserRoleDialog".
   */
  public EditUserRoleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserRoleDialog", templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent() {
    super(null, null, "EditUserRoleDialog");
  }

  /**
   * Binds client events to server methods by widget event name: the two button clicks, the role
   * box's "Load" and the projects box's "load". The `methodCall_cancel` and `methodCall_save`
   * event paths give a second route to the same cancel and save methods.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelRoleButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("addRoleButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("roleRole").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip event parameters are read as String and Integer and handed to
        // getroleRoleData, whose returned script is sent back as an eval response for the client
        // to run.
        String data = EditUserRoleDialog_HtmlTemplateComponent.this.getroleRoleData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditUserRoleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Sends the readable projects and the currently selected ones to the client-side multi combobox
    addEventHandler(new TemplateEventHandler(getWidget("roleProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The script has the shape cr.findGlobal(id, []).update([options], [selectedIds]); for
            // readable projects A and B with only B selected it becomes update([{name: "A", id:
            // idA},{name: "B", id: idB}], [idB]).
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "roleProjects"))));
            builderContext.append("\", []).update([");
            // The `first` flag puts a comma before every element except the first, which keeps the
            // JS array literal valid, including when it is empty.
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                // A project's label is its `name` property, or "<undefined>" when that property
                // has no value.
                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
              }
            };
            // The options are the projects that the current resident's User can read under the
            // READ_PROJECT permission; renderTemplate lists the same set, so the client list and
            // the server-rendered list match.
            for (Entity r : ListSequence.fromList(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident()))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // Ids come from the shared `typeConvertManager`, the same converter used for the
              // selected ids below, so the client can match selected ids against option ids.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean firstItem = true;
            // The current selection is the `projects` template parameter, registered as a bound
            // input under the roleProjects posted name. The populator writes posted project values
            // back into `projects`, and the registered value is iterated here to list the selected
            // ids.
            Iterator iterator = Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"), new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedBoundValue = boundValue;
                builderContext.getCurrentTemplateComponent().getTemplateParameters().put("projects", typedBoundValue.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"), true), true))).iterator();
            while (iterator.hasNext()) {
              Object r = (Entity) iterator.next();
              if (!(firstItem)) {
                builderContext.append(",");
              } else {
                firstItem = false;
              }
              builderContext.append("\"");
              // Each selected project goes through the same converter and JS string escaping as
              // the option ids, so the two arrays hold identical id strings.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditUserRoleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // These event paths let the client call cancel or save by method name instead of through a
    // button click.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * Each of cancel, save, showDlg and getroleRoleData reads this executor to decide whether to
   * join its session or run prolog/start/epilog itself.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Builds the dialog markup. Each widget element carries its ref path in `cn` and its escaped
   * labeled input name as `id`, the ids through which the event handlers and command responses
   * reach those widgets.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserRoleDlg"));
    // The refresh element id is set before the hidden check, so a later HtmlTemplate.refresh from
    // showDlg can re-render this dialog even when this pass emits nothing.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, none of the dialog body is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserRoleDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserRoleDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Assign Role</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel ");
    // The panel's CSS class is looked up in InlineClassIdMap under a generated key and is used
    // exactly as returned.
    builderContext.append(InlineClassIdMap.getInstance().getId("EditUserRoleDialog_7wsjqg_b0a0a0a0a2a0a"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleRoleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRoleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's `for` value is computed the same way as the role combobox's id further down,
    // which ties the label to that box.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole")));
    builderContext.append("\">Role</label>");
    builderContext.appendNewLine();
    // The role box's value is registered as an input under the roleRole posted name, starting from
    // the `r` template parameter that showDlg sets; the same `value` drives the class, text and
    // both id attributes below.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleRole"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"))));
    builderContext.append("\"");
    // The converted id of the current role goes into `_valueId` on the wrapper and into `valueId`
    // on the input, so the client can read the selected role from either element.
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no role set, the input gets the "empty" class and an empty value; otherwise it shows
    // the role's `name`, or "<no role>" when that property is unset.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity r) {
        return (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleProjectsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjectsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects")));
    builderContext.append("\">Projects</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Unlike the role box, the project list is rendered in full on the server; the "load" handler
    // in initEventHandlers sends the same options and selection again as a script.
    builderContext.append("<div class=\"combobox multi\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleProjects"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"))));
    builderContext.append("\"/>");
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
    // hasOptions becomes true on the first loop pass and decides whether the placeholder item is
    // written after the loop.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
      }
    };
    // This is the same readable-projects query as the load handler, so the order of the items
    // follows the order of the returned list.
    for (Entity r : ListSequence.fromList(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident()))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // A project is marked "checked" only if the registered `projects` selection contains it. For
      // example, with readable projects A, B and C and `projects` equal to {B}, the items render
      // as unchecked, checked, unchecked.
      String c = (QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedBoundValue = boundValue;
          builderContext.getCurrentTemplateComponent().getTemplateParameters().put("projects", typedBoundValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"), true), true)), r) ?
        "checked"
      :
        "unchecked"
      );
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The `_id` uses the same converter as the script ids but is HTML-escaped here, since it
      // sits in an attribute and not in a JS string.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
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
    // When the user can read no projects, a single "nomatch" item with the text "<empty list>"
    // stands in for the options.
    if (!(hasOptions)) {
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
    builderContext.append("If no projects are selected, role will apply to all projects");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
    // The footer holds Ok (addRoleButton, wired to save) and Cancel (cancelRoleButton, wired to
    // cancel); those widget names must match the ones used in initEventHandlers.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRoleButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRoleButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Ok</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelRoleButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelRoleButton"))));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
   * Discards the uncommitted changes of the current transient session with intermediateAbort and
   * then hides the dialog; `onSubmit` is never called on this path.
   */
  public void cancel() {
    // Reuse the thread's session when it belongs to this executor, otherwise open a new one
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // useExec is true only when this call opened the session through prolog; only then must it
    // call start, and later epilog in the finally block.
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

      // The abort goes through DnqUtils' current transient session, which is the thread session
      // joined above or the one that prolog just opened.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      // If this call owns the session, the executor handles the exception and a DoNothingException
      // is thrown instead. If not, the exception travels on to the session's owner: unchecked ones
      // as they are, checked ones wrapped in a RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only the session this call opened with prolog; a joined session is left for
      // its owner to close.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reads the posted role; if none is chosen it shows a "Select role" error and leaves the dialog
   * open. Otherwise it calls the three-argument `onSubmit` callback from the template parameters
   * with `ur`, the role and the selected projects, then hides the dialog.
   */
  public void save() {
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

      // The role is read as the labeled input value of the roleRole widget; a null result, meaning
      // no role chosen, takes the error branch.
      if (EntityOperations.equals(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId(), Entity.class), null)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Select role"));
      } else {
        ((_FunctionTypes._void_P3_E0) getTemplateParameters().get("onSubmit")).invoke(ur, ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId(), Entity.class), ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("roleProjects")).getWidgetId(), Entity.class, true));
        // The hide command is queued only after `onSubmit` returns normally; if the callback
        // throws, the catch block below runs and the dialog stays visible.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), false));
      }
    } catch (Throwable ex) {
      // Same exception rule as in cancel: the session owner gets DoNothingException after the
      // executor handles the exception, and a joined call rethrows it as unchecked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Fills the dialog's state and then queues four client commands in order: re-render the
   * template, load it, make the dialog visible and focus the role box.
   */
  public void showDlg(Entity ur, Entity r, Iterable<Entity> projects) {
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

      // `ur` is kept in a field and not in the template parameters, so it is never rendered but is
      // still there for save to pass to `onSubmit`.
      this.ur = ur;
      // `r` and `projects` must be set before the refresh below, because renderTemplate reads both
      // to pick the selected role and the checked projects.
      getTemplateParameters().put("r", r);
      getTemplateParameters().put("projects", projects);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Load is queued after refresh, so it runs on the freshly rendered markup, which lets the
      // role box's Load event fetch its options.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), true));
      // Focus goes to the role box last, once the dialog has been made visible.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("roleRole")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a script that fills the role box with every Role entity, sorted by the `name` property,
   * and returns it for the "Load" handler to send as an eval response.
   */
  public String getroleRoleData(String prefix, Integer skip) {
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

      Iterable<Entity> records = QueryOperations.query(QueryOperations.<Entity>queryGetAll("Role"), "Role", new SortByProperty(null, "name", true));
      boolean remote = false;
      int step = 20;
      // The count of the sorted query sets the window end; `to` and `from` are wrapped in
      // Wrappers._int so the anonymous builder below can read them.
      int size = QueryOperations.<Entity>getSize(records);
      Wrappers._int to = new Wrappers._int(size);
      Wrappers._int from = new Wrappers._int(0);
      // Builds the JS that fills the role combobox with all roles sorted by name
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity r) {
              return (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
            }
          };
          // The window is skip(from) then take(to - from); with from 0 and to equal to the size it
          // covers every role, so 45 roles give skip 0, take 45.
          for (Entity r : Sequence.fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Each entry has the form {text: name-or-"<no role>", id: converted id, empty: false},
            // with both strings escaped as JS literals.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "roleRole"))));
          // The array `a` is passed to update on the roleRole widget found through cr.findGlobal,
          // which replaces the combobox's option list on the client.
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The returned string is built while the session is still open, before the finally block
      // closes it, because the role names and ids are read from entities.
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
