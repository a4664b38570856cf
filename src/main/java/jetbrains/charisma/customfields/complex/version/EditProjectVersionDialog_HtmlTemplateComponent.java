/*
 * Renders and drives a modal dialog for editing one version entity: its name, release date,
 * released and archived flags, description, and a nested field style selector. The entity lives in
 * the template parameter "v". showDlg sets it, creating a new element of the given bundle when
 * none is passed, then loads the template and makes the dialog visible. Rendering registers each
 * input with a populator that writes posted values back into that entity, so edits collect in the
 * current transient session. Save commits that session and hands the entity to the "onSave"
 * callback, cancel aborts it, and both then hide the dialog and unload the template.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldStyleSelector_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The component keeps state between requests. Template parameter "v" must hold an entity before
 * rendering, and "onSave" must be present before save runs. The executor made by createExecutor is
 * shared by save, cancel and showDlg.
 */
public class EditProjectVersionDialog_HtmlTemplateComponent extends TemplateComponent {

	/**
	 * Every constructor only forwards to TemplateComponent. The overloads differ in whether an
	 * action controller, a parent component or both are known.
	 */
	public EditProjectVersionDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public EditProjectVersionDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public EditProjectVersionDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public EditProjectVersionDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Root-level variants pass null for both controller and parent and use the template name
	 * "EditProjectVersionDialog".
	 */
	public EditProjectVersionDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "EditProjectVersionDialog", templateParameters);
	}

	public EditProjectVersionDialog_HtmlTemplateComponent() {
		super(null, null, "EditProjectVersionDialog");
	}

	/**
	 * Maps widget events and named method-call paths to the dialog actions. Each path reaches save
	 * or cancel directly, so all of them share the same transaction handling inside those methods.
	 */
	@Override
	protected void initEventHandlers() {
		// Clicking the Cancel button rendered with id "cancelVersion" discards the pending edits.
		addEventHandler(new TemplateEventHandler(getWidget("cancelVersion").getEventName("click"), new _FunctionTypes._void_P0_E0() {

			public void invoke() {
				EditProjectVersionDialog_HtmlTemplateComponent.this.cancel();
			}
		}));
		// Clicking the Ok button rendered with id "saveVersion" commits the pending edits.
		addEventHandler(new TemplateEventHandler(getWidget("saveVersion").getEventName("click"), new _FunctionTypes._void_P0_E0() {

			public void invoke() {
				EditProjectVersionDialog_HtmlTemplateComponent.this.save();
			}
		}));
		// The release date input is read-only, so when the calendar reports a selected date the
		// server formats it and pushes the text back into the input. It does this with a
		// JavaScript eval response.
		addEventHandler(new TemplateEventHandler(getWidget("versionReleaseDate").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {

			public void invoke() {
				// The "value" event parameter is read as a Long and formatted in the current
				// user's time zone with the "humanDate" formatter. A value that compares equal to
				// null at millisecond precision becomes "-". renderTemplate uses the same
				// expression, so a picked date and a rendered date look alike.
				final String v = new _FunctionTypes._return_P1_E0<String, Long>() {
					public String invoke(final Long date) {
						return DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null);
					}
				}.invoke(ControllerOperations.<Long>getEventParameter("value", Long.class));
				// The generated script is built with this component as context. Widget lookup by
				// "versionReleaseDate" therefore resolves inside this dialog.
				EditProjectVersionDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						// safeSetValue receives the widget found by its id and the formatted text.
						// Both strings go through stringLiteral so they are escaped for a
						// double-quoted JavaScript string.
						builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "versionReleaseDate"))));
						builderContext.append("\", []), \"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
						builderContext.append("\");");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, EditProjectVersionDialog_HtmlTemplateComponent.this)));
			}
		}));
		// Named event paths let client code call save and cancel without a button click. They
		// behave exactly like the button handlers.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {

			@Override
			public void handle() {
				EditProjectVersionDialog_HtmlTemplateComponent.this.save();
			}
		});
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {

			@Override
			public void handle() {
				EditProjectVersionDialog_HtmlTemplateComponent.this.cancel();
			}
		});
	}

	/**
	 * Supplies the executor field read by save, cancel and showDlg. Those methods open a
	 * transaction on it only when the thread is not already inside its session.
	 */
	@Override
	protected void createExecutor() {
		executor = new LongTransactionExecutor();
	}

	/**
	 * Writes the dialog markup. Each named element gets a cn attribute with its reference path,
	 * the template parameter attributes, and an id checked by checkId. getWidget uses the same
	 * names in the handlers and actions to find these elements.
	 */
	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		// The root id defaults to the full labeled input name of "editProjectVersionDlg" unless an
		// "id" parameter is given.
		String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectVersionDlg"));
		// The refresh element id is recorded before the hidden check, so it is set even when
		// rendering stops early.
		setRefreshElementId(id);
		// When tryRenderHidden returns true, none of the markup below is written.
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectVersionDlg"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		// Ids are HTML-escaped before they go into the attribute.
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectVersionDlg"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-panel jt-dialog\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-tools\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-dialod-focus\"");
		builderContext.append(" href=\"javascript:void(0)\"></a>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditProjectVersionDlg"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditProjectVersionDlg"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-dialog-close\"");
		builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The panel title is fixed text and does not depend on the entity.
		builderContext.append("<div class=\"jt-panel-title\">Version</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-bl-wrapper\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" class=\"jt-panel\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-bl-wrapper\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// Left column, 73% wide, holds the five labelled fields. The remaining 27% goes to the
		// style selector column.
		builderContext.append("<div class=\"jt-bl-center\" style=\"width: 73%\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-pair\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionNameLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionNameLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		// The for target is worked out the same way as the root id, from an "id" parameter or the
		// full labeled name of "versionName".
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName")));
		builderContext.append("\">Name</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<input");
		builderContext.append(" name=\"");
		// The input name comes from getParameterStringWithPost for the same labeled name. The
		// framework later uses it to match the posted value to the registration below.
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionName"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" type=\"text\" value=\"");
		// registerInputValue is given the stored "name" of entity "v" (null default) and the
		// posted "versionName" string. Its result is HTML-escaped into the value attribute. The
		// populator runs when a posted value is applied: it writes the value to "name" and adds a
		// field binding for that entity id and property.
		builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "name", String.class, null), new ValuePopulator() {
			public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
				BoundValue<String> typedValue = (BoundValue<String>)value;
				// The entity is read from the template parameters again at populate time rather
				// than captured here, so it is whatever "v" holds when the post is applied.
				PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "name", typedValue.getParameterValue(String.class), String.class);
				typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "name"));
			}
		}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName"), true), false)));
		builderContext.append("\"/>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-pair\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleaseDateLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDateLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate")));
		builderContext.append("\">Release date</label>");
		builderContext.appendNewLine();
		// The release date is resolved once, before the input tag, because it is needed twice:
		// once formatted for the value attribute and once converted for valueId. Its populator
		// stores the posted Long in "releaseDate".
		final Long value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "releaseDate", null), new ValuePopulator() {
			public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
				BoundValue<Long> typedValue = (BoundValue<Long>)value;
				PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "releaseDate", typedValue.getParameterValue(Long.class));
				typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "releaseDate"));
			}
		}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate"), true), false);
		// The input tag starts only after registration, so the resolved value is ready for both
		// attributes.
		builderContext.appendIndent();
		builderContext.append("<input");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleaseDate"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate"))));
		builderContext.append("\"");
		// readonly stops the user typing in this field. The date changes through the calendar
		// popup enabled by the config attribute and then by the DateSelected handler.
		builderContext.append(" readonly=\"true\"");
		builderContext.append(" class=\"jt-input ");
		// The extra CSS class is the id that InlineClassIdMap returns for this template-specific
		// key.
		builderContext.append(InlineClassIdMap.getInstance().getId("EditProjectVersionDialog_uyha1_b2a0a0b0b0a0b0a0a0a0a0a0a2a0a"));
		builderContext.append("\"");
		builderContext.append(" config=\"{popup: true}\" value=\"");
		// This uses the same formatting as the DateSelected handler. A stored null shows "-", and
		// a stored timestamp shows the user's local date in "humanDate" form.
		builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P1_E0<String, Long>() {
			public String invoke(final Long date) {
				return DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null);
			}
		}.invoke(value)));
		builderContext.append("\" valueId=\"");
		// valueId carries the raw value as text, converted by the "typeConvertManager" bean. It is
		// kept separate from the readable text in value.
		builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
		// The anchor right after the input is the calendar icon.
		builderContext.append("\"/><a class=\"calandar-ico\">&nbsp;</a>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-pair\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleasedLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleasedLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased")));
		builderContext.append("\">Released</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<input");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleased"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" type=\"checkbox\"");
		// A checkbox carries no value attribute here. The registered value is turned into a
		// boolean with InputUtil.toBoolean, and checked is added only when that boolean is true.
		// "released" defaults to null when unset.
		if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "released", Boolean.class, null), new ValuePopulator() {
			public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
				BoundValue<Boolean> typedValue = (BoundValue<Boolean>)value;
				// The posted parameter is read as a primitive boolean and stored as a Boolean.
				PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "released", typedValue.getParameterValue(boolean.class), Boolean.class);
				typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "released"));
			}
		}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"), true), false))) {
			builderContext.append(" checked=\"checked\"");
		}
		builderContext.append("/>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-pair\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchivedLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchivedLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived")));
		builderContext.append("\">Archived</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<input");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchived"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" type=\"checkbox\"");
		// This follows the same registration and populator pattern as "released", bound to the
		// "archived" property.
		if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "archived", Boolean.class, null), new ValuePopulator() {
			public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
				BoundValue<Boolean> typedValue = (BoundValue<Boolean>)value;
				PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "archived", typedValue.getParameterValue(boolean.class), Boolean.class);
				typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "archived"));
			}
		}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"), true), false))) {
			builderContext.append(" checked=\"checked\"");
		}
		builderContext.append("/>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionDescrLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescrLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr")));
		builderContext.append("\">Description</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The description is written as the textarea body rather than as a value attribute, so the
		// closing tag follows the registered value directly.
		builderContext.append("<textarea");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionDescr"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(">");
		// A null description renders as an empty textarea. The value is HTML-escaped like any
		// other value, because it sits inside the textarea body.
		builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "description", String.class, ""), new ValuePopulator() {
			// The populator stores the posted text in "description" and binds the field, as for
			// "name".
			public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
				BoundValue<String> typedValue = (BoundValue<String>)value;
				PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "description", typedValue.getParameterValue(String.class), String.class);
				typedValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "description"));
			}
		}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr"), true), false)));
		builderContext.append("</textarea>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// Right-hand column, 27% wide, holds the field style selector.
		builderContext.append("<div class=\"jt-bl-east\" style=\"width: 27%\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// A new parameter map is built on each render, with the version entity passed as the
		// child's "field".
		Map<String, Object> childTemplateParameters = new StringHashMap();
		childTemplateParameters.put("field", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")));
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent;
		if (currentTemplateComponent != null) {
			String childTemplateName = "fss";
			// An earlier child named "fss" is reused and only its parameters are replaced, so its
			// component state survives re-rendering.
			childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent == null) {
				// A new FieldStyleSelector is made, with this component as parent, only when no
				// earlier child exists.
				childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
			} else {
				childTemplateComponent.setTemplateParameters(childTemplateParameters);
			}
		} else {
			// Without a current component, the child is built standalone with the no-argument
			// constructor and receives its parameters afterwards.
			childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent();
			childTemplateComponent.setTemplateParameters(childTemplateParameters);
		}
		// The ref name is "fss", the same name looked up above.
		childTemplateComponent.setRefName("fss");
		TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_1 != null) {
			// The child is registered under its template name only when a current component
			// exists.
			currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
		}
		// The child's markup is written inline at this point in the output.
		TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// Bottom strip with the Ok and Cancel buttons, right-aligned.
		builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" class=\"jt-panel\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-panel-content\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// Ok button. Its id and cn use "saveVersion", whose click event initEventHandlers maps to
		// save.
		builderContext.append("<button");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveVersion"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveVersion"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-button\"");
		builderContext.append(">Ok</button>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// Cancel button. Its id and cn use "cancelVersion", which initEventHandlers maps to
		// cancel.
		builderContext.append("<button");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelVersion"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelVersion"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-button\"");
		builderContext.append(">Cancel</button>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
	}

	/**
	 * Builds the component tree without writing any markup, attaching the same "fss" child as
	 * renderTemplate and passing the version as "field".
	 */
	@Override
	protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
		Map<String, Object> childTemplateParameters = new StringHashMap();
		childTemplateParameters.put("field", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")));
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent;
		if (currentTemplateComponent != null) {
			String childTemplateName = "fss";
			childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
			// A child from the previous tree is reused with fresh parameters, otherwise a new one
			// is created under this component.
			if(childTemplateComponent != null) {
			childTemplateComponent.setTemplateParameters(childTemplateParameters);
			} else {
				childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
			}
			// Here the child is always added to the current component, whether it was reused or
			// new.
			currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
		} else {
			// Without a current component, the child is made through the parameter-map
			// constructor, unlike renderTemplate.
			childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(childTemplateParameters);
		}
		// The build continues into the child's own tree.
		TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
	}

	/**
	 * Commits the dialog's pending edits and closes it. "onSave" must hold a one-argument void
	 * function and "v" the edited entity. A missing callback or a value of another type fails
	 * inside the try and is handled by the catch below.
	 */
	public void save() {
		// save, cancel and showDlg share one transaction rule. If the thread already runs in the
		// executor's own session, the method joins it and leaves start, error handling and end to
		// its caller. Otherwise it opens a transaction itself.
		ITransactionExecutor transactionExecutor = executor;
		TransientStoreSession transientSession = transactionExecutor.getThreadSession();
		boolean useExecutor;
		// Both conditions are needed: a thread session that belongs to a different executor does
		// not count as joined.
		if (transientSession != null && transientSession == transactionExecutor.getSession()) {
			useExecutor = false;
		} else {
			// prolog returns the session that epilog receives later, so the local variable is
			// replaced only on this branch.
			transientSession = transactionExecutor.prolog();
			useExecutor = true;
		}
		try {
			if (useExecutor) {
				// start runs inside the try, so its failures also reach the catch and the epilog.
				transactionExecutor.start();
			}
			// The session is committed before onSave is called, so the callback runs after the
			// edits are stored. If the commit throws, onSave is not called and the dialog stays
			// open.
			DnqUtils.getCurrentTransientSession().intermediateCommit();
			((_FunctionTypes._void_P1_E0)this.getTemplateParameters().get("onSave")).invoke(((Entity)this.getTemplateParameters().get("v")));
			// Both client commands are queued only after the callback returns, so a failing
			// callback leaves the dialog visible. First the dialog is hidden, then the template is
			// unloaded.
			Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editProjectVersionDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editProjectVersionDlg")).getWidgetId(), false));
			Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
		} catch (Throwable ex) {
			// When this method owns the transaction, the executor handles the failure and
			// DoNothingException is thrown in its place. When it joined a caller's session, the
			// error is passed on to that caller.
			if (useExecutor) {
				transactionExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				// Checked throwables are wrapped in a RuntimeException because the method declares
				// none. Runtime exceptions pass through unchanged.
				if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			// epilog runs on success and on failure, but only when prolog was called here.
			if (useExecutor) {
				transactionExecutor.epilog(transientSession);
			}
		}
	}

	/**
	 * Discards the pending edits with intermediateAbort and closes the dialog, using the same
	 * join-or-open rule as save. Unlike save, it calls no callback and reads no template
	 * parameter.
	 */
	public void cancel() {
		ITransactionExecutor transactionExecutor = executor;
		TransientStoreSession transientSession = transactionExecutor.getThreadSession();
		boolean useExecutor;
		if (transientSession != null && transientSession == transactionExecutor.getSession()) {
			useExecutor = false;
		} else {
			transientSession = transactionExecutor.prolog();
			useExecutor = true;
		}
		try {
			if (useExecutor) {
				transactionExecutor.start();
			}
			// The abort happens before any client command, so if it fails nothing is hidden or
			// unloaded.
			DnqUtils.getCurrentTransientSession().intermediateAbort();
			Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editProjectVersionDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editProjectVersionDlg")).getWidgetId(), false));
			Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
		} catch (Throwable ex) {
			// This uses the same error rule as save: the owned transaction is handed to the
			// executor, and a joined one is rethrown.
			if (useExecutor) {
				transactionExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			// The session opened by prolog is closed here whatever the outcome.
			if (useExecutor) {
				transactionExecutor.epilog(transientSession);
			}
		}
	}

	/**
	 * Opens the dialog for an existing version, or for a new one when ver is null. bundle is used
	 * only in the null case and must then be non-null.
	 */
	public void showDlg(Entity ver, final Entity bundle) {
		ITransactionExecutor transactionExecutor = executor;
		TransientStoreSession transientSession = transactionExecutor.getThreadSession();
		boolean useExecutor;
		if (transientSession != null && transientSession == transactionExecutor.getSession()) {
			useExecutor = false;
		} else {
			transientSession = transactionExecutor.prolog();
			useExecutor = true;
		}
		try {
			// The transaction must be running before a new element is created, since the creation
			// happens in the current session.
			if (useExecutor) {
				transactionExecutor.start();
			}
			// For a null ver, the bundle's createElement makes a new element with an empty name.
			// This element is what the dialog then edits, and save or cancel later commits or
			// aborts it with the other changes.
			ver = EntityOperations.equals(ver, null) ? ((ProjectVersionsBundleImpl)DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).createElement("", bundle) : ver;
			// "v" is set before the template is loaded, because rendering and every populator read
			// the entity from this parameter.
			this.getTemplateParameters().put("v", ver);
			// The load command is queued before the visibility command, so the client receives the
			// content before the dialog is shown.
			Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
			// The dialog widget is found by the "editProjectVersionDlg" name and made visible.
			Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editProjectVersionDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editProjectVersionDlg")).getWidgetId(), true));
			// A script moves keyboard focus to the name input. It is built with this component as
			// context so "versionName" resolves to this dialog's input, and the widget id is
			// escaped as a JavaScript string literal.
			addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
				public void invoke(TBuilderContext builderContext) {
					builderContext.appendIndent();
					builderContext.appendIndent();
					builderContext.append("cr.findGlobal(\"");
					builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "versionName"))));
					builderContext.append("\", []).focus();");
					builderContext.appendNewLine();
					builderContext.appendNewLine();
				}
			}, false, this)));
		} catch (Throwable ex) {
			// Failures follow the same rule as save: an owned transaction is handed to the
			// executor, and a joined one is rethrown.
			if (useExecutor) {
				transactionExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			// This epilog mirrors save and cancel and closes only a transaction this method
			// opened.
			if (useExecutor) {
				transactionExecutor.epilog(transientSession);
			}
		}
	}

}
