/*
 * Builds the HTML notification for a newly created issue: a styled title paragraph naming the
 * issue type and its project, then the issue body, a reason footer and a general footer, each
 * produced by a child template component. Input comes from the fields user, issue, reason and
 * from, filled through the chaining append$ methods or the static get$/set$ helpers.
 * renderTemplate writes markup and builds the four children in order, while doBuildComponentTree
 * builds the same four children with the same parameters without writing anything. Both use the
 * builder context's current component and reuse an earlier child of the same name, giving it fresh
 * parameters instead of creating a new one.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewIssue_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Passed to the Issue child as "subject" and used to read the login handed to the reason
     * footer.
     */
    private Entity user;
    /**
     * Decides the title's emphasis and type text and is passed as "issue" to the Project and Issue
     * children.
     */
    private Entity issue;
    /**
     * Passed unchanged to the reason footer as "reason".
     */
    private String reason;
    private Entity from;

    public NewIssue_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public NewIssue_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public NewIssue_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public NewIssue_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Root constructor: no controller or parent, template name "NewIssue".
     */
    public NewIssue_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
        super(null, null, "NewIssue", templateParameters);
    }

    public NewIssue_HtmlTemplateComponent() {
        super(null, null, "NewIssue");
    }

    /**
     * Fluent setters return this, so a message can be configured in one expression before it is
     * built.
     */
    public NewIssue_HtmlTemplateComponent append$User(final Entity user) {
        this.user = user;
        return this;
    }

    public NewIssue_HtmlTemplateComponent append$Issue(final Entity issue) {
        this.issue = issue;
        return this;
    }

    public NewIssue_HtmlTemplateComponent append$Reason(final String reason) {
        this.reason = reason;
        return this;
    }

    public NewIssue_HtmlTemplateComponent append$From(final Entity from) {
        this.from = from;
        return this;
    }

    /**
     * The title paragraph opens with the style from Const.TITLE_P_STYLE and raises the indent;
     * everything up to and including the Project child is written inside it before the indent is
     * lowered and </p> closes it.
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
            builderContext.append("<p");
            builderContext.append(" style=\"");
            builderContext.append(Const.TITLE_P_STYLE);
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
                builderContext.appendIndent();
                {
                    builderContext.append("New ");
                }
                builderContext.appendNewLine();
                // Critical-or-higher priority wraps the type in a red <em>, any other priority in
                // a plain <em>; both branches escape the text from IssueTypeService.getType.
                if(IssuePriorityService.isCriticalOrHigher(issue)) {
                    builderContext.appendIndent();
                    {
                        builderContext.append("<em");
                        builderContext.append(" style=\"color: #cc0000\"");
                        builderContext.append(">");
                        builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(issue)));
                        builderContext.append("</em>");
                    }
                    builderContext.appendNewLine();
                } else {
                    builderContext.appendIndent();
                    {
                        builderContext.append("<em");
                        builderContext.append(">");
                        builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(issue)));
                        builderContext.append("</em>");
                    }
                    builderContext.appendNewLine();
                }
                builderContext.appendIndent();
                {
                    builderContext.append(" in ");
                }
                builderContext.appendNewLine();
                {
                    // Child-component pattern, repeated for every child: with a current component,
                    // the earlier child of the same name is reused and given fresh parameters, or
                    // a new one is created with the current component as parent; with none, a
                    // standalone child is created and given the parameters. The ref name is then
                    // set, the child is registered under the current component when one exists,
                    // and buildTemplateComponent writes it into the same context.
                    Map<String,Object> childTemplateParameters = new StringHashMap();
                    childTemplateParameters.put("issue", issue);
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if(currentTemplateComponent != null) {
                        String childTemplateName = "Project";
                        // getOldChildTemplateComponent is asked for a child named "Project"; a hit
                        // keeps the existing child object and only replaces its parameter map.
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if(childTemplateComponent == null)
                            childTemplateComponent = new Project_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                        else
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    } else {
                        // Without a current component the child is made with the no-argument
                        // constructor and its parameters set afterwards; nothing registers it.
                        childTemplateComponent = new Project_HtmlTemplateComponent();
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                    childTemplateComponent.setRefName("Project");
                    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                    // Registration is skipped when the context has no current component.
                    if(currentTemplateComponent1 != null)
                        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    // Built before the indent drops, so the project output lands inside the title
                    // <p>, right after " in ".
                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            {
                builderContext.append("</p>");
            }
        }
        builderContext.appendNewLine();
        {
            // The Issue child gets the issue and, as "subject", the user field.
            Map<String,Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("issue", issue);
            childTemplateParameters.put("subject", user);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                String childTemplateName = "Issue";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent == null)
                    childTemplateComponent = new Issue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                else
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                // Same pattern as the Project child, keyed by the name "Issue".
                childTemplateComponent = new Issue_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("Issue");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if(currentTemplateComponent1 != null)
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        {
            Map<String,Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("reason", reason);
            // The login is read from user with "<no user>" given as the fallback argument to the
            // property lookup; the reason is passed as is.
            childTemplateParameters.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                // Keyed by "reason_footer"; an earlier child under that name is reused with the
                // new reason and login.
                String childTemplateName = "reason_footer";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent == null)
                    childTemplateComponent = new reason_footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                else
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new reason_footer_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("reason_footer");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if(currentTemplateComponent1 != null)
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        {
            // The footer child gets an empty parameter map.
            Map<String,Object> childTemplateParameters = new StringHashMap();
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                String childTemplateName = "footer";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent == null)
                    childTemplateComponent = new footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                else
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                // The standalone case mirrors the others: no-argument constructor, then the empty
                // map.
                childTemplateComponent = new footer_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("footer");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if(currentTemplateComponent1 != null)
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
    }

    /**
     * Builds the component tree only: the same four children, in the same order and with the same
     * parameter maps as renderTemplate, but through buildComponentTree, with no output and no ref
     * names. A child added, removed or given different parameters in renderTemplate has to be
     * changed here too, or the two methods would build different children.
     */
    protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        {
            Map<String,Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("issue", issue);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                String childTemplateName = "Project";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                // Same reuse rule as in renderTemplate, but here registration under the current
                // component happens inside this branch.
                if(childTemplateComponent != null)
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                else
                    childTemplateComponent = new Project_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                // Without a current component the child is created directly from its parameter map
                // through the map constructor.
                childTemplateComponent = new Project_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
            Map<String,Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("issue", issue);
            childTemplateParameters.put("subject", user);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                String childTemplateName = "Issue";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent != null)
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                else
                    childTemplateComponent = new Issue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new Issue_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
            Map<String,Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("reason", reason);
            // The same fallback login as in renderTemplate, so the reason footer gets identical
            // parameters in both passes.
            childTemplateParameters.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                String childTemplateName = "reason_footer";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent != null)
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                else
                    childTemplateComponent = new reason_footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new reason_footer_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
            Map<String,Object> childTemplateParameters = new StringHashMap();
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if(currentTemplateComponent != null) {
                String childTemplateName = "footer";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if(childTemplateComponent != null)
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                else
                    childTemplateComponent = new footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                // Registration under the current component happens only in this branch, after the
                // child has been chosen.
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new footer_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
    }

    /**
     * The static accessors accept a null instance: get$ returns null and set$ stores nothing and
     * returns null; otherwise set$ stores the value and returns it, e.g. set$Reason(c, "watcher")
     * returns "watcher".
     */
    public static Entity get$User(NewIssue_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.user;
        }
        return null;
    }

    public static Entity set$User(NewIssue_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.user = value;
            return value;
        }
        return null;
    }

    public static Entity get$Issue(NewIssue_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.issue;
        }
        return null;
    }

    public static Entity set$Issue(NewIssue_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.issue = value;
            return value;
        }
        return null;
    }

    public static String get$Reason(NewIssue_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.reason;
        }
        return null;
    }

    public static String set$Reason(NewIssue_HtmlTemplateComponent instance, String value) {
        if (instance != null) {
            instance.reason = value;
            return value;
        }
        return null;
    }

    /**
     * get$From and set$From follow the same null rule for the from field.
     */
    public static Entity get$From(NewIssue_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.from;
        }
        return null;
    }

    public static Entity set$From(NewIssue_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.from = value;
            return value;
        }
        return null;
    }

}
