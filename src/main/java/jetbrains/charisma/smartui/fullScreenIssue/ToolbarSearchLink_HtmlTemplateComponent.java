/*
 * Renders one toolbar entry as HTML: a div holding a link to the "Issues" list with the item's
 * query as parameter q, followed by the item text and a span that shows the item size in
 * parentheses. Each value comes from the template parameter "item", cast to LinksToolbarItem. Text
 * values are HTML-escaped before they are appended.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ToolbarSearchLink_HtmlTemplateComponent extends TemplateComponent {

    public ToolbarSearchLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public ToolbarSearchLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public ToolbarSearchLink_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public ToolbarSearchLink_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * These convenience constructors use the template name "ToolbarSearchLink" with no action
     * controller and no parent.
     */
    public ToolbarSearchLink_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "ToolbarSearchLink", templateParameters);
    }

    public ToolbarSearchLink_HtmlTemplateComponent() {
        super(null, null, "ToolbarSearchLink");
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"toolbarLink\"");
        builderContext.append(" href=\"");
        // The href is the "Issues" template URI with the item's query passed as q through the
        // typeConvertManager bean, then HTML-escaped for the attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getText()));
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        // cn carries this component's reference path for "sizeSpan", and p0 carries the item text
        // converted to a string and escaped.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sizeSpan"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getText())));
        builderContext.append("\"");
        // Extra template parameter attributes are written before id, inside the span's opening
        // tag.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id comes from checkId, given the full labeled input name of "sizeSpan" and the item
        // text, and is escaped.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sizeSpan"), ((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getText())));
        builderContext.append("\"");
        builderContext.append(" class=\"lightText\"");
        builderContext.append("> (");
        // The size is escaped and wrapped in parentheses; a size of "12" renders as " (12)".
        builderContext.append(HtmlStringUtil.html(((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getSize()));
        builderContext.append(")</span>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }
}
