/*
 * Renders one predefined search as a list item: a link to the Issues page filtered by the "query"
 * parameter, labelled with "name", followed by the number of matching issues. The item's element
 * id is derived from the query and registered as the refresh element, so the item may be emitted
 * in hidden form instead. countIssues runs the query through RequestBuilder, as the profile's user
 * when the current user may read that profile and is someone else, and returns the count as text.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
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
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PredefinedSearch_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors mirror the framework's standard forms; those without a template name use
   * "PredefinedSearch".
   */
  public PredefinedSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PredefinedSearch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, PredefinedSearch_HTMLTEMPLATE_TEMPLATENAME, templateParameters);
  }

  public PredefinedSearch_HtmlTemplateComponent() {
    super(null, null, PredefinedSearch_HTMLTEMPLATE_TEMPLATENAME);
  }

  @Override
  protected void createExecutor() {
    // countIssues opens or reuses sessions through this executor.
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      // The id combines "predefinedSearch" with the query, so each query yields its own refresh
      // target. If tryRenderHidden handles the component, nothing else is written.
      String id = ParameterUtil.getParameterString("predefinedSearch", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")));
      setRefreshElementId(id);
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<li id=\"");
      // The li id goes through checkId with the same inputs as the refresh id above.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("predefinedSearch", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")))));
      builderContext.append("\" class=\"jt-list-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table class=\"watchFolder\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute carries the ref path for "savedQueryLink", and p0 carries the query
      // converted by the typeConvertManager bean; both are emitted next to the template parameter
      // attributes.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(PredefinedSearch_SAVEDQUERYLINK_REFPATH));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The link id is checked against the labeled input name for the link plus the query.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(PredefinedSearch_SAVEDQUERYLINK_REFPATH), ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // A missing "title" parameter becomes an empty attribute rather than the text "null".
      builderContext.append(HtmlStringUtil.html((((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")) != null ? ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")) : "")));
      builderContext.append("\"");
      builderContext.append(" class=\"closure-wrapper\"");
      builderContext.append(" href=\"");
      // The href points to the Issues template, passing "projectKey" and the query as parameter
      // "q", converted with the same typeConvertManager as p0.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"closure-target\">");
      builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span title=\"Number of issues\" class=\"light\">");
      // The current component is cast to this class, so it must be a PredefinedSearch component.
      // The issue query runs during rendering, once per item.
      builderContext.append(HtmlStringUtil.html(((PredefinedSearch_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).countIssues()));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }


  /**
   * Returns the number of issues matched by the "query" parameter as a decimal string, for example
   * "42", inside a session from this component's executor.
   */
  public String countIssues() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession;
    boolean useExecutor;

    // Reuse the thread's session if it belongs to this executor, otherwise open a new one
    transientSession = transactionExecutor.getThreadSession();
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      useExecutor = true;
      transientSession = transactionExecutor.prolog();
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      {

        // Run the query as the profile's user when the current user may read that profile
        boolean switchUser = !(EntityOperations.equals(CurrentUserResidence.getResident(), ((Entity)getTemplateParameters().get("user")))) && ((UserProfileImpl) DnqUtils.getPersistentClassInstance(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("user")), "User")).getUserProfile(((Entity)getTemplateParameters().get("user"))), "UserProfile")).isAccessible(OperationImpl.READ.get(), CurrentUserResidence.getResident(), ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("user")), "User")).getUserProfile(((Entity)getTemplateParameters().get("user"))));
        // switchUser is true only when the current resident differs from the profile's user and
        // that user's profile grants READ to the resident.
        Iterable<Entity> issues;
        // When switching, the profile's user becomes the temporary server principal for the query.
        // The finally block unsets it even when the query throws, so the principal never outlives
        // this call.
        if (switchUser) {
          try {
            ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((Entity)getTemplateParameters().get("user")));
            // The query binds "me" to the profile's user and applies secure() before issues(), so
            // results are filtered for the principal in effect.
            issues = new RequestBuilder(((String)getTemplateParameters().get("query")), null).me(((Entity)getTemplateParameters().get("user"))).secure().issues();
          } finally {
            ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
          }
        } else {
          // Without a switch, the query runs under the current principal while "me" still refers
          // to the profile's user.
          issues = new RequestBuilder(((String)getTemplateParameters().get("query")), null).me(((Entity)getTemplateParameters().get("user"))).secure().issues();
        }
        return Integer.toString(QueryOperations.getSize(issues));

      }
    } catch (Throwable ex) {
      // Failures in a session this call opened go to the executor and become DoNothingException;
      // otherwise they propagate, with checked ones wrapped.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        // Only the session opened by prolog here is closed.
        transactionExecutor.epilog(transientSession);
      }
    }
  }
  private static final String PredefinedSearch_HTMLTEMPLATE_TEMPLATENAME = "PredefinedSearch";
  /**
   * Ref path of the link; renderTemplate uses it for both the cn attribute and the labeled id.
   */
  private static final String PredefinedSearch_SAVEDQUERYLINK_REFPATH = "savedQueryLink";
}
