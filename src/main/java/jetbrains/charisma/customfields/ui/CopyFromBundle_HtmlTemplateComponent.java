/*
 * Shows a dialog that lets the user pick a bundle other than a target bundle and copy all of its
 * values into the target. `showDlg` stores the target, the candidate bundles and a callback, then
 * queues commands that load, refresh, show and focus the dialog. `renderTemplate` writes the
 * dialog HTML and binds the combo box to `fromBundle`. The combo box's Load event fetches a script
 * listing the candidates through `getfromBundleData`. `save` copies, commits, hides the dialog and
 * calls the callback, while `close` aborts the session changes and hides it; each of these public
 * methods runs inside the same executor transaction wrapper.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.BundleImpl;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CopyFromBundle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bundle that receives the copied values; set by `showDlg` and passed both to `copyValuesFrom`
   * and to `onSubmit` in `save`.
   */
  private Entity toBundle;
  /**
   * Bundle chosen in the combo box. `showDlg` resets it to null, and the `ValuePopulator`
   * registered in `renderTemplate` writes the posted choice back into it.
   */
  private Entity fromBundle;
  /**
   * The bundles given to `showDlg` minus `toBundle`; `getfromBundleData` sorts these by name to
   * build the combo box entries.
   */
  private Iterable<Entity> availableBundles;
  /**
   * Callback that `save` runs with `toBundle` only after a successful copy and commit; `save` uses
   * it without a null check, so `showDlg` must have set it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSubmit;
  /**
   * Emptiness of `availableBundles`, computed once in `showDlg`. `renderTemplate` tests it twice:
   * once for the combo box and once for the Copy button.
   */
  private boolean hasAvailableBundles;
  public CopyFromBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CopyFromBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CopyFromBundle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CopyFromBundle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The constructors without a template name use "CopyFromBundle"; the others pass the caller's
   * name and parent or controller through to `TemplateComponent`.
   */
  public CopyFromBundle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CopyFromBundle", templateParameters);
  }
  public CopyFromBundle_HtmlTemplateComponent() {
    super(null, null, "CopyFromBundle");
  }
  /**
   * The close link and the Cancel button both lead to `close`, and Save leads to `save`. The
   * `methodCall_` event paths reach the same two methods by name rather than through a widget
   * click.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CopyFromBundle_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CopyFromBundle_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CopyFromBundle_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("fromBundle").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the prefix and skip event parameters and passes them on. The returned string is a
        // script, so it is sent back as an eval response for the client to run, which fills the
        // combo box.
        String data = CopyFromBundle_HtmlTemplateComponent.this.getfromBundleData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        CopyFromBundle_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_close")) {
      public void handle() {
        CopyFromBundle_HtmlTemplateComponent.this.close();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        CopyFromBundle_HtmlTemplateComponent.this.save();
      }
    });
  }
  /**
   * Each public action reads `this.executor` to decide whether it can join the thread's current
   * session or must open its own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext __context) {
    // The id comes from the "id" parameter, with the full labeled name of editDialog passed as the
    // default. The same value becomes the refresh element id and the root div id.
    final String id = ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"));
    setRefreshElementId(id);
    // If `tryRenderHidden` handles the hidden case, nothing below is written. The refresh id is
    // already set at that point.
    if (tryRenderHidden(rootMap, __context, id)) {
      return;
    }
    __context.appendIndent();
    __context.append("<div");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("editDialog"));
    __context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    // `checkId` checks the id, and `HtmlStringUtil.html` escapes it before it goes into the
    // attribute; every widget id below is written the same way.
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"))));
    __context.append("\"");
    __context.append(" class=\"jt-panel jt-dialog\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div class=\"jt-tools\">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<a");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("getFocus"));
    __context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    __context.append("\"");
    __context.append(" class=\"jt-dialod-focus\"");
    __context.append(" href=\"javascript:void(0)\"></a>");
    __context.appendNewLine();
    __context.appendIndent();
    __context.append("<a");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("close"));
    __context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    __context.append("\"");
    __context.append(" class=\"jt-dialog-close\"");
    __context.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.appendIndent();
    __context.append("<div class=\"jt-panel-title\">Copy values from bundle</div>");
    __context.appendNewLine();
    __context.appendIndent();
    __context.append("<div class=\"jt-bl-wrapper\">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div");
    __context.append(" class=\"jt-panel customField\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div class=\"jt-panel-content\">");
    __context.appendNewLine();
    __context.increaseIndent();
    // With no other bundle, only a message is written and no `fromBundle` input is registered. The
    // Copy button is left out too, since its block tests the same flag.
    if (hasAvailableBundles) {
      __context.appendIndent();
      __context.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      __context.append(">");
      __context.appendNewLine();
      __context.increaseIndent();
      __context.appendIndent();
      __context.append("<label");
      __context.append(" cn=\"");
      __context.append(__context.getCurrentTemplateComponent().getRefPath("fromBundleLabel"));
      __context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context);
      __context.append(" id=\"");
      __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("fromBundleLabel"))));
      __context.append("\"");
      __context.append(" for=\"");
      __context.append(ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle")));
      __context.append("\">From Bundle</label>");
      __context.appendNewLine();
      // Registers `fromBundle` as this form input. The value returned is what the combo box shows,
      // and on submit the populator stores the posted `Entity` back into the field, which is where
      // `save` reads it.
      final Entity inputValue = __context.getCurrentTemplateComponent().registerInputValue(BoundValue.create(fromBundle, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider __context) {
          BoundValue<Entity> typedBoundValue = boundValue;
          fromBundle = typedBoundValue.<Entity>getParameterValue(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle"), true, new Object[0]), false);
      __context.appendIndent();
      __context.append("<div");
      __context.append(" cn=\"");
      __context.append(__context.getCurrentTemplateComponent().getRefPath("fromBundle"));
      __context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context);
      __context.append(" id=\"");
      __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle"))));
      __context.append("\"");
      __context.append(" class=\"combobox\" _valueId=\"");
      // `_valueId` on the wrapper and `valueId` on the input both carry the converted id of the
      // shown value, so an empty selection gives the same string in both places.
      __context.append(HtmlStringUtil.html(TypeConverterUtil.toString(inputValue)));
      __context.append("\">");
      __context.appendNewLine();
      __context.increaseIndent();
      __context.appendIndent();
      __context.append("<div class=\"inputWrapper\">");
      __context.appendNewLine();
      __context.increaseIndent();
      __context.appendIndent();
      __context.append("<input name=\"");
      __context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("fromBundle"))));
      __context.append("\" autocomplete=\"off\" class=\"");
      // The "empty" CSS class and an empty text value mark "no bundle selected"; otherwise the
      // input shows the bundle's "name" property.
      if (EntityOperations.<Entity>equals(inputValue, null)) {
        __context.append("empty");
      }
      __context.append("\" value=\"");
      __context.append(HtmlStringUtil.html((EntityOperations.<Entity>equals(inputValue, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity bundle) {
          return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
        }
      }.invoke(inputValue))));
      __context.append("\" valueId=\"");
      __context.append(HtmlStringUtil.html(TypeConverterUtil.toString(inputValue)));
      __context.append("\"/>");
      __context.appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</div>");
      __context.appendNewLine();
      __context.appendIndent();
      __context.append("<a class=\"arrow\">&nbsp;</a>");
      __context.appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</div>");
      __context.appendNewLine();
      __context.appendIndent();
      __context.append("<div class=\"jt-fieldset-descr\">Copy all values from selected bundle</div>");
      __context.appendNewLine();
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</div>");
      __context.appendNewLine();
    } else {
      __context.appendIndent();
      __context.append("There is no another bundle to copy values from :(");
      __context.appendNewLine();
    }
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.appendIndent();
    __context.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div");
    __context.append(" class=\"jt-panel\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div class=\"jt-panel-content\">");
    __context.appendNewLine();
    __context.increaseIndent();
    // Same flag as the combo box block, so a Copy button, and with it a `save` click, exists only
    // when there is something to choose.
    if (hasAvailableBundles) {
      __context.appendIndent();
      __context.append("<button");
      __context.append(" cn=\"");
      __context.append(__context.getCurrentTemplateComponent().getRefPath("save"));
      __context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context);
      __context.append(" id=\"");
      __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
      __context.append("\"");
      __context.append(" class=\"jt-button jt-button-default\"");
      __context.append(">Copy</button>");
      __context.appendNewLine();
    }
    __context.appendIndent();
    __context.append("<button");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("cancel"));
    __context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    __context.append("\"");
    // Cancel needs no condition, so the dialog can always be dismissed; its click runs `close`,
    // the same as the close link.
    __context.append(" class=\"jt-button jt-button\"");
    __context.append(">Cancel</button>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
  }
  /**
   * Prepares the state and queues the commands that display the dialog. It must run before `save`
   * or `getfromBundleData`, which depend on the fields it sets.
   */
  public void showDlg(final Entity toBundle, final Iterable<Entity> bundles, final _FunctionTypes._void_P1_E0<? super Entity> onSubmit) {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Joins the running session when the thread's session is the executor's own; otherwise it
    // opens one with `prolog` and `start`, and the finally block closes it with `epilog`. `close`,
    // `save` and `getfromBundleData` use the same wrapper.
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      this.onSubmit = onSubmit;
      this.toBundle = toBundle;
      // Clears any earlier choice, so reopening the dialog starts with an empty combo box.
      this.fromBundle = null;
      // For example, bundles {A, B, C} with target B leave {A, C}, and the flag is true. Bundles
      // {B} leave nothing, the flag is false, and the "no another bundle" message is rendered.
      this.availableBundles = QueryOperations.exclude(bundles, QueryOperations.singleton(this.toBundle));
      this.hasAvailableBundles = !(QueryOperations.isEmpty(availableBundles));
      // The commands are queued in this order: load the template, refresh its HTML, make the
      // editDialog widget visible, then focus the fromBundle combo box.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("fromBundle")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("fromBundle")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Hides and unloads the dialog without copying anything.
   */
  public void close() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Rolls back any uncommitted changes in the current transient session before the dialog goes
      // away.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Does the copy when a source bundle has been chosen. Otherwise it leaves everything unchanged
   * and the dialog open.
   */
  public void save() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // With no selection, the only effect is a "Required" highlight on the combo box; nothing is
      // copied or committed and the dialog stays visible.
      if (EntityOperations.<Entity>equals(fromBundle, null)) {
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("fromBundle")), HtmlComboBoxComponent.highlight(this.getWidget(ParameterUtil.getParameterString("fromBundle")).getWidgetId(), "Required"));
      } else {
        ((BundleImpl)DnqUtils.getPersistentClassInstance(this.toBundle, "Bundle")).copyValuesFrom(fromBundle, toBundle);
        // Commits before hiding the dialog and before the callback runs. If `onSubmit` throws, the
        // copied values are already committed.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
        Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
        // The callback runs last, after the hide and unload commands are queued.
        this.onSubmit.invoke(toBundle);
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Builds the script that fills the combo box. It sorts `availableBundles` by name, writes them
   * as a JavaScript array, and calls `update` on the client widget found by the fromBundle widget
   * id.
   */
  public String getfromBundleData(String prefix, Integer skip) {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Sorts the candidates by "name", ascending, and the loop below writes them in that order.
      final Iterable<Entity> records = QueryOperations.query(availableBundles, "Bundle", new SortByProperty(null, "name", true));
      final boolean remote = false;
      final int step = 20;
      final int size = QueryOperations.getSize(records);
      // `from` is 0 and `to` is the size, so the loop gets every record in one list. With 3
      // bundles, `skip(0)` and `take(3 - 0)` give all 3.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext __context) {
          __context.appendIndent();
          __context.appendIndent();
          __context.append("var a = [");
          // `first` puts a comma only between entries. Two bundles give `[{...},{...}]`, and none
          // gives `[]`, so the client is given an empty list.
          boolean first = true;
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity bundle) {
              return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
            }
          };
          for (Entity r : Sequence.<Entity> fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              __context.append(",");
            } else {
              first = false;
            }
            __context.append("{text: \"");
            // `stringLiteral` escapes the name so that quotes or backslashes in it cannot break
            // the generated JavaScript string.
            __context.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
            __context.append("\", id: \"");
            // The id for each entry comes from the `typeConvertManager` bean, looked up through
            // `ServiceLocator` once for each record.
            __context.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            __context.append("\", empty: false}");
          }
          __context.append("];");
          __context.appendNewLine();
          __context.appendIndent();
          __context.append("cr.findGlobal(\"");
          // The widget id is escaped too. `findGlobal` gets that id and an empty array, and
          // `update(a)` replaces the combo box entries with the array built above.
          __context.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__context.getCurrentTemplateComponent(), "fromBundle"))));
          __context.append("\", []).update(a)");
          __context.append(";");
          __context.appendNewLine();
          __context.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
