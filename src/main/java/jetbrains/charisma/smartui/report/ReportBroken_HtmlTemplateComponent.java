/*
 * Renders the header of a report whose calculation failed: a caption div holding a ReportTitle
 * child, then a table head with edit and delete links and one error cell. Two template parameters
 * are read: "report", which goes only to the title child, and "calculator", whose exception
 * chooses the error text. onEnter turns that exception into the stack trace stored in excDetails,
 * and renderTemplate prints it later, so the details shown come from the last onEnter call.
 * doBuildComponentTree and renderTemplate each either reuse or create the child named "ttl", so an
 * existing title survives across builds.
 */
package jetbrains.charisma.smartui.report;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import jetbrains.charisma.smartui.persistent.IncorrectQueryException;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReportBroken_HtmlTemplateComponent extends TemplateComponent {
	
	/**
	 * Printed stack trace of the calculator's exception. onEnter sets it only when the exception
	 * is not an IncorrectQueryException, so otherwise it keeps its earlier value, which is null on
	 * a new instance.
	 */
	private String excDetails;

	public ReportBroken_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> testTemplateComponentParameters) {
		super(null, parentTemplateComponent, templateName, testTemplateComponentParameters);
	}

	public ReportBroken_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public ReportBroken_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> testTemplateComponentParameters) {
		super(templateActionController, null, templateName, testTemplateComponentParameters);
	}

	public ReportBroken_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> testTemplateComponentParameters) {
		super(templateActionController, parentTemplateComponent, templateName, testTemplateComponentParameters);
	}

	/**
	 * Stands alone under the fixed name "ReportBroken", with no controller and no parent.
	 */
	public ReportBroken_HtmlTemplateComponent(Map<String, Object> testTemplateComponentParameters) {
		super(null, null, "ReportBroken", testTemplateComponentParameters);
	}

	public ReportBroken_HtmlTemplateComponent() {
		super(null, null, "ReportBroken");
	}

	/**
	 * Replaces the base class's executor with an InheritTransactionExecutor for this component.
	 */
	@Override
	protected void createExecutor() {
		executor = new InheritTransactionExecutor();
	}

	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" class=\"reportCaption open\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// A fresh map is built on every render, so a reused title child always gets the current
		// "report" entity rather than the one from an earlier build.
		Map<String, Object> reportTitleParams = new StringHashMap();
		reportTitleParams.put("report", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report")));
		TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent reportTitle;
		if (parentComponent != null) {
			String reportTitleName = "ttl";
			// A "ttl" child left over from an earlier build is reused and only gets new
			// parameters; a new title is created under this component only when none exists.
			reportTitle = builderContext.getOldChildTemplateComponent(reportTitleName);
			if (reportTitle == null) {
				reportTitle = new ReportTitle_HtmlTemplateComponent(parentComponent, reportTitleName, reportTitleParams);
			} else {
				reportTitle.setTemplateParameters(reportTitleParams);
			}
		} else {
			// With no current component there is nothing to attach to, so a title is created with
			// the no-argument constructor and given its parameters afterwards.
			reportTitle = new ReportTitle_HtmlTemplateComponent();
			reportTitle.setTemplateParameters(reportTitleParams);
		}
		// Set on both paths, so the title answers to the reference name "ttl" whether it was
		// reused or newly created.
		reportTitle.setRefName("ttl");
		TemplateComponent ownerComponent = builderContext.getCurrentTemplateComponent();
		if (ownerComponent != null) {
			// The child is registered under its template name, which for a child created here is
			// "ttl".
			ownerComponent.addChildTemplateComponent(reportTitle.getTemplateName(), reportTitle);
		}
		// The title writes into the same builder context, so its markup lands inside the caption
		// div at the increased indent.
		TemplateComponent.buildTemplateComponent(reportTitle, builderContext);
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<table class=\"Report\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<thead>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<tr>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<th class=\"first\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
		builderContext.append("\"");
		builderContext.append(" title=\"");
		builderContext.append(HtmlStringUtil.html("Edit report"));
		builderContext.append("\"");
		builderContext.append(" class=\"attach-edit\"");
		builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<span");
		builderContext.append(" class=\"devider\"");
		builderContext.append(">&nbsp;</span>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
		builderContext.append("\"");
		builderContext.append(" title=\"");
		builderContext.append(HtmlStringUtil.html("Delete report"));
		builderContext.append("\"");
		builderContext.append(" class=\"attach-delete\"");
		builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</th>");
		builderContext.appendNewLine();
		// The error cell depends on the exception type. An IncorrectQueryException gets a fixed
		// message. Any other exception, including a missing one (instanceof is false for null),
		// gets a "Show details" link and a popup panel containing excDetails.
		if ((((ReportCalculator)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getException() instanceof IncorrectQueryException)) {
			builderContext.appendIndent();
			builderContext.append("<th colspan=\"2\">Report query is incorrect</th>");
			builderContext.appendNewLine();
		} else {
			builderContext.appendIndent();
			builderContext.append("<th colspan=\"2\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("Error while calculating the report (");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showDetails"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showDetails"))));
			builderContext.append("\"");
			builderContext.append(" href=\"javascript:void(0)\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("Show details");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</a>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<div");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("errorDetails"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("errorDetails"))));
			builderContext.append("\"");
			builderContext.append(" class=\"jt-panel popupComponent\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<div class=\"jt-panel-content\">");
			// The stack trace is escaped, because exception messages inside it can contain
			// characters such as < or & that would otherwise be read as markup.
			builderContext.append(HtmlStringUtil.html(excDetails));
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append(")");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</th>");
			builderContext.appendNewLine();
		}
		// Both branches leave the depth as they found it, so this decreaseIndent always pairs with
		// the one made after <tr>.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tr>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</thead>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</table>");
		builderContext.appendNewLine();
	}

	@Override
	protected void onEnter() {
		// The "calculator" parameter must be present and hold a ReportCalculator; the cast and the
		// getException call depend on it.
		ReportCalculator calculator = (ReportCalculator) getTemplateParameters().get("calculator");
		final Exception exception = calculator.getException();
		// A query error gets no trace, because the header shows a fixed message for it. Any other
		// exception is printed with its full stack trace into a StringWriter, and the buffer's
		// text becomes excDetails.
		if (!(exception instanceof IncorrectQueryException)) {
			final StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			excDetails = sw.getBuffer().toString();
		}
	}

	/**
	 * Builds the component tree without writing markup. It creates or reuses the "ttl" child the
	 * same way renderTemplate does and then recurses into it through buildComponentTree. Unlike
	 * renderTemplate, it does not call setRefName, and when there is no parent it passes the
	 * parameters to the one-argument constructor instead of calling setTemplateParameters.
	 */
	@Override
	protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
		Map<String, Object> reportTitleParams = new StringHashMap();
		reportTitleParams.put("report", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report")));
		TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent reportTitle;
		if (parentComponent != null) {
			String reportTitleName = "ttl";
			reportTitle = builderContext.getOldChildTemplateComponent(reportTitleName);
			if (reportTitle != null) {
				reportTitle.setTemplateParameters(reportTitleParams);
			} else {
				reportTitle = new ReportTitle_HtmlTemplateComponent(parentComponent, reportTitleName, reportTitleParams);
			}
			// The child is registered on parentComponent itself, the same current component that
			// renderTemplate fetches again as ownerComponent.
			parentComponent.addChildTemplateComponent(reportTitle.getTemplateName(), reportTitle);
		} else {
			reportTitle = new ReportTitle_HtmlTemplateComponent(reportTitleParams);
		}
		// Recurses into the title so that its own children are built within the same context.
		TemplateComponent.buildComponentTree(reportTitle, builderContext);
	}

}
