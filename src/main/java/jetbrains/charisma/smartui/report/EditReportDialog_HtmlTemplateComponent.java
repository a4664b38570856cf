/*
 * Builds and drives a modal "Edit Report" dialog that edits a report entity's query text, its X
 * and Y axis fields and its X and Y sort orders. The entity is held in the report field. A caller
 * opens the dialog through a public showDlg overload, which either adopts an existing report or
 * constructs a new one for the current user. The private showDlg then stores the selection
 * callback, refreshes and loads the template, shows the dialog and focuses the X axis combo. While
 * the dialog is open, change events on the four combos write at once into the report's axis and
 * sort-order links, and Load events answer with JavaScript that fills a combo's option list.
 * submit checks that both axes are set, stores the query, commits and passes the report to the
 * callback; cancel drops the report and aborts the pending changes; both then hide the dialog.
 * Each action method runs inside its own transaction unless the thread is already in the
 * executor's session.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.IssueReportImpl;
import jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose state (report and onReportSelected) lives across requests, so that
 * event handlers fired by the browser act on the same report entity that showDlg installed.
 */
public class EditReportDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback that receives the report after a successful submit. The private showDlg replaces it
   * only when it gets a non-null argument, so passing null keeps the callback from an earlier
   * opening. submit calls invoke on it directly, so it must have been set by some earlier showDlg.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onReportSelected;
  /**
   * Report entity under edit. showDlg sets it before the template renders, cancel sets it to null,
   * and renderTemplate writes the field rows only while it is non-null. The change handlers and
   * submit dereference it, so they assume the dialog was opened first.
   */
  private Entity report;

  /**
   * Constructors only forward to TemplateComponent. The variants without a template name always
   * use "EditReportDialog", and those without a controller or parent pass null in that slot.
   */
  public EditReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone variants with no controller and no parent, bound to the "EditReportDialog"
   * template name, with or without template parameters.
   */
  public EditReportDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditReportDialog", templateParameters);
  }

  public EditReportDialog_HtmlTemplateComponent() {
    super(null, null, "EditReportDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Change on the X axis combo: the posted value is read as a BaseField and stored through
    // MatrixReportAxisImpl.setField on the entity linked as xReportAxis.
    // getPersistentClassInstance resolves the implementation object for the "MatrixReportAxis"
    // type, and the same linked entity is passed again as the target. This needs a non-null report
    // that already has an xReportAxis link.
    addEventHandler(new TemplateEventHandler(getWidget("xAxisCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "xReportAxis"), "MatrixReportAxis")).setField(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("xAxisCombo")).getWidgetId(), BaseField.class), AssociationSemantics.getToOne(report, "xReportAxis"));
      }
    }));
    // Mirror of the X axis handler for the Y axis combo, writing to the entity linked as
    // yReportAxis. The write happens on every change, before submit, so cancel must abort it if
    // the user backs out.
    addEventHandler(new TemplateEventHandler(getWidget("yAxisCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "yReportAxis"), "MatrixReportAxis")).setField(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("yAxisCombo")).getWidgetId(), BaseField.class), AssociationSemantics.getToOne(report, "yReportAxis"));
      }
    }));
    // Change on the X sort-order combo sets the report's to-one link "xSortOrder" to the chosen
    // entity, and an empty selection is passed straight to setToOne. The widget name keeps the
    // spelling "xSortORder" used by renderTemplate and the data method, while the association is
    // named "xSortOrder", so the two strings cannot be swapped for each other.
    addEventHandler(new TemplateEventHandler(getWidget("xSortORder").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        DirectedAssociationSemantics.setToOne(report, "xSortOrder", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("xSortORder")).getWidgetId(), Entity.class));
      }
    }));
    // Same as the X sort-order handler, for the "ySortORder" widget and the report's "ySortOrder"
    // link.
    addEventHandler(new TemplateEventHandler(getWidget("ySortORder").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        DirectedAssociationSemantics.setToOne(report, "ySortOrder", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("ySortORder")).getWidgetId(), Entity.class));
      }
    }));
    // Load event of the X axis combo, fired when the browser asks for the option list. The
    // "prefix" and "skip" event parameters are read and passed on to getxAxisComboData. The
    // JavaScript that method returns is sent back as an eval response, which the browser runs to
    // update the combo.
    addEventHandler(new TemplateEventHandler(getWidget("xAxisCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.getEventParameter("skip", Integer.class);
        String data = getxAxisComboData(prefix, skip);

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Load handler for the Y axis combo; it works like the X axis handler but takes its script
    // from getyAxisComboData.
    addEventHandler(new TemplateEventHandler(getWidget("yAxisCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.getEventParameter("skip", Integer.class);
        String data = getyAxisComboData(prefix, skip);

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Load handler for the X sort-order combo; its options come from getxSortORderData.
    addEventHandler(new TemplateEventHandler(getWidget("xSortORder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.getEventParameter("skip", Integer.class);
        String data = getxSortORderData(prefix, skip);

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Load handler for the Y sort-order combo; its options come from getySortORderData.
    addEventHandler(new TemplateEventHandler(getWidget("ySortORder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.getEventParameter("skip", Integer.class);
        String data = getySortORderData(prefix, skip);

        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // submit and cancel are bound to method-call event paths rather than to a widget's DOM event.
    // Each handler only delegates, and the called method opens its own transaction when needed.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        cancel();
      }
    });
  }

  /**
   * Every action method reads this.executor, so the executor chosen here governs how each of them
   * opens, runs and closes its transaction.
   */
  @Override
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" template parameter when one is given; otherwise it is the
    // full labeled name of "editReportDlg". The same id becomes the refresh target, so
    // HtmlTemplate.refresh in showDlg replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportDlg"));

    setRefreshElementId(id);
    // When tryRenderHidden reports that it has already handled the output, nothing more is written
    // for this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Outer dialog div. Its cn attribute carries the ref path that ties the browser element to
    // this component, and its id passes through checkId and HTML escaping. Every element that has
    // a cn in this template follows the same pattern.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editReportDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Tool strip holding an empty focus anchor and the close anchor. The href "javascript:void(0)"
    // keeps a click on either anchor from navigating the page.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditReportDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditReportDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Edit Report</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Body wrapper: a full-width center region holding the "main" panel, whose content gets the
    // field rows below. The south region with the buttons follows the wrapper after it is closed.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The field rows need a report. With no report, the panel content stays empty and only the
    // frame and the OK/Cancel buttons are written. Entities are compared with
    // EntityOperations.equals rather than ==.
    if (!EntityOperations.equals(report, null)) {

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryTextLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryTextLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // The label's CSS class is looked up in InlineClassIdMap under a fixed key rather than
      // written out, and each label below uses its own key.
      builderContext.append(InlineClassIdMap.getInstance().getId("EditReportDialog_w1cljj_a1a0a0a0a0a0a0a0a0a0c0a0"));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")));
      builderContext.append("\">Query:</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryText"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The query input's value comes from registerInputValue. It is given the stored "query"
      // property wrapped in an InputValue, together with the posted parameter name for
      // "queryText", and the value it returns is HTML-escaped into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) PrimitiveAssociationSemantics.get(report, "query", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script lines go into the "__JAVASCRIPT_CONTENT__" block rather than into the HTML
      // stream, and endContentBlock ends that block. Each widget id is passed through
      // stringLiteral so it can sit inside a JavaScript string.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("charisma.Rest.bind(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
      builderContext.append("\", []), new charisma.Rest(\"");
      // The charisma.Rest helper gets the short name of the report's project, or an empty string
      // when the report has no project. Checking for null first keeps the shortName lookup from
      // running on a missing entity.
      builderContext.append(BaseHtmlStringUtil.stringLiteral((EntityOperations.equals(AssociationSemantics.getToOne(report, "project"), null) ? "" : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "project"), "shortName", String.class, null))));
      builderContext.append("\"));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // These three calls configure the query input's client widget: attachWatcher(false), a
      // watcher delay of 200 ms, and propogateImplicitComplete turned off on its suggest config.
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
      builderContext.append("\", []).attachWatcher(false);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
      builderContext.append("\", []).setWatcherDelay(200);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
      builderContext.append("\", []).getSuggest().config.propogateImplicitComplete = false;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // underline() is postponed by 100 ms with setTimeout instead of being called inline, so it
      // runs after the statements above have finished.
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("charisma.Rest.$(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
      builderContext.append("\", [])).underline();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();
      // The X axis row carries "jt-fieldset-required", which matches submit's rule that refuses to
      // save without an X axis.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xAxisComboLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisComboLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditReportDialog_w1cljj_a1a0a0a0c0a0a0a0a0a0c0a0"));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo")));
      builderContext.append("\">X axis:</label>");
      builderContext.appendNewLine();
      // The current X axis field is read through MatrixReportAxisImpl.getField on the xReportAxis
      // entity and then registered as this combo's input value. A null result means no field is
      // chosen, and the lines below then write the "empty" class and a blank visible text.
      BaseField xAxisValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<BaseField>(((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "xReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(report, "xReportAxis"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xAxisCombo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo"))));
      builderContext.append("\"");
      // The combo div's _valueId and the inner input's valueId both hold the TypeConverterUtil
      // string for the value, while the visible value is the field's presentation. The browser
      // combo therefore carries an id and a display text for the same choice.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(xAxisValue)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // The "empty" class is written only when no field is set. With a value, the class attribute
      // is left as an empty string.
      if (xAxisValue == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The presentation function runs only for a non-null value. With a null value the visible
      // text is "", so getPresentation is never called on null.
      builderContext.append(HtmlStringUtil.html((xAxisValue == null ? "" : new _FunctionTypes._return_P1_E0<String, BaseField>() {
        public String invoke(BaseField f) {
          return f.getPresentation();
        }
      }.invoke(xAxisValue))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(xAxisValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Arrow anchor that opens the drop-down; it holds only a non-breaking space.
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      // The Y axis row repeats the X axis markup with the "yAxisCombo" names and is also marked
      // required, because submit validates both axes.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("yAxisComboLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisComboLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditReportDialog_w1cljj_a1a0a0a0d0a0a0a0a0a0c0a0"));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo")));
      builderContext.append("\">Y axis:</label>");
      builderContext.appendNewLine();
      // Same as xAxisValue, taken from the report's yReportAxis entity. It drives the Y combo's
      // ids, the "empty" class and the visible text.
      BaseField yAxisValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<BaseField>(((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "yReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(report, "yReportAxis"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("yAxisCombo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(yAxisValue)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if (yAxisValue == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html((yAxisValue == null ? "" : new _FunctionTypes._return_P1_E0<String, BaseField>() {
        public String invoke(BaseField f) {
          return f.getPresentation();
        }
      }.invoke(yAxisValue))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(yAxisValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      // The sort-order rows lack the required marker, and submit does not check them, so either
      // one may stay empty.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xSortORderLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORderLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditReportDialog_w1cljj_a1a0a0a0e0a0a0a0a0a0c0a0"));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder")));
      builderContext.append("\">X sort order:</label>");
      builderContext.appendNewLine();
      // The X sort order is the entity linked as "xSortOrder", registered as the combo's input
      // value. It may be null, and null is tested with EntityOperations.equals as for the report.
      Entity xSortOrderValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne(report, "xSortOrder")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xSortORder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(xSortOrderValue)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if (EntityOperations.equals(xSortOrderValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A chosen sort order is shown by its "name" property, which is the same renderer
      // getxSortORderData uses when it builds the option list. An empty value shows "".
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(xSortOrderValue, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity o) {
          return (String) PrimitiveAssociationSemantics.get(o, "name", String.class, null);
        }
      }.invoke(xSortOrderValue))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(xSortOrderValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ySortORderLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORderLabel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditReportDialog_w1cljj_a1a0a0a0f0a0a0a0a0a0c0a0"));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder")));
      builderContext.append("\">Y sort order:</label>");
      builderContext.appendNewLine();
      // Same as xSortOrderValue, for the report's "ySortOrder" link and the "ySortORder" widget.
      Entity ySortOrderValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne(report, "ySortOrder")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ySortORder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(ySortOrderValue)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if (EntityOperations.equals(ySortOrderValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(ySortOrderValue, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity o) {
          return (String) PrimitiveAssociationSemantics.get(o, "name", String.class, null);
        }
      }.invoke(ySortOrderValue))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(ySortOrderValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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

    // These four closing tags end, in order, the panel content, the "main" panel, the center
    // region and the body wrapper. Each decreaseIndent undoes one increaseIndent made when its
    // element was opened.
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
    // The south region, right-aligned, holds the OK and Cancel buttons and is a sibling of the
    // body wrapper inside the dialog div. The buttons carry only cn and id attributes, with no
    // inline handler.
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editReportOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editReportCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportCancel"))));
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
    // Closes the outer dialog div opened at the start, which brings the indent back to where
    // rendering began.
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }


  /**
   * Opens the dialog on an existing report. That report's current axes, sort orders and query are
   * shown, and later change events write straight into it.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onReportSelected, Entity report) {
    // Transaction wrapper shared by every action here. If the thread has no session, or one that
    // is not the executor's, prolog opens one, start begins it and epilog in finally closes it.
    // Otherwise the body runs inside the caller's transaction. When the method owns the
    // transaction, a failure goes to handleException and a DoNothingException follows. When it is
    // nested, a RuntimeException is rethrown as is and a checked exception is wrapped, so that the
    // outer owner handles it.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The report is assigned before the private showDlg runs, because that method refreshes the
      // template and renderTemplate reads this field.
      this.report = report;
      showDlg(_onReportSelected);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the dialog on a newly built report for the current user, seeded with the given project
   * and query. The new entity stays uncommitted until submit's intermediateCommit or cancel's
   * intermediateAbort settles it.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onReportSelected, Entity project, String query) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The report is built inside the transaction set up above, so its creation belongs to the
      // same pending changes that submit commits or cancel aborts.
      this.report = IssueReportImpl.constructor(CurrentUserResidence.getResident(), project, query);
      showDlg(_onReportSelected);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Shared tail of both public overloads. It runs inside their transaction, so useExec is normally
   * false here and the wrapper only passes through.
   */
  private void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onReportSelected) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A null callback leaves the previous onReportSelected in place instead of clearing it.
      if (_onReportSelected != null) {
        this.onReportSelected = _onReportSelected;
      }

      // Order matters here. refresh re-renders the element with the new report, load initialises
      // its client side, and only then is the dialog made visible. Showing it first would display
      // the markup of the previous report.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));

      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editReportDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editReportDlg")).getWidgetId(), true));

      // After the dialog is visible, an eval response focuses the X axis combo through
      // ComboBoxComponent.safeFocus. The script is built by ContentBuilder against this component
      // so that the widget id resolves correctly.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "xAxisCombo"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this)));

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Saves the dialog. The axis and sort-order values were already written by the change handlers,
   * so submit adds only the query text and then commits everything that is still pending.
   */
  public void submit() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Both axes are checked without stopping at the first failure. If both are empty, both
      // combos are marked with "Value is required" in the same response.
      boolean ok = true;

      if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("xAxisCombo")).getWidgetId(), BaseField.class) == null) {
        ok = false;
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("xAxisCombo")), HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("xAxisCombo")).getWidgetId(), "Value is required"));
      }
      if (ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("yAxisCombo")).getWidgetId(), BaseField.class) == null) {
        ok = false;
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("yAxisCombo")), HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("yAxisCombo")).getWidgetId(), "Value is required"));
      }

      // On a failed check the method returns with the dialog still open and nothing committed or
      // passed to the callback. Since useExec is normally true here, epilog still runs in finally.
      if (!(ok)) {
        return;
      }

      // The query text is read from the posted "queryText" input at submit time and stored as the
      // report's "query" property.
      PrimitiveAssociationSemantics.set(report, "query", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("queryText")).getWidgetId(), String.class), String.class);

      // intermediateCommit persists every pending change in the current transient session before
      // the callback runs. This includes a report newly built by showDlg and the axis and
      // sort-order edits made by the change handlers.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The callback gets the committed report, and only after that is the dialog hidden.
      onReportSelected.invoke(report);
      hide();

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Discards the edit. The report reference is cleared, and intermediateAbort rolls back the
   * current transient session's pending changes, which undoes the change-handler writes and any
   * report built by showDlg.
   */
  public void cancel() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // With report null, a later render writes no field rows until showDlg installs a report
      // again.
      this.report = null;
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      hide();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Closes the dialog on the client. The query input is blurred first, then the dialog's
   * visibility is set to false; submit and cancel both end here.
   */
  private void hide() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The blur script is queued as an eval response ahead of the visibility change, so the blur
      // is sent before the command that hides the dialog.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("//Blur to prevent suggest after dialog close");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
          builderContext.append("\", []).blur();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this)));

      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editReportDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editReportDlg")).getWidgetId(), false));

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the JavaScript that fills the X axis combo. The options are the filter fields open to
   * the current user. The range runs from 0 to their count, so the page covers the whole list.
   * Example: three fields give page(0, 3) and produce "var a = [{...},{...},{...}];", then
   * update(a).
   */
  public String getxAxisComboData(String prefix, Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The list is read and counted once here, and the closure below pages over the same
      // Iterable, so the count and the listed items come from a single fetch.
      final Iterable<BaseField> records = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident());
      final boolean remote = false;
      final int step = 20;
      final int size = Sequence.fromIterable(records).count();
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          // first suppresses the comma before the first entry, so the array has commas only
          // between items. With no fields the script becomes "var a = [];" and the combo is
          // updated to an empty list.
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super BaseField> renderer = new _FunctionTypes._return_P1_E0<String, BaseField>() {
            public String invoke(BaseField f) {
              return f.getPresentation();
            }
          };
          for (BaseField r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Each option is an object with the field's presentation as text, an id from the
            // "typeConvertManager" bean and empty set to false. Both strings pass through
            // stringLiteral so they stay inside the JavaScript quotes.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The script ends by calling update(a) on the X axis combo's client object, which is
          // found by its widget id, so the browser replaces that combo's options with the array
          // above.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "xAxisCombo"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this);

      return data;

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Same as getxAxisComboData, with the same list of accessible filter fields for the current
   * user, but it sends update(a) to the Y axis combo, so both axes offer identical choices.
   */
  public String getyAxisComboData(String prefix, Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<BaseField> records = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident());
      final boolean remote = false;
      final int step = 20;
      final int size = Sequence.fromIterable(records).count();
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super BaseField> renderer = new _FunctionTypes._return_P1_E0<String, BaseField>() {
            public String invoke(BaseField f) {
              return f.getPresentation();
            }
          };
          for (BaseField r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "yAxisCombo"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this);

      return data;

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the option script for the X sort-order combo from every "IssueReportSortOrder" entity,
   * each shown by its "name". The query size sets to, so skip(0) followed by take(to - from)
   * returns all of them. Example: five sort orders give take(5) and five array entries.
   */
  public String getxSortORderData(String prefix, Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The query result is sized with QueryOperations.getSize and walked with QueryOperations
      // skip and take, so the same entity query gives both the count and the items.
      final Iterable<Entity> records = QueryOperations.queryGetAll("IssueReportSortOrder");
      final boolean remote = false;
      final int step = 20;
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity o) {
              return (String) PrimitiveAssociationSemantics.get(o, "name", String.class, null);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Sort-order options use the same object shape as the axis options: the name as text,
            // the converter's string as id, and empty false. The combo reads both kinds of list
            // the same way.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "xSortORder"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this);

      return data;

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Same as getxSortORderData, over all "IssueReportSortOrder" entities, but the update(a) call
   * targets the "ySortORder" combo.
   */
  public String getySortORderData(String prefix, Integer skip) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<Entity> records = QueryOperations.queryGetAll("IssueReportSortOrder");
      final boolean remote = false;
      final int step = 20;
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity o) {
              return (String) PrimitiveAssociationSemantics.get(o, "name", String.class, null);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Each sort order's name and converter id are escaped as JavaScript string literals
            // before they are added to the array.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The final statement looks up the Y sort-order combo by widget id and replaces its
          // options with the array just built.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ySortORder"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this);

      return data;

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
