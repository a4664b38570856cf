/*
 * Renders the JIRA integration admin panel as one div whose content depends on two inputs: the
 * isImporting template parameter and the error message of the JIRA integration settings entity.
 * When not importing, it writes an instructions note with plugin download links and nests
 * JiraServerSettings. Then, only if the error message is empty, it nests JiraImportStatus while
 * importing or JiraImportProject otherwise. The settings entity is fetched in the before-render
 * handler and kept in a field that renderTemplate and doBuildComponentTree both read, and
 * doBuildComponentTree repeats the same conditions so its children match the rendered ones.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class JiraIntegrationContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity set by the before-render handler. It is used both to resolve the settings'
   * persistent class instance and as the argument to errorMessage, and it stays null until that
   * handler has run.
   */
  private Entity jis;

  /**
   * The constructors differ only in which of action controller, parent and parameter map they
   * supply. A missing controller or parent is passed to the base as null, and the two constructors
   * without a map call the base constructor that takes none.
   */
  public JiraIntegrationContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraIntegrationContent", templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent() {
    super(null, null, "JiraIntegrationContent");
  }

  @Override
  protected void initEventHandlers() {
    // Each invocation of this handler reassigns jis from the "jiraIntegrationSettings" bean. The
    // cast throws ClassCastException if that bean is not an Entity.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        JiraIntegrationContent_HtmlTemplateComponent.this.jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
      }
    };
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Defaults the flag to false and keeps any value a caller set. renderTemplate and
    // doBuildComponentTree cast the flag to Boolean and unbox it, so without a value there they
    // would throw NullPointerException.
    if(getTemplateParameters().get("isImporting") == null) {
      getTemplateParameters().put("isImporting", false);
    }
  }

  /**
   * Writes the outer div and then its sections in a fixed order. When not importing, the note and
   * the server settings come first; after that, at most one of import status or import project is
   * written. Each nested component is reused from the previous build or created, registered as a
   * child of the current component, and built in place.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from ParameterUtil.getParameterString with "id" and the full labeled input name
    // of "jiraIntegrationContent". It is registered as the refresh element id before any markup is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegrationContent"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns before writing markup, so no child
    // component is built on this path.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraIntegrationContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegrationContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This increase is matched by the decrease after the conditional sections, so the closing div
    // lines up with the opening one whichever branches run.
    builderContext.increaseIndent();
    // The Boolean is unboxed for the != comparison. For example, isImporting false makes this
    // true, so the note and JiraServerSettings are written; isImporting true skips both.
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting") != true) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("JIRA integration requires ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The application name is fetched from the centralManager bean at each use and passed
      // through HtmlStringUtil.html before it goes into the text.
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" plugin to be installed in your JIRA server.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      // Each plugin link is a classpath resource URI for a jar under jira-plugin/, passed through
      // HtmlStringUtil.html because it goes inside an href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-3.8-3.jar", false)));
      builderContext.append("\">plugin for JIRA 3.8</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-3.10-4.jar", false)));
      builderContext.append("\">plugin for JIRA 3.10 - 3.13</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-4.0.jar", false)));
      builderContext.append("\">plugin for JIRA 4.0 and above</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<b>All plugins </b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The Java escape \\ emits one backslash, so the page shows WEB-INF\lib.
      builderContext.append(" should be installed under WEB-INF\\lib of your JIRA installation.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<b>Please make sure</b> that Remote API calls are allowed to your JIRA server. ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The help link is YouTrackInit.helpBaseUrl with "Integration+with+JIRA" appended directly;
      // no separator is added here.
      builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Integration+with+JIRA"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Read more ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The entity is appended raw rather than through HtmlStringUtil.html, so the browser shows
      // it as a right-pointing double angle quote.
      builderContext.append("&raquo;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Each nested component gets a new empty map. A reused component therefore has its previous
      // parameters replaced by this empty map.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "JiraServerSettings";
        // A component built under this name in the previous build is reused as the same instance.
        // Only when none exists is a new one created, with this component as its parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created without a parent and is not registered
        // below, but it is still built and written.
        childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("JiraServerSettings");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's markup is written into this builder context, inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // StringUtils.isEmpty is true for both null and "", so either value shows the import section.
    // Any non-empty message leaves only the outer div, plus the note and server settings when not
    // importing. The settings class instance is resolved from jis under the name
    // "JiraIntegrationSettings".
    if (StringUtils.isEmpty(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).errorMessage(jis))) {
      // With no error, true writes JiraImportStatus and false writes JiraImportProject. The flag
      // is false unless a caller set it, because of the default from onEnter.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting")) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "JiraImportStatus";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new JiraImportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new JiraImportStatus_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("JiraImportStatus");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "JiraImportProject";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new JiraImportProject_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new JiraImportProject_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("JiraImportProject");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Uses the same conditions as renderTemplate, so the children registered here match the rendered
   * ones. Unlike renderTemplate, a child is added to the current component right after it is found
   * or created. With no current component, the child is created through the parameter-map
   * constructor and is not registered.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This uses the same unboxing as renderTemplate, so a null flag throws here as well.
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting") != true) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "JiraServerSettings";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The check runs in the opposite order from renderTemplate but has the same effect: an
        // existing child gets the fresh empty map, and otherwise a new child is created.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // jis must already be set, because it is passed to getPersistentClassInstance and
    // errorMessage. For the same error message and flag, this picks the same child that
    // renderTemplate writes.
    if (StringUtils.isEmpty(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).errorMessage(jis))) {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting")) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "JiraImportStatus";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new JiraImportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new JiraImportStatus_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "JiraImportProject";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new JiraImportProject_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new JiraImportProject_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
