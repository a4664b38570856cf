/*
 * Renders an HTML notification fragment saying that a tag was added to or removed from an issue.
 * Callers fill the fields first, through the chained append$ setters or the static set$ accessors.
 * renderTemplate then writes a title paragraph that embeds the IssueIdSummary and IssueReporter
 * child templates, then a grey box naming the tag and the user who tagged it, then the
 * reason_footer and footer child templates. doBuildComponentTree registers the same four children
 * in the same order but writes no markup. Both methods read the same fields, so each field must be
 * set before either method runs.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "IssueTag" template; all of its state is the seven fields below, and
 * it passes parts of that state to four child templates.
 */
public class IssueTag_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Only this entity's login is read, and only to pass it to reason_footer, with "<no user>"
     * given as the fallback to the property lookup.
     */
    private jetbrains.exodus.database.Entity user;
    private jetbrains.exodus.database.Entity issue;
    /**
     * Passed unchanged to reason_footer under the key "reason"; this class never inspects it.
     */
    private String reason;
    /**
     * Passed with the flag true to IssueChangeUtil.checkCondition, which decides whether the "
     * removed" or " added" word appears in the grey box.
     */
    private boolean[] hasChanges;
    /**
     * Its visible name comes from the UserImpl persistent class and is shown after " by ".
     */
    private jetbrains.exodus.database.Entity tagger;
    /**
     * Only its "name" property is read, and it is printed in bold inside the grey box.
     */
    private jetbrains.exodus.database.Entity tag;
    /**
     * Chooses the wording in both blocks: "removed from " and " removed" when true, "added to "
     * and " added" when false.
     */
    private boolean untag;

    /**
     * Child constructor with no action controller, for use when this template is nested under
     * another component.
     */
    public IssueTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public IssueTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    /**
     * Top-level constructor with an action controller and no parent component.
     */
    public IssueTag_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public IssueTag_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Standalone form that fixes the template name to "IssueTag" and takes its parameters up
     * front.
     */
    public IssueTag_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "IssueTag", templateParameters);
    }

    /**
     * Bare standalone form; fields are then supplied through the append$ methods.
     */
    public IssueTag_HtmlTemplateComponent() {
        super(null, null, "IssueTag");
    }

    /**
     * Returns this so calls chain, e.g. new
     * IssueTag_HtmlTemplateComponent().append$Issue(i).append$Tag(t).append$Untag(true).
     */
    public IssueTag_HtmlTemplateComponent append$User(jetbrains.exodus.database.Entity user) {
        this.user = user;
        return this;
    }

    public IssueTag_HtmlTemplateComponent append$Issue(jetbrains.exodus.database.Entity issue) {
        this.issue = issue;
        return this;
    }

    public IssueTag_HtmlTemplateComponent append$Reason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Stores the array reference as given; later changes to the caller's array are seen at render
     * time.
     */
    public IssueTag_HtmlTemplateComponent append$HasChanges(boolean[] hasChanges) {
        this.hasChanges = hasChanges;
        return this;
    }

    public IssueTag_HtmlTemplateComponent append$Tagger(jetbrains.exodus.database.Entity tagger) {
        this.tagger = tagger;
        return this;
    }

    public IssueTag_HtmlTemplateComponent append$Tag(jetbrains.exodus.database.Entity tag) {
        this.tag = tag;
        return this;
    }

    public IssueTag_HtmlTemplateComponent append$Untag(boolean untag) {
        this.untag = untag;
        return this;
    }

    /**
     * Writes the markup in a fixed order: title paragraph, child IssueIdSummary, child
     * IssueReporter, the grey detail box, child reason_footer, child footer. Each child is written
     * into the same builderContext stream at the point where it is built, so moving a child block
     * moves its output.
     */
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<");
        builderContext.append("p");

        builderContext.append(" style=\"");
        // The title paragraph's inline style comes from the shared constant Const.TITLE_P_STYLE,
        // not from a literal.
        builderContext.append(Const.TITLE_P_STYLE);
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();

        // Indent is raised for the paragraph body and lowered again before the closing </p>; the
        // two calls must stay paired, or every later line is mis-indented.
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Tag ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<");
        builderContext.append("em");

        builderContext.append(">");
        // The verb phrase is passed through HtmlStringUtil.html like the other dynamic values,
        // even though both choices are fixed strings.
        builderContext.append(HtmlStringUtil.html((untag ? "removed from " : "added to ")));
        builderContext.append("</");
        builderContext.append("em");

        builderContext.append(">");
        builderContext.appendNewLine();
        // Each child block follows one pattern: build a parameter map, get or create the child
        // component, give it a reference name, register it under the current component, then
        // render it.
        Map<String, Object> template$0454$parms$ = new StringHashMap<Object>();
        template$0454$parms$.put("issue", issue);
        TemplateComponent current$0454$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0454$parms$;
        // With a current component in the context, a child left from an earlier build is looked up
        // by template name and reused with new parameters; without one, a fresh standalone child
        // is made.
        if (current$0454$parms$ != null) {
            String templateName$0454$ = "IssueIdSummary";
            c$0454$parms$ = builderContext.getOldChildTemplateComponent(templateName$0454$);
            if (c$0454$parms$ == null) {
                c$0454$parms$ = new IssueIdSummary_HtmlTemplateComponent(current$0454$parms$, templateName$0454$, template$0454$parms$);
            } else {
                c$0454$parms$.setTemplateParameters(template$0454$parms$);
            }
        } else {
            c$0454$parms$ = new IssueIdSummary_HtmlTemplateComponent();
            c$0454$parms$.setTemplateParameters(template$0454$parms$);
        }
        // The reference name matches the template name, so a later lookup by either name finds
        // this child.
        c$0454$parms$.setRefName("IssueIdSummary");
        TemplateComponent current$0454 = builderContext.getCurrentTemplateComponent();
        // Registration happens only when a current component exists, the same condition that
        // allows reuse on the next build.
        if (current$0454 != null) {
            current$0454.addChildTemplateComponent(c$0454$parms$.getTemplateName(), c$0454$parms$);
        }
        // Renders the child in place, so the issue id and summary appear inside the open <p> right
        // after the verb.
        buildTemplateComponent(c$0454$parms$, builderContext);
        Map<String, Object> template$0458$parms$ = new StringHashMap<Object>();
        template$0458$parms$.put("issue", issue);
        // The reporter child receives "inline" set to true in addition to the issue.
        template$0458$parms$.put("inline", true);
        TemplateComponent current$0458$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0458$parms$;
        if (current$0458$parms$ != null) {
            String templateName$0458$ = "IssueReporter";
            c$0458$parms$ = builderContext.getOldChildTemplateComponent(templateName$0458$);
            if (c$0458$parms$ == null) {
                c$0458$parms$ = new IssueReporter_HtmlTemplateComponent(current$0458$parms$, templateName$0458$, template$0458$parms$);
            } else {
                c$0458$parms$.setTemplateParameters(template$0458$parms$);
            }
        } else {
            c$0458$parms$ = new IssueReporter_HtmlTemplateComponent();
            c$0458$parms$.setTemplateParameters(template$0458$parms$);
        }
        c$0458$parms$.setRefName("IssueReporter");
        TemplateComponent current$0458 = builderContext.getCurrentTemplateComponent();
        if (current$0458 != null) {
            current$0458.addChildTemplateComponent(c$0458$parms$.getTemplateName(), c$0458$parms$);
        }
        buildTemplateComponent(c$0458$parms$, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</");
        builderContext.append("p");
        builderContext.append(">");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<");
        builderContext.append("div");

        // Fixed inline styles (black text on light grey with padding) rather than a shared
        // constant, unlike the title paragraph.
        builderContext.append(" style=\"color: #000000;background-color: #efefef;padding: 5px\"");
        builderContext.append(">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("Tag ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<");
        builderContext.append("b");

        builderContext.append(">");
        // The tag name is escaped before output; null is given as the lookup's default value.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
        builderContext.append("</");
        builderContext.append("b");

        builderContext.append(">");
        builderContext.appendNewLine();
        // Both branches make the same checkCondition(true, hasChanges) call and differ only in the
        // word written, so the check decides whether any verb appears at all.
        if (untag) {
            if (IssueChangeUtil.checkCondition(true, hasChanges)) {
                builderContext.appendIndent();
                builderContext.append(" removed");
                builderContext.appendNewLine();
            }
        } else {
            if (IssueChangeUtil.checkCondition(true, hasChanges)) {
                builderContext.appendIndent();
                builderContext.append(" added");
                builderContext.appendNewLine();
            }
        }
        // " by " and the tagger's name are written whatever the checkCondition result, so the box
        // can read "Tag <b>x</b> by <em>name</em>" with no verb.
        builderContext.appendIndent();
        builderContext.append(" by ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<");
        builderContext.append("em");

        builderContext.append(">");
        // The tagger's persistent class instance for "User" is cast to UserImpl to get the visible
        // name; if it is not a UserImpl, the cast throws ClassCastException.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(tagger, "User")).getVisibleName(tagger)));
        builderContext.append("</");
        builderContext.append("em");

        builderContext.append(">");
        builderContext.appendNewLine();
        // Closes the indent level opened at the start of the div body.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</");
        builderContext.append("div");
        builderContext.append(">");
        builderContext.appendNewLine();

        // reason_footer is given the raw reason plus the recipient's login, which falls back to
        // "<no user>" in the lookup.
        Map<String, Object> template$0461$parms$ = new StringHashMap<Object>();
        template$0461$parms$.put("reason", reason);
        template$0461$parms$.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
        TemplateComponent current$0461$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0461$parms$;
        if (current$0461$parms$ != null) {
            String templateName$0461$ = "reason_footer";
            c$0461$parms$ = builderContext.getOldChildTemplateComponent(templateName$0461$);
            if (c$0461$parms$ == null) {
                c$0461$parms$ = new reason_footer_HtmlTemplateComponent(current$0461$parms$, templateName$0461$, template$0461$parms$);
            } else {
                c$0461$parms$.setTemplateParameters(template$0461$parms$);
            }
        } else {
            c$0461$parms$ = new reason_footer_HtmlTemplateComponent();
            c$0461$parms$.setTemplateParameters(template$0461$parms$);
        }
        c$0461$parms$.setRefName("reason_footer");
        TemplateComponent current$0461 = builderContext.getCurrentTemplateComponent();
        if (current$0461 != null) {
            current$0461.addChildTemplateComponent(c$0461$parms$.getTemplateName(), c$0461$parms$);
        }
        buildTemplateComponent(c$0461$parms$, builderContext);
        // The footer child gets an empty parameter map, so reusing an old footer clears any
        // parameters it held before.
        Map<String, Object> template$0463$parms$ = new StringHashMap<Object>();
        TemplateComponent current$0463$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0463$parms$;
        if (current$0463$parms$ != null) {
            String templateName$0463$ = "footer";
            c$0463$parms$ = builderContext.getOldChildTemplateComponent(templateName$0463$);
            if (c$0463$parms$ == null) {
                c$0463$parms$ = new footer_HtmlTemplateComponent(current$0463$parms$, templateName$0463$, template$0463$parms$);
            } else {
                c$0463$parms$.setTemplateParameters(template$0463$parms$);
            }
        } else {
            c$0463$parms$ = new footer_HtmlTemplateComponent();
            c$0463$parms$.setTemplateParameters(template$0463$parms$);
        }
        c$0463$parms$.setRefName("footer");
        TemplateComponent current$0463 = builderContext.getCurrentTemplateComponent();
        if (current$0463 != null) {
            current$0463.addChildTemplateComponent(c$0463$parms$.getTemplateName(), c$0463$parms$);
        }
        buildTemplateComponent(c$0463$parms$, builderContext);
    }

    /**
     * Rebuilds the child component tree without writing markup, using the same four children,
     * parameters and order as renderTemplate. Any change to a child's parameters must be made in
     * both methods, or the tree and the rendered output will disagree.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        Map<String, Object> template$0454$parms$ = new StringHashMap<Object>();
        template$0454$parms$.put("issue", issue);
        TemplateComponent current$0454$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0454$parms$;
        if (current$0454$parms$ != null) {
            String templateName$0454$ = "IssueIdSummary";
            c$0454$parms$ = builderContext.getOldChildTemplateComponent(templateName$0454$);
            // Unlike renderTemplate, this method registers the child under the current component
            // inside the same branch that reuses or creates it.
            if (c$0454$parms$ != null) {
                c$0454$parms$.setTemplateParameters(template$0454$parms$);
            } else {
                c$0454$parms$ = new IssueIdSummary_HtmlTemplateComponent(current$0454$parms$, templateName$0454$, template$0454$parms$);
            }
            current$0454$parms$.addChildTemplateComponent(c$0454$parms$.getTemplateName(), c$0454$parms$);
        } else {
            // With no current component, the child is made with its parameters passed to the
            // constructor instead of set afterwards.
            c$0454$parms$ = new IssueIdSummary_HtmlTemplateComponent(template$0454$parms$);
        }
        // Recurses into the child, so its own children are built before the next sibling.
        TemplateComponent.buildComponentTree(c$0454$parms$, builderContext);
        Map<String, Object> template$0458$parms$ = new StringHashMap<Object>();
        template$0458$parms$.put("issue", issue);
        // Must match the renderTemplate map for IssueReporter, including inline set to true.
        template$0458$parms$.put("inline", true);
        TemplateComponent current$0458$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0458$parms$;
        if (current$0458$parms$ != null) {
            String templateName$0458$ = "IssueReporter";
            c$0458$parms$ = builderContext.getOldChildTemplateComponent(templateName$0458$);
            if (c$0458$parms$ != null) {
                c$0458$parms$.setTemplateParameters(template$0458$parms$);
            } else {
                c$0458$parms$ = new IssueReporter_HtmlTemplateComponent(current$0458$parms$, templateName$0458$, template$0458$parms$);
            }
            current$0458$parms$.addChildTemplateComponent(c$0458$parms$.getTemplateName(), c$0458$parms$);
        } else {
            c$0458$parms$ = new IssueReporter_HtmlTemplateComponent(template$0458$parms$);
        }
        TemplateComponent.buildComponentTree(c$0458$parms$, builderContext);
        Map<String, Object> template$0461$parms$ = new StringHashMap<Object>();
        template$0461$parms$.put("reason", reason);
        // The login is read again here with the same "<no user>" fallback, as in renderTemplate.
        template$0461$parms$.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
        TemplateComponent current$0461$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0461$parms$;
        if (current$0461$parms$ != null) {
            String templateName$0461$ = "reason_footer";
            c$0461$parms$ = builderContext.getOldChildTemplateComponent(templateName$0461$);
            if (c$0461$parms$ != null) {
                c$0461$parms$.setTemplateParameters(template$0461$parms$);
            } else {
                c$0461$parms$ = new reason_footer_HtmlTemplateComponent(current$0461$parms$, templateName$0461$, template$0461$parms$);
            }
            current$0461$parms$.addChildTemplateComponent(c$0461$parms$.getTemplateName(), c$0461$parms$);
        } else {
            c$0461$parms$ = new reason_footer_HtmlTemplateComponent(template$0461$parms$);
        }
        TemplateComponent.buildComponentTree(c$0461$parms$, builderContext);
        // An empty map, as in renderTemplate, for the parameterless footer.
        Map<String, Object> template$0463$parms$ = new StringHashMap<Object>();
        TemplateComponent current$0463$parms$ = builderContext.getCurrentTemplateComponent();
        TemplateComponent c$0463$parms$;
        if (current$0463$parms$ != null) {
            String templateName$0463$ = "footer";
            c$0463$parms$ = builderContext.getOldChildTemplateComponent(templateName$0463$);
            if (c$0463$parms$ != null) {
                c$0463$parms$.setTemplateParameters(template$0463$parms$);
            } else {
                c$0463$parms$ = new footer_HtmlTemplateComponent(current$0463$parms$, templateName$0463$, template$0463$parms$);
            }
            current$0463$parms$.addChildTemplateComponent(c$0463$parms$.getTemplateName(), c$0463$parms$);
        } else {
            c$0463$parms$ = new footer_HtmlTemplateComponent(template$0463$parms$);
        }
        TemplateComponent.buildComponentTree(c$0463$parms$, builderContext);
    }


    /**
     * Static accessors tolerate a null instance: getters then return null, or false for the
     * boolean, and setters store nothing.
     */
    public static jetbrains.exodus.database.Entity get$User(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.user : null;
    }

    /**
     * Returns the stored value, or null when the instance is null, so callers can tell whether the
     * write happened when the value itself is not null.
     */
    public static jetbrains.exodus.database.Entity set$User(IssueTag_HtmlTemplateComponent instance, jetbrains.exodus.database.Entity value) {
        if (instance != null) {
            instance.user = value;
            return value;
        }
        return null;
    }

    public static jetbrains.exodus.database.Entity get$Issue(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.issue : null;
    }

    public static jetbrains.exodus.database.Entity set$Issue(IssueTag_HtmlTemplateComponent instance, jetbrains.exodus.database.Entity value) {
        if (instance != null) {
            instance.issue = value;
            return value;
        }
        return null;
    }

    public static String get$Reason(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.reason : null;
    }

    public static String set$Reason(IssueTag_HtmlTemplateComponent instance, String value) {
        if (instance != null) {
            instance.reason = value;
            return value;
        }
        return null;
    }

    public static boolean[] get$HasChanges(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.hasChanges : null;
    }

    /**
     * Stores the array reference itself, as append$HasChanges does.
     */
    public static boolean[] set$HasChanges(IssueTag_HtmlTemplateComponent instance, boolean[] value) {
        if (instance != null) {
            instance.hasChanges = value;
            return value;
        }
        return null;
    }

    public static jetbrains.exodus.database.Entity get$Tagger(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.tagger : null;
    }

    public static jetbrains.exodus.database.Entity set$Tagger(IssueTag_HtmlTemplateComponent instance, jetbrains.exodus.database.Entity value) {
        if (instance != null) {
            instance.tagger = value;
            return value;
        }
        return null;
    }

    public static jetbrains.exodus.database.Entity get$Tag(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.tag : null;
    }

    public static jetbrains.exodus.database.Entity set$Tag(IssueTag_HtmlTemplateComponent instance, jetbrains.exodus.database.Entity value) {
        if (instance != null) {
            instance.tag = value;
            return value;
        }
        return null;
    }

    /**
     * Returns false for a null instance, so a missing component reads the same as "tag added".
     */
    public static boolean get$Untag(IssueTag_HtmlTemplateComponent instance) {
        return (instance != null) ? instance.untag : false;
    }

    /**
     * Returns false when the instance is null; a caller that passes false cannot tell from the
     * result whether the value was stored.
     */
    public static boolean set$Untag(IssueTag_HtmlTemplateComponent instance, boolean value) {
        if (instance != null) {
            instance.untag = value;
            return value;
        }
        return false;
    }
}
