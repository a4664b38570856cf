/*
 * Renders a banner over a paged issue list that either offers to extend the selection to every
 * found issue or reports that all found issues are selected, with a link to clear that. Three
 * fields hold the state: onEnter resets them, setVisible and setSelectAll change them and queue
 * load or refresh responses, and renderTemplate draws the messageContent div from them. Clicks on
 * the two links rendered here reach setSelectAll through the handlers registered in
 * initEventHandlers. Each method below runs its body inside the executor's transaction. It joins
 * the thread's session when that session is the executor's own, and otherwise opens and closes its
 * own.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectAllIssues_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True after the select-all link is clicked; cleared by onEnter, by the clear link and by any
   * change of visibility in setVisible.
   */
  private boolean allSelected;
  /**
   * Page count shown in the "You have selected N issues" text; setVisible overwrites it on every
   * call, even when visibility does not change.
   */
  private int issuesOnPageCount;
  /**
   * Drives both the hidden class on the outer div and whether the inner selector is rendered at
   * all.
   */
  private boolean visible;

  /**
   * The constructors forward to TemplateComponent and pass null for a missing controller or
   * parent; the last two fix the template name to "SelectAllIssues".
   */
  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAllIssues", templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent() {
    super(null, null, "SelectAllIssues");
  }

  @Override
  protected void initEventHandlers() {
    // Handler keys are the click event names of the widgets selectAllIssues and
    // clearAllIssuesSelection, the same names renderTemplate uses for the two links' refpaths and
    // ids, so renaming one side requires renaming the other.
    addEventHandler(new TemplateEventHandler(getWidget("selectAllIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setSelectAll(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("clearAllIssuesSelection").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setSelectAll(false);
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Every method below reads this executor field, so it must be assigned before any of them
    // runs.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Starts the banner hidden and not in all-selected mode; issuesOnPageCount keeps its old value
   * until the next setVisible call.
   */
  protected void onEnter() {
    this.allSelected = false;
    this.visible = false;
  }

  protected void renderTemplate(Map<String, Object> state, TBuilderContext builderContext) {
    // The id comes from the "id" template parameter if given, otherwise from the full labeled name
    // of messageContent; registering it gives later HtmlTemplate.refresh calls their target
    // element.
    String refreshElementId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messageContent"));
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden reports it has handled the output, nothing else is written for this
    // component.
    if (tryRenderHidden(state, builderContext, refreshElementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<" + "div");
    builderContext.append(" " + "cn" + "=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("messageContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" " + "id" + "=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messageContent"))));
    builderContext.append("\"");
    builderContext.append(" " + "class" + "=\"");
    // The outer div is written even while not visible, only with class hidden, so a later load or
    // refresh still finds an element with this id.
    if (!this.visible) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The inner selector appears only when visible and the page holds fewer issues than were
    // found: page size 25 with total 120 shows it, total 20 does not. The pagerInfo template
    // parameter is required here.
    if ((this.visible && ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize() < ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize())) {
      builderContext.appendIndent();
      builderContext.append("<" + "div");
      builderContext.append(" " + "class" + "=\"selectAllselector\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // In all-selected mode the total from getAllSize is shown with a clear link; otherwise the
      // page count is shown with a link that selects all.
      if (this.allSelected) {
        builderContext.appendIndent();
        builderContext.append("All ");
        builderContext.append(HtmlStringUtil.html(((SelectAllIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllSize()));
        builderContext.append(" found issues selected." + "<" + "a");
        builderContext.append(" " + "cn" + "=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearAllIssuesSelection"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" " + "id" + "=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearAllIssuesSelection"))));
        builderContext.append("\"");
        // The href does nothing itself; the click reaches the server through the widget event
        // registered for clearAllIssuesSelection.
        builderContext.append(" " + "href" + "=\"" + "javascript:void(0)" + "\"");
        builderContext.append(">Clear selection." + "<" + "/a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("You have selected ");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(issuesOnPageCount)));
        builderContext.append(" issues that are displayed on this page. Do you want to " + "<" + "a");
        builderContext.append(" " + "cn" + "=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAllIssues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" " + "id" + "=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllIssues"))));
        builderContext.append("\"");
        // The click reaches the server through the selectAllIssues event, which calls
        // setSelectAll(true).
        builderContext.append(" " + "href" + "=\"" + "javascript:void(0)" + "\"");
        builderContext.append(">select all " + "<" + "b");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((SelectAllIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllSize()));
        builderContext.append("<" + "/b></a> found issues?");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("<" + "/div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("<" + "/div>");
    builderContext.appendNewLine();
  }

  /**
   * Records the page count, then acts only when visibility actually flips: it drops any
   * all-selected state and queues a load and a refresh. When visibility is unchanged no refresh is
   * queued, so a new count shows only at the next render.
   */
  public void setVisible(boolean visible, int issuesCountOnPage) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    // Reuses the running transaction when the thread's session is the executor's own; otherwise
    // this call opens one with prolog and owns it.
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownTx = true;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }

      this.issuesOnPageCount = issuesCountOnPage;
      if (this.visible != visible) {
        this.visible = visible;
        this.allSelected = false;
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only the owner of the transaction closes it, with the session returned by prolog.
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }

  }

  /**
   * Sets the flag and queues a refresh of the banner, then queues script that keeps the page in
   * step. Clearing also unticks the page's check-all checkbox, and the client's
   * allFoundIssuesAreSelected flag is set to the same value in both cases.
   */
  public void setSelectAll(final boolean selectAll) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownTx = true;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }

      this.allSelected = selectAll;
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Only on clearing: if the check-all checkbox is ticked, triggCheckAllCheckbox is called, so
      // selecting all again starts from a consistent page state.
      if (!selectAll) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (charisma.smartui.SelectionActions.checkAllCheckbox.checked) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.SelectionActions.triggCheckAllCheckbox();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      // Queued after the optional checkbox script, so the client flag is written last whichever
      // value was chosen.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.allFoundIssuesAreSelected = ");
          // Boolean.toString yields the bare JavaScript literal true or false.
          builderContext.append(Boolean.toString(selectAll));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * True only while the banner is shown and the user has chosen all found issues; hidden mode
   * reports false even if allSelected is still set.
   */
  public boolean isVisibleAndAllSelected() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownTx = true;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }

      // Evaluated inside the transaction wrapper, so a read from outside a request still goes
      // through prolog and epilog.
      return this.visible && this.allSelected;
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Formats the total found count through PagerInfo.getSizeString with the four patterns given;
   * both branches of renderTemplate escape the result before writing it.
   */
  private String getAllSize() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownTx;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownTx = false;
    } else {
      txSession = txExecutor.prolog();
      ownTx = true;
    }
    try {
      if (ownTx) {
        txExecutor.start();
      }

      // Reads pagerInfo from this component's own template parameters, the same object
      // renderTemplate reads through the builder context.
      return ((PagerInfo) getTemplateParameters().get("pagerInfo")).getSizeString("%d", "%d", "%d", "%d+");
    } catch (Throwable ex) {
      if (ownTx) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownTx) {
        txExecutor.epilog(txSession);
      }
    }
  }

}
