/*
 * Shows a dialog where the user picks one string from a list and hands that choice to a callback
 * supplied by the caller. showDlg stores the list and two callbacks, preselects the first entry
 * and queues client commands that load, refresh, show and focus the dialog. renderTemplate writes
 * the dialog markup and binds the posted combo box value back into sortBy, and the combo box's
 * Load event fetches its options from getsortByData as a JavaScript snippet. Sort runs save, which
 * passes sortBy to onSort, commits, hides the dialog and then calls onSubmit, while close and
 * cancel abort and hide. save and getsortByData read fields that only showDlg sets, so showDlg
 * must run first.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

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
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class SortBundle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Receives the chosen value when save runs. It is assigned only in showDlg.
   */
  private _FunctionTypes._void_P1_E0<? super String> onSort;
  /**
   * Called last in save, after the commit and after the hide and unload commands are queued.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;
  /**
   * The current choice. showDlg sets it to the first entry of sortProps, and the populator
   * registered in renderTemplate overwrites it with the posted combo box value.
   */
  private String sortBy;
  /**
   * The list of options. getsortByData reads it each time the combo box asks for its entries.
   */
  private Iterable<String> sortProps;
  public SortBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SortBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SortBundle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SortBundle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "SortBundle". Every constructor passes its
   * arguments straight to TemplateComponent.
   */
  public SortBundle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SortBundle", templateParameters);
  }

  public SortBundle_HtmlTemplateComponent() {
    super(null, null, "SortBundle");
  }

  /**
   * Connects widget events to the action methods. The close and cancel clicks both lead to close.
   * Only the save click leads to save, which is the path that commits and notifies the caller.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SortBundle_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SortBundle_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SortBundle_HtmlTemplateComponent.this.save();
      }
    }));
    // The combo box Load event reads the prefix and skip event parameters and passes them to
    // getsortByData. The returned script is queued as an eval response, so the client runs it to
    // fill the list.
    addEventHandler(new TemplateEventHandler(getWidget("sortBy").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SortBundle_HtmlTemplateComponent.this.getsortByData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        SortBundle_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // These named method-call paths let close and save run without a widget click.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_close")) {
      public void handle() {
        SortBundle_HtmlTemplateComponent.this.close();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SortBundle_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * Every action method below uses this executor. Each one checks whether the thread already holds
   * the executor's session before it opens a new transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to the full labeled name of editDialog. The same id is used for the
    // refresh target and for the outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"));
    this.setRefreshElementId(id);
    // If the hidden rendering succeeds, nothing more is written for this component.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId resolves the id, and the result is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"))));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Sort bundle values</div>");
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
    builderContext.append(" class=\"jt-panel customField\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the sortBy input name, which connects the caption to the
    // combo box.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortBy")));
    builderContext.append("\">Sort by</label>");
    builderContext.appendNewLine();
    // Registers sortBy as a bound input. The returned value is what gets rendered. On a later post
    // the populator copies the submitted string back into the sortBy field, which save then reads.
    final String value = builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.create(this.sortBy, new ValuePopulator<String>() {
      public void populate(BoundValue<String> _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        SortBundle_HtmlTemplateComponent.this.sortBy = __bv.<String>getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortBy"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortBy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortBy"))));
    builderContext.append("\"");
    // _valueId carries the bound value as text so the client combo box knows which entry is
    // selected.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortBy"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // When no value is bound, the input gets the "empty" class and an empty value attribute.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The renderer returns the string unchanged, so the shown text equals the value. For example,
    // "name" renders as value="name".
    builderContext.append(HtmlStringUtil.html((value == null ?
      "" :
      new _FunctionTypes._return_P1_E0<String, String>() {
        public String invoke(String sortBy) {
          return sortBy;
        }
      }.invoke(value)
    )));
    builderContext.append("\" valueId=\"");
    // valueId repeats the converted value so the client keeps the selected id next to the
    // displayed text.
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Sort selected bundle values</div>");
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
    // This button's widget name is "save". Its click handler calls save.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button-default\"");
    builderContext.append(">Sort</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Cancel button is the "cancel" widget. Its click handler calls close, so nothing is
    // passed to onSort.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button\"");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Opens the dialog for a new choice. If the thread's session is already the executor's session,
   * the current transaction is reused. Otherwise prolog opens a session, start begins work, and
   * epilog always closes it in finally.
   */
  public void showDlg(Iterable<String> sortProps, _FunctionTypes._void_P1_E0<? super String> onSort, _FunctionTypes._void_P0_E0 onSubmit) {
    ITransactionExecutor transactionExecutor = this.executor;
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
      // These assignments must happen before the render commands, because the later refresh and
      // Load requests read these fields.
      this.onSort = onSort;
      this.onSubmit = onSubmit;
      this.sortProps = sortProps;
      // Preselects the first option. For sortProps ["name", "ordinal"], sortBy becomes "name".
      sortBy = Sequence.fromIterable(sortProps).first();
      // Commands are queued in this order: load the template, refresh it with the current sortBy,
      // make editDialog visible, then focus the combo box.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("sortBy")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("sortBy")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Dismisses the dialog without calling either callback. It uses the same transaction wrapper as
   * showDlg.
   */
  public void close() {
    ITransactionExecutor transactionExecutor = this.executor;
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
      // Discards the changes pending in the current transient session, so nothing from this dialog
      // is kept.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hides editDialog first and then unloads the template.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Applies the choice. onSort runs first so that its changes fall inside the intermediateCommit
   * that follows.
   */
  public void save() {
    ITransactionExecutor transactionExecutor = this.executor;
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
      // If onSort throws, the code skips the commit, the hide and unload commands and onSubmit.
      // The error is then handled by the catch below.
      onSort.invoke(sortBy);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      // onSubmit runs after the commit, so whatever it does sees the changes that onSort saved.
      onSubmit.invoke();
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Builds the JavaScript that fills the sortBy combo box. It uses the same transaction wrapper as
   * the other actions.
   */
  public String getsortByData(String prefix, Integer skip) {
    ITransactionExecutor transactionExecutor = this.executor;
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
      final Iterable<String> records = this.sortProps;
      final boolean remote = false;
      int PAGE_SIZE = 20;
      // The range runs from 0 to size, so every entry of sortProps is emitted. For 3 entries that
      // is page(0, 3), which gives all three.
      int size = Sequence.fromIterable(records).count();
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          // The first flag puts a comma before every object except the first. For example, ["a",
          // "b"] gives [{...a...},{...b...}].
          boolean first = true;
          // The identity renderer makes each option's text equal to the string itself.
          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String sortBy) {
              return sortBy;
            }
          };
          for (String r : Sequence.fromIterable(records).page(from.value, to.value)) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // stringLiteral escapes the text so it can sit inside a double-quoted JavaScript
            // string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id comes from the typeConvertManager bean's toString. This matches the
            // conversion used for the valueId attributes in renderTemplate.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // Closes the array literal. For the entry "name" the script so far is: var a = [{text:
          // "name", id: "name", empty: false}];
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Finds the client object registered under the sortBy widget's id, with an empty
          // argument list, and passes the array to its update.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "sortBy"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // Returns the script text. The Load handler sends it to the client as an eval response.
      return data;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

}
