/*
 * Renders and handles an editing form for a user-group entity passed in under the template
 * parameter "ug": a name field, an "Auto Join" checkbox, a description, an icon area and
 * Save/Create and Cancel buttons. renderTemplate writes the HTML and binds the inputs to the
 * entity's "name", "addNewUser" and "description" properties through value populators.
 * doBuildComponentTree creates the same child components, "gic" for the icon content and "ai" for
 * the icon dialog, without producing markup. initEventHandlers wires the button clicks to save(),
 * to an abort-and-redirect, and to the icon dialog, whose callback comes from createOnIconAdd.
 * Both save() and createOnIconAdd run their body through the executor set up by createExecutor,
 * and join the thread's session when it is that executor's own.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every method here reads the group through getTemplateParameters().get("ug") cast to Entity, so
 * that key must hold an entity before rendering or before any handler runs. Children are
 * registered under the names "gic" and "ai", and the handlers later look them up by exactly those
 * names.
 */
public class EditGroupMain_HtmlTemplateComponent extends TemplateComponent {

    private _FunctionTypes._void_P1_E0<? super Entity> onSave;

    /**
     * These constructors only choose which of action controller and parent component reach
     * TemplateComponent. The ones taking a parent component pass null for the controller, and the
     * ones taking only a controller pass null for the parent.
     */
    public EditGroupMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public EditGroupMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public EditGroupMain_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public EditGroupMain_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * With no template name given, the name is fixed to "EditGroupMain", and both controller and
     * parent are null.
     */
    public EditGroupMain_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "EditGroupMain", templateParameters);
    }

    public EditGroupMain_HtmlTemplateComponent() {
        super(null, null, "EditGroupMain");
    }

    /**
     * Registers five handlers. The widget names "saveGroup", "cancelGroup" and "changeIcon" must
     * match the ref paths that renderTemplate writes into the "cn" attributes of the buttons, or
     * the handlers would not be tied to those buttons.
     */
    @Override
    protected void initEventHandlers() {
        // The Save/Create button runs the same save() as the "methodCall_save" event path
        // registered below, so both triggers share one commit-and-redirect routine.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("saveGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                EditGroupMain_HtmlTemplateComponent.this.save();
            }
        }));
        // Cancel calls intermediateAbort on the current transient session, and only after that
        // queues a redirect to the "Groups" template with an empty parameter string. The abort
        // therefore acts on the session before the response moves the user away from the form.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("cancelGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                DnqUtils.getCurrentTransientSession().intermediateAbort();
                Widget.addCommandResponseSafe(EditGroupMain_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(EditGroupMain_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Groups", "")));
            }
        }));
        // Fetches the child registered as "ai", casts it to
        // SelectGroupIconDialog_HtmlTemplateComponent and calls showDlg with the group and a new
        // callback from createOnIconAdd. The cast only succeeds because both build passes create
        // "ai" as that type.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("changeIcon").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                ((SelectGroupIconDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).showDlg(((Entity) EditGroupMain_HtmlTemplateComponent.this.getTemplateParameters().get("ug")), EditGroupMain_HtmlTemplateComponent.this.createOnIconAdd());
            }
        }));
        // This handler is keyed on the "removeIcon" widget of the child "ai", reached through
        // FakeTemplateComponent.getChild, so the event comes from the dialog's own markup and not
        // from this component's.
        this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ai").getWidget("removeIcon").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                // Removes the entity at the group's "icon" to-one link and commits intermediately
                // before queuing any response. The dialog and the "gic" refresh that follow are
                // therefore produced after the removal is committed.
                EntityOperations.remove(AssociationSemantics.getToOne(((Entity) EditGroupMain_HtmlTemplateComponent.this.getTemplateParameters().get("ug")), "icon"));
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                // Hides the dialog widget whose name is read from the "addGroupIconDlg" parameter,
                // by sending a setVisible(false) command for that widget's id.
                Widget.addCommandResponseSafe(((SelectGroupIconDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).getWidget(ParameterUtil.getParameterString("addGroupIconDlg")), HtmlDialog.setVisible(((SelectGroupIconDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).getWidget(ParameterUtil.getParameterString("addGroupIconDlg")).getWidgetId(), false));
                // Refreshes the "gic" child so the icon area on the page is redrawn without
                // re-rendering the whole form.
                Widget.addCommandResponseSafe(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic")), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic"))));
            }
        }));
        // Exposes save() under the event path "methodCall_save", as well as through the button
        // click.
        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
            public void handle() {
                EditGroupMain_HtmlTemplateComponent.this.save();
            }
        });

    }

    /**
     * save() and createOnIconAdd compare this executor's getSession() with the thread's session to
     * decide whether they open their own unit of work through prolog, start and epilog.
     */
    @Override
    protected void createExecutor() {
        this.executor = new InheritTransactionExecutor();
    }


    /**
     * Keeps the indentation balanced: each increaseIndent after an opening tag is matched by a
     * decreaseIndent before its closing tag. Trace of the layout: the outer jt-panel,
     * jt-bl-wrapper, jt-bl-center, inner jt-panel and jt-panel-content open here as five levels.
     * The four closing divs after the description close levels five down to two. jt-bl-south then
     * opens inside the outer panel, which is closed last.
     */
    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(
                "<div"
        );
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(
                "<div"
        );
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The note is written only when the group has at least one user. The count is computed
        // through UserGroupImpl here and again when writing the link text. Example: with 3 users
        // the output is "There are 3 users in this group.", with the number as the link text; with
        // 0 users no paragraph is written.
        if (((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).getUsersCount(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) > 0) {
            builderContext.appendIndent();
            builderContext.append("<p class=\"note\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("There are <a");
            builderContext.append(
                    " href=\""
            );
            // For the all-users group the Users URI carries no query parameter. For any other
            // group it carries groupName set to the group's name, converted with the
            // "typeConvertManager" bean. The whole URI is HTML-escaped because it sits inside the
            // href attribute.
            builderContext.append(HtmlStringUtil.html((((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null)) ? UrlUtil.getHtmlTemplateUri("Users", "groupName") : UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("groupName", ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "name", String.class, "All Users")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))))));
            builderContext.append(
                    "\">"
            );
            builderContext.append(HtmlStringUtil.html(((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).getUsersCount(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")))));
            builderContext.append(" users</a> in this group.");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</p>");
            builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append(
                "<div class=\"jt-fieldset-pair jt-fs-pair-top\""
        );
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(
                "<label"
        );
        builderContext.append(
                " cn=\""
        );
        // The "cn" attribute carries this widget's ref path. Every labelled element in the form
        // follows the same pattern: cn, then the template parameter attributes, then an id checked
        // through checkId.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupNameLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(
                " id=\""
        );
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupNameLabel"))));
        builderContext.append("\"");
        builderContext.append(
                " for=\""
        );
        // The label's "for" and the input's id are both derived from
        // getFullLabeledInputName("groupName"), so the label stays tied to the input only while
        // both use the same name.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName")));
        builderContext.append("\">Name</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(
                "<input"
        );
        builderContext.append(
                " name=\""
        );
        // The posted parameter name comes from getParameterStringWithPost for "groupName". The
        // same name is passed to registerInputValue below, which links the submitted value to this
        // input.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"))));
        builderContext.append("\"");
        builderContext.append(
                " cn=\""
        );
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupName"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(
                " id=\""
        );
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"))));
        builderContext.append("\"");
        // For the all-users group the name input is written disabled. The value is still
        // registered and bound below; only this attribute differs between the two kinds of group.
        if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null)) {
            builderContext.append(
                    " disabled=\"true\""
            );
        }
        builderContext.append(
                " class=\"jt-input\""
        );
        builderContext.append(" type=\"text\" value=\"");
        // Registers the current "name" as a bound input under the groupName post parameter. The
        // result is HTML-escaped and written as the value attribute. The ValuePopulator writes the
        // posted string back to "name" and adds a field binding on the entity id and the "name"
        // field.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "name", String.class, "All Users")), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<String> __bv = _bv;
                // populate gets its own builderContext parameter, which shadows the render
                // context. The group is therefore looked up again from the component that is
                // current when populating, and is not captured at render time.
                PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "name", __bv.getParameterValue(String.class), String.class);
                ((BoundValue) __bv).addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")).getId(), "name"));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"), true), false)));
        builderContext.append(
                "\"/>"
        );
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The Change Icon button and the icon content appear only for groups other than the
        // all-users group. doBuildComponentTree uses the same condition for "gic", so both passes
        // agree on whether that child exists.
        if (!(Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null)) {
            builderContext.appendIndent();
            builderContext.append(
                    "<div class=\"jt-fieldset-pair jt-fs-pair-right\""
            );
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(
                    "<button"
            );
            builderContext.append(
                    " cn=\""
            );
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeIcon"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(
                    " id=\""
            );
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeIcon"))));
            builderContext.append("\"");
            builderContext.append(
                    " class=\"jt-button\""
            );
            builderContext.append(">Change Icon</button>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(
                    "<label"
            );
            builderContext.append(
                    " cn=\""
            );
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(
                    " id=\""
            );
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
            builderContext.append(
                    "\">"
            );
            // The "gic" child gets a new parameter map holding only "ug". A child left from the
            // previous build is reused through getOldChildTemplateComponent and given the new
            // parameters; otherwise a new one is created under this component. With no current
            // component, a standalone instance is created and given the parameters.
            Map<String, Object> childTemplateParameters = new StringHashMap();
                    childTemplateParameters.put("ug", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
            TemplateComponent  currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                                  String childTemplateName = "gic";
                                  String templateName = childTemplateName;
                                  childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
                                  if (childTemplateComponent == null) {
                                      childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                                  } else
                                  {
                                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                                  }
                              } else
                              {
                                  childTemplateComponent = new GroupIconContent_HtmlTemplateComponent();
                                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                              }
            // After the ref name is set, the child is registered with the current component under
            // its template name, which is what the removeIcon and icon-callback handlers look up
            // as "gic". It is then built inline, so its markup lands inside the open label.
            childTemplateComponent.setRefName("gic");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                                        }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // Both branches write the same "groupDef" checkbox and "Auto Join" label and description;
        // they differ in whether the input is disabled and in what backs its value.
        if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null)) {
            builderContext.appendIndent();
            builderContext.append(
                    "<div class=\"jt-fieldset-pair jt-fs-pair-right\""
            );
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(
                    "<input"
            );
            builderContext.append(
                    " name=\""
            );
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
            builderContext.append("\"");
            builderContext.append(
                    " cn=\""
            );
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDef"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(
                    " id=\""
            );
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
            builderContext.append("\"");
            builderContext.append(
                    " disabled=\"true\""
            );
            builderContext.append(
                    " class=\"jt-input\""
            );
            builderContext.append(" type=\"checkbox\"");
            // For the all-users group the checkbox is disabled and backed by an unbound
            // InputValue(true). It is written checked and has no populator, so nothing is written
            // to the entity from it.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"), true), false))) {
                builderContext.append(" checked=\"checked\"");
            }
            builderContext.append(
                    "/>"
            );
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(
                    "<label"
            );
            builderContext.append(
                    " cn=\""
            );
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDefLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(
                    " id=\""
            );
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDefLabel"))));
            builderContext.append("\"");
            builderContext.append(
                    " for=\""
            );
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")));
            builderContext.append("\">Auto Join </label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">Newly registered users will be automatically added to this group</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        } else
        {
            builderContext.appendIndent();
            builderContext.append(
                    "<div class=\"jt-fieldset-pair jt-fs-pair-right\""
            );
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(
                    "<input"
            );
            builderContext.append(
                    " name=\""
            );
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
            builderContext.append("\"");
            builderContext.append(
                    " cn=\""
            );
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDef"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(
                    " id=\""
            );
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
            builderContext.append("\"");
            builderContext.append(
                    " class=\"jt-input\""
            );
            builderContext.append(" type=\"checkbox\"");
            // For other groups the checkbox reflects "addNewUser". " checked" is added only when
            // InputUtil.toBoolean of the registered value is true.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "addNewUser", Boolean.class, (Boolean) null)), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Boolean> __bv = _bv;
                    // The posted value is read as boolean.class and stored as Boolean. A field
                    // binding on "addNewUser" is added for the entity, as the name and description
                    // populators do for their fields.
                    PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "addNewUser", __bv.getParameterValue(boolean.class), Boolean.class);
                    ((BoundValue) __bv).addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")).getId(), "addNewUser"));
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"), true), false))) {
                builderContext.append(" checked=\"checked\"");
            }
            builderContext.append(
                    "/>"
            );
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(
                    "<label"
            );
            builderContext.append(
                    " cn=\""
            );
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDefLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(
                    " id=\""
            );
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDefLabel"))));
            builderContext.append("\"");
            builderContext.append(
                    " for=\""
            );
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")));
            builderContext.append("\">Auto Join </label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">Newly registered users will be automatically added to this group</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // The description follows the same pattern as the name field, with a textarea bound to
        // "description" and the escaped registered value as its body. It is never disabled,
        // whichever kind of group is shown.
        builderContext.appendIndent();
        builderContext.append(
                "<div class=\"jt-fieldset-pair jt-fs-pair-top\""
        );
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(
                "<label"
        );
        builderContext.append(
                " cn=\""
        );
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDescrLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(
                " id=\""
        );
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescrLabel"))));
        builderContext.append("\"");
        builderContext.append(
                " for=\""
        );
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr")));
        builderContext.append("\">Description</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(
                "<textarea"
        );
        builderContext.append(
                " name=\""
        );
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"))));
        builderContext.append("\"");
        builderContext.append(
                " cn=\""
        );
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDescr"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(
                " id=\""
        );
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"))));
        builderContext.append("\"");
        builderContext.append(
                " class=\"jt-input\""
        );
        builderContext.append(">");
        // Unlike the name, the description read passes a null last argument, and the populator
        // writes the posted string back to "description".
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "description", String.class, (String) null)), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<String> __bv = _bv;
                PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "description", __bv.getParameterValue(String.class), String.class);
                ((BoundValue) __bv).addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")).getId(), "description"));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"), true), false)));
        builderContext.append(
                "</textarea>"
        );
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
        builderContext.append("<div class=\"jt-bl-south\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(
                "<div"
        );
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(
                "<button"
        );
        builderContext.append(
                " cn=\""
        );
        // The ref path "saveGroup" ties this button to the click handler that calls save().
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(
                " id=\""
        );
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveGroup"))));
        builderContext.append("\"");
        builderContext.append(
                " class=\"jt-button\""
        );
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The button text is "Create" when EntityOperations.isNew reports the group as new, and
        // "Save" otherwise. Either way the click runs save().
        if ((EntityOperations.isNew(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))))) {
            builderContext.appendIndent();
            builderContext.append("Create");
            builderContext.appendNewLine();
        } else
        {
            builderContext.appendIndent();
            builderContext.append("Save");
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(
                "<button"
        );
        builderContext.append(
                " cn=\""
        );
        // The ref path "cancelGroup" ties this button to the abort-and-redirect handler.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(
                " id=\""
        );
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelGroup"))));
        builderContext.append("\"");
        builderContext.append(
                " class=\"jt-button\""
        );
        builderContext.append(">Cancel</button>");
        builderContext.appendNewLine();
        // The dialog child "ai" is built with an empty parameter map. It receives the group only
        // when the changeIcon handler calls showDlg. Reuse of an old child follows the same rules
        // as for "gic".
        Map<String, Object> childTemplateParameters6 = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
                              String childTemplateName = "ai";
                              String templateName = childTemplateName;
                              childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
                              if (childTemplateComponent == null) {
                                  childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters6);
                              } else
                              {
                                  childTemplateComponent.setTemplateParameters(childTemplateParameters6);
                              }
                          } else
                          {
                              childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent();
                              childTemplateComponent.setTemplateParameters(childTemplateParameters6);
                          }
        childTemplateComponent.setRefName("ai");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
                                        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                                    }
        new AbstractWrapper(childTemplateComponent) {
            @Override
                                        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                                            return false;
                                        }
                                    };
        // "ai" is built last inside the south panel content, so its markup comes after the Cancel
        // button.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
        builderContext.append("");
        builderContext.appendNewLine();
    }

    /**
     * Creates or reuses the same children as renderTemplate, without writing markup, and recurses
     * into each one through buildComponentTree. "gic" is handled only for groups other than the
     * all-users group; "ai" is handled unconditionally, since _then_2 is fixed to true.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        boolean _then_1 = !((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null));
        if (_then_1) {



            Map<String, Object> childTemplateParameters = new StringHashMap();
                    childTemplateParameters.put("ug", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
            TemplateComponent   currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                                  String childTemplateName = "gic";
                                  String templateName = childTemplateName;
                                  childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
                                  // Unlike renderTemplate, this pass registers the child only when
                                  // a current component exists and sets no ref name. With no
                                  // current component it uses the constructor that takes a
                                  // parameter map.
                                  if (childTemplateComponent != null) {
                                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                                  } else
                                  {
                                      childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                                  }
                                  currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                              } else
                              {
                                  childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(childTemplateParameters);
                              }


            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        boolean _then_2 = true;
        if (_then_2) {


            // "ai" gets an empty map here as well, matching what renderTemplate passes.
            Map<String, Object> childTemplateParameters = new StringHashMap();

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                                  String childTemplateName = "ai";
                                  String templateName = childTemplateName;
                                  childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
                                  if (childTemplateComponent != null) {
                                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                                  } else
                                  {
                                      childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                                  }
                                  currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                              } else
                              {
                                  // With no current component the dialog is created standalone
                                  // from the empty map and is not registered anywhere.
                                  childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(childTemplateParameters);
                              }


            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);


        }
    }

    /**
     * Only the creation of the callback runs inside this executor block. The callback's body runs
     * later, when the dialog invokes it, under whatever session is current at that time.
     */
    public _FunctionTypes._void_P1_E0<? super Entity> createOnIconAdd() {
      ITransactionExecutor $exec$_a0e_1 = this.executor;
      TransientStoreSession $tran$_a0e_1 = $exec$_a0e_1.getThreadSession();
      boolean $useExec$_a0e_1;
      // The method joins the existing unit of work when the thread's session is the executor's
      // own. Otherwise prolog opens a session and start begins work; epilog in the finally block
      // then closes it on both success and failure.
      if ($tran$_a0e_1 != null && $tran$_a0e_1 == $exec$_a0e_1.getSession()) {
          $useExec$_a0e_1 = false;
      } else
      {
          $tran$_a0e_1 = $exec$_a0e_1.prolog();
          $useExec$_a0e_1 = true;
      }
      try {
          if ($useExec$_a0e_1) {
             $exec$_a0e_1.start();
          }
          return new _FunctionTypes._void_P1_E0<Entity>() {
              // Commits intermediately, then queues a refresh of the "gic" child, so the icon area
              // is redrawn after the commit.
              public void invoke(Entity ug) {
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                  Widget.addCommandResponseSafe(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic")), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic"))));
              }

          };

      } catch (Throwable ex) {
          if ($useExec$_a0e_1) {
             $exec$_a0e_1.handleException(ex);
             throw new DoNothingException();
          } else if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else
          {
              throw new RuntimeException(ex);
          }
      } finally {
          if ($useExec$_a0e_1) {
             $exec$_a0e_1.epilog($tran$_a0e_1);
          }
      }
    }

    /**
     * Uses the same join-or-open logic as createOnIconAdd. It commits intermediately and then
     * redirects to the "EditGroup" template. Example: for a group named Developers, the URI
     * carries name=Developers and b=Roles.
     */
    public void save() {
        ITransactionExecutor $exec$_a0f_2 = this.executor;
        TransientStoreSession $tran$_a0f_2 = $exec$_a0f_2.getThreadSession();
        boolean $useExec$_a0f_2;
        if ($tran$_a0f_2 != null && $tran$_a0f_2 == $exec$_a0f_2.getSession()) {
            $useExec$_a0f_2 = false;
        } else
        {
            $tran$_a0f_2 = $exec$_a0f_2.prolog();
            $useExec$_a0f_2 = true;
        }
        try {
            if ($useExec$_a0f_2) {
               $exec$_a0f_2.start();
            }
            // The commit comes before the redirect, so if it throws, the catch block runs and no
            // redirect is queued. The name used in the URL is read only after the commit.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", ((String) PrimitiveAssociationSemantics.get(((Entity) this.getTemplateParameters().get("ug")), "name", String.class, "All Users")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("b", "Roles", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));

        } catch (Throwable ex) {
            // As in createOnIconAdd, a failure inside a self-opened unit of work ends in
            // DoNothingException after handleException, and epilog still runs from the finally
            // block.
            if ($useExec$_a0f_2) {
               $exec$_a0f_2.handleException(ex);
               throw new DoNothingException();
            } else if (ex instanceof RuntimeException) {
              throw (RuntimeException) ex;
            } else
            {
                throw new RuntimeException(ex);
            }
        } finally {
            if ($useExec$_a0f_2) {
               $exec$_a0f_2.epilog($tran$_a0f_2);
            }
        }
    }

}
