/*
 * Renders the body of the maintenance error page inside the error layout, as a heading and a Back
 * button. Before rendering, a handler reads the exception the servlet container stored on the
 * current request and keeps its message in a field. The render step then reads that field to build
 * the heading, so the handler must run first. Layout parameters set the page title and the CSS
 * classes of the root element.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.exceptions.DatabaseStateIsReadonlyException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MaintenanceInProgress_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Written by the before-render handler and read by renderTemplate, so it holds state for one
   * render of this component.
   */
  private String message;

  /**
   * The constructors differ only in which of parent component, action controller and parameter map
   * they pass on, and pass null for the rest.
   */
  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the component uses the template name "MaintenanceInProgress".
   */
  public MaintenanceInProgress_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MaintenanceInProgress", templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent() {
    super(null, null, "MaintenanceInProgress");
  }

  @Override
  protected void initEventHandlers() {
    // If renderTemplate ran before this handler, message would still be null and the heading would
    // end in the text "null".
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // the servlet container stores the exception that led to this error page
        Throwable error = (Throwable) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception");
        // opened directly, with no read-only failure behind it: the page's title word
        message = (error == null ? "maintenance" : ((DatabaseStateIsReadonlyException) error).getMessage());
      }
    };
  }

  @Override
  protected void createExecutor() {
    // Unlike the not-found page, which creates a PerRequestTransactionExecutor, this page uses an
    // InheritTransactionExecutor.
    executor = new InheritTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title and the "errorPage error404" root classes reach the error layout through this map;
    // the not-found page uses the same root classes.
    MapSequence.fromMap(templateParameters).put("title", "| maintenance");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the request parameter "id", or by default the full labeled input name of
    // the "back" widget; the same default is checked again when the button's id attribute is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the visible markup below is
    // written.
    if ((tryRenderHidden(rootMap, builderContext, id))) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<h1>");
    // The application name from the "centralManager" bean is joined to the message and
    // HTML-escaped as a whole; with no stored exception this gives "<appName>: maintenance".
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + ": " + message));
    builderContext.append("</h1>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The cn attribute carries the ref path of the "back" widget; this class registers no click
    // handler for it.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");

    builderContext.append(">");
    builderContext.append("Back");
    builderContext.append("</button>");

    builderContext.appendNewLine();

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller created this component, it starts from a new empty StringHashMap
    // instead of the parameters the base class would supply.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
