/*
 * Renders an admin panel for one user entity, passed as template parameter "u", that lists the
 * user's groups and lets an editor add or remove them. Before each render, a handler loads the
 * user's groups into a field and resets the row-stripe flag. renderTemplate and
 * doBuildComponentTree then read that state, and both attach a SelectGroupsDialog child, but only
 * when the user passes the UPDATE access check. The add link opens that dialog, and the callback
 * from onGroupsSelected applies the chosen set. The Unassign link removes a single group through a
 * click handler. Both change paths commit the session and then ask the client to refresh this
 * panel.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.project2.SelectGroupsDialog_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The component keeps per-render state in two fields, so a render depends on beforeRenderHandler
 * having run first in the same cycle.
 */
public class EditUserGroups_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Row-stripe toggle, read only through isOdd, which flips it before returning it;
     * beforeRenderHandler resets it to true at the start of every render.
     */
    private Boolean odd;
    /**
     * Groups of the current user, filled by beforeRenderHandler from the "groups" association;
     * renderTemplate tests it for emptiness and getUserGroups sorts it for the table rows.
     */
    private Iterable<Entity> userGroups;

    /**
     * All constructors delegate to TemplateComponent; they differ only in whether an action
     * controller, a parent and an explicit template name are supplied.
     */
    public EditUserGroups_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public EditUserGroups_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public EditUserGroups_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public EditUserGroups_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Without a template name, "EditUserGroups" is used, so standalone instances still resolve the
     * same template.
     */
    public EditUserGroups_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "EditUserGroups", templateParameters);
    }

    public EditUserGroups_HtmlTemplateComponent() {
        super(null, null, "EditUserGroups");
    }

    /**
     * Registers one before-render hook and two click handlers, each keyed by a widget's event
     * name, so client events reach the matching closure.
     */
    protected void initEventHandlers() {
        beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            // Runs before each render, so the table always reflects the association as it is now,
            // not as it was when the component was built.
            public void invoke(TBuilderContext builderContext) {
                // Wraps the raw to-many "groups" association of u as a typed "UserGroup" iterable,
                // so later query calls such as the sort in getUserGroups can treat it as that
                // entity type.
                userGroups = new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("u")), "groups"));
                // Resetting here makes striping start over on each render; with the
                // flip-before-return in isOdd, the first row gets no "odd" class and the second
                // gets it.
                odd = true;
            }

        }
        ;
        // The add link fetches the "SelectGroupsDialog" child by its name, so that child must
        // already be registered by doBuildComponentTree or renderTemplate; both register it only
        // when u passes the UPDATE check.
        addEventHandler(
                new TemplateEventHandler(
                        getWidget("addUserToGroup").getEventName("click"),

                        new _FunctionTypes._void_P0_E0() {

                            // Calls showDlg on the dialog with u's current groups, leaving out the
                            // all-users group, as the starting selection; the chosen set later
                            // comes back through the onGroupsSelected callback.
                            public void invoke() {
                                (((SelectGroupsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUserGroups_HtmlTemplateComponent.this).get("SelectGroupsDialog"))).showDlg((((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User"))).getUserGroupsExcludingAllUsersGroup((Entity) getTemplateParameters().get("u")));
                            }


                        },

                        new _FunctionTypes._return_P0_E0<Boolean>() {

                            // This second closure is the handler's condition: it checks UPDATE
                            // access for u, the same check that decides whether the link and
                            // dialog are rendered at all.
                            public Boolean invoke() {
                                return (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User"))).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("u")));
                            }


                        }

                )
        );
        // Handles the per-row Unassign link; the row's group travels in the link's p0 attribute
        // and is read back as parameter 0.
        addEventHandler(
                new TemplateEventHandler(
                        getWidget("removeUserFromGroup").getEventName("click"),

                        new _FunctionTypes._void_P0_E0() {

                            // Decodes parameter 0 as an Entity, which matches the p0 attribute
                            // written from the group's converted string in renderTemplate, and
                            // removes u from that group.
                            public void invoke() {
                                (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User"))).removeGroup(HtmlComponentUtil.getParameter(0, Entity.class), ((Entity) getTemplateParameters().get("u")));
                                // Commits the removal before the refresh, so the re-render reads
                                // the changed association instead of a state that has not been
                                // committed yet.
                                DnqUtils.getCurrentTransientSession().intermediateCommit();
                                // Queues a refresh command for this component; the client redraws
                                // the element whose id was set through setRefreshElementId in
                                // renderTemplate.
                                Widget.addCommandResponseSafe(EditUserGroups_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserGroups_HtmlTemplateComponent.this));
                            }


                        },

                        new _FunctionTypes._return_P0_E0<Boolean>() {

                            // Same UPDATE-access condition as the add handler, so Unassign clicks
                            // are only acted on for editors with update rights on u.
                            public Boolean invoke() {
                                return (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User"))).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("u")));
                            }


                        }

                )
        );
    }

    /**
     * Every transaction wrapper below takes this executor; whether a method opens its own session
     * depends on how this executor relates to the thread's session.
     */
    protected void createExecutor() {
        executor = new InheritTransactionExecutor();
    }

    /**
     * Writes the panel HTML straight into the builder, keeping indentation balanced: each
     * increaseIndent is matched by a decreaseIndent before the closing tag.
     */
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // Uses the caller's "id" parameter if one is given, otherwise the full labeled name of
        // "editUserGroupsPanel", and the same id is used for the refresh target and for the div's
        // id attribute.
        final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserGroupsPanel"));
        // Registers the outer div's id as the refresh target, so HtmlTemplate.refresh from the
        // click handlers and the selection callback redraws exactly this panel.
        setRefreshElementId(id);
        // tryRenderHidden may emit a placeholder on its own and report true, in which case none of
        // the content below is written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        // The cn attribute carries the widget's ref path, which links client events on this
        // element back to this component.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserGroupsPanel"));
        builderContext.append("\"");
        // Adds the template-parameter attributes for the current component to the tag being
        // written; the same call is repeated on each action link.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId takes the id candidate and is HTML-escaped, so a caller-supplied id cannot break
        // out of the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserGroupsPanel"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        {
            builderContext.increaseIndent();
            {
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-panel-content\">");
                builderContext.appendNewLine();
                {
                    builderContext.increaseIndent();
                    // Users without UPDATE access on u get an empty content div: no links, no
                    // table and no dialog.
                    if ((((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User"))).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
                        {
                            // An empty group list shows only an info paragraph with an add link;
                            // otherwise the link reads "Add to groups / remove from groups" and
                            // the table follows it.
                            if (QueryOperations.isEmpty(userGroups)) {
                                builderContext.appendIndent();
                                builderContext.append("<p class=\"info\">");
                                builderContext.appendNewLine();
                                {
                                    builderContext.increaseIndent();
                                    {
                                        builderContext.appendIndent();
                                        // Both branches emit the same "addUserToGroup" widget with
                                        // the same cn and id, so the single click handler serves
                                        // either label.
                                        builderContext.append("<a");
                                        builderContext.append(" cn=\"");
                                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
                                        builderContext.append("\"");
                                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                        builderContext.append(" id=\"");
                                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"))));
                                        builderContext.append("\"");
                                        builderContext.append(" href=\"javascript:void(0)\">Add to groups</a>");
                                        builderContext.appendNewLine();
                                    }
                                    builderContext.decreaseIndent();
                                    builderContext.appendIndent();
                                    builderContext.append("</p>");
                                    builderContext.appendNewLine();
                                }
                            } else {
                                {
                                    builderContext.appendIndent();
                                    builderContext.append("<a");
                                    builderContext.append(" cn=\"");
                                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
                                    builderContext.append("\"");
                                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                    builderContext.append(" id=\"");
                                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"))));
                                    builderContext.append("\"");
                                    builderContext.append(" href=\"javascript:void(0)\">Add to groups / remove from groups</a>");
                                    builderContext.appendNewLine();
                                    builderContext.appendIndent();
                                    // Three columns, sized 45%, 45% and 10%, hold the name with
                                    // its user count, the description and the Unassign action.
                                    builderContext.append("<table class=\"table\">");
                                    builderContext.appendNewLine();
                                    {
                                        builderContext.increaseIndent();
                                        {
                                            builderContext.appendIndent();
                                            builderContext.append("<col width=\"45%\"/>");
                                            builderContext.appendNewLine();
                                            builderContext.appendIndent();
                                            builderContext.append("<col width=\"45%\"/>");
                                            builderContext.appendNewLine();
                                            builderContext.appendIndent();
                                            builderContext.append("<col width=\"10%\"/>");
                                            builderContext.appendNewLine();
                                            builderContext.appendIndent();
                                            builderContext.append("<thead>");
                                            builderContext.appendNewLine();
                                            {
                                                builderContext.increaseIndent();
                                                builderContext.appendIndent();
                                                builderContext.append("<tr>");
                                                builderContext.appendNewLine();
                                                {
                                                    builderContext.increaseIndent();
                                                    builderContext.appendIndent();
                                                    builderContext.append("<th>");
                                                    builderContext.appendNewLine();
                                                    {
                                                        builderContext.increaseIndent();
                                                        {
                                                            builderContext.appendIndent();
                                                            builderContext.append("Group name ");
                                                            builderContext.appendNewLine();
                                                            builderContext.appendIndent();
                                                            builderContext.append("<span class=\"light\">");
                                                            builderContext.appendNewLine();
                                                            {
                                                                builderContext.increaseIndent();
                                                                {
                                                                    builderContext.appendIndent();
                                                                    builderContext.append("(");
                                                                    // The header total counts the whole "groups"
                                                                    // association of u, the same association the table
                                                                    // rows come from.
                                                                    builderContext.append(HtmlStringUtil.html(AssociationSemantics.getToManySize(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "groups")));
                                                                    builderContext.append(" total)");
                                                                    builderContext.appendNewLine();
                                                                }
                                                                builderContext.decreaseIndent();
                                                                builderContext.appendIndent();
                                                                builderContext.append("</span>");
                                                                builderContext.appendNewLine();
                                                            }
                                                        }
                                                        builderContext.decreaseIndent();
                                                        builderContext.appendIndent();
                                                        builderContext.append("</th>");
                                                        builderContext.appendNewLine();
                                                        builderContext.appendIndent();
                                                        builderContext.append("<th>Group description</th>");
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
                                            }
                                            builderContext.appendIndent();
                                            builderContext.append("<tbody>");
                                            builderContext.appendNewLine();
                                            {
                                                builderContext.increaseIndent();
                                                // Rows come from getUserGroups, which sorts the
                                                // userGroups field filled in beforeRenderHandler;
                                                // the user argument passed here does not change that
                                                // source.
                                                for (Entity g : ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUserGroups(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
                                                    builderContext.appendIndent();
                                                    builderContext.append("<tr");
                                                    // isOdd flips the shared flag on each call, so it
                                                    // has to be called exactly once per row to keep the
                                                    // stripes alternating; for three rows the classes
                                                    // come out none, odd, none.
                                                    if (((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
                                                        {
                                                            builderContext.append(" class=\"odd\"");
                                                        }
                                                    }
                                                    builderContext.append(">");
                                                    builderContext.appendNewLine();
                                                    {
                                                        builderContext.increaseIndent();
                                                        {
                                                            builderContext.appendIndent();
                                                            builderContext.append("<td>");
                                                            builderContext.appendNewLine();
                                                            {
                                                                builderContext.increaseIndent();
                                                                {
                                                                    builderContext.appendIndent();
                                                                    builderContext.append("<a");
                                                                    builderContext.append(" href=\"");
                                                                    // Links the group name to the "EditGroup" template,
                                                                    // passing the name as the "name" query parameter
                                                                    // converted by the typeConvertManager bean; both the
                                                                    // URL and the visible text are HTML-escaped.
                                                                    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                                                                    builderContext.append("\">");
                                                                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
                                                                    builderContext.append("</a>");
                                                                    builderContext.appendNewLine();
                                                                    builderContext.appendIndent();
                                                                    builderContext.append("<span class=\"light\"> (");
                                                                    // Counts the group's members through the UserGroup
                                                                    // persistent class, which issues a separate query
                                                                    // for each row.
                                                                    builderContext.append(HtmlStringUtil.html(QueryOperations.getSize((((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup"))).getUsers(g))));
                                                                    builderContext.append(" users)</span>");
                                                                    builderContext.appendNewLine();
                                                                }
                                                                builderContext.decreaseIndent();
                                                                builderContext.appendIndent();
                                                                builderContext.append("</td>");
                                                                builderContext.appendNewLine();
                                                                builderContext.appendIndent();
                                                                builderContext.append("<td>");
                                                                builderContext.appendNewLine();
                                                                {
                                                                    builderContext.increaseIndent();
                                                                    {
                                                                        builderContext.appendIndent();
                                                                        // The description is read with null as the extra
                                                                        // argument and then escaped.
                                                                        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(g, "description", String.class, null)));
                                                                        builderContext.appendNewLine();
                                                                    }
                                                                    builderContext.decreaseIndent();
                                                                    builderContext.appendIndent();
                                                                    builderContext.append("</td>");
                                                                    builderContext.appendNewLine();
                                                                    builderContext.appendIndent();
                                                                    builderContext.append("<td>");
                                                                    builderContext.appendNewLine();
                                                                    {
                                                                        builderContext.increaseIndent();
                                                                        {
                                                                            // The Unassign link is left out when u is the guest
                                                                            // user, so the guest's memberships can be seen but
                                                                            // not removed here.
                                                                            if (!(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User"))).isGuest(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
                                                                                {
                                                                                    builderContext.appendIndent();
                                                                                    builderContext.append("<a");
                                                                                    builderContext.append(" cn=\"");
                                                                                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeUserFromGroup"));
                                                                                    builderContext.append("\"");
                                                                                    // p0 holds the group converted to a string by
                                                                                    // typeConvertManager; the remove handler turns it
                                                                                    // back into an Entity via getParameter(0,
                                                                                    // Entity.class).
                                                                                    builderContext.append(" p0=\"");
                                                                                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(g)));
                                                                                    builderContext.append("\"");
                                                                                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                                                                    builderContext.append(" id=\"");
                                                                                    // Passing g to checkId gives each row's link its own
                                                                                    // id, while all rows share the one
                                                                                    // "removeUserFromGroup" ref path and handler.
                                                                                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeUserFromGroup"), g)));
                                                                                    builderContext.append("\"");
                                                                                    builderContext.append(" href=\"javascript:void(0)\">Unassign</a>");
                                                                                    builderContext.appendNewLine();
                                                                                }
                                                                            }
                                                                        }
                                                                        builderContext.decreaseIndent();
                                                                        builderContext.appendIndent();
                                                                        builderContext.append("</td>");
                                                                        builderContext.appendNewLine();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        builderContext.decreaseIndent();
                                                        builderContext.appendIndent();
                                                        builderContext.append("</tr>");
                                                        builderContext.appendNewLine();
                                                    }
                                                }
                                            }
                                            builderContext.decreaseIndent();
                                            builderContext.appendIndent();
                                            builderContext.append("</tbody>");
                                            builderContext.appendNewLine();
                                        }
                                        builderContext.decreaseIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("</table>");
                                        builderContext.appendNewLine();
                                    }
                                }
                            }
                            {
                                // The dialog's "onGroupSelected" parameter is a fresh callback
                                // from onGroupsSelected, built anew on every render.
                                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                                childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onGroupsSelected());

                                TemplateComponent childTemplateComponent0 = null;
                                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                                if (currentTemplateComponent != null) {
                                    final String childTemplateName = "SelectGroupsDialog";
                                    // Reuses the dialog instance from the previous render when
                                    // there is one, so its state persists across refreshes and
                                    // only its parameters are replaced.
                                    childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName);
                                    if (childTemplateComponent0 == null) {
                                        // Creates the dialog under this component when none
                                        // existed before; the constructor receives the parameters
                                        // directly, so no setTemplateParameters call is needed.
                                        childTemplateComponent0 = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                                    } else {
                                        childTemplateComponent0.setTemplateParameters(childTemplateParameters);
                                    }
                                } else {
                                    // Without a current component there is no parent to attach to,
                                    // so a detached dialog is built and given the parameters
                                    // afterwards.
                                    childTemplateComponent0 = new SelectGroupsDialog_HtmlTemplateComponent();
                                    childTemplateComponent0.setTemplateParameters(childTemplateParameters);
                                }

                                // The ref name "SelectGroupsDialog" matches the key the add-link
                                // handler uses to find the dialog among this component's children.
                                childTemplateComponent0.setRefName("SelectGroupsDialog");
                                final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                                if (currentTemplateComponent1 != null) {
                                    // Registering the child under its template name is what lets
                                    // getChildrenTemplateComponents return it to the click
                                    // handler.
                                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), (TemplateComponent) childTemplateComponent0);
                                }

                                final TemplateComponent childTemplateComponent = childTemplateComponent0;
                                new AbstractWrapper<TemplateComponent>(childTemplateComponent) {

                                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                                        return false;
                                    }


                                };
                                // Renders the dialog's markup inline, inside the content div,
                                // right after the table or info paragraph.
                                TemplateComponent.buildTemplateComponent(childTemplateComponent0, builderContext);
                            }
                        }
                    }
                    // Closes the inner content div; this runs whether or not the UPDATE branch
                    // produced any output.
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
    }

    /**
     * Builds the child tree before rendering and mirrors the dialog logic in renderTemplate, so
     * the dialog exists for event dispatch even before it is drawn.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // Same UPDATE condition as the render path: without it no dialog child is created, and the
        // add handler would find none.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User"))
                .isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            // Passes the same callback as renderTemplate, so whichever path creates or updates the
            // dialog, a selection goes back to onGroupsSelected.
            childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onGroupsSelected());

            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                final String childTemplateName = "SelectGroupsDialog";
                // Reuses the previous dialog when available and only refreshes its parameters;
                // otherwise it creates a new one attached to this component.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                // Registers the dialog under its template name whether it was reused or new,
                // keeping the child lookup consistent.
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), (TemplateComponent) childTemplateComponent);
            } else {
                // With no current component the dialog is built detached and is not registered
                // anywhere.
                childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(childTemplateParameters);
            }

            // Continues the tree build down into the dialog's own children.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
    }

    /**
     * Returns the callback the dialog calls with the chosen groups; the transaction wrapper here
     * covers only building the closure, and the closure's body runs later, when the dialog calls
     * it.
     */
    public _FunctionTypes._void_P1_E0<? super Iterable<Entity>> onGroupsSelected() {
        // Each transaction wrapper in this class follows the same pattern: join the thread's
        // session if it belongs to this executor, otherwise open one with prolog and close it in
        // finally.
        final ITransactionExecutor transactionExecutor = executor;
        TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
        boolean useExecutor;
        // Reusing the session when the thread's session is the executor's own avoids nesting a
        // second transaction inside the one already running.
        if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
            useExecutor = false;
        } else {
            // prolog returns the session that epilog later receives, so the same session is closed
            // as was opened.
            transactionSession = transactionExecutor.prolog();
            useExecutor = true;
        }
        try {
            // start runs only when this method opened the session itself; a joined session is
            // already running.
            if (useExecutor) {
                transactionExecutor.start();
            }
            return new _FunctionTypes._void_P1_E0<Iterable<Entity>>() {

                public void invoke(Iterable<Entity> groups) {
                    // Groups to drop are u's current groups, excluding the all-users group, minus
                    // the chosen ones; with current {A, B} and chosen {B, C}, that leaves {A}.
                    Iterable<Entity> toRemove = QueryOperations.exclude((((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User"))).getUserGroupsExcludingAllUsersGroup((Entity) getTemplateParameters().get("u")), groups);
                    // Groups to add are the chosen ones minus the current groups; with the same
                    // example that gives {C}, and B stays untouched.
                    Iterable<Entity> toAdd = QueryOperations.exclude(groups, (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User"))).getUserGroupsExcludingAllUsersGroup((Entity) getTemplateParameters().get("u")));
                    // Additions run before removals, and both go through the User persistent class
                    // with u passed explicitly.
                    for (Entity g : Sequence.fromIterable(toAdd)) {
                        ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User")).addGroup(g, ((Entity) getTemplateParameters().get("u")));
                    }
                    // Because the all-users group is left out of the current set, a selection can
                    // never remove u from it.
                    for (Entity g : Sequence.fromIterable(toRemove)) {

                        ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("u")), "User")).removeGroup(g, ((Entity) getTemplateParameters().get("u")));
                    }

                    // Commits all adds and removes at once before the refresh, so the re-render's
                    // beforeRenderHandler reads the new membership.
                    DnqUtils.getCurrentTransientSession().intermediateCommit();
                    // Queues a redraw of this panel on the client, targeting the element id
                    // registered in renderTemplate.
                    Widget.addCommandResponseSafe(EditUserGroups_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserGroups_HtmlTemplateComponent.this));

                }


            }
                    ;
        } catch (Throwable ex) {
            // When this method owns the session, the executor handles the error and a
            // DoNothingException is thrown instead of the original exception.
            if (useExecutor) {
                transactionExecutor.handleException(ex);
                throw new DoNothingException();
            }
            // In a joined session the error propagates to the caller: runtime exceptions
            // unchanged, checked ones wrapped in a RuntimeException.
            throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
        } finally {
            // epilog runs only for a session this method opened, and it runs after both a normal
            // return and an exception.
            if (useExecutor) {
                transactionExecutor.epilog(transactionSession);
            }
        }
    }


    /**
     * Each call changes state, so calling it outside the row loop would shift the striping of
     * every later row.
     */
    public boolean isOdd() {
        final ITransactionExecutor transactionExecutor = executor;
        TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
        boolean useExecutor;
        if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
            useExecutor = false;
        } else {
            transactionSession = transactionExecutor.prolog();
            useExecutor = true;
        }
        try {
            if (useExecutor) {
                transactionExecutor.start();
            }
            // Flips before returning; starting from true, the calls return false, true, false, and
            // so on.
            odd = !odd;
            return odd;
        } catch (Throwable ex) {
            if (useExecutor) {
                transactionExecutor.handleException(ex);
                throw new DoNothingException();
            }
            throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
        } finally {
            if (useExecutor) {
                transactionExecutor.epilog(transactionSession);
            }
        }
    }

    /**
     * The result is a sorted query over the userGroups field, so it reflects whatever
     * beforeRenderHandler last loaded.
     */
    public Iterable<Entity> getUserGroups(final Entity user) {
        final ITransactionExecutor transactionExecutor = executor;
        TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
        boolean useExecutor;
        if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
            useExecutor = false;
        } else {
            transactionSession = transactionExecutor.prolog();
            useExecutor = true;
        }
        try {
            if (useExecutor) {
                transactionExecutor.start();
            }
            // Sorts the typed "UserGroup" iterable by its name property, which gives the table its
            // row order; the query runs inside the executor's session.
            return QueryOperations.query(userGroups, "UserGroup", new SortByProperty(null, "name", true));
        } catch (Throwable ex) {
            if (useExecutor) {
                transactionExecutor.handleException(ex);
                throw new DoNothingException();
            }
            throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
        } finally {
            if (useExecutor) {
                transactionExecutor.epilog(transactionSession);
            }
        }
    }
}
