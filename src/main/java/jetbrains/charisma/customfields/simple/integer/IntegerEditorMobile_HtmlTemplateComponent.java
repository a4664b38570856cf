/*
 * Provides a mobile editor for one integer custom field of an issue: it renders either a text
 * input with Save, Cancel and Clear buttons or, without write access, a read-only value, and it
 * answers button clicks with JavaScript snippets that toggle those widgets in the browser. onEnter
 * builds the IntegerFieldWrapper from the "issue" and "cf" template parameters, and every later
 * step reads or writes the field through that wrapper. saveValue snapshots the current value into
 * revertValue, Cancel writes that snapshot back, and updateView resets button and error visibility
 * after each successful change. saveValue and updateView run in a transaction taken from the
 * InheritTransactionExecutor made by createExecutor.
 */
package jetbrains.charisma.customfields.simple.integer;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IntegerEditorMobile_HtmlTemplateComponent extends TemplateComponent {

	/**
	 * Value captured by saveValue and written back by the Cancel handler; it stays null until
	 * saveValue has run at least once.
	 */
	private String revertValue;
	/**
	 * Set in onEnter; every handler, renderTemplate and updateView dereference it, so onEnter must
	 * run before any of them.
	 */
	private IntegerFieldWrapper wrapper;

	/**
	 * Constructors differ only in whether a parent component or an action controller is supplied
	 * and whether template parameters are passed; the missing one is passed to the superclass as
	 * null.
	 */
	public IntegerEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public IntegerEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public IntegerEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public IntegerEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Constructors without a template name use "IntegerEditorMobile".
	 */
	public IntegerEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "IntegerEditorMobile", templateParameters);
	}

	public IntegerEditorMobile_HtmlTemplateComponent() {
		super(null, null, "IntegerEditorMobile");
	}

	/**
	 * Registers four handlers: click on save, cancel and clear, and the "methodCall_saveValue"
	 * event path that calls saveValue. The three click handlers also pass a second function
	 * returning wrapper.isWriteAccessible() to TemplateEventHandler.
	 */
	protected void initEventHandlers() {
		addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				try {
					// Reads the submitted text of the input named by
					// ParameterUtil.getParameterString("int") and hands it to the wrapper as a
					// string; updateView runs only when this call does not throw.
					wrapper.setStringValue(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("int")).getWidgetId(), String.class));
					updateView();
				} catch (NumberFormatException e) {
					// The script shows the hidden "error" div and marks and focuses the "int"
					// input; widget ids are looked up from the builder's current template
					// component and emitted as JavaScript string literals.
					addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
						public void invoke(TBuilderContext builderContext) {
							builderContext.appendIndent();
							builderContext.appendIndent();
							builderContext.append("$(cr.findGlobal(\"");
							builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
							builderContext.append("\", [])).show();");
							builderContext.appendNewLine();
							builderContext.appendIndent();
							builderContext.append("$(cr.findGlobal(\"");
							builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
							builderContext.append("\", [])).addClass(\"m-input-error\").focus();");
							builderContext.appendNewLine();
							builderContext.appendNewLine();
						}
					}, false, IntegerEditorMobile_HtmlTemplateComponent.this)));
				}
			}
		}, new _FunctionTypes._return_P0_E0<Boolean>() {
			public Boolean invoke() {
				return wrapper.isWriteAccessible();
			}
		}));
		// Cancel restores revertValue both in the wrapper and, through the script, in the
		// browser's input, then calls updateView to hide the edit buttons and error marks.
		addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				wrapper.setStringValue(revertValue);
				addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("$(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
						builderContext.append("\", [])).val(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(revertValue));
						builderContext.append("\");");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, IntegerEditorMobile_HtmlTemplateComponent.this)));
				updateView();
			}
		}, new _FunctionTypes._return_P0_E0<Boolean>() {
			public Boolean invoke() {
				return wrapper.isWriteAccessible();
			}
		}));
		// Clear stores the wrapper's empty-element text as the value and then writes
		// wrapper.getStringValue(), read after that store, into the input, so the browser shows
		// whatever string the wrapper reports for the empty state.
		addEventHandler(new TemplateEventHandler(getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				wrapper.setStringValue(wrapper.getEmptyElementText());
				addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("$(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
						builderContext.append("\", [])).val(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(wrapper.getStringValue()));
						builderContext.append("\");");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, IntegerEditorMobile_HtmlTemplateComponent.this)));
				// After the value becomes the empty text, updateView hides the clear button, since
				// the value now equals getEmptyElementText().
				updateView();
			}
		}, new _FunctionTypes._return_P0_E0<Boolean>() {
			public Boolean invoke() {
				return wrapper.isWriteAccessible();
			}
		}));
		// This handler is keyed by an event path instead of a widget click, giving the client a
		// way to trigger saveValue and take the snapshot that Cancel restores.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveValue")) {
			public void handle() {
				saveValue();
			}
		});
	}

	/**
	 * saveValue and updateView read this executor field; an inherit executor lets them join a
	 * transaction session already open on the thread instead of always opening their own.
	 */
	protected void createExecutor() {
		executor = new InheritTransactionExecutor();
	}

	protected void onEnter() {
		// Both entities come straight from the template parameter map by key and are cast to
		// Entity; a missing key yields null here.
		this.wrapper = new IntegerFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
		wrapper.setFieldEditor(this);
		// The callback outlives this method, so the component is held in a final local for the
		// inner closures to reach.
		final IntegerEditorMobile_HtmlTemplateComponent component = this;
		// Whenever the wrapper calls this callback the intField span gets the red-wavy-underline
		// class; the message argument is not used.
		wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
			public void invoke(String message) {
				component.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("$(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "intField"))));
						builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, component)));
			}
		});
	}

	/**
	 * Writes the whole widget into builderContext: an outer span for intField, then either the
	 * editable set or a read-only div, picked by wrapper.isWriteAccessible().
	 */
	protected void renderTemplate(Map<String, Object> contentTemplateParameters, TBuilderContext builderContext) {
		// The element id defaults to the full labeled name of intField unless an "id" parameter
		// overrides it; the same id is registered as the refresh target.
		String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intField"));
		setRefreshElementId(id);
		// When tryRenderHidden reports that it handled rendering, nothing else is written for this
		// component.
		if (tryRenderHidden(contentTemplateParameters, builderContext, id)) {
			return;
		}
		builderContext.appendIndent();
		builderContext.append("<span");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("intField"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intField"))));
		builderContext.append("\"");
		builderContext.append(" data-theme=\"");
		// The span's data-theme comes from MobileUtil.getListTheme(), HTML-escaped like the other
		// attribute values.
		builderContext.append(HtmlStringUtil.html(MobileUtil.getListTheme()));
		builderContext.append("\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		if (wrapper.isWriteAccessible()) {
			builderContext.appendIndent();
			builderContext.append("<input");
			builderContext.append(" name=\"");
			builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("int"))));
			builderContext.append("\"");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("int"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("int"))));
			builderContext.append("\"");
			builderContext.append(" class=\"jt-input m-input-txt\"");
			builderContext.append(" data-role=\"none\"");
			builderContext.append(" type=\"text\" value=\"");
			// The input's value is the wrapper's current string, passed through registerInputValue
			// under the input's full labeled name and then HTML-escaped.
			builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(wrapper.getStringValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("int"), true), false)));
			builderContext.append("\"/>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// The error div is rendered hidden; only the Save handler's NumberFormatException path
			// shows it, and updateView hides it again.
			builderContext.append("<div");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("error"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("error"))));
			builderContext.append("\"");
			builderContext.append(" class=\"m-error\"");
			builderContext.append(" style=\"display: none\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("Integer value expected!");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// Save and Cancel start hidden; the code here only ever hides them through updateView,
			// and nothing shown in this class makes them visible.
			builderContext.append("<input");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
			builderContext.append("\"");
			builderContext.append(" class=\"m-btn\"");
			builderContext.append(" style=\"display: none\"");
			builderContext.append(" type=\"button\"");
			builderContext.append(" value=\"Save\"");
			builderContext.append(" data-role=\"none\"");
			builderContext.append("></input>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<input");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
			builderContext.append("\"");
			builderContext.append(" class=\"m-btn\"");
			builderContext.append(" style=\"display: none\"");
			builderContext.append(" type=\"button\"");
			builderContext.append(" value=\"Cancel\"");
			builderContext.append(" data-role=\"none\"");
			builderContext.append("></input>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<input");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clear"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear"))));
			builderContext.append("\"");
			builderContext.append(" class=\"m-btn\"");
			// The Clear button starts hidden when the value equals the empty-element text (both
			// null also counts as equal).
			boolean root_3 = equalsNullSafe(wrapper.getStringValue(), wrapper.getEmptyElementText());
			builderContext.append(" style=\"display: ");
			// For a non-empty value the attribute becomes style="display: " with no keyword, so
			// the button keeps its default display; for an empty value it is style="display:
			// none".
			builderContext.append(root_3 ? "none" : "");
			builderContext.append("\"");
			builderContext.append(" type=\"button\"");
			builderContext.append(" value=\"Clear\"");
			builderContext.append(" data-role=\"none\"");
			builderContext.append("></input>");
			builderContext.appendNewLine();
		} else {
			builderContext.appendIndent();
			builderContext.append("<div");
			builderContext.append(" class=\"m-stat-property-value\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			// Read-only users see wrapper.getPresentation(), HTML-escaped, not the raw string
			// value.
			builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
		}
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</span>");
		builderContext.appendNewLine();
	}

	/**
	 * Stores the wrapper's current string value in revertValue inside a transaction, so a later
	 * Cancel can restore it.
	 */
	public void saveValue() {
		final ITransactionExecutor txExecutor = executor;
		TransientStoreSession _f_threadSession = txExecutor.getThreadSession();
		// The existing thread session is reused only when it is non-null and is the executor's own
		// session; for example, when a handler already runs in that session, no prolog, start or
		// epilog happens here.
		boolean _f_hasThreadSession = (_f_threadSession != null && _f_threadSession == txExecutor.getSession());
		if (!(_f_hasThreadSession)) {
			_f_threadSession = txExecutor.prolog();
		}
		try {
			if (!(_f_hasThreadSession)) {
				txExecutor.start();
			}
			revertValue = wrapper.getStringValue();
		} catch (Throwable ex) {
			// Inside its own transaction a failure goes to the executor's handleException and ends
			// the action with DoNothingException; inside an inherited one it is rethrown, with
			// checked throwables wrapped in RuntimeException, leaving the outer owner to deal with
			// it.
			if (!(_f_hasThreadSession)) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			// epilog is called only for a session this method opened in prolog, so an inherited
			// session is never closed here.
			if (!(_f_hasThreadSession)) {
				txExecutor.epilog(_f_threadSession);
			}
		}
	}

	/**
	 * Resets the client view after a value change in the same transaction pattern as saveValue: it
	 * hides save, cancel and error, removes m-input-error from the input, then shows or hides
	 * clear.
	 */
	private void updateView() {
		final ITransactionExecutor txExecutor = executor;
		TransientStoreSession _f_threadSession = txExecutor.getThreadSession();
		boolean _f_hasThreadSession = (_f_threadSession != null && _f_threadSession == txExecutor.getSession());
		if (!(_f_hasThreadSession)) {
			_f_threadSession = txExecutor.prolog();
		}
		try {
			if (!(_f_hasThreadSession)) {
				txExecutor.start();
			}
			// These scripts go out as command responses added to this component; each script looks
			// widgets up by id with cr.findGlobal.
			addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
				public void invoke(TBuilderContext builderContext) {
					builderContext.appendIndent();
					builderContext.appendIndent();
					builderContext.append("$(cr.findGlobal(\"");
					builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "save"))));
					builderContext.append("\", [])).hide();");
					builderContext.appendNewLine();
					builderContext.appendIndent();
					builderContext.append("$(cr.findGlobal(\"");
					builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
					builderContext.append("\", [])).hide();");
					builderContext.appendNewLine();
					builderContext.appendIndent();
					builderContext.append("$(cr.findGlobal(\"");
					builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "error"))));
					builderContext.append("\", [])).hide();");
					builderContext.appendNewLine();
					builderContext.appendIndent();
					builderContext.append("$(cr.findGlobal(\"");
					builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "int"))));
					builderContext.append("\", [])).removeClass(\"m-input-error\");");
					builderContext.appendNewLine();
					builderContext.appendNewLine();
				}
			}, false, this)));
			// Clear is shown only when the value differs from the empty-element text; for example,
			// after a successful save of "42" it is shown, and after Clear it is hidden.
			if (notEqualsNullSafe(wrapper.getStringValue(), wrapper.getEmptyElementText())) {
				addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("$(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
						builderContext.append("\", [])).show();");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, this)));
			} else {
				addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("$(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "clear"))));
						builderContext.append("\", [])).hide();");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, this)));
			}
		} catch (Throwable ex) {
			if (!(_f_hasThreadSession)) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			if (!(_f_hasThreadSession)) {
				txExecutor.epilog(_f_threadSession);
			}
		}
	}

	/**
	 * True when both are null or left.equals(right); a null left against a non-null right gives
	 * false without calling equals.
	 */
	private static boolean equalsNullSafe(Object left, Object right) {
		return (left != null ? left.equals(right) : left == right);
	}

	/**
	 * Exact negation of equalsNullSafe: false when both are null, true when exactly one is null,
	 * otherwise !left.equals(right).
	 */
	private static boolean notEqualsNullSafe(Object left, Object right) {
		return (left != null ? !left.equals(right) : left != right);
	}

}
