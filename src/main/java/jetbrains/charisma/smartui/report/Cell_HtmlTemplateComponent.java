/*
 * Renders one HTML report cell as a link whose text is an issue count and whose target is the
 * "Issues" page, filtered by a query and a project. renderTemplate reads the title, query,
 * projectName and count parameters and calls getCellClass for the CSS class. getCellClass picks
 * the class from the count inside a transaction from the executor that createExecutor installs.
 */
package jetbrains.charisma.smartui.report;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Cell_HtmlTemplateComponent extends TemplateComponent {
  public Cell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Cell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Cell_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Cell_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors without a template name use "Cell", and those without a controller or parent pass
   * null for it.
   */
  public Cell_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Cell", templateParameters);
  }
  public Cell_HtmlTemplateComponent() {
    super(null, null, "Cell");
  }
  /**
   * getCellClass reads this executor, so it must be set before any class lookup.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    // The title is HTML-escaped so that quotes or angle brackets in it cannot break the attribute.
    builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The cast requires the current template component to be a Cell_HtmlTemplateComponent; the
    // class string is appended unescaped.
    builderContext.append(((Cell_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCellClass());
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // Builds the Issues URI with q set to the query and projectKey set to projectName, each
    // converted through the typeConvertManager bean. The whole URI is escaped because it can join
    // parameters with '&'.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")), ((TypeConvertManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("projectKey", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectName")), ((TypeConvertManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">");
    // The count parameter must be an Integer; it is written unescaped as the link text.
    builderContext.append(((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("count")));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }
  /**
   * A count of 0 gives "empty-cell" and a count of 3 gives "ordinary-cell". A missing count fails
   * on unboxing, and that failure goes through the catch below.
   */
  public String getCellClass() {
    String output = null;
    ITransactionExecutor transactionExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession session = null;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    // Reuse the thread's session if it belongs to this executor, otherwise open a new one
    if ((threadSession != null && threadSession == transactionExecutor.getSession())) {
      useExecutor = false;
    } else {
      // The session returned here must be handed back to epilog in the finally block.
      session = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      output = (((int)((Integer)this.getTemplateParameters().get("count")))==0 ? "empty-cell" : "ordinary-cell");
      return output;
    } catch (Throwable exception) {
      if (useExecutor) {
        transactionExecutor.handleException(exception);
        throw new DoNothingException();
      } else {
        if (exception instanceof RuntimeException) {
          throw (RuntimeException)exception;
        }
        throw new RuntimeException(exception);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(session);
      }
    }
  }
}
