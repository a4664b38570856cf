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
        projects = new RemoteProject[0];
        issueTypes = new RemoteIssueType[0];
        error = null;
        Entity jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
        try {
          JiraSoapClient client = new JiraSoapClient((String) PrimitiveAssociationSemantics.get(jis, "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(jis, "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get(jis, "jiraPassword", String.class, null));
          try {
            projects = client.getProjects();
            issueTypes = client.getIssueTypes();
          } finally {
            client.logout();
          }
        } catch (RuntimeException e) {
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
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext bd) {
    String id = ParameterUtil.getParameterString("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportProject"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, bd, id)) {
      return;
    }
    open(bd, "div", "jiraImportProject", "jt-panel");
    bd.appendIndent();
    bd.append("<div class=\"jt-panel-title\">Import project</div>");
    bd.appendNewLine();
    if (error != null) {
      bd.appendIndent();
      bd.append("<span class=\"error-message\">" + HtmlStringUtil.html(error) + "</span>");
      bd.appendNewLine();
    }
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair\"><label>JIRA project</label> <select");
    attributes(bd, "selectJiraProject");
    bd.append(" class=\"jt-input\">");
    String selected = bd.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProject"), true, new Object[]{}), false);
    for (RemoteProject p : projects) {
      String v = p.getName() + " (" + p.getKey() + ")";
      bd.append("<option value=\"" + HtmlStringUtil.html(v) + "\"" + (v.equals(selected) ? " selected=\"selected\"" : "") + ">" + HtmlStringUtil.html(v) + "</option>");
    }
    bd.append("</select></div>");
    bd.appendNewLine();
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair\"><label>Issue types to import</label>");
    bd.appendNewLine();
    bd.increaseIndent();
    for (RemoteIssueType t : issueTypes) {
      bd.appendIndent();
      bd.append("<div><input");
      bd.append(" name=\"");
      bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), new Object[]{t.getName()})));
      bd.append("\" cn=\"");
      bd.append(bd.getCurrentTemplateComponent().getRefPath("issueType"));
      bd.append("\" p0=\"");
      bd.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<String>toString(t.getName())));
      bd.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(bd);
      bd.append(" id=\"");
      bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), t.getName())));
      bd.append("\" class=\"jt-input\" type=\"checkbox\"");
      if (Boolean.TRUE.equals(bd.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(true), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), true, new Object[]{t.getName()}), false))) {
        bd.append(" checked=\"checked\"");
      }
      bd.append("/> " + HtmlStringUtil.html(t.getName()) + "</div>");
      bd.appendNewLine();
    }
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</div>");
    bd.appendNewLine();
    checkbox(bd, "Import security settings (groups and roles)", "importSecurity");
    checkbox(bd, "Import components as tags", "importComponentsAsTags");
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair\"><label>Import only issue (e.g. ABC-12)</label> <input");
    attributes(bd, "issueIdText");
    bd.append(" class=\"jt-input\" type=\"text\" value=\"");
    bd.append(HtmlStringUtil.html(bd.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName("issueIdText"), true, new Object[]{}), false)));
    bd.append("\"/></div>");
    bd.appendNewLine();
    open(bd, "button", "importProject", "jt-button");
    bd.appendIndent();
    bd.append("Import");
    bd.appendNewLine();
    close(bd, "button");
    close(bd, "div");
  }

  private static void attributes(TBuilderContext bd, String name) {
    bd.append(" name=\"");
    bd.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    bd.append("\" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath(name));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    bd.append("\"");
  }

  private static void checkbox(TBuilderContext bd, String label, String name) {
    bd.appendIndent();
    bd.append("<div class=\"jt-fieldset-pair\"><input");
    attributes(bd, name);
    bd.append(" class=\"jt-input\" type=\"checkbox\"");
    if (Boolean.TRUE.equals(bd.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(false), ParameterUtil.getParameterStringWithPost(bd.getCurrentTemplateComponent().getFullLabeledInputName(name), true, new Object[]{}), false))) {
      bd.append(" checked=\"checked\"");
    }
    bd.append("/> <label>" + label + "</label></div>");
    bd.appendNewLine();
  }

  private static void open(TBuilderContext bd, String tag, String name, String cssClass) {
    bd.appendIndent();
    bd.append("<" + tag);
    bd.append(" cn=\"");
    bd.append(bd.getCurrentTemplateComponent().getRefPath(name));
    bd.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(bd);
    bd.append(" id=\"");
    bd.append(HtmlStringUtil.html(bd.checkId("id", bd.getCurrentTemplateComponent().getFullLabeledInputName(name))));
    bd.append("\" class=\"" + cssClass + "\">");
    bd.appendNewLine();
    bd.increaseIndent();
  }

  private static void close(TBuilderContext bd, String tag) {
    bd.decreaseIndent();
    bd.appendIndent();
    bd.append("</" + tag + ">");
    bd.appendNewLine();
  }
}
