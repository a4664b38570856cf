/*
 * Renders one issue as an HTML anchor whose link target and visible text are both the issue's id,
 * with a tooltip naming the issue's project when a "searchRequest" template parameter is present.
 * renderTemplate first resolves the element id and registers it as the refresh target, then writes
 * the markup from the "issue" and "searchRequest" parameters of the current template component.
 * The tooltip comes from getIdTitle, which, like the other lookup methods, does its database read
 * through the component's transaction executor. Each lookup reuses the thread's session when that
 * session is the executor's own, and otherwise brackets the read with the executor's prolog, start
 * and epilog calls.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueId_HtmlTemplateComponent extends TemplateComponent {

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueId", templateParameters);
  }

  public IssueId_HtmlTemplateComponent() {
    super(null, null, "IssueId");
  }

  @Override
  protected void createExecutor() {
    // Every lookup method below reads through this field, comparing the thread's current session
    // with the executor's own session before deciding whether to open one.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Resolved once and reused twice: as the refresh target, and through checkId as the rendered
    // id attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"));
    setRefreshElementId(id);
    // The id is registered before this check, so it is recorded even when tryRenderHidden ends
    // rendering early and no anchor is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<a");
     // tag name
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iica"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Escaped with HtmlStringUtil.html because the value lands inside a double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title holds the project text from getIdTitle only when a "searchRequest" entity is
    // passed; otherwise the attribute is written empty, as title="". The cast assumes the current
    // template component is an instance of this class.
    builderContext.append(HtmlStringUtil.html((!EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), null) ? ((IssueId_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIdTitle() : "")));
    builderContext.append("\"");
    builderContext.append(" class=\"issueId issueIdAnchor\"");
    builderContext.append(" href=\"");
    // Links to the "Issue" template with an issueId query parameter holding the id from
    // IssueImpl.getId, converted by the typeConvertManager bean fetched from ServiceLocator.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">");
    // The anchor text is the same id as in the href, looked up again and escaped for HTML text.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the short name of the project in the "filterData" parameter, or null when no
   * filterData is passed; null is also the fallback given to PrimitiveAssociationSemantics.get.
   */
  private String getProjectKey() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    // Reuse the session only when the thread already holds the executor's own session; then
    // useExec stays false, and no prolog, start or epilog runs here.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // Otherwise prolog supplies the session, which is kept in tran so the finally block can hand
      // the same one to epilog.
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ((((FilterData)getTemplateParameters().get("filterData")) != null) ? (String)PrimitiveAssociationSemantics.get(((FilterData)getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null) : null);

    } catch (Throwable _t) {
      if (useExec) {
        // When this method opened the transaction, the executor handles the failure and
        // DoNothingException replaces it for the caller.
        exec.handleException(_t);
        throw new DoNothingException();
      }
      // Inside an inherited session, runtime exceptions pass through unchanged and checked ones
      // are wrapped in RuntimeException.
      if (_t instanceof RuntimeException) {
        throw ((RuntimeException)_t);
      }
      throw new RuntimeException(_t);
    } finally {
      // epilog runs only when prolog was called above, so an inherited session is never closed
      // here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the input query text of the filter inside the "filterData" parameter, or null when no
   * filterData is passed; it uses the same session handling as getProjectKey.
   */
  private String getQuery() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ((((FilterData)getTemplateParameters().get("filterData")) != null) ? ((FilterData)getTemplateParameters().get("filterData")).getFilter().getInputQuery() : null);

    } catch (Throwable _t) {
      if (useExec) {
        exec.handleException(_t);
        throw new DoNothingException();
      }
      if (_t instanceof RuntimeException) {
        throw ((RuntimeException)_t);
      }
      throw new RuntimeException(_t);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the tooltip "Belongs to project '<name>'" from the issue's project association, with
   * "<undefined>" as the name fallback; for a project named Core the result is Belongs to project
   * 'Core'.
   */
  public String getIdTitle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder builder = new StringBuilder(32);
      return builder.append("Belongs to project '").append(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project"), "name", String.class, "<undefined>"))).append('\'').toString();

    } catch (Throwable _t) {
      if (useExec) {
        exec.handleException(_t);
        throw new DoNothingException();
      }
      if (_t instanceof RuntimeException) {
        throw ((RuntimeException)_t);
      }
      throw new RuntimeException(_t);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
