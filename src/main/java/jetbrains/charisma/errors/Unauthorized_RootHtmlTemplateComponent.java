/*
 * Renders the error page shown to a user who is not authorized, together with the event that
 * reacts to its "relogin" link. renderTemplate emits a heading, a relogin link tagged with the
 * component's "relogin" ref path, the current login state, and a Back button. initEventHandlers
 * ties the click event of that same "relogin" widget to a redirect to the Login template.
 * fillLayoutParameters supplies the page title and root CSS class to the surrounding layout.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class Unauthorized_RootHtmlTemplateComponent extends TemplateComponent {
    public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, refName, templateParameters);
    }

    public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
        super(null, parentTemplateComponent, refName);
    }

    public Unauthorized_RootHtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
        super(actionController, null, refName, templateParameters);
    }

    public Unauthorized_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(actionController, parentTemplateComponent, refName, templateParameters);
    }

    // Constructors that take no ref name use "Unauthorized" and have neither a parent nor an
    // action controller.
    public Unauthorized_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "Unauthorized", templateParameters);
    }

    public Unauthorized_RootHtmlTemplateComponent() {
        super(null, null, "Unauthorized");
    }

    @Override
    protected void initEventHandlers() {
        // The event name comes from the "relogin" widget, which matches the ref path written into
        // the link's cn attribute, so a click on that link triggers this redirect.
        addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                // The redirect goes through addCommandResponseSafe as a command response and
                // points at the Login template URI with an empty parameter string.
                Widget.addCommandResponseSafe(Unauthorized_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Unauthorized_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Login", "")));
            }
        }));
    }

    @Override
    protected void createExecutor() {
        executor = new PerRequestTransactionExecutor();
    }

    @Override
    public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        // These two keys are read by the enclosing layout, not by this template's own markup.
        MapSequence.fromMap(templateParameters).put("title", "| Unauthorized");
        MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
    }

    @Override
    protected void renderTemplate(Map<String, Object> $rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<h1>You should authorize before accessing this page!</h1>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<h2 class=\"errorMenu\">");
        builderContext.append("Try to");
        builderContext.append(" <a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the ref path that connects the rendered link to the "relogin"
        // event handler.
        builderContext.append((builderContext).getCurrentTemplateComponent().getRefPath("relogin"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id is passed through checkId with the labeled input name and then HTML-escaped.
        builderContext.append(HtmlStringUtil.html((builderContext).checkId("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("relogin"))));
        builderContext.append("\"");
        // The href does nothing, so the click is handled only through the widget event and never
        // by navigation.
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        builderContext.append("relogin");
        builderContext.append("</a>");
        builderContext.append(" ");
        // The opening parenthesis is inside this string and the closing one comes with the next
        // append. For a user whose visible name is X, the output reads "(logged in as 'X') or
        // contact your system administrator.", and the whole string is HTML-escaped.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "(not logged in" : "(logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'")));
        builderContext.append(") or contact your system administrator.");
        builderContext.append("</h2>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append((builderContext).getCurrentTemplateComponent().getRefPath("back"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html((builderContext).checkId("id", (builderContext).getCurrentTemplateComponent().getFullLabeledInputName("back"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">");
        builderContext.append("Back");
        builderContext.append("</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
    }

    @Override
    protected Map<String, Object> initTemplateParameters() {
        // When the component is built for an action, it starts from a fresh empty map; otherwise
        // it falls back to the parent's parameters.
        TemplateActionController action = templateActionController;
        if (action != null) {
            final Map<String, Object> $rootMap = new StringHashMap<Object>();
            return $rootMap;
        } else {
            return super.initTemplateParameters();
        }
    }
}
