/*
 * Renders the welcome-screen saved-searches panel: a div holding a hidden tick widget and an
 * embedded WatchFoldersSideBar child named "sqsb". Each time the before-render handler runs, it
 * builds a new WatchFolderCounts for the "project" parameter and gives it a timer that starts or
 * stops the tick widget through command responses. Each tick event is forwarded to the child's
 * updateCountsTick, so that widget drives the count refreshes. renderTemplate and
 * doBuildComponentTree both hand the child the same three parameters (project, counts and
 * wfSettings) and reuse a child of that name when the builder context still holds one.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.SavedQuerySidebarSettings;
import jetbrains.charisma.smartui.watchFolder.WatchFolderCounts;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.database.Entity;

public class WelcomeSearches_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Assigned only inside the before-render handler set up in initEventHandlers, then passed to the
   * sidebar as its "counts" parameter; if that handler has not run, the child receives null.
   */
  private WatchFolderCounts counts;

  /**
   * Each overload forwards to the base constructor with null for an absent action controller or
   * parent; the map-only and no-argument forms fix the template name to "WelcomeSearches".
   */
  public WelcomeSearches_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WelcomeSearches_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WelcomeSearches_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WelcomeSearches_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WelcomeSearches_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "WelcomeSearches", templateParameters);
  }

  public WelcomeSearches_HtmlTemplateComponent() {
    super(null, null, "WelcomeSearches");
  }

  protected void initEventHandlers() {
    // Subscribes to the "tick" event of the countIssuesTicker widget and forwards each tick to the
    // sidebar child, which does the count update itself.
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getWidget("countIssuesTicker").getEventName("tick"), new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The child is looked up by name in this component's children map; before the sidebar has
        // been added there, a tick does nothing instead of failing on a null cast.
        if (jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildrenTemplateComponents(WelcomeSearches_HtmlTemplateComponent.this).get("sqsb") == null) {
          return;
        }
        ((jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent) jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getChildrenTemplateComponents(WelcomeSearches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
      }
    }));
    // Replaces counts with a new WatchFolderCounts every time this handler runs, so counts are
    // rebuilt on each run rather than kept from an earlier one.
    beforeRenderHandler = new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<webr.framework.textBuilder.TBuilderContext>() {
      public void invoke(webr.framework.textBuilder.TBuilderContext builderContext_outer) {
        final jetbrains.charisma.smartui.welcomeScreen.WelcomeSearches_HtmlTemplateComponent t_outer = WelcomeSearches_HtmlTemplateComponent.this;
        // Adapter handed to WatchFolderCounts: start and stop each look up the countIssuesTicker
        // widget and queue a command response that starts it with the given Period or stops it, so
        // the counts object controls ticking without touching the widget.
        jetbrains.charisma.smartui.watchFolder.TimerControlledObject timer = new jetbrains.charisma.smartui.watchFolder.TimerControlledObject() {
          public void start(org.joda.time.Period tickPeriod) {
            jetbrains.mps.webr.runtime.templateComponent.Widget.addCommandResponseSafe(t_outer.getWidget(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("countIssuesTicker")), jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent.start(t_outer.getWidget(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), tickPeriod));
          }

          public void stop() {
            jetbrains.mps.webr.runtime.templateComponent.Widget.addCommandResponseSafe(t_outer.getWidget(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("countIssuesTicker")), jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent.stop(t_outer.getWidget(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId()));
          }
        };
        // The project entity is read from this component's own "project" template parameter; the
        // cast expects that value to be an Entity or null.
        counts = new WatchFolderCounts(timer, (Entity) getTemplateParameters().get("project"));
      }
    };
  }

  protected void createExecutor() {
    executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  protected void renderTemplate(java.util.Map<String, Object> rootMap, webr.framework.textBuilder.TBuilderContext builderContext) {
    // The element id is the "id" parameter when one is given, otherwise the full labeled input
    // name of "watchFolders"; the same id is registered as the refresh element and written on the
    // div.
    java.lang.String id = jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolders"));
    setRefreshElementId(id);
    // When the hidden rendering path is taken, none of the panel or sidebar markup is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolders"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolders"))));
    builderContext.append("\"");
    builderContext.append(" class=\"welcome-search-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("countIssuesTicker"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("countIssuesTicker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval 5000 is turned into text by the typeConvertManager bean and HTML-escaped before
    // it is written as the span's interval attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(5000))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap();
    childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters.put("counts", counts);
    childTemplateParameters.put("wfSettings", new SavedQuerySidebarSettings(CurrentUserResidence.getResident(), false));
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent_1 = null;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      java.lang.String childTemplateName = "sqsb";
      // An existing "sqsb" child from the builder context is reused with the new parameters rather
      // than recreated, so a re-render keeps the same child object.
      childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_1 == null) {
        childTemplateComponent_1 = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built standalone through the no-argument
      // constructor and then given the parameters; it is not registered as a child below.
      childTemplateComponent_1 = new WatchFoldersSideBar_HtmlTemplateComponent();
      childTemplateComponent_1.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set to "sqsb" whichever branch produced the child; registration below keys
    // the child by its template name.
    childTemplateComponent_1.setRefName("sqsb");
    final jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without emitting markup and repeats the child setup of
   * renderTemplate: the same three parameters, reuse of an old "sqsb" child, and registration
   * under the current component. With no current component, the child is created from the
   * parameters alone and is not registered.
   */
  protected void doBuildComponentTree(java.util.Map<String, Object> rootMap, webr.framework.textBuilder.TBuilderContext builderContext) {
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent_1 = null;
    java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new jetbrains.exodus.core.util.StringHashMap();
    childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters.put("counts", counts);
    childTemplateParameters.put("wfSettings", new SavedQuerySidebarSettings(CurrentUserResidence.getResident(), false));
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      java.lang.String childTemplateName = "sqsb";
      childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent_1 != null) {
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent_1 = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    } else {
      childTemplateComponent_1 = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
    }
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
  }
}
