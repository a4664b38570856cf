/*
 * Renders a `span` holding the total count of the `FilterParams` passed as template parameter
 * "params", HTML-escaped. `getFiltersCountString` reads that total inside the executor's
 * transaction. When the current thread has no session, or a session other than the executor's, it
 * opens one with `prolog` and `start`, and it always closes that one with `epilog`. Otherwise it
 * reuses the running session. A negative total is shown as a single space instead of a number.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FilterParamsCounter_HtmlTemplateComponent extends TemplateComponent {

  public FilterParamsCounter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(null, parentTemplateComponent, name, params);
  }

  public FilterParamsCounter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public FilterParamsCounter_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> params) {
    super(templateActionController, null, name, params);
  }

  public FilterParamsCounter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, name, params);
  }

  public FilterParamsCounter_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "FilterParamsCounter", params);
  }

  public FilterParamsCounter_HtmlTemplateComponent() {
    super(null, null, "FilterParamsCounter");
  }

  @Override
  protected void createExecutor() {
    // `getFiltersCountString` reads this executor to decide whether it must open its own session.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> params, TBuilderContext tBuilder) {

    // The "id" template parameter overrides the default, the labeled input name "count"; the same
    // id is registered as the refresh element.
    String cnId = ParameterUtil.getParameterString("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("count"));
    setRefreshElementId(cnId);

    // When `tryRenderHidden` returns true it has handled output for this component, and nothing
    // else is written.
    if (tryRenderHidden(params, tBuilder, cnId)) {
      return;
    }

    // tag begin
    tBuilder.appendIndent();
    tBuilder.append("<");
    tBuilder.append("span");

    // append attributes
    // append attribute
    tBuilder.append(" cn=\"");
    tBuilder.append(tBuilder.getCurrentTemplateComponent().getRefPath("count"));
    tBuilder.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(tBuilder);
    tBuilder.append(" id=\"");
    // `checkId` is given the same default as above, and the result is escaped before it goes into
    // the attribute.
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("count"))));
    tBuilder.append("\"");

    tBuilder.append(">");
    tBuilder.appendNewLine();

    // body begin
    tBuilder.increaseIndent();

    // body
    tBuilder.appendIndent();
    // Casts the current component back to this type to reach the private count method, with
    // "params" cast to `FilterParams`.
    tBuilder.append(HtmlStringUtil.html(((FilterParamsCounter_HtmlTemplateComponent) tBuilder.getCurrentTemplateComponent()).getFiltersCountString((FilterParams) ((FilterParamsCounter_HtmlTemplateComponent) tBuilder.getCurrentTemplateComponent()).getTemplateParameters().get("params"))));
    tBuilder.appendNewLine();

    // body end
    tBuilder.decreaseIndent();

    // tag end
    tBuilder.appendIndent();
    tBuilder.append("</");
    tBuilder.append("span");
    tBuilder.append(">");
    tBuilder.appendNewLine();

  }

  private String getFiltersCountString(final FilterParams params) {
    final ITransactionExecutor coreEx = executor;
    TransientStoreSession coreSession = coreEx.getThreadSession();
    // Runs its own transaction only when no session is bound or the bound one differs from the
    // executor's; a matching session is reused.
    boolean coreDoRun = coreSession == null || coreSession != coreEx.getSession();
    if (coreDoRun) {
      coreSession = coreEx.prolog();
    }
    try {
      if (coreDoRun) {
        coreEx.start();
      }
      int count = params.getTotal();
      // For example, a total of -1 renders " ", while 0 renders "0".
      return (count < 0 ? " " : Integer.toString(count));
    } catch (Throwable t) {
      // Inside its own transaction, the error goes to the executor's handler and
      // `DoNothingException` ends rendering; in an inherited one, the error is rethrown as is or
      // wrapped if checked.
      if (coreDoRun) {
        coreEx.handleException(t);
        throw new DoNothingException();
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      // Only the call that ran `prolog` closes the session, so an inherited session stays open for
      // its owner.
      if (coreDoRun) {
        coreEx.epilog(coreSession);
      }
    }
  }
}
