/*
 * Renders a welcome panel with three tabs, Searches, Reports and Hints, with a Bookmarklet
 * component before it and a Demo component after it, and handles switching between the tabs. The
 * active tab is carried in the template parameter "tab", which holds a tab name. onEnter fills
 * "tab" from the current user's profile field "welcomeActiveTab" through getTabNameById when it is
 * missing, and the tabactivate handler overwrites it and saves the new index back to that profile
 * field. renderTemplate writes the tab header row and one content block per tab, and compares
 * "tab" with the three name fields to decide which child renders unwrapped and whether the reports
 * child is marked loaded. doBuildComponentTree creates or reuses the same five children under the
 * same names and parameters without writing markup, so the two methods must be kept in step.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.report.IssueReports_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WelcomeContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Tab names, each used as the visible title, the tabid and title attributes of its header cell,
   * and the value held in "tab" while that tab is active; they are assigned only in
   * initTemplateProperties, and stay null until it runs.
   */
  private String searchesName;
  private String reportsName;
  private String hintsName;

  /**
   * Child-of-parent form with no action controller; the other constructors differ only in which of
   * controller, parent, name and parameters they pass on to TemplateComponent.
   */
  public WelcomeContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone form with the fixed template name "WelcomeContent" and neither a controller nor a
   * parent.
   */
  public WelcomeContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WelcomeContent", templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent() {
    super(null, null, "WelcomeContent");
  }

  /**
   * Registers a single handler, for the tabactivate event of the welcomeTab widget; it reads the
   * event parameters "tabId" as a tab name and "index" as the tab position.
   */
  protected void initEventHandlers() {
    {
      final TemplateEventHandler handler = new TemplateEventHandler(getWidget("welcomeTab").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Storing the name keeps "tab" in step with the clicked tab, so a later render compares
          // the new name in the wrapper tests and in the "loaded" flag of the reports child.
          getTemplateParameters().put("tab", ControllerOperations.getEventParameter("tabId", String.class));
          // Saves the index in the current user's profile as "welcomeActiveTab", which onEnter
          // turns back into a name through getTabNameById when "tab" is absent; for example a
          // saved 1 is later read back as "Reports".
          PrimitiveAssociationSemantics.set(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", ControllerOperations.getEventParameter("index", Integer.class), Integer.class);
          // Index 1 is the Reports tab, so the registered child "ir" is asked to show itself; it
          // was built with "loaded" true only when Reports was already the active tab at render
          // time. Index 2, the Hints tab, gets no extra work.
          if (ControllerOperations.getEventParameter("index", Integer.class) == 1) {
            ((IssueReports_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ir")).show();
          } else if (ControllerOperations.getEventParameter("index", Integer.class) == 0) {
            // Index 0 is the Searches tab: the "ws" child is looked up twice in the children map
            // and the template loaded for it by HtmlTemplate.load is added as a command response.
            // Both lookups depend on renderTemplate or doBuildComponentTree having registered the
            // child under the name "ws".
            Widget.addCommandResponseSafe((WelcomeSearches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ws"), HtmlTemplate.load((WelcomeSearches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ws")));
          }
        }
      });
      addEventHandler(handler);
    }
  }

  protected void createExecutor() {
    // getTabNameById runs through this executor, opening its own transaction only when the thread
    // is not already on the executor's session.
    this.executor = new InheritTransactionExecutor();
  }

  protected void initTemplateProperties() {
    // These strings double as tab identifiers: "tab" is compared with them by equals, so changing
    // one changes which stored values select that tab.
    searchesName = "Searches";
    reportsName = "Reports";
    hintsName = "Hints";
  }

  protected void onEnter() {
    // Only fills "tab" when it is missing, so a value already passed in, or stored by the tab
    // event, takes precedence over the profile. The stored index is cast to Integer and unboxed
    // for getTabNameById; a stored 0 gives "Searches", 1 gives "Reports" and any other number
    // gives "Hints".
    if ((String)getTemplateParameters().get("tab") == null) {
      getTemplateParameters().put("tab", getTabNameById((Integer)PrimitiveAssociationSemantics.get(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", Integer.class, null)));
    }
  }

  /**
   * Writes the markup in document order: the Bookmarklet child, the outer panel div with the tab
   * header table, one content block per tab, the content area, then the Demo child. "tab" must be
   * non-null by now, because the wrapper tests and the "loaded" flag call equals on it.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // register root id
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("welcomeTab"));
    // The id is read as the "id" parameter, with the full labeled input name of welcomeTab as its
    // fallback value, and is registered as the element to refresh.
    setRefreshElementId(id);

    // if template is hidden - render it as hidden and skip content
    if (tryRenderHidden(rootMap, builderContext, id)) {
      // When tryRenderHidden has written the hidden form, neither the panel nor any of its
      // children are built.
      return;
    }

    // Bookmarklet gets an empty parameter map and is built before the panel div opens, so its
    // output sits outside the tab panel.
    Map<String, Object> childTemplateParameters9 = new StringHashMap();
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent9;
    if (currentTemplateComponent9 != null) {
      String childTemplateName9 = "Bookmarklet";
      childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName9);// get old child component
      if (childTemplateComponent9 == null) {
        childTemplateComponent9 = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName9, childTemplateParameters9);// create new child component
      } else {
        childTemplateComponent9.setTemplateParameters(childTemplateParameters9);// replace old child component parameters with new ones
      }
    } else {
      childTemplateComponent9 = new Bookmarklet_HtmlTemplateComponent();// create new template component
      childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
    }
    // The ref name equals the child template name, which is also the key addChildTemplateComponent
    // registers it under when a parent exists.
    childTemplateComponent9.setRefName("Bookmarklet");
    TemplateComponent template_parent9 = builderContext.getCurrentTemplateComponent();
    if (template_parent9 != null) {
      template_parent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
    }
    // Builds the child into the same builder context, so its markup is appended at the current
    // position, ahead of the panel.
    TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");

    // render attribute cn
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of welcomeTab.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("welcomeTab"));
    builderContext.append("\"");

    // render dynamic template parameters
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // render attribute id
    builderContext.append(" id=\"");
    // checkId is given the same "id" parameter name and fallback as the refresh id above; its
    // result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("welcomeTab"))));
    builderContext.append("\"");

    // render attribute class
    builderContext.append(" class=\"");
    builderContext.append("jt-panel");
    builderContext.append("\"");

    // render attribute activeTab
    builderContext.append(" activeTab=\"");
    // activeTab holds the current tab name, HTML-escaped, for example "Searches".
    builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"))));
    builderContext.append("\"");

    // render attribute watchState
    builderContext.append(" watchState=\"");
    // watchState names the "tab" parameter.
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-tabpanel-body");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-tabpanel-navigation");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The header is a table nested in a cell of another table; each increaseIndent opened here is
    // matched by a decreaseIndent in the closing run after the last tab, so adding or removing a
    // level must change both sides.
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
    // The inner table's single row holds the tab cells, each jt-tabpanel-item cell followed by a
    // jt-tabpanel-separator cell.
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
    builderContext.append("<td class=\"");
    builderContext.append("jt-tabpanel-item");
    builderContext.append("\" tabid=\"");
    // The header cell's tabid, title and visible title all come from searchesName, read from the
    // current template component cast to this class, so that component must be a WelcomeContent
    // instance.
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).searchesName));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).searchesName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-title");
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).searchesName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Opens a content block keyed "__TAB_PANEL_ITEM_BODY_welcomeTab"; each of the three tabs opens
    // one under the same key, and addContentPlaceholder further down names that key inside the
    // jt-tabpanel-content div.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "welcomeTab");
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // Every tab body starts with the jt-panel-inactive class; this markup does not itself mark the
    // active body.
    builderContext.append("jt-panel-inactive");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters38 = new StringHashMap();
    // The searches child receives only the "project" entity copied from this component's own
    // parameters; a missing "project" is passed on as null.
    childTemplateParameters38.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    TemplateComponent currentTemplateComponent38 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent38;
    if (currentTemplateComponent38 != null) {
      String childTemplateName38 = "ws";
      childTemplateComponent38 = builderContext.getOldChildTemplateComponent(childTemplateName38);// get old child component
      if (childTemplateComponent38 == null) {
        childTemplateComponent38 = new WelcomeSearches_HtmlTemplateComponent(currentTemplateComponent38, childTemplateName38, childTemplateParameters38);// create new child component
      } else {
        childTemplateComponent38.setTemplateParameters(childTemplateParameters38);// replace old child component parameters with new ones
      }
    } else {
      childTemplateComponent38 = new WelcomeSearches_HtmlTemplateComponent();// create new template component
      childTemplateComponent38.setTemplateParameters(childTemplateParameters38);
    }
    // Registered as "ws", the name the tabactivate handler looks up for index 0.
    childTemplateComponent38.setRefName("ws");

    // create reference from parent to this child
    TemplateComponent template_parent38 = builderContext.getCurrentTemplateComponent();
    if (template_parent38 != null) {
      template_parent38.addChildTemplateComponent(childTemplateComponent38.getTemplateName(), childTemplateComponent38);
    }
    // The wrapper's test renders "ws" unwrapped only when "tab" equals searchesName; with "tab"
    // set to "Reports" the test returns false.
    new AbstractWrapper(childTemplateComponent38) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")).equals(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).searchesName);
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent38, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"");
    builderContext.append("jt-tabpanel-separator");
    builderContext.append("\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"");
    builderContext.append("jt-tabpanel-item");
    builderContext.append("\" tabid=\"");
    // Same header layout as Searches, driven by reportsName.
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).reportsName));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).reportsName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-title");
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).reportsName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Second block under the same key, holding the reports body.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "welcomeTab");
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-inactive");
    builderContext.append("\">");
    Map<String, Object> childTemplateParameters71 = new StringHashMap();
    // loaded is true only when the active tab is Reports; with "tab" set to "Searches" it is
    // false, and the tabactivate handler calls show() on this child when index 1 arrives.
    childTemplateParameters71.put("loaded", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")).equals(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).reportsName));
    TemplateComponent currentTemplateComponent71 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent71;
    if (currentTemplateComponent71 != null) {
      String childTemplateName71 = "ir";
      childTemplateComponent71 = builderContext.getOldChildTemplateComponent(childTemplateName71);// get old child component
      if (childTemplateComponent71 == null) {
        childTemplateComponent71 = new IssueReports_HtmlTemplateComponent(currentTemplateComponent71, childTemplateName71, childTemplateParameters71);// create new child component
      } else {
        childTemplateComponent71.setTemplateParameters(childTemplateParameters71);// replace old child component parameters with new ones
      }
    } else {
      childTemplateComponent71 = new IssueReports_HtmlTemplateComponent();// create new template component
      childTemplateComponent71.setTemplateParameters(childTemplateParameters71);
    }
    // Registered as "ir", the name the handler casts to IssueReports_HtmlTemplateComponent for
    // index 1.
    childTemplateComponent71.setRefName("ir");

    // create reference from parent to this child
    TemplateComponent template_parent71 = builderContext.getCurrentTemplateComponent();
    if (template_parent71 != null) {
      template_parent71.addChildTemplateComponent(childTemplateComponent71.getTemplateName(), childTemplateComponent71);
    }
    new AbstractWrapper(childTemplateComponent71) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        // Same test as for the searches child, compared against reportsName.
        return ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")).equals(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).reportsName);
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent71, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"");
    builderContext.append("jt-tabpanel-separator");
    builderContext.append("\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"");
    builderContext.append("jt-tabpanel-item");
    builderContext.append("\" tabid=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hintsName));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hintsName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-title");
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hintsName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Third block under the same key, for the hints body.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "welcomeTab");
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-inactive");
    builderContext.append("\">");
    // The hints child gets an empty parameter map and, unlike the other two tabs, no wrapper, so
    // nothing here ties its rendering to the active tab.
    Map<String, Object> childTemplateParameters104 = new StringHashMap();
    TemplateComponent currentTemplateComponent104 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent104;
    if (currentTemplateComponent104 != null) {
      String childTemplateName104 = "wh";
      childTemplateComponent104 = builderContext.getOldChildTemplateComponent(childTemplateName104);// get old child component
      if (childTemplateComponent104 == null) {
        childTemplateComponent104 = new WelcomeHints_HtmlTemplateComponent(currentTemplateComponent104, childTemplateName104, childTemplateParameters104);// create new child component
      } else {
        childTemplateComponent104.setTemplateParameters(childTemplateParameters104);// replace old child component parameters with new ones
      }
    } else {
      childTemplateComponent104 = new WelcomeHints_HtmlTemplateComponent();// create new template component
      childTemplateComponent104.setTemplateParameters(childTemplateParameters104);
    }
    // Registered as "wh"; the tab handler has no branch that looks it up.
    childTemplateComponent104.setRefName("wh");

    // create reference from parent to this child
    TemplateComponent template_parent104 = builderContext.getCurrentTemplateComponent();
    if (template_parent104 != null) {
      template_parent104.addChildTemplateComponent(childTemplateComponent104.getTemplateName(), childTemplateComponent104);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent104, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"");
    builderContext.append("jt-tabpanel-separator");
    builderContext.append("\">&nbsp;</td>");
    builderContext.appendNewLine();
    // Unwinds the nesting opened before the Searches cell: row, tbody, inner table, outer cell,
    // row, tbody, outer table, then the navigation div.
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
    builderContext.append("<div class=\"");
    builderContext.append("jt-tabpanel-content");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The placeholder uses the same key as the three content blocks and sits inside the
    // jt-tabpanel-content div, not in the header table.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_" + "welcomeTab");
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
    // Demo is built after the panel closes, with an empty parameter map.
    Map<String, Object> childTemplateParameters155 = new StringHashMap();
    TemplateComponent currentTemplateComponent155 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent155;
    if (currentTemplateComponent155 != null) {
      String childTemplateName155 = "Demo";
      childTemplateComponent155 = builderContext.getOldChildTemplateComponent(childTemplateName155);// get old child component
      if (childTemplateComponent155 == null) {
        childTemplateComponent155 = new Demo_HtmlTemplateComponent(currentTemplateComponent155, childTemplateName155, childTemplateParameters155);// create new child component
      } else {
        childTemplateComponent155.setTemplateParameters(childTemplateParameters155);// replace old child component parameters with new ones
      }
    } else {
      childTemplateComponent155 = new Demo_HtmlTemplateComponent();// create new template component
      childTemplateComponent155.setTemplateParameters(childTemplateParameters155);
    }
    childTemplateComponent155.setRefName("Demo");

    // create reference from parent to this child
    TemplateComponent template_parent155 = builderContext.getCurrentTemplateComponent();
    if (template_parent155 != null) {
      template_parent155.addChildTemplateComponent(childTemplateComponent155.getTemplateName(), childTemplateComponent155);
    }
    // This wrapper's test returns false whatever the active tab is.
    new AbstractWrapper(childTemplateComponent155) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent155, builderContext);
    builderContext.appendIndent();
    // Appending the empty string leaves only the indent and a newline.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Creates or reuses the same five children in the same order, with the same names and parameters
   * as renderTemplate, then recurses into each with buildComponentTree instead of writing markup.
   * If the two methods disagree on a name or parameter, the tree built here and the children
   * renderTemplate finds through getOldChildTemplateComponent no longer match. With no current
   * component, each child comes from its parameter constructor rather than the no-argument one
   * plus setTemplateParameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters9 = new StringHashMap();
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent9;
    if (currentTemplateComponent9 != null) {
      String childTemplateName9 = "Bookmarklet";
      childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName9);// get old child component
      if (childTemplateComponent9 != null) {
        childTemplateComponent9.setTemplateParameters(childTemplateParameters9);// replace old child component parameters with new ones
      } else {
        childTemplateComponent9 = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName9, childTemplateParameters9);// create new child component
      }
      // Registration happens only inside the non-null branch, so a stand-alone child is built but
      // attached to no parent.
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
    } else {
      childTemplateComponent9 = new Bookmarklet_HtmlTemplateComponent(childTemplateParameters9);// create new template component
    }
    TemplateComponent.buildComponentTree(childTemplateComponent9, builderContext);

    Map<String, Object> childTemplateParameters38 = new StringHashMap();
    childTemplateParameters38.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    TemplateComponent currentTemplateComponent38 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent38;
    if (currentTemplateComponent38 != null) {
      String childTemplateName38 = "ws";
      childTemplateComponent38 = builderContext.getOldChildTemplateComponent(childTemplateName38);// get old child component
      if (childTemplateComponent38 != null) {
        childTemplateComponent38.setTemplateParameters(childTemplateParameters38);// replace old child component parameters with new ones
      } else {
        childTemplateComponent38 = new WelcomeSearches_HtmlTemplateComponent(currentTemplateComponent38, childTemplateName38, childTemplateParameters38);// create new child component
      }
      currentTemplateComponent38.addChildTemplateComponent(childTemplateComponent38.getTemplateName(), childTemplateComponent38);
    } else {
      childTemplateComponent38 = new WelcomeSearches_HtmlTemplateComponent(childTemplateParameters38);// create new template component
    }
    // Each child's subtree is built right after the child is registered, so the children of "ws"
    // exist before "ir" is created.
    TemplateComponent.buildComponentTree(childTemplateComponent38, builderContext);

    Map<String, Object> childTemplateParameters71 = new StringHashMap();
    // loaded is computed exactly as in renderTemplate, true only when "tab" equals reportsName.
    childTemplateParameters71.put("loaded", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")).equals(((WelcomeContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).reportsName));
    TemplateComponent currentTemplateComponent71 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent71;
    if (currentTemplateComponent71 != null) {
      String childTemplateName71 = "ir";
      childTemplateComponent71 = builderContext.getOldChildTemplateComponent(childTemplateName71);// get old child component
      if (childTemplateComponent71 != null) {
        childTemplateComponent71.setTemplateParameters(childTemplateParameters71);// replace old child component parameters with new ones
      } else {
        childTemplateComponent71 = new IssueReports_HtmlTemplateComponent(currentTemplateComponent71, childTemplateName71, childTemplateParameters71);// create new child component
      }
      currentTemplateComponent71.addChildTemplateComponent(childTemplateComponent71.getTemplateName(), childTemplateComponent71);
    } else {
      childTemplateComponent71 = new IssueReports_HtmlTemplateComponent(childTemplateParameters71);// create new template component
    }
    TemplateComponent.buildComponentTree(childTemplateComponent71, builderContext);

    Map<String, Object> childTemplateParameters104 = new StringHashMap();
    TemplateComponent currentTemplateComponent104 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent104;
    if (currentTemplateComponent104 != null) {
      String childTemplateName104 = "wh";
      childTemplateComponent104 = builderContext.getOldChildTemplateComponent(childTemplateName104);// get old child component
      if (childTemplateComponent104 != null) {
        childTemplateComponent104.setTemplateParameters(childTemplateParameters104);// replace old child component parameters with new ones
      } else {
        childTemplateComponent104 = new WelcomeHints_HtmlTemplateComponent(currentTemplateComponent104, childTemplateName104, childTemplateParameters104);// create new child component
      }
      currentTemplateComponent104.addChildTemplateComponent(childTemplateComponent104.getTemplateName(), childTemplateComponent104);
    } else {
      childTemplateComponent104 = new WelcomeHints_HtmlTemplateComponent(childTemplateParameters104);// create new template component
    }
    TemplateComponent.buildComponentTree(childTemplateComponent104, builderContext);

    Map<String, Object> childTemplateParameters155 = new StringHashMap();
    TemplateComponent currentTemplateComponent155 = builderContext.getCurrentTemplateComponent();// template component may be null
    TemplateComponent childTemplateComponent155;
    if (currentTemplateComponent155 != null) {
      String childTemplateName155 = "Demo";
      childTemplateComponent155 = builderContext.getOldChildTemplateComponent(childTemplateName155);// get old child component
      if (childTemplateComponent155 != null) {
        childTemplateComponent155.setTemplateParameters(childTemplateParameters155);// replace old child component parameters with new ones
      } else {
        childTemplateComponent155 = new Demo_HtmlTemplateComponent(currentTemplateComponent155, childTemplateName155, childTemplateParameters155);// create new child component
      }
      currentTemplateComponent155.addChildTemplateComponent(childTemplateComponent155.getTemplateName(), childTemplateComponent155);
    } else {
      childTemplateComponent155 = new Demo_HtmlTemplateComponent(childTemplateParameters155);// create new template component
    }
    TemplateComponent.buildComponentTree(childTemplateComponent155, builderContext);
  }

  /**
   * Maps a stored tab index to its name: 0 gives searchesName ("Searches"), 1 gives reportsName
   * ("Reports"), and every other value, including 2 and negatives, gives hintsName ("Hints"). The
   * lookup runs under the component's executor, which it opens only when needed.
   */
  public String getTabNameById(final int index) {
    final ITransactionExecutor exec = executor;
    // getThreadSession gives the session already bound to this thread, if any, and it is compared
    // by identity with the executor's own session.
    TransientStoreSession txSession = exec.getThreadSession();
    boolean useExecutor;
    // When the thread already holds the executor's session, the call runs in that transaction;
    // otherwise it takes a session from prolog and starts a transaction, and useExecutor records
    // which case applies.
    if (txSession != null && txSession == exec.getSession()) {
      useExecutor = false;
    } else {
      txSession = exec.prolog();// get transient session
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        // start is called inside the try, so a failure there reaches the handling below and epilog
        // still runs.
        exec.start();// start transaction
      }
      if (index == 0) {
        return searchesName;
      } else if (index == 1) {
        return reportsName;
      } else {
        return hintsName;
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        exec.handleException(ex);// handle transaction exception
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only a session this call opened through prolog; an inherited session is left
      // to whoever opened it.
      if (useExecutor) {
        exec.epilog(txSession);// finish transaction
      }
    }
  }
}
