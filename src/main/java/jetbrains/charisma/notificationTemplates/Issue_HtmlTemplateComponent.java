/*
 * Renders one issue as an HTML block into a TBuilderContext and keeps the matching tree of child
 * template components in step with that output. renderTemplate writes the markup in document
 * order: it inlines the description, the visibility line, the custom-field table and the comment
 * count, and hands the reporter, star, id and summary, tags, links, attachments and each field
 * value to child components. Each child is reused from the previous build by its ref name or
 * created anew, registered on the current component and then built in place. doBuildComponentTree
 * walks the same children, with the same parameters and in the same order, without writing markup.
 * Both methods read the "issue" and "subject" entities from the current component's template
 * parameters, so a child added to one method needs a matching block in the other.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component registered under the template name "Issue"; the constructors differ only in
 * which of controller, parent, ref name and parameters they pass to the base class, filling the
 * rest with null or the default name.
 */
public class Issue_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Used when the component is nested inside a parent template; no action controller is
     * attached, and the caller supplies the ref name and parameters.
     */
    public Issue_HtmlTemplateComponent(TemplateComponent parentComponent, String refName, Map<String, Object> params) {
        super(null, parentComponent, refName, params);
    }

    /**
     * Same as the nested form above, but without parameters; they have to be set later through
     * setTemplateParameters before rendering reads "issue".
     */
    public Issue_HtmlTemplateComponent(TemplateComponent parentComponent, String refName) {
        super(null, parentComponent, refName);
    }

    /**
     * Top-level form that attaches an action controller and has no parent component.
     */
    public Issue_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
        super(controller, null, refName, params);
    }

    /**
     * Fully specified form; every other constructor is a shortcut that passes null or defaults for
     * some of these four arguments.
     */
    public Issue_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentComponent, String refName, Map<String, Object> params) {
        super(controller, parentComponent, refName, params);
    }

    /**
     * Stand-alone form with the ref name fixed to "Issue". doBuildComponentTree in a parent uses
     * this kind of constructor when there is no current component to attach to.
     */
    public Issue_HtmlTemplateComponent(Map<String, Object> params) {
        super(null, null, "Issue", params);
    }

    /**
     * Parameterless stand-alone form; renderTemplate in a parent uses this kind of constructor and
     * then calls setTemplateParameters, because no parameters can be given here.
     */
    public Issue_HtmlTemplateComponent() {
        super(null, null, "Issue");
    }

    /**
     * Writes the issue block in a fixed order: outer grey box with reporter, star, id and summary
     * and description, then the optional visibility line, tags, links, attachments, a rule, the
     * custom-field table and an optional comment count. The context's current component must be
     * set and must carry an "issue" entity, because its parameters are dereferenced directly
     * throughout; "subject" is read for the tags, links and attachments sections.
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext __context__) {
        {
            // Opens the outer grey box. The increaseIndent after it pairs with the decreaseIndent
            // before its closing tag further down, so the nested markup is indented one level
            // deeper.
            __context__.appendIndent();
            __context__.append("<div");
            __context__.append(" style=\"background-color: #efefef;padding: 5px;font-family: arial, Helvetica, sans-serif\"");
            __context__.append(">");
            __context__.appendNewLine();
            __context__.increaseIndent();
            {
                {
                    // Child pattern used for every delegated section: build a fresh parameter map,
                    // reuse the child left from the previous build under this ref name if there is
                    // one, otherwise construct it, then register it on the parent and render it at
                    // the current output position.
                    TemplateComponent childTemplateComponent = null;
                    if (true) {
                        // A new map per child, so a child never sees parameters meant for a
                        // sibling; the reporter section only receives the "issue" entity.
                        Map<String, Object> __params__ = new StringHashMap();
                        __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        if (__currentTemplateComponent__ != null) {
                            String refName = "IssueReporter";
                            // Looking the child up by ref name lets a re-render keep the same
                            // component object and only swap its parameters, instead of building a
                            // new one each time.
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new IssueReporter_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            } else {
                                childTemplateComponent.setTemplateParameters(__params__);
                            }
                        } else {
                            // Without a current component there is no parent to attach to, so the
                            // parameterless constructor is used and the parameters are set right
                            // after.
                            childTemplateComponent = new IssueReporter_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(__params__);
                        }
                        // The ref name is set again on every path, including the reused and
                        // stand-alone ones, so the next build can find this child under
                        // "IssueReporter".
                        childTemplateComponent.setRefName("IssueReporter");
                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                        if (parentTemplateComponent != null) {
                            // The child is registered under its template name rather than its ref
                            // name.
                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        // Rendering happens here, into the same context, so the position of this
                        // block decides where the reporter markup appears in the output.
                        buildTemplateComponent(childTemplateComponent, __context__);
                    }
                }
            }
            {
                {
                    // Star section, built with the same reuse-or-create steps and again receiving
                    // only "issue".
                    TemplateComponent childTemplateComponent = null;
                    if (true) {
                        Map<String, Object> __params__ = new StringHashMap();
                        __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        if (__currentTemplateComponent__ != null) {
                            String refName = "IssueStar";
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new IssueStar_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            } else {
                                childTemplateComponent.setTemplateParameters(__params__);
                            }
                        } else {
                            childTemplateComponent = new IssueStar_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(__params__);
                        }
                        childTemplateComponent.setRefName("IssueStar");
                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                        if (parentTemplateComponent != null) {
                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        buildTemplateComponent(childTemplateComponent, __context__);
                    }
                }
            }
            {
                {
                    // Id and summary section, the last child inside the grey box before the
                    // description.
                    TemplateComponent childTemplateComponent = null;
                    if (true) {
                        Map<String, Object> __params__ = new StringHashMap();
                        __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        if (__currentTemplateComponent__ != null) {
                            String refName = "IssueIdSummary";
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            } else {
                                childTemplateComponent.setTemplateParameters(__params__);
                            }
                        } else {
                            childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(__params__);
                        }
                        childTemplateComponent.setRefName("IssueIdSummary");
                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                        if (parentTemplateComponent != null) {
                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        buildTemplateComponent(childTemplateComponent, __context__);
                    }
                }
            }
            // Inner div that holds the description, spaced from the header rows above by the top
            // margin.
            __context__.appendIndent();
            __context__.append("<div");
            {
                {
                    String value = null;
                    value = "margin-top: .7em";
                    // The style value is a literal assigned just above, so this check passes and
                    // the style attribute is written.
                    if (value != null) {
                        __context__.append(" style=\"");
                        __context__.append(value);
                        __context__.append("\"");
                    }
                }
            }
            __context__.append(">");
            __context__.appendNewLine();
            __context__.increaseIndent();
            // Chooses how to print the description: the issue's persistent class decides through
            // isWikiDescription whether the text goes through the wiki processor or is shown as
            // escaped plain text.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isWikiDescription((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
                {
                    __context__.appendIndent();
                    // Wiki branch: the description blob is read as a string and handed to a wiki
                    // processor configured with noJS true, global issue links and this issue as
                    // the link context. The processor's result is appended as returned, not passed
                    // through HtmlStringUtil.html, so it is inserted as markup.
                    __context__.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setCharismaWikiProcessor_noJS(true).setIssueLinkuseGlobalLinks(true).setIssueLinkissue(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(__context__));
                    __context__.appendNewLine();
                }
            } else {
                {
                    {
                        String value = null;
                        // Plain branch: the same description blob is read and escaped with
                        // HtmlStringUtil.html, so characters such as < and & show as text instead
                        // of forming tags.
                        value = PrimitiveAssociationSemantics.getBlobAsString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description");
                        __context__.appendIndent();
                        __context__.append(HtmlStringUtil.html(value));
                        __context__.appendNewLine();
                    }
                }
            }
            // Two closes in a row: first the description div, then the outer grey box; each
            // decreaseIndent undoes one of the two earlier increaseIndent calls.
            __context__.decreaseIndent();
            __context__.appendIndent();
            __context__.append("</div>");
            __context__.appendNewLine();
            __context__.decreaseIndent();
            __context__.appendIndent();
            __context__.append("</div>");
            __context__.appendNewLine();
            // The visibility line is written only when the issue's "permittedGroup" link is not
            // null; with no group set, nothing is emitted for this part.
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), null))) {
                {
                    __context__.appendIndent();
                    __context__.append("<div");
                    {
                        {
                            String value = null;
                            value = "margin-top: .5em";
                            if (value != null) {
                                __context__.append(" style=\"");
                                __context__.append(value);
                                __context__.append("\"");
                            }
                        }
                    }
                    __context__.append(">");
                    __context__.appendNewLine();
                    __context__.increaseIndent();
                    {
                        {
                            // Grey label span; its text is fixed, and the group name follows it as
                            // a separate line outside the span.
                            __context__.appendIndent();
                            __context__.append("<span");
                            {
                                {
                                    String value = null;
                                    value = "color:#777777;";
                                    if (value != null) {
                                        __context__.append(" style=\"");
                                        __context__.append(value);
                                        __context__.append("\"");
                                    }
                                }
                            }
                            __context__.append(">");
                            __context__.appendNewLine();
                            __context__.increaseIndent();
                            {
                                {
                                    __context__.appendIndent();
                                    __context__.append("Issue is visible to: ");
                                    __context__.appendNewLine();
                                }
                            }
                            __context__.decreaseIndent();
                            __context__.appendIndent();
                            __context__.append("</span>");
                            __context__.appendNewLine();
                        }
                    }
                    {
                        {
                            String value = null;
                            // Reads the name of the permitted group, with "All Users" given as the
                            // default argument for the name lookup; the result is escaped before
                            // being written.
                            value = ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), "name", String.class, "All Users"));
                            __context__.appendIndent();
                            __context__.append(HtmlStringUtil.html(value));
                            __context__.appendNewLine();
                        }
                    }
                    __context__.decreaseIndent();
                    __context__.appendIndent();
                    __context__.append("</div>");
                    __context__.appendNewLine();
                }
            }
            {
                {
                    // Tags section, rendered below the grey box and the visibility line.
                    TemplateComponent childTemplateComponent = null;
                    if (true) {
                        Map<String, Object> __params__ = new StringHashMap();
                        // The tags child does not get the issue itself, only "explicitTags", which
                        // the issue's persistent class computes from the subject and the issue, in
                        // that argument order.
                        __params__.put("explicitTags", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getExplicitTags((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("subject"), (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        if (__currentTemplateComponent__ != null) {
                            String refName = "TagsPanel";
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new TagsPanel_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            } else {
                                childTemplateComponent.setTemplateParameters(__params__);
                            }
                        } else {
                            childTemplateComponent = new TagsPanel_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(__params__);
                        }
                        childTemplateComponent.setRefName("TagsPanel");
                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                        if (parentTemplateComponent != null) {
                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        buildTemplateComponent(childTemplateComponent, __context__);
                    }
                }
            }
            {
                {
                    // Links section; unlike the others it takes two parameters.
                    TemplateComponent childTemplateComponent = null;
                    if (true) {
                        Map<String, Object> __params__ = new StringHashMap();
                        __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                        // The subject entity is passed to the link child under the key "dest", not
                        // "subject".
                        __params__.put("dest", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        if (__currentTemplateComponent__ != null) {
                            String refName = "LinkPanel";
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new LinkPanel_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            } else {
                                childTemplateComponent.setTemplateParameters(__params__);
                            }
                        } else {
                            childTemplateComponent = new LinkPanel_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(__params__);
                        }
                        childTemplateComponent.setRefName("LinkPanel");
                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                        if (parentTemplateComponent != null) {
                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        buildTemplateComponent(childTemplateComponent, __context__);
                    }
                }
            }
            {
                {
                    // Attachments section, the last delegated child before the field table.
                    TemplateComponent childTemplateComponent = null;
                    if (true) {
                        Map<String, Object> __params__ = new StringHashMap();
                        // The attachments child receives both "issue" and "subject" under their
                        // own names.
                        __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                        __params__.put("subject", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        if (__currentTemplateComponent__ != null) {
                            String refName = "AttachmentsPanel";
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new AttachmentsPanel_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            } else {
                                childTemplateComponent.setTemplateParameters(__params__);
                            }
                        } else {
                            childTemplateComponent = new AttachmentsPanel_HtmlTemplateComponent();
                            childTemplateComponent.setTemplateParameters(__params__);
                        }
                        childTemplateComponent.setRefName("AttachmentsPanel");
                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                        if (parentTemplateComponent != null) {
                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        buildTemplateComponent(childTemplateComponent, __context__);
                    }
                }
            }
            // Horizontal rule separating the issue panels from the custom-field table; the top
            // margin sets it apart from the attachments above.
            __context__.appendIndent();
            __context__.append("<hr");
            {
                {
                    String value = null;
                    value = "height: 1px;max-height:1px;border:0;background-color:#999999;margin-top:1em";
                    if (value != null) {
                        __context__.append(" style=\"");
                        __context__.append(value);
                        __context__.append("\"");
                    }
                }
            }
            __context__.append("/>");
            __context__.appendNewLine();
            __context__.appendIndent();
            // The table has no attributes; all layout comes from the inline styles on its cells.
            __context__.append("<table");
            __context__.append(">");
            __context__.appendNewLine();
            __context__.increaseIndent();
            // One table row per custom field that the issue's persistent class reports as
            // accessible. For three accessible fields the loop emits three rows; with none, the
            // table holds only the blank line written after the loop.
            for (Entity field : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
                {
                    __context__.appendIndent();
                    __context__.append("<tr");
                    __context__.append(">");
                    __context__.appendNewLine();
                    __context__.increaseIndent();
                    {
                        {
                            // Label cell, aligned right and to the top so that each name lines up
                            // with the first line of a taller value cell.
                            __context__.appendIndent();
                            __context__.append("<td");
                            {
                                {
                                    String value = null;
                                    value = "vertical-align:top; padding: 5px;margin-right:10px;text-align:right;";
                                    if (value != null) {
                                        __context__.append(" style=\"");
                                        __context__.append(value);
                                        __context__.append("\"");
                                    }
                                }
                            }
                            __context__.append(">");
                            __context__.appendNewLine();
                            __context__.increaseIndent();
                            {
                                {
                                    __context__.appendIndent();
                                    {
                                        {
                                            String value = null;
                                            // The label is the name of the field's "prototype"
                                            // entity, with null as the default argument, escaped
                                            // and followed by a colon; for a prototype named
                                            // Priority the cell reads "Priority:".
                                            value = ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null));
                                            __context__.append(HtmlStringUtil.html(value));
                                        }
                                    }
                                    __context__.append(":");
                                    __context__.appendNewLine();
                                }
                            }
                            __context__.decreaseIndent();
                            __context__.appendIndent();
                            __context__.append("</td>");
                            __context__.appendNewLine();
                            __context__.appendIndent();
                            // Value cell, top-aligned like the label cell; its content comes from
                            // the Property child below.
                            __context__.append("<td");
                            {
                                {
                                    String value = null;
                                    value = "vertical-align:top; padding: 5px;";
                                    if (value != null) {
                                        __context__.append(" style=\"");
                                        __context__.append(value);
                                        __context__.append("\"");
                                    }
                                }
                            }
                            __context__.append(">");
                            __context__.appendNewLine();
                            __context__.increaseIndent();
                            {
                                {
                                    // Each row's value is rendered by a Property child, and every
                                    // iteration uses the same ref name "Property" for the lookup
                                    // and registration.
                                    TemplateComponent childTemplateComponent = null;
                                    if (true) {
                                        Map<String, Object> __params__ = new StringHashMap();
                                        // The displayed text is the field's value presentation for
                                        // this issue; the field entity is viewed through its
                                        // ProjectCustomField persistent class.
                                        __params__.put("text", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field));
                                        // getColor is called separately for the two colour
                                        // parameters: the result of bg() is passed as
                                        // "backgroundColor" and the result of fg() as
                                        // "foregroundColor".
                                        __params__.put("backgroundColor", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getColor(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field).bg());
                                        __params__.put("foregroundColor", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getColor(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field).fg());
                                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                                        if (__currentTemplateComponent__ != null) {
                                            String refName = "Property";
                                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                                            if (childTemplateComponent == null) {
                                                childTemplateComponent = new Property_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                                            } else {
                                                childTemplateComponent.setTemplateParameters(__params__);
                                            }
                                        } else {
                                            childTemplateComponent = new Property_HtmlTemplateComponent();
                                            childTemplateComponent.setTemplateParameters(__params__);
                                        }
                                        childTemplateComponent.setRefName("Property");
                                        final TemplateComponent parentTemplateComponent = __context__.getCurrentTemplateComponent();
                                        if (parentTemplateComponent != null) {
                                            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                                        }
                                        buildTemplateComponent(childTemplateComponent, __context__);
                                    }
                                }
                            }
                            // An empty string between indent and newline writes a blank, indented
                            // line after the Property output inside the value cell.
                            __context__.appendIndent();
                            __context__.append("");
                            __context__.appendNewLine();
                            // Closes the value cell and then the row; the two decreaseIndent calls
                            // match the increases made when the row and the cell were opened.
                            __context__.decreaseIndent();
                            __context__.appendIndent();
                            __context__.append("</td>");
                            __context__.appendNewLine();
                            __context__.decreaseIndent();
                            __context__.appendIndent();
                            __context__.append("</tr>");
                            __context__.appendNewLine();
                        }
                    }
                }
            }
            {
                {
                    // Another empty line, written once after the last row, or alone when there are
                    // no fields.
                    __context__.appendIndent();
                    __context__.append("");
                    __context__.appendNewLine();
                }
            }
            // Undoes the indent added when the table was opened, so the comment footer starts at
            // the outer level.
            __context__.decreaseIndent();
            __context__.appendIndent();
            __context__.append("</table>");
            __context__.appendNewLine();
            // The comment footer appears only when the issue's "comments" collection, typed as
            // IssueComment, is not empty.
            if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "comments"))))) {
                {
                    __context__.appendIndent();
                    __context__.append("<div");
                    __context__.append(">");
                    __context__.appendNewLine();
                    __context__.increaseIndent();
                    {
                        {
                            __context__.appendIndent();
                            // Rule above the comment count; it has the same look as the earlier
                            // separator but no top margin.
                            __context__.append("<hr");
                            {
                                {
                                    String value = null;
                                    value = "height: 1px;max-height:1px;border:0;background-color:#999999;";
                                    if (value != null) {
                                        __context__.append(" style=\"");
                                        __context__.append(value);
                                        __context__.append("\"");
                                    }
                                }
                            }
                            __context__.append("/>");
                            __context__.appendNewLine();
                            {
                                {
                                    __context__.appendIndent();
                                    // The count is the size of the "comments" link, boxed as a
                                    // Long and escaped; for four comments the line reads "4
                                    // comments" with the suffix appended next.
                                    __context__.append(HtmlStringUtil.html(Long.valueOf(AssociationSemantics.getToManySize(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "comments"))));
                                }
                            }
                            __context__.append(" comments");
                            __context__.appendNewLine();
                        }
                    }
                    __context__.decreaseIndent();
                    __context__.appendIndent();
                    __context__.append("</div>");
                    __context__.appendNewLine();
                }
            }
        }
    }

    /**
     * Rebuilds the child component tree without producing output: the same six sections and one
     * Property child per accessible field, each with the parameters renderTemplate gives it.
     * Keeping the children, ref names and parameter maps identical to renderTemplate lets a later
     * render find each child again by ref name.
     */
    protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext __context__) {
        {
            {
                {
                    // Same reporter parameters as in renderTemplate; a mismatch would leave the
                    // tree child with different data from the rendered one.
                    Map<String, Object> __params__ = new StringHashMap();
                    __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (__currentTemplateComponent__ != null) {
                        String refName = "IssueReporter";
                        // Reuses the child from the previous build when one exists and only
                        // replaces its parameters, so its own state carries over.
                        childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(__params__);
                        } else {
                            childTemplateComponent = new IssueReporter_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                        }
                        // Registered on the current component under its template name, matching
                        // the key renderTemplate uses.
                        __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        // With no current component, the child is created with its parameters
                        // directly and is not attached to any parent.
                        childTemplateComponent = new IssueReporter_HtmlTemplateComponent(__params__);
                    }
                    // Recurses so the child builds its own subtree before the next sibling is
                    // handled, preserving document order.
                    buildComponentTree(childTemplateComponent, __context__);
                }
            }
        }
        {
            {
                {
                    // Star child, mirroring the second delegated block in renderTemplate.
                    Map<String, Object> __params__ = new StringHashMap();
                    __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (__currentTemplateComponent__ != null) {
                        String refName = "IssueStar";
                        childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(__params__);
                        } else {
                            childTemplateComponent = new IssueStar_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                        }
                        __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new IssueStar_HtmlTemplateComponent(__params__);
                    }
                    buildComponentTree(childTemplateComponent, __context__);
                }
            }
        }
        {
            {
                {
                    // Id and summary child, mirroring the third delegated block in renderTemplate.
                    Map<String, Object> __params__ = new StringHashMap();
                    __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (__currentTemplateComponent__ != null) {
                        String refName = "IssueIdSummary";
                        childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(__params__);
                        } else {
                            childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                        }
                        __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent(__params__);
                    }
                    buildComponentTree(childTemplateComponent, __context__);
                }
            }
        }
        {
            {
                {
                    // Tags child; "explicitTags" is computed again here from subject and issue
                    // rather than taken from the render pass.
                    Map<String, Object> __params__ = new StringHashMap();
                    __params__.put("explicitTags", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getExplicitTags((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("subject"), (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                    final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (__currentTemplateComponent__ != null) {
                        String refName = "TagsPanel";
                        childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(__params__);
                        } else {
                            childTemplateComponent = new TagsPanel_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                        }
                        __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(__params__);
                    }
                    buildComponentTree(childTemplateComponent, __context__);
                }
            }
        }
        {
            {
                {
                    // Link child; the subject goes under "dest" here too, so both methods hand the
                    // child the same keys.
                    Map<String, Object> __params__ = new StringHashMap();
                    __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    __params__.put("dest", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
                    final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (__currentTemplateComponent__ != null) {
                        String refName = "LinkPanel";
                        childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(__params__);
                        } else {
                            childTemplateComponent = new LinkPanel_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                        }
                        __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(__params__);
                    }
                    buildComponentTree(childTemplateComponent, __context__);
                }
            }
        }
        {
            {
                {
                    // Attachments child with both "issue" and "subject", as in renderTemplate.
                    Map<String, Object> __params__ = new StringHashMap();
                    __params__.put("issue", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    __params__.put("subject", (Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
                    final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (__currentTemplateComponent__ != null) {
                        String refName = "AttachmentsPanel";
                        childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(__params__);
                        } else {
                            childTemplateComponent = new AttachmentsPanel_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                        }
                        __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new AttachmentsPanel_HtmlTemplateComponent(__params__);
                    }
                    buildComponentTree(childTemplateComponent, __context__);
                }
            }
        }
        // Walks the same accessible custom fields as the render loop, so each row's Property child
        // also exists in the tree; the text and colour parameters are recomputed for each field.
        for (Entity field : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
            {
                {
                    {
                        Map<String, Object> __params__ = new StringHashMap();
                        __params__.put("text", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field));
                        // As in the render loop, getColor is called once for the "backgroundColor"
                        // value from bg() and again for the "foregroundColor" value from fg().
                        __params__.put("backgroundColor", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getColor(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field).bg());
                        __params__.put("foregroundColor", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getColor(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), field).fg());
                        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
                        TemplateComponent childTemplateComponent;
                        if (__currentTemplateComponent__ != null) {
                            String refName = "Property";
                            // Every field's child is looked up and registered under the one ref
                            // name "Property", exactly as the render loop does.
                            childTemplateComponent = __context__.getOldChildTemplateComponent(refName);
                            if (childTemplateComponent != null) {
                                childTemplateComponent.setTemplateParameters(__params__);
                            } else {
                                childTemplateComponent = new Property_HtmlTemplateComponent(__currentTemplateComponent__, refName, __params__);
                            }
                            __currentTemplateComponent__.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        } else {
                            childTemplateComponent = new Property_HtmlTemplateComponent(__params__);
                        }
                        buildComponentTree(childTemplateComponent, __context__);
                    }
                }
            }
        }
    }

}
