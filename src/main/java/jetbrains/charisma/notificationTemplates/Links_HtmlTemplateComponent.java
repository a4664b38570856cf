/*
 * Renders HTML list items for a set of linked issues: one grey label item, then one inline item
 * per issue holding a link to that issue. All input comes from the template parameters of the
 * component the builder context is currently building: "text" for the label, "to" for the issues
 * and "dest" for the entity passed to the issue URL lookup. The six constructors differ only in
 * which of controller, parent, name and parameters reach TemplateComponent. Indentation is raised
 * and lowered in matched pairs, so each issue item leaves the writer at the level where it
 * started.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Links_HtmlTemplateComponent extends TemplateComponent {

    public Links_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public Links_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public Links_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public Links_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Root constructor with no controller or parent and the template name "Links"; renderTemplate
     * reads "text", "to" and "dest" from this map.
     */
    public Links_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
        super(null, null, "Links", templateParameters);
    }

    public Links_HtmlTemplateComponent() {
        super(null, null, "Links");
    }

    /**
     * Parameters are read through builderContext.getCurrentTemplateComponent(), not through this
     * object.
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
            builderContext.append("<li");
            builderContext.append(" style=\"");
            builderContext.append("display: inline-block; font-size: 90%; list-style: none; padding:0!important;margin:0!important;color:#777777;");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text"));
            builderContext.append("</li>");
        }
        builderContext.appendNewLine();
        // "to" is cast to an Iterable of entities without a check; a null value makes the for loop
        // throw NullPointerException, and an empty one leaves only the label item.
        for(Entity issue : (Iterable<Entity>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("to")) {
            builderContext.appendIndent();
            {
                builderContext.append("<li");
                builderContext.append(" style=\"");
                builderContext.append("display: inline-block; font-size: 90%; list-style: none; padding:0!important;margin:0!important;margin-right:5px!important");
                builderContext.append("\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                // This raise is matched by the decrease just before the closing </li>, so the next
                // issue starts at the loop's indent level.
                builderContext.increaseIndent();
                {
                    builderContext.appendIndent();
                    {
                        builderContext.append("<a");
                        builderContext.append(" style=\"color: #084b96;text-decoration: none;");
                        // For resolved issues a grey colour and line-through are appended after
                        // the default colour and decoration in the same style attribute; later
                        // declarations in a style attribute override earlier ones, so "color:
                        // #084b96;...color: #676E75;" shows grey.
                        if(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
                            builderContext.append("color: #676E75;");
                            builderContext.append("text-decoration: line-through");
                        }
                        builderContext.append("\"");
                        builderContext.append(" href=\"");
                        // The href is IssueImpl.getUrl for the "dest" entity and this issue,
                        // HTML-escaped before it goes inside the quoted attribute.
                        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dest"), issue)));
                        builderContext.append("\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                            builderContext.appendIndent();
                            {
                                // The link text is the issue's id from getId, escaped in the same
                                // way.
                                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
                            }
                        }
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        {
                            builderContext.append("");
                        }
                        builderContext.appendNewLine();
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        {
                            builderContext.append("</a>");
                        }
                    }
                    builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    {
                        builderContext.append("</li>");
                    }
                }
                builderContext.appendNewLine();
            }
        }
    }
}
