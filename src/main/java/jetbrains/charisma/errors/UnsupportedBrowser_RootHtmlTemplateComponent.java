/*
 * Renders the page shown to users whose browser is not supported, listing two browsers to install
 * instead. When the component is built for an action, initTemplateParameters reads the "returnTo"
 * action parameter and converts it to a String. renderTemplate then shows a "requested this page
 * at" line only when that value is non-null. fillLayoutParameters supplies the title and root CSS
 * classes to the surrounding layout.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class UnsupportedBrowser_RootHtmlTemplateComponent extends TemplateComponent {
    public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, refName, templateParameters);
    }

    public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
        super(null, parentTemplateComponent, refName);
    }

    public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
        super(actionController, null, refName, templateParameters);
    }

    public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
        super(actionController, parentTemplateComponent, refName, templateParameters);
    }

    public UnsupportedBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "UnsupportedBrowser", templateParameters);
    }

    public UnsupportedBrowser_RootHtmlTemplateComponent() {
        super(null, null, "UnsupportedBrowser");
    }

    @Override
    public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        MapSequence.fromMap(templateParameters).put("title", "| Unsupported Browser");
        // Two CSS classes are applied to the layout root, separated by a space.
        MapSequence.fromMap(templateParameters).put("rootClass", "common errorPage");
    }

    @Override
    protected void renderTemplate(Map<String, Object> $rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<h1>Unsupported Browser</h1>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        // Indentation is raised for the paragraph body and lowered again before the closing tag.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // When there is no returnTo value, including any case where the component was not built
        // through an action, the whole sentence is omitted.
        if ((String) (builderContext).getCurrentTemplateComponent().getTemplateParameters().get("returnTo") != null) {
            builderContext.appendIndent();
            builderContext.append("You have requested this page at");
            // The requested location is HTML-escaped before being inserted into the page.
            builderContext.append(HtmlStringUtil.html((String) (builderContext).getCurrentTemplateComponent().getTemplateParameters().get("returnTo")));
            builderContext.append(".<br/>");
            builderContext.appendNewLine();
        }
        builderContext.append("You are using an unsupported browser that has security issues and does not support global web standards. We suggest that you install any of the following up-to-date browsers: ");
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.mozilla.com/firefox/"));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append("Firefox");
        builderContext.append("</a>");
        builderContext.append(" ");
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.google.com/chrome"));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append("Chrome");
        builderContext.append("</a>");
        builderContext.append(".");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
    }

    @Override
    protected Map<String, Object> initTemplateParameters() {
        TemplateActionController action = templateActionController;
        if (action != null) {
            final Map<String, Object> $rootMap = new StringHashMap<Object>();
            // The raw "returnTo" request parameter goes through the type-convert service to a
            // String. A null result hides the matching sentence when the page renders.
            MapSequence.fromMap($rootMap).put("returnTo", ((java.lang.String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("returnTo"), java.lang.String.class.getName())));
            return $rootMap;
        } else {
            return super.initTemplateParameters();
        }
    }
}
