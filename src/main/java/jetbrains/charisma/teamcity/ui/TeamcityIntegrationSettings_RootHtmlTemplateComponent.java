/*
 * Renders the TeamCity integration admin page as an HTML panel and binds its enable checkbox to a
 * shared server-settings entity. onEnter fetches that entity from the service locator into tss,
 * and renderTemplate and doBuildComponentTree then read it, so entry has to happen before either
 * runs. renderTemplate writes the panel markup straight into the builder context. Only while the
 * entity's enabled flag is true does it also nest three child components, named s, ts and ml.
 * doBuildComponentTree repeats the same child lookup without writing markup. A click on the
 * checkbox refreshes this whole component, and access needs the application admin permission.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.ui.settings.Settings_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity from the service locator. It is null until onEnter assigns it; the checkbox
   * binding reads and writes its enabled property, and the child-component branches test that
   * property.
   */
  private Entity tss;

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither a parent nor an action controller, the template name falls back to
   * TeamcityIntegrationSettings; the other constructors take the name from the caller.
   */
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityIntegrationSettings", templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "TeamcityIntegrationSettings");
  }

  /**
   * Registers a single handler, keyed by the click event name that the enableTeamcityIntegration
   * widget supplies.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableTeamcityIntegration")
                                                      .getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Answers the click with a refresh of this component, so renderTemplate runs again and
        // re-tests the enabled flag, adding or dropping the three child components.
        Widget.addCommandResponseSafe(TeamcityIntegrationSettings_RootHtmlTemplateComponent.this,
                                      HtmlTemplate.refresh(TeamcityIntegrationSettings_RootHtmlTemplateComponent.this));
      }
    }));
  }

  protected void createExecutor() {
    // Replaces the inherited executor with a per-request transaction executor.
    this.executor = new PerRequestTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title goes into the layout's parameter map, not into this component's own parameters.
    // Example: with an application name of App, the title becomes "TeamCity Integration Settings |
    // App".
    MapSequence.<String, Object>fromMap(templateParameters).put("title", "TeamCity Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Resolves the current user's persistent User instance and asks it whether it holds ADMIN_APP;
    // the resident is passed again as hasPermission's second argument.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // This is the only place tss is assigned, and the service-locator lookup is repeated on every
    // entry.
    this.tss = (Entity) ServiceLocator.getBean("teamcityServerSettings");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is read from the request parameter named id, under this component's full
    // labeled input name for teamcityIntegrationPanel. The same name feeds checkId for the div's
    // id attribute below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent()
                                                     .getFullLabeledInputName("teamcityIntegrationPanel"));
    // The refresh element id is set before the hidden-render check, so it is recorded even when no
    // markup follows.
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns without writing any markup of its own.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // From here on the markup is written literally. Each increaseIndent is balanced by a
    // decreaseIndent before its closing tag, and the two closing divs at the end match the panel
    // and content divs opened here.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the ref path of teamcityIntegrationPanel within this component.
    builderContext.append(builderContext.getCurrentTemplateComponent()
                              .getRefPath("teamcityIntegrationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id that checkId returns is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent()
                                              .getFullLabeledInputName("teamcityIntegrationPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">TeamCity Integration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"iNote\"");
    builderContext.append(" style=\"margin-top: 0\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The help note is fixed text except for the application name and the help link further down.
    builderContext.append("<p>TeamCity 5.0+ supported.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>TeamCity integration gets several things done:\n");
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ol style=\"padding-left: 30px;list-style-type: decimal\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Template text is appended raw, so quotes inside it are already written as &#39; entities.
    builderContext.append(
      "Whenever an issue has been closed after last known successful build but before a new successful build, TeamCity integration fills the issue&#39;s &#39;Fixed in Build&#39; field with the number of the new successful build once it has been assembled.\n");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("If an issue ID is referenced in a TeamCity change commit, TeamCity integration adds a link from the issue to corresponding version control changes. These changes are shown under the &#39;TeamCity Changes&#39; tab in the full issue view.\n");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Execute commands from a comment to a VCS change commit.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ol>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The application name is the only variable part of this sentence, and it is escaped because
    // it is inserted into HTML text.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" pulls fresh data from TeamCity according to schedule (every hour by default). <a");
    builderContext.append(" href=\"");
    // The link target is helpBaseUrl with the guide page name appended, escaped for use inside the
    // href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "TeamCity+Integration+Guide"));
    builderContext.append("\">Read more &raquo;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The fieldset title holds the label and the checkbox that switch the integration on and off.
    builderContext.append("<h2 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent()
                              .getRefPath("enableTeamcityIntegrationLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent()
                                              .getFullLabeledInputName("enableTeamcityIntegrationLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the checkbox's id parameter, derived from the same full
    // labeled input name that the input's id uses below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent()
                                                           .getFullLabeledInputName("enableTeamcityIntegration")));
    builderContext.append("\">Enable TeamCity Integration</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the posted parameter string for the checkbox's full labeled name,
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
                                              .getFullLabeledInputName("enableTeamcityIntegration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent()
                              .getRefPath("enableTeamcityIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent()
                                              .getFullLabeledInputName("enableTeamcityIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Decides whether checked is written. The current enabled value is wrapped in a BoundValue and
    // registered together with the posted checkbox parameter and false. InputUtil.toBoolean then
    // turns the registered result into the box's state.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                                .registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(tss, "enabled", Boolean.class, null), new ValuePopulator() {
                                  public void populate(BoundValue boundValue, ITemplateComponentProvider componentProvider) {
                                    // This unchecked cast matches the Boolean value that was
                                    // wrapped just above.
                                    BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>) boundValue;
                                    // Stores the submitted parameter, read as a boolean, in tss's
                                    // enabled property.
                                    PrimitiveAssociationSemantics.set(tss, "enabled", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
                                    // Records the bound field, identified by the entity id and the
                                    // field name enabled.
                                    typedBoundValue.addFieldBinding(EntityFieldHandler.create(tss.getId(), "enabled"));
                                  }
                                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent()
                                                                             .getFullLabeledInputName("enableTeamcityIntegration"), true, new Object[0]),
                                            false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    // Child components are built only while enabled is true. When it is false, the content div
    // closes with just the help note and the checkbox.
    if ((Boolean) PrimitiveAssociationSemantics.get(tss, "enabled", Boolean.class, null)) {
      // Each child receives a new, empty parameter map, whether it is reused or newly created.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        // A child with the same name from the previous build is reused, and only its parameters
        // are replaced, so a refresh keeps the same component object and whatever state it holds.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Settings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built standalone through its no-argument
        // constructor and has no parent.
        childTemplateComponent = new Settings_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name s is set on reused and new children alike, matching the name used for the
      // lookup.
      childTemplateComponent.setRefName("s");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name on the current component. The step is
        // skipped when there is no current component, which matches the standalone branch above.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child into the same builder context, so its markup lands inside the content
      // div at this point.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // The ts and ml children go through the same reuse-or-create, name, attach and build steps.
      // The order of these blocks fixes their order on the page: s, then ts, then ml.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "ts";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("ts");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "ml";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("ml");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    // Closes the content div and then the panel div, undoing the two indent levels opened for
    // them.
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
   * Follows the same enabled test and the same s, ts, ml order as renderTemplate but writes no
   * markup, calling buildComponentTree on each child instead of buildTemplateComponent. It sets no
   * ref names. Its standalone branch passes the parameter map to the constructor rather than
   * calling setTemplateParameters afterwards.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((Boolean) PrimitiveAssociationSemantics.get(tss, "enabled", Boolean.class, null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Settings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Attaching happens inside the non-null branch, so a standalone child is never registered
        // anywhere.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Settings_HtmlTemplateComponent(childTemplateParameters);
      }
      // Builds the child's own subtree completely before moving on to ts and ml.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "ts";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "ml";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller is present, the component starts from a new, empty parameter map;
    // otherwise the inherited initialization decides.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
