/*
 * Renders an admin-only Statistics page: a titled panel holding a two-tab panel, "Telemetry" and
 * "Browsers Usage", plus a Refresh link in the tab bar's toolbar. renderTemplate writes the HTML
 * markup and creates or reuses both child components, while doBuildComponentTree builds the same
 * two children without writing output. Clicking Refresh re-renders this whole component.
 * Activating any tab other than the first loads the BrowserUsageReport child, which the handler
 * finds under the key "BrowserUsageReport". The child keys, the widget names ("statisticPanel",
 * "reports", "refreshScreen") and the tab content block name must stay in step across these
 * methods, or events and lookups stop finding their targets.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Statistics_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Creates a child of another template component that has no action controller of its own.
   */
  public Statistics_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> inputParameters) {
    super(null, parentTemplateComponent, name, inputParameters);
  }

  public Statistics_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  /**
   * Creates a top-level component driven by an action controller, with no parent component.
   */
  public Statistics_RootHtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> inputParameters) {
    super(actionController, null, name, inputParameters);
  }

  public Statistics_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> inputParameters) {
    super(actionController, parentTemplateComponent, name, inputParameters);
  }

  /**
   * A standalone root with no controller and no parent. Its name is fixed to "Statistics".
   */
  public Statistics_RootHtmlTemplateComponent(Map<String, Object> inputParameters) {
    super(null, null, "Statistics", inputParameters);
  }

  public Statistics_RootHtmlTemplateComponent() {
    super(null, null, "Statistics");
  }

  @Override
  protected void initEventHandlers() {
    // A click on the "refreshScreen" link queues a refresh of this entire component as the command
    // response. Both tabs are rebuilt, not just the active one.
    addEventHandler(new TemplateEventHandler(getWidget("refreshScreen").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Statistics_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Statistics_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("reports").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The index counts tabs in render order, so 0 is Telemetry and 1 is Browsers Usage. The
        // lookup below uses the same "BrowserUsageReport" name the child is created with in
        // renderTemplate and doBuildComponentTree.
        int tabIndex = ControllerOperations.getEventParameter("index", Integer.class);
        // the browser usage report is loaded lazily when a tab other than the first is activated
        if (tabIndex != 0) {
          Widget.addCommandResponseSafe((BrowserUsageReport_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Statistics_RootHtmlTemplateComponent.this).get("BrowserUsageReport"), HtmlTemplate.load((BrowserUsageReport_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Statistics_RootHtmlTemplateComponent.this).get("BrowserUsageReport")));
        }
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Overrides the base hook so this component runs with a PerRequestTransactionExecutor.
    executor = new PerRequestTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The page title joins a fixed label with the configured application name. For example, an
    // application named "Tracker" gives "Statistics | Tracker".
    rootMap.put("title", "Statistics" + " | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Uses the same ADMIN_APP check for the current resident as the prefix tree CSV export, so
    // both statistics views have the same audience.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer element id comes from the "id" template parameter and falls back to the full
    // labeled name of "statisticPanel". It is stored as the refresh element id so a later refresh
    // re-renders exactly this element.
    String refreshElementId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statisticPanel"));
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden reports true, none of the markup below is written for this request.
    if (tryRenderHidden(rootMap, builderContext, refreshElementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statisticPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId settles the final id for the "statisticPanel" widget, and the value is HTML-escaped
    // before being placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statisticPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Statistics</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reports"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // Marks the "reports" panel with watchState "tab". Its cn ref path ties it to the "reports"
    // widget whose "tabactivate" event is handled in initEventHandlers.
    builderContext.append(" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The tabid attribute carries the tab's visible label. This first item is the one reported as
    // index 0 on tab activation.
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Telemetry"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Telemetry</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Output from here to endContentBlock is collected into the named block rather than written
    // inline. It appears later where addContentPlaceholder uses the same name, inside the tab
    // content area. This lets the body sit next to its tab header in code while being emitted
    // after the navigation table.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_reports");
    builderContext.appendIndent();
    // Each tab body is wrapped in an inactive panel.
    builderContext.append("<div class=\"jt-panel-inactive\">");

    // The Telemetry child receives an empty parameter map.
    Map<String, Object> inputParameters = new StringHashMap();

    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      String id = "Telemetry";
      // A child kept from the previous render under id "Telemetry" is reused, with only its
      // parameters replaced. Otherwise a new child of the current component is created.
      templateComponent = builderContext.getOldChildTemplateComponent(id);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(inputParameters);
      } else {
        templateComponent = new Telemetry_RootHtmlTemplateComponent(parent, id, inputParameters);
      }

    } else {
      // With no current component there is no parent to attach to, so a standalone Telemetry
      // component is created and given the empty parameters afterwards.
      templateComponent = new Telemetry_RootHtmlTemplateComponent();
      templateComponent.setTemplateParameters(inputParameters);
    }
    templateComponent.setRefName("Telemetry");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Registers the child under its template name so the framework can find it from this
      // component later.
      currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // Renders the Telemetry child into the open content block, between the inactive div and its
    // closing tag.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Written after endContentBlock, so this separator cell lands in the navigation row and not in
    // the tab body.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Browsers Usage"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Browsers Usage</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Uses the same block name as the Telemetry body, so this body is also emitted at the single
    // tab content placeholder.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_reports");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");

    // The browser usage child also starts from an empty parameter map.
    Map<String, Object> inputParameters1 = new StringHashMap();

    TemplateComponent parent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent1;
    if (parent1 != null) {
      String id = "BrowserUsageReport";
      // The same reuse-or-create rule as Telemetry, keyed by "BrowserUsageReport", the key the tab
      // activation handler later looks up.
      templateComponent1 = builderContext.getOldChildTemplateComponent(id);
      if (templateComponent1 != null) {
        templateComponent1.setTemplateParameters(inputParameters1);
      } else {
        templateComponent1 = new BrowserUsageReport_HtmlTemplateComponent(parent1, id, inputParameters1);
      }

    } else {
      templateComponent1 = new BrowserUsageReport_HtmlTemplateComponent();
      templateComponent1.setTemplateParameters(inputParameters1);
    }
    templateComponent1.setRefName("BrowserUsageReport");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    }

    new AbstractWrapper(templateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Builds the browser usage child inside its own inactive wrapper in the content block.
    TemplateComponent.buildTemplateComponent(templateComponent1, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The right-hand cell of the tab navigation row holds the toolbar with the Refresh link.
    builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The cn ref path and checked id bind this anchor to the "refreshScreen" widget whose click
    // handler refreshes the page. The javascript:void(0) href keeps the browser from navigating.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshScreen"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshScreen"))));
    builderContext.append("\"");
    builderContext.append(" class=\"deleteButton\"");
    builderContext.append(" href=\"javascript:void(0)\">Refresh</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Both tab bodies collected under "__TAB_PANEL_ITEM_BODY_reports" are emitted here, inside the
    // tab content div.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_reports");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The remaining closing divs unwind innermost first: tab panel body, "reports" panel,
    // jt-bl-center, jt-bl-wrapper, then "statisticPanel". Each decreaseIndent pairs with an
    // earlier increaseIndent, so adding or removing a wrapper means changing both sides.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML, creating or reusing the same two children with
   * the same ids and empty parameters as renderTemplate. Unlike renderTemplate, it registers each
   * child directly on the parent and builds that child's own tree instead of rendering it. If only
   * one of these two methods changes, the built tree and the rendered page will no longer have the
   * same children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> inputParameters = new StringHashMap();

    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      String id = "Telemetry";
      templateComponent = builderContext.getOldChildTemplateComponent(id);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(inputParameters);
      } else {
        templateComponent = new Telemetry_RootHtmlTemplateComponent(parent, id, inputParameters);
      }

      // Registration happens only when a parent exists. In the parentless branch below, the child
      // is built on its own.
      parent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      // Without a parent, the Telemetry child is created with its parameters passed through the
      // constructor.
      templateComponent = new Telemetry_RootHtmlTemplateComponent(inputParameters);
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);

    Map<String, Object> inputParameters1 = new StringHashMap();

    TemplateComponent parent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent1;
    if (parent1 != null) {
      String id = "BrowserUsageReport";
      templateComponent1 = builderContext.getOldChildTemplateComponent(id);
      if (templateComponent1 != null) {
        templateComponent1.setTemplateParameters(inputParameters1);
      } else {
        templateComponent1 = new BrowserUsageReport_HtmlTemplateComponent(parent1, id, inputParameters1);
      }

      // Registers the browser usage child with the parent, the same way as the Telemetry child
      // above.
      parent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    } else {
      templateComponent1 = new BrowserUsageReport_HtmlTemplateComponent(inputParameters1);
    }
    // Continues the tree build into the browser usage child after the Telemetry subtree is done.
    TemplateComponent.buildComponentTree(templateComponent1, builderContext);
  }

  /**
   * When an action controller drives this component, it starts from a fresh empty parameter map.
   * Otherwise the base class supplies the initial parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> r = new StringHashMap();
      return r;
    }
    return super.initTemplateParameters();
  }
}
