/*
 * Renders an issue's summary as an HTML anchor that links to the issue's page, with the anchor
 * text built by IssueFieldsDecorator.getSummary from the issue and the "filterData" parameter.
 * renderTemplate resolves and registers the element id, writes the attributes, and then calls
 * getIssueSummary. Like the id component, every lookup method reads through the component's
 * transaction executor, reusing the thread's session when that session is the executor's own, and
 * otherwise opening and closing one itself. Here the id resolution also receives the issue entity,
 * and the issue's converted string form is written to a p0 attribute.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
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

public class IssueSummary_HtmlTemplateComponent extends TemplateComponent {

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSummary", templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent() {
    super(null, null, "IssueSummary");
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Besides the labeled input name, the issue entity is passed to id resolution; checkId below
    // is given the same three arguments, so the registered refresh id and the rendered id come
    // from the same inputs.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);
    // The id is registered before this check, so it is recorded even when rendering stops here for
    // a hidden component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<a");
     // tag name
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issSum"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the issue entity converted to a string by the typeConvertManager bean, escaped for
    // the attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-summary\"");
    builderContext.append(" tcd=\"false\"");
    builderContext.append(" href=\"");
    // Links to the "Issue" template with an issueId query parameter holding the id from
    // IssueImpl.getId.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">");
    // The text comes from getIssueSummary; the cast assumes the current template component is an
    // instance of this class.
    builderContext.append(((IssueSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueSummary());
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the decorated summary for the "issue" parameter, passing the "filterData" parameter
   * along to IssueFieldsDecorator.getSummary.
   */
  public String getIssueSummary() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
    // Reuse the session only when the thread already holds the executor's own session; otherwise
    // prolog opens one, and epilog later receives that same session.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      return IssueFieldsDecorator.getSummary(((Entity)getTemplateParameters().get("issue")), ((FilterData)getTemplateParameters().get("filterData")));

    } catch (Throwable _t) {
      // When this method opened the transaction, the executor handles the failure and
      // DoNothingException replaces it; inside an inherited session, runtime exceptions propagate
      // as they are and checked ones are wrapped.
      if (useExec) {
        exec.handleException(_t);
        throw new DoNothingException();
      }
      if (_t instanceof RuntimeException) {
        throw ((RuntimeException)_t);
      }
      throw new RuntimeException(_t);
    } finally {
      // epilog runs only when prolog ran here, so an inherited session stays open for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the short name of the filterData's project, or null when no filterData is passed.
   */
  private String getProjectKey() {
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
      return ((((FilterData)getTemplateParameters().get("filterData")) != null) ? (String)PrimitiveAssociationSemantics.get(((FilterData)getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null) : null);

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
   * Returns the input query text of the filterData's filter, or null when no filterData is passed;
   * session and exception handling match getIssueSummary.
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
}
