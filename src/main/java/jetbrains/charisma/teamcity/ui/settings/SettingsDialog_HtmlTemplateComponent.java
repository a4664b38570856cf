/*
 * Renders and drives a dialog for editing the check-period cron expression held on the entity
 * registered as the "teamcityServerSettings" bean. renderTemplate writes the dialog markup: a
 * title, a labelled text input prefilled from that entity, a help link, and Save and Cancel
 * buttons. initEventHandlers routes button clicks and two named event paths to save() and
 * cancel(). showDlg, save and cancel each run their body inside a transaction from the executor
 * built in createExecutor, opening a temporary session only when the thread has none from that
 * executor. save either highlights the input with the error text and leaves the dialog open, or
 * hides and unloads the dialog and shows a confirmation.
 */
package jetbrains.charisma.teamcity.ui.settings;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityServerSettingsImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The widget names passed to getRefPath and getFullLabeledInputName in renderTemplate
 * (settingsDialog, cronExpression, save, cancel) are the names later looked up through getWidget,
 * so renaming one means changing it in both places.
 */
public class SettingsDialog_HtmlTemplateComponent extends TemplateComponent {
	
	
	/**
	 * The constructors differ only in which parent controller and parent component they pass, with
	 * null for the one not given; the two without a target name use "SettingsDialog".
	 */
	public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String targetTemplate, Map<String, Object> ownParameters) {
		super(null, parentTemplateComponent, targetTemplate, ownParameters);
	}

	public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String targetTemplate) {
		super(null, parentTemplateComponent, targetTemplate);
	}

	public SettingsDialog_HtmlTemplateComponent(TemplateActionController parentTemplateActionController, String targetTemplate, Map<String, Object> ownParameters) {
		super(parentTemplateActionController, null, targetTemplate, ownParameters);
	}
	
	public SettingsDialog_HtmlTemplateComponent(TemplateActionController parentTemplateActionController, TemplateComponent parentTemplateComponent, String targetTemplate, Map<String, Object> ownParameters) {
		super(parentTemplateActionController, parentTemplateComponent, targetTemplate, ownParameters);
	}
	
	public SettingsDialog_HtmlTemplateComponent(Map<String, Object> ownParameters) {
		super(null, null, "SettingsDialog", ownParameters);
	}
	
	public SettingsDialog_HtmlTemplateComponent() {
		super(null, null, "SettingsDialog");
	}

	/**
	 * Each action can be reached two ways: a click on the button widget, or the "methodCall_save"
	 * / "methodCall_cancel" event path. Both call the same private method, so both get the same
	 * transaction handling.
	 */
	protected void initEventHandlers() {
		addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				SettingsDialog_HtmlTemplateComponent.this.save();
			}
		}));
		addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				SettingsDialog_HtmlTemplateComponent.this.cancel();
			}
		}));
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
			@Override
			public void handle() {
				SettingsDialog_HtmlTemplateComponent.this.save();
			}
		});
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
			@Override
			public void handle() {
				SettingsDialog_HtmlTemplateComponent.this.cancel();
			}
		});
	}

	/**
	 * showDlg, save and cancel all take their sessions from this executor, so it must exist before
	 * any of them runs.
	 */
	protected void createExecutor() {
		executor = new LongTransactionExecutor();
	}

	protected void renderTemplate(final Map<String, Object> outerContext, final TBuilderContext builderContext) {
		
		// The refresh id comes from the "id" parameter, falling back to the full labelled name of
		// "settingsDialog". The root div's id below is built from the same parameter and label, so
		// a refresh targets the whole dialog.
		final String refreshId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"));
		setRefreshElementId(refreshId);
		
		// When tryRenderHidden reports that it has rendered, none of the markup below is written.
		if (tryRenderHidden(outerContext, builderContext, refreshId)) {
			return;
		}
		
		{
			// Every increaseIndent is matched by a decreaseIndent before the matching closing tag.
			// An unbalanced pair only shifts the whitespace of later lines, not the markup.
			builderContext.appendIndent();
			{
				builderContext.append("<div");
				{
					builderContext.append(" cn=\"");
					builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("settingsDialog"));
					builderContext.append("\"");
				}
				HtmlComponentUtil.addTemplateParamAttributes(builderContext);
				builderContext.append(" id=\"");
				builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"))));
				builderContext.append("\"");
				builderContext.append(" class=\"jt-panel jt-dialog\"");
			}
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			{
				builderContext.appendIndent();
				{
					builderContext.append("<div class=\"jt-tools\">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
					{
						builderContext.appendIndent();
						{
							// An empty anchor with a no-op href, so the dialog has an element that
							// can take focus without navigating anywhere.
							builderContext.append("<a");
							{
								builderContext.append(" cn=\"");
								builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
								builderContext.append("\"");
							}
							HtmlComponentUtil.addTemplateParamAttributes(builderContext);
							builderContext.append(" id=\"");
							builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
							builderContext.append("\"");
							builderContext.append(" class=\"jt-dialod-focus\"");
							builderContext.append(" href=\"javascript:void(0)\"");
						}
						builderContext.append("></a>");
						builderContext.appendNewLine();
					}
					builderContext.decreaseIndent();
					builderContext.appendIndent();
				}
				builderContext.append("</div>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<div class=\"jt-panel-title\">");
				{
					builderContext.append("Common Settings");
				}
				builderContext.append("</div>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<div class=\"jt-bl-wrapper\">");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				{
					builderContext.appendIndent();
					builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
					{
						builderContext.appendIndent();
						builderContext.append("<div");
						builderContext.append(" class=\"jt-panel\"");
						builderContext.append(">");
						builderContext.appendNewLine();
						builderContext.increaseIndent();
						{
							builderContext.appendIndent();
							builderContext.append("<div class=\"jt-panel-content\">");
							builderContext.appendNewLine();
							builderContext.increaseIndent();
							{
								builderContext.appendIndent();
								builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
								builderContext.append(">");
								builderContext.appendNewLine();
								builderContext.increaseIndent();
								{
									builderContext.appendIndent();
									builderContext.append("<label");
									{
										builderContext.append(" cn=\"");
										builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpressionLabel"));
										builderContext.append("\"");
									}
									HtmlComponentUtil.addTemplateParamAttributes(builderContext);
									builderContext.append(" id=\"");
									builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpressionLabel"))));
									builderContext.append("\"");
									builderContext.append(" for=\"");
									// The label's for attribute is built from the same "id"
									// parameter and "cronExpression" label as the input's id
									// below, so the label points at that input.
									builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")));
									builderContext.append("\"");
									builderContext.append(">");
									builderContext.append("Check Period");
									builderContext.append("</label>");
									builderContext.appendNewLine();
									builderContext.appendIndent();
									builderContext.append("<input");
									{
										builderContext.append(" name=\"");
										builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
										builderContext.append("\"");
										builderContext.append(" cn=\"");
										builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpression"));
										builderContext.append("\"");
									}
									HtmlComponentUtil.addTemplateParamAttributes(builderContext);
									builderContext.append(" id=\"");
									builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
									builderContext.append("\"");
									builderContext.append(" class=\"jt-input\"");
									builderContext.append(" type=\"text\"");
									builderContext.append(" value=\"");
									// registerInputValue gets the stored expression from
									// getOrCreateCronExpression, which may create one when none is
									// set, together with the posted parameter. Whatever it returns
									// is HTML-escaped into the value attribute. The settings bean
									// is looked up twice: once to resolve the persistent class and
									// once as the argument.
									builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("teamcityServerSettings"), "TeamcityServerSettings")).getOrCreateCronExpression((Entity) ServiceLocator.getBean("teamcityServerSettings"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"), true), false)));
									builderContext.append("\"/>");
									builderContext.appendNewLine();
									builderContext.appendIndent();
									builderContext.append("<div class=\"jt-fieldset-descr\">");
									builderContext.appendNewLine();
									builderContext.increaseIndent();
									{
										builderContext.appendIndent();
										builderContext.append("see ");
										builderContext.appendNewLine();
										builderContext.appendIndent();
										builderContext.append("<a");
										{
											builderContext.append(" href=\"");
											// Even this constant URL passes through
											// HtmlStringUtil.html, the same as every other
											// attribute value written here.
											builderContext.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
											builderContext.append("\"");
										}
										builderContext.append(">");
										builderContext.append("quartz javadoc");
										builderContext.append("</a>");
										builderContext.appendNewLine();
										builderContext.appendIndent();
										builderContext.append(" for expression format");
										builderContext.appendNewLine();
									}
									builderContext.decreaseIndent();
									builderContext.appendIndent();
									builderContext.append("</div>");
									builderContext.appendNewLine();
								}
								builderContext.decreaseIndent();
								builderContext.appendIndent();
								builderContext.append("</div>");
								builderContext.appendNewLine();
							}
							builderContext.decreaseIndent();
							builderContext.appendIndent();
							builderContext.append("</div>");
							builderContext.appendNewLine();
						}
						builderContext.decreaseIndent();
						builderContext.appendIndent();
						builderContext.append("</div>");
						builderContext.appendNewLine();
					}
					builderContext.decreaseIndent();
					builderContext.appendIndent();
					builderContext.append("</div>");
					builderContext.appendNewLine();
				}
				builderContext.decreaseIndent();
				builderContext.appendIndent();
				builderContext.append("</div>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				{
					builderContext.appendIndent();
					builderContext.append("<div");
					builderContext.append(" class=\"jt-panel\"");
					builderContext.append(">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
					{
						builderContext.appendIndent();
						builderContext.append("<div class=\"jt-panel-content\">");
						builderContext.appendNewLine();
						builderContext.increaseIndent();
						{
							builderContext.appendIndent();
							// The ids and refPaths of these two buttons are what getWidget("save")
							// and getWidget("cancel") resolve in initEventHandlers.
							builderContext.append("<button");
							{
								builderContext.append(" cn=\"");
								builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
								builderContext.append("\"");
							}
							HtmlComponentUtil.addTemplateParamAttributes(builderContext);
							builderContext.append(" id=\"");
							builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
							builderContext.append("\"");
							builderContext.append(" class=\"jt-button\"");
							builderContext.append(">");
							builderContext.append("Save");
							builderContext.append("</button>");
							builderContext.appendNewLine();
							builderContext.appendIndent();
							builderContext.append("<button");
							{
								builderContext.append(" cn=\"");
								builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
								builderContext.append("\"");
							}
							HtmlComponentUtil.addTemplateParamAttributes(builderContext);
							builderContext.append(" id=\"");
							builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
							builderContext.append("\"");
							builderContext.append(" class=\"jt-button\"");
							builderContext.append(">");
							builderContext.append("Cancel");
							builderContext.append("</button>");
							builderContext.appendNewLine();
						}
						builderContext.decreaseIndent();
						builderContext.appendIndent();
					}
					builderContext.append("</div>");
					builderContext.appendNewLine();
					builderContext.decreaseIndent();
					builderContext.appendIndent();
					builderContext.append("</div>");
					builderContext.appendNewLine();
				}
				builderContext.decreaseIndent();
				builderContext.appendIndent();
			}
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
		}
	}

	/**
	 * Shows the dialog by queuing three command responses in order: load this template, make the
	 * settingsDialog widget visible, then focus the cronExpression input.
	 */
	public void showDlg() {
		ITransactionExecutor executor = this.executor;
		TransientStoreSession session = executor.getThreadSession();
		boolean sessionIsTemp;
		// A temporary session is opened when the thread has no session or holds one from a
		// different source than this executor. If the thread already holds this executor's
		// session, the body runs inside it and nothing is opened or closed here.
		if (session == null || session != executor.getSession()) {
			sessionIsTemp = true;
			session = executor.prolog();
		} else {
			sessionIsTemp = false;
		}
		try {
			if (sessionIsTemp) {
				executor.start();
			}
			{
				// Pending changes of the current transient session are abandoned before the
				// template is loaded, so the input is filled from stored state.
				DnqUtils.getCurrentTransientSession().intermediateAbort();
				Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
				Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("settingsDialog")).getWidgetId(), true));
				Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("cronExpression")), HtmlTextComponent.focus(getWidget(ParameterUtil.<String>getParameterString("cronExpression")).getWidgetId()));
			}
		} catch (Throwable t) {
			if (sessionIsTemp) {
				executor.handleException(t);
				throw new DoNothingException();
			} else {
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				} else {
					throw new RuntimeException(t);
				}
			}
		} finally {
			// epilog runs only for a session this method opened itself in prolog, never for one it
			// borrowed from the thread.
			if (sessionIsTemp) {
				executor.epilog(session);
			}
		}
	}

	/**
	 * Uses the same session pattern as showDlg. It stores the submitted expression and then closes
	 * the dialog, or keeps the dialog open when storing fails.
	 */
	private void save() {
		ITransactionExecutor executor = this.executor;
		TransientStoreSession session = executor.getThreadSession();
		boolean sessionIsTemp;
		if (session == null || session != executor.getSession()) {
			sessionIsTemp = true;
			session = executor.prolog();
		} else {
			sessionIsTemp = false;
		}
		try {
			if (sessionIsTemp) {
					executor.start();
				}
				{
					// Reads the value submitted for the cronExpression widget, converted to
					// String.
					final String newCronExpression = ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.<String>getParameterString("cronExpression")).getWidgetId(), String.class);
					Entity settings = (Entity) ServiceLocator.getBean("teamcityServerSettings");
					// Any exception from resolving the settings class or from setCronExpression is
					// turned into a highlight on the input. For example, a failure with message
					// "bad field" shows "Incorrect cron expression: bad field". The early return
					// skips the close responses, but the finally block still closes a temporary
					// session.
					try {
						TeamcityServerSettingsImpl tcServerSettings = (TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "TeamcityServerSettings");
						tcServerSettings.setCronExpression(newCronExpression, settings);
					} catch(Exception e) {
						Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("cronExpression")), HtmlTextComponent.highlight(getWidget(ParameterUtil.<String>getParameterString("cronExpression")).getWidgetId(), "Incorrect cron expression: " + e.getMessage(), true, true));
						return;
					}

					// Reached only after the expression was stored. The dialog is hidden, this
					// template is unloaded, and "Settings updated" is shown with a duration
					// argument of 5000.
					Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("settingsDialog")).getWidgetId(), false));
					Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
					Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Settings updated", 5000));
				
				}
		} catch(Throwable t) {
			if (sessionIsTemp) {
				executor.handleException(t);
				throw new DoNothingException();
			} else {
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				} else {
					throw new RuntimeException(t);
				}
			}
		} finally {
			if (sessionIsTemp) {
				executor.epilog(session);
			}
		}
	}

	/**
	 * Uses the same session pattern as showDlg. It abandons pending changes of the current
	 * transient session and then hides and unloads the dialog, so nothing typed into the input is
	 * stored.
	 */
	private void cancel() {
		ITransactionExecutor executor = this.executor;
		TransientStoreSession session = executor.getThreadSession();
		boolean sessionIsTemp;
		if (session == null || session != executor.getSession()) {
			sessionIsTemp = true;
			session = executor.prolog();
		} else {
			sessionIsTemp = false;
		}
		try {
			if (sessionIsTemp) {
				executor.start();
			}
			{
				DnqUtils.getCurrentTransientSession().intermediateAbort();
				Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("settingsDialog")).getWidgetId(), false));
				Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
			}
		} catch(Throwable t) {
			if (sessionIsTemp) {
				executor.handleException(t);
				throw new DoNothingException();
			} else {
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				} else {
					throw new RuntimeException(t);
				}
			}
		} finally {
			if (sessionIsTemp) {
				executor.epilog(session);
			}
		}
	}
}
