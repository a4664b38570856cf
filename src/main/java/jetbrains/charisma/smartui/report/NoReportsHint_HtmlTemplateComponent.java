/*
 * Renders a fixed table row explaining how to create a matrix report: a cell with a help link, a
 * sample search link and two instruction items, then a cell with a demo image. All markup goes
 * into the TBuilderContext handed to renderTemplate, and nesting depth is tracked only by paired
 * increaseIndent and decreaseIndent calls around the tags. Two elements, searchExample1 and demo1,
 * get cn and id attributes taken from the current template component so they can be addressed by
 * name. The constructors only choose the controller, parent and name passed to TemplateComponent;
 * those that take no name use "NoReportsHint".
 */
package jetbrains.charisma.smartui.report;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NoReportsHint_HtmlTemplateComponent extends TemplateComponent {

	public NoReportsHint_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> testTemplateComponentParameters) {
		super(null, parentTemplateComponent, templateName, testTemplateComponentParameters);
	}

	public NoReportsHint_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public NoReportsHint_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> testTemplateComponentParameters) {
		super(templateActionController, null, templateName, testTemplateComponentParameters);
	}

	public NoReportsHint_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> testTemplateComponentParameters) {
		super(templateActionController, parentTemplateComponent, templateName, testTemplateComponentParameters);
	}

	/**
	 * With no controller and no parent, the component stands alone under the fixed name
	 * "NoReportsHint" and starts from the given parameter map.
	 */
	public NoReportsHint_HtmlTemplateComponent(Map<String, Object> testTemplateComponentParameters) {
		super(null, null, "NoReportsHint", testTemplateComponentParameters);
	}

	public NoReportsHint_HtmlTemplateComponent() {
		super(null, null, "NoReportsHint");
	}

	/**
	 * Builds the output line by line: each appendIndent starts a line at the current depth, and
	 * each increaseIndent after an opening tag is matched by a decreaseIndent before its closing
	 * tag, so the depth on return equals the depth on entry. rootMap and the template parameters
	 * are never read, so every render produces the same markup apart from the generated
	 * attributes.
	 */
	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<tr>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<td>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<h2>Creating new reports</h2>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("To create a new report (a matrix with two filter axes showing the number of issues covered by a pair of filters)");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<ul>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<li>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" class=\"reference\"");
		builderContext.append(" target=\"_blank\" href=\"");
		// The help page name is appended to YouTrackInit.helpBaseUrl and the whole URL is escaped,
		// because it is written inside a double-quoted attribute.
		builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl+"Quick+Start+Guide.+Searching+for+Issues"));
		builderContext.append("\">Search</a> for issues (for example, <a");
		builderContext.append(" cn=\"");
		// cn holds the reference path of the child named "searchExample1", and the id is the full
		// labeled input name of the same child after checkId, so both identify one element.
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample1"));
		builderContext.append("\"");
		// Called while the <a tag is still open, so whatever attributes it writes end up on this
		// link, between cn and id.
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample1"))));
		builderContext.append("\"");
		builderContext.append(" href=\"");
		// Links to the Issues template with query parameter q set to "#unresolved"; the converter
		// is looked up from the ServiceLocator bean "typeConvertManager" each time this line runs.
		builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", "#unresolved", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
		builderContext.append("\">unresolved</a>).");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</li>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// Literal text bypasses HtmlStringUtil.html, so the apostrophes are written as &#39;
		// entities by hand.
		builderContext.append("<li>Click &#39;Create matrix report&#39; under the search box.</li>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<li>Select two axes, and you will be redirected to this page with ready report for your search.</li>");
		builderContext.appendNewLine();
		// Undoes the increaseIndent made after <ul>; the one made after the first <li> was already
		// undone before its </li>.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</ul>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</td>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<td>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// The demo div gets the same cn, template attributes and checked id pattern as the search
		// link, this time for the name "demo1".
		builderContext.append("<div");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("demo1"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demo1"))));
		builderContext.append("\"");
		builderContext.append(" class=\"demo\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<img src=\"");
		// The image source is built from a classpath resource path; width 329 and height 165 are
		// passed through HtmlStringUtil.html as numbers, just like the string attributes.
		builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-reports-demo.png", true)));
		builderContext.append("\"");
		builderContext.append(" width=\"");
		builderContext.append(HtmlStringUtil.html(329));
		builderContext.append("\"");
		builderContext.append(" height=\"");
		builderContext.append(HtmlStringUtil.html(165));
		builderContext.append("\"");
		builderContext.append(" alt=\"");
		builderContext.append(HtmlStringUtil.html("Report Creation"));
		builderContext.append("\"");
		builderContext.append(" title=\"");
		builderContext.append(HtmlStringUtil.html("Report Creation Demo"));
		builderContext.append("\"");
		builderContext.append("/>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</td>");
		builderContext.appendNewLine();
		// Undoes the increaseIndent made right after <tr>, bringing the depth back to where the
		// row began.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tr>");
		builderContext.appendNewLine();
	}

}
