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

/**
 * Error page for a request that lacks authorization. It offers a relogin link and a Back button,
 * and says who, if anyone, is logged in.
 */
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

    public Unauthorized_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "Unauthorized", templateParameters);
    }

    public Unauthorized_RootHtmlTemplateComponent() {
        super(null, null, "Unauthorized");
    }

    @Override
    protected void initEventHandlers() {
        // The event name comes from the "relogin" widget, whose ref path and id are written onto
        // the link in renderTemplate. Renaming one side breaks the click.
        addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                Widget.addCommandResponseSafe(Unauthorized_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Unauthorized_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Login", "")));
            }
        }));
    }

    @Override
    protected void createExecutor() {
        // Each request runs in its own transaction, and renderTemplate reads the current user
        // entity.
        executor = new PerRequestTransactionExecutor();
    }

    @Override
    public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext $tb) {
        MapSequence.fromMap(templateParameters).put("title", "| Unauthorized");
        MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
    }

    @Override
    protected void renderTemplate(Map<String, Object> $rootMap, TBuilderContext $tb) {
        $tb.appendIndent();
        $tb.append("<h1>You should authorize before accessing this page!</h1>");
        $tb.appendNewLine();
        $tb.appendIndent();
        $tb.append("<h2 class=\"errorMenu\">");
        $tb.append("Try to");
        $tb.append(" <a");
        $tb.append(" cn=\"");
        // The cn attribute binds this link to the "relogin" handler registered in
        // initEventHandlers.
        $tb.append(($tb).getCurrentTemplateComponent().getRefPath("relogin"));
        $tb.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes($tb);
        $tb.append(" id=\"");
        $tb.append(HtmlStringUtil.html(($tb).checkId("id", ($tb).getCurrentTemplateComponent().getFullLabeledInputName("relogin"))));
        $tb.append("\"");
        $tb.append(" href=\"javascript:void(0)\"");
        $tb.append(">");
        $tb.append("relogin");
        $tb.append("</a>");
        $tb.append(" ");
        // The opening parenthesis is part of the escaped text and the closing one comes from the
        // literal below, giving "(not logged in) or ..." or "(logged in as 'name') or ...". The
        // visible name is escaped before insertion.
        $tb.append(HtmlStringUtil.html((EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "(not logged in" : "(logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'")));
        $tb.append(") or contact your system administrator.");
        $tb.append("</h2>");
        $tb.appendNewLine();
        $tb.appendIndent();
        $tb.append("<button");
        $tb.append(" cn=\"");
        $tb.append(($tb).getCurrentTemplateComponent().getRefPath("back"));
        $tb.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes($tb);
        $tb.append(" id=\"");
        $tb.append(HtmlStringUtil.html(($tb).checkId("id", ($tb).getCurrentTemplateComponent().getFullLabeledInputName("back"))));
        $tb.append("\"");
        $tb.append(" class=\"jt-button\"");
        $tb.append(">");
        $tb.append("Back");
        $tb.append("</button>");
        $tb.appendNewLine();
        $tb.appendIndent();
        $tb.append("");
        $tb.appendNewLine();
    }

    @Override
    protected Map<String, Object> initTemplateParameters() {
        // When created for an action the component starts from a fresh empty map. Otherwise the
        // parent's parameters apply.
        TemplateActionController action = templateActionController;
        if (action != null) {
            final Map<String, Object> $rootMap = new StringHashMap<Object>();
            return $rootMap;
        } else {
            return super.initTemplateParameters();
        }
    }
}
