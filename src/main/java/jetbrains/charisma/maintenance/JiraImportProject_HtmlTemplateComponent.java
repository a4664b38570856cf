/*
 * Renders the JIRA import form from data fetched just before each render. A before-render handler
 * connects with JiraSoapClient, using the URL, login and password held on the
 * jiraIntegrationSettings entity. It stores the projects, the issue types and any error in fields
 * that renderTemplate reads in the same render. renderTemplate writes a panel holding a project
 * select, one checkbox per issue type, two option checkboxes, an issue id field and an Import
 * button. The private helpers attributes, checkbox, open and close write the shared name, cn and
 * id markup. The constructors only forward to TemplateComponent.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Import form of the JIRA integration page. It lists the JIRA projects (as "Name (KEY)") and issue
 * types read from the server, with the import options; the page that holds it handles the clicks.
 */
public class JiraImportProject_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by the before-render handler and read by renderTemplate in the same render; error stays
   * null unless the JIRA read failed.
   */
  private RemoteProject[] projects;
  private RemoteIssueType[] issueTypes;
  private String error;

  public JiraImportProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraImportProject_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraImportProject", templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent() {
    super(null, null, "JiraImportProject");
  }

  /**
   * Reads projects and issue types from the configured server before each render.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // All three are reset first, so nothing carries over from the previous render. A failed
        // read leaves empty arrays, and the render loops then write no options or issue-type
        // checkboxes.
        projects = new RemoteProject[0];
        issueTypes = new RemoteIssueType[0];
        error = null;
        Entity jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
        try {
          // The client is built inside the try, so a RuntimeException while creating it is
          // reported the same way as a failed read.
          JiraSoapClient client = new JiraSoapClient((String) PrimitiveAssociationSemantics.get(jis, "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(jis, "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get(jis, "jiraPassword", String.class, null));
          try {
            projects = client.getProjects();
            // Projects are read before issue types. If only the second call fails, projects keep
            // their fetched values, issueTypes stays empty, and the error is shown above a filled
            // project list.
            issueTypes = client.getIssueTypes();
          } finally {
            // logout runs in finally, so it also runs after a failed read; a RuntimeException from
            // logout itself is caught below and becomes the error.
            client.logout();
          }
        } catch (RuntimeException e) {
          // Only runtime exceptions become the shown error; any other throwable leaves the
          // handler.
          error = "Can't read projects from JIRA: " + e.getMessage();
        }
      }
    };
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportProject"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // open writes the panel div and raises the indent. The close calls at the end must mirror the
    // open calls in reverse order to lower it again.
    open(builderContext, "div", "jiraImportProject", "jt-panel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Import project</div>");
    builderContext.appendNewLine();
    if (error != null) {
      builderContext.appendIndent();
      // The error text includes the JIRA message, so it is escaped before being written.
      builderContext.append("<span class=\"error-message\">" + HtmlStringUtil.html(error) + "</span>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><label>JIRA project</label> <select");
    attributes(builderContext, "selectJiraProject");
    builderContext.append(" class=\"jt-input\">");
    // The value returned by registerInputValue, with "" as its default, is compared with each
    // option's text below, and the matching option is marked selected. With the "" default no
    // option matches, and the browser shows the first one.
    String selected = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProject"), true, new Object[]{}), false);
    for (RemoteProject p : projects) {
      // The option value is the display text, not the bare key: a project named Alpha with key ABC
      // is submitted as "Alpha (ABC)".
      String v = p.getName() + " (" + p.getKey() + ")";
      builderContext.append("<option value=\"" + HtmlStringUtil.html(v) + "\"" + (v.equals(selected) ? " selected=\"selected\"" : "") + ">" + HtmlStringUtil.html(v) + "</option>");
    }
    builderContext.append("</select></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><label>Issue types to import</label>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (RemoteIssueType t : issueTypes) {
      builderContext.appendIndent();
      builderContext.append("<div><input");
      builderContext.append(" name=\"");
      // Each checkbox name is built from "issueType" with the type's name as an extra argument, so
      // every issue type posts under its own name. p0 carries that name, converted by the
      // typeConvertManager bean.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), new Object[]{t.getName()})));
      builderContext.append("\" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueType"));
      builderContext.append("\" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<String>toString(t.getName())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), t.getName())));
      builderContext.append("\" class=\"jt-input\" type=\"checkbox\"");
      // Issue-type checkboxes register true as their default, so they start checked, unlike the
      // option checkboxes from checkbox(), which default to false.
      if (Boolean.TRUE.equals(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), true, new Object[]{t.getName()}), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/> " + HtmlStringUtil.html(t.getName()) + "</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Both option checkboxes start unchecked.
    checkbox(builderContext, "Import security settings (groups and roles)", "importSecurity");
    checkbox(builderContext, "Import components as tags", "importComponentsAsTags");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><label>Import only issue (e.g. ABC-12)</label> <input");
    attributes(builderContext, "issueIdText");
    builderContext.append(" class=\"jt-input\" type=\"text\" value=\"");
    // The issue id field defaults to empty, and its registered value is escaped into the value
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdText"), true, new Object[]{}), false)));
    builderContext.append("\"/></div>");
    builderContext.appendNewLine();
    // The button and then the panel div are closed in reverse order of their open calls.
    open(builderContext, "button", "importProject", "jt-button");
    builderContext.appendIndent();
    builderContext.append("Import");
    builderContext.appendNewLine();
    close(builderContext, "button");
    close(builderContext, "div");
  }

  /**
   * Writes the name, cn, template-parameter and id attributes for the named input but leaves the
   * tag open, so the caller appends the class, the type and the closing bracket.
   */
  private static void attributes(TBuilderContext builderContext, String name) {
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\"");
  }

  /**
   * Writes one checkbox row with its label. The label is appended without escaping, and both
   * callers pass fixed text.
   */
  private static void checkbox(TBuilderContext builderContext, String label, String name) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"><input");
    attributes(builderContext, name);
    builderContext.append(" class=\"jt-input\" type=\"checkbox\"");
    if (Boolean.TRUE.equals(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name), true, new Object[]{}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/> <label>" + label + "</label></div>");
    builderContext.appendNewLine();
  }

  /**
   * Writes an opening tag with cn, id and class, then raises the indent. Each open needs a
   * matching close, which lowers the indent again.
   */
  private static void open(TBuilderContext builderContext, String tag, String name, String cssClass) {
    builderContext.appendIndent();
    builderContext.append("<" + tag);
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(name));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    builderContext.append("\" class=\"" + cssClass + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  private static void close(TBuilderContext builderContext, String tag) {
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</" + tag + ">");
    builderContext.appendNewLine();
  }
}
