/*
 * Provides the "export" action factory and its single action, exportCsvQuery. The action reads
 * "projectKey" and "query", converts them through the typeConvertManager bean, and resolves the
 * project with READ_ISSUE permission. It then builds a secured, sorted issue search and hands the
 * issues to CSVExport.export, whose ResponseAction writes the file. A missing or guest user is
 * asked for basic authentication, with the application name as the realm.
 */
package jetbrains.charisma.export;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;

public class Export_Controller extends ActionFactory {

  public Export_Controller() {
    super("export");
  }

  public ActionController createAction(String actionName, String windowId) {
    // The match ignores case, so "ExportCsvQuery" also works. Any other name yields null.
    if ("exportCsvQuery".equalsIgnoreCase(actionName)) {
      return new Export_Controller.ExportCsvQueryAction(windowId, this);
    } else {
      return null;
    }
  }

  public static class ExportCsvQueryAction extends SimpleActionController {

    public ExportCsvQueryAction(String windowId, ActionFactory actionFactory) {
      super("exportCsvQuery", windowId, actionFactory);

    }

    protected String[] getActionParameterNames() {
      return new String[]{"projectKey", "query"};
    }

    protected ResponseAction processSimpleAction() {
      Entity project = ProjectImpl.findProjectSecured((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), String.class.getName()), PermissionImpl.READ_ISSUE.get());
      // The query text is run against the resolved project; secure() applies permission filtering
      // before sort() and issues() produce the sequence.
      final Iterable<Entity> issues = new RequestBuilder((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), String.class.getName()), project).secure().sort().issues();
      try {
        // The download is named after the query text, or "issues" when the query is null or empty.
        // For example, query "#open" yields "#open.csv".
        return CSVExport.export(issues, (StringUtils.isEmpty((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), String.class.getName())) ? "issues" : (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), String.class.getName())));
      } catch (Exception e) {
        // Wraps the IOException that CSVExport.export declares, since processSimpleAction throws
        // no checked exceptions.
        throw new RuntimeException(e);
      }
    }

    public boolean requiresBasicAuth() {
      // Basic auth is demanded when there is no current user or the current user is a guest, so an
      // anonymous request gets a credentials challenge.
      return EntityOperations.equals(CurrentUserResidence.getResident(), null) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
    }

    protected String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

  }
}
