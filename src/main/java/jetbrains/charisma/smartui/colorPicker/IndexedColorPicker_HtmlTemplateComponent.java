/*
 * Renders a panel holding a three-by-seven table of color cells and reports clicks on those cells
 * through template parameters. renderTemplate reads the "current", "getter" and "sampleLetter"
 * parameters to mark the selected cell, style each cell and fill it with text. num maps a row and
 * a column to an index from 0 to 20. A click on a cell invokes the "setter" parameter with that
 * cell's index. update replaces "current" and "setter" and queues a reload and a refresh of the
 * component. Both num and update run inside the executor built by createExecutor, joining the
 * thread's session or opening their own.
 */
package jetbrains.charisma.smartui.colorPicker;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IndexedColorPicker_HtmlTemplateComponent extends TemplateComponent {
  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "IndexedColorPicker" with no controller and no parent.
   */
  public IndexedColorPicker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IndexedColorPicker", templateParameters);
  }
  public IndexedColorPicker_HtmlTemplateComponent() {
    super(null, null, "IndexedColorPicker");
  }
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The index comes from the click's first parameter, which each cell renders as its p0
        // attribute. With no setter parameter the click is ignored.
        if (((_FunctionTypes._void_P1_E0)getTemplateParameters().get("setter")) != null) {
          ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("setter")).invoke(HtmlComponentUtil.getParameter(0, int.class));
        }
      }
    }));
  }
  /**
   * num and update both use this executor, going through its prolog, start and epilog when the
   * thread has no matching session.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins over the generated name. The same id becomes the refresh
    // target, so a later refresh replaces this panel, and a hidden render stops here before any
    // markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("colorPickerPanel"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("colorPickerPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("colorPickerPanel")))); builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table class=\"colorsTable\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Three rows of seven cells give indices num(i, j) = i * 7 + j from 0 to 20. For example, row
    // 2, column 6 gives 20.
    for (int i : ListSequence.fromListAndArray(new ArrayList<Integer>(), 0, 1, 2)) {
      {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        for (int j : ListSequence.fromListAndArray(new ArrayList<Integer>(), 0, 1, 2, 3, 4, 5, 6)) {
          {
            builderContext.appendIndent();
            builderContext.append("<td class=\"");

            // Marks the cell whose index equals the "current" parameter. "current" must be set,
            // because a missing value fails when it is unboxed.
            if ((((IndexedColorPicker_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).num(i, j) == ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")).intValue())) {
              builderContext.append("selected");
            }

            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("color"));
              builderContext.append("\"");
              // The cell's index is written into p0 and into its id, which keeps the 21 cell ids
              // distinct within the panel.
              builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(((IndexedColorPicker_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).num(i, j))))); builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("color"), Integer.valueOf(((IndexedColorPicker_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).num(i, j))))); builderContext.append("\"");
              // The "getter" parameter must be set; it maps the cell index to the class string for
              // the cell.
              builderContext.append(" class=\"");builderContext.append(((String)((_FunctionTypes._return_P1_E0<? extends String,  ? super Integer>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("getter")).invoke(Integer.valueOf(((IndexedColorPicker_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).num(i, j))))); builderContext.append("\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sampleLetter"))));
              builderContext.append("</div>");
              builderContext.appendNewLine();
              // Undoes the indent opened after the td tag, so the closing td lines up with its
              // opening tag.
              builderContext.decreaseIndent();
            }

            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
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
   * Wraps plain arithmetic in the transaction handling. If the thread's session is missing or
   * differs from the executor's, prolog opens a new one and the finally block closes it with
   * epilog.
   */
  public int num(int i, int j) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec)
        exec.start();
      return i * 7 + j;
    } catch (Throwable e) {
      if (useExec) {
        exec.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e;
        throw new RuntimeException(e);
      }
    } finally {
      if (useExec)
        exec.epilog(tran);
    }
  }
  /**
   * Uses the same session handling as num: it joins the thread's session if it matches the
   * executor's, and otherwise opens and closes one around the body.
   */
  public void update(int current, _FunctionTypes._void_P1_E0<? super Integer> setter) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec)
        exec.start();
      // The parameters are stored before load and refresh are queued, so the re-rendered panel
      // marks the new current cell and later clicks reach the new setter.
      getTemplateParameters().put("current", current);
      getTemplateParameters().put("setter", setter);
      // Adds two responses: a load of the template, followed by a refresh of this component's
      // element.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable e) {
      if (useExec) {
        exec.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e;
        throw new RuntimeException(e);
      }
    } finally {
      if (useExec)
        exec.epilog(tran);
    }
  }
}
