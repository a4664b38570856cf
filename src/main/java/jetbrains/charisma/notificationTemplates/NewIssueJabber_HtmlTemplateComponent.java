/*
 * Builds a short notification for a new issue as a run of paragraphs: a headline, the issue id
 * with its summary, the visible name of the user who last updated it, a reason line and the issue
 * URL. Its input is read from three fields, user, issue and reason, rather than from template
 * parameters; callers fill them through the chaining append$ methods or the static set$ helpers
 * before rendering. The headline depends on IssuePriorityService.isShowStopper for the issue. The
 * URL is built for the user field, so the same issue can give different links for different
 * recipients.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewIssueJabber_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Read only as the first argument of getUrl in the last paragraph.
     */
    private Entity user;
    /**
     * Read by every paragraph except the reason one, so it has to be set before rendering.
     */
    private Entity issue;
    private String reason;

    public NewIssueJabber_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public NewIssueJabber_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public NewIssueJabber_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public NewIssueJabber_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public NewIssueJabber_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
        super(null, null, "NewIssueJabber", templateParameters);
    }

    public NewIssueJabber_HtmlTemplateComponent() {
        super(null, null, "NewIssueJabber");
    }

    /**
     * Fluent setter: stores the entity and returns this, so calls chain, e.g. new
     * NewIssueJabber_HtmlTemplateComponent().append$User(u).append$Issue(i).append$Reason(r).
     */
    public NewIssueJabber_HtmlTemplateComponent append$User(final Entity user) {
        this.user = user;
        return this;
    }

    public NewIssueJabber_HtmlTemplateComponent append$Issue(final Entity issue) {
        this.issue = issue;
        return this;
    }

    public NewIssueJabber_HtmlTemplateComponent append$Reason(final String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Each paragraph is written as one indented line followed by a newline; the headline branches
     * add their own indent and newline inside the <p>, so that paragraph spans two lines.
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
            builderContext.append("<p>");
            // Show-stopper issues get "New show-stopper"; when the check returns false the
            // headline is "New issue".
            if(IssuePriorityService.isShowStopper(issue)) {
                builderContext.appendIndent();
                {
                    builderContext.append("New show-stopper");
                }
                builderContext.appendNewLine();
            } else {
                builderContext.appendIndent();
                {
                    builderContext.append("New issue");
                }
                builderContext.appendNewLine();
            }
            builderContext.append("</p>");
        }
        builderContext.appendNewLine();
        builderContext.appendIndent();
        {
            builderContext.append("<p>");
            builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
            builderContext.append(" ");
            // The summary is read as a String property with null passed as the fallback argument,
            // then escaped.
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
            builderContext.append("</p>");
        }
        builderContext.appendNewLine();
        builderContext.appendIndent();
        {
            builderContext.append("<p>by ");
            // The updatedBy link is read twice: once to find the User persistent class instance
            // and once as the entity handed to getVisibleName.
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne(issue, "updatedBy"))));
            builderContext.append("</p>");
        }
        builderContext.appendNewLine();
        builderContext.appendIndent();
        {
            builderContext.append("<p>");
            builderContext.append(reason);
            builderContext.append("</p>");
        }
        builderContext.appendNewLine();
        builderContext.appendIndent();
        {
            builderContext.append("<p>");
            // URL for the user field and this issue, escaped before output.
            builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(user, issue)));
            builderContext.append("</p>");
        }
        builderContext.appendNewLine();
    }
    /**
     * The static accessors tolerate a null instance: get$ returns null, and set$ changes nothing
     * and returns null; otherwise set$ stores the value and returns it.
     */
    public static Entity get$User(NewIssueJabber_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.user;
        }
        return null;
    }

    public static Entity set$User(NewIssueJabber_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.user = value;
            return value;
        }
        return null;
    }

    public static Entity get$Issue(NewIssueJabber_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.issue;
        }
        return null;
    }

    public static Entity set$Issue(NewIssueJabber_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.issue = value;
            return value;
        }
        return null;
    }

    public static String get$Reason(NewIssueJabber_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.reason;
        }
        return null;
    }

    public static String set$Reason(NewIssueJabber_HtmlTemplateComponent instance, String value) {
        if (instance != null) {
            instance.reason = value;
            return value;
        }
        return null;
    }

}
