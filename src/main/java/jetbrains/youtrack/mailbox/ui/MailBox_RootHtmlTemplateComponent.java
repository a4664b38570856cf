/*
 * Renders the administrator page for mailbox integration: a titled panel with a help note, a
 * hidden refresh widget and three child components for settings, mailboxes and mail rules.
 * renderTemplate writes the markup and creates or reuses the children, while doBuildComponentTree
 * builds the same children without writing markup. The children are registered under the names
 * "s", "ms" and "mr". initEventHandlers depends on the "ms" and "mr" names being registered,
 * because each tick of the hidden widget looks those two children up and asks them to refresh
 * their states. Each request runs in a per-request transaction executor, and access is limited to
 * users holding the application-admin permission.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailBox_RootHtmlTemplateComponent extends TemplateComponent {

  public MailBox_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailBox_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailBox_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailBox_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or action controller, the template name is fixed to "MailBox", as in the
   * no-argument constructor below.
   */
  public MailBox_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "MailBox", templateParameters);
  }

  public MailBox_RootHtmlTemplateComponent() {
    super(null, null, "MailBox");
  }

  /**
   * The event name comes from the "refreshMailBoxStatuses" widget, which is the hidden span
   * written by renderTemplate, so each of its ticks refreshes the mailbox and mail-rule children.
   * The lookups cast the entries stored under "ms" and "mr" to their concrete component types.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("refreshMailBoxStatuses").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Mailboxes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(MailBox_RootHtmlTemplateComponent.this).get("ms")).refreshStates();
        ((MailRules_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(MailBox_RootHtmlTemplateComponent.this).get("mr")).refreshStates();
      }
    }));
  }

  /**
   * Each request handled by this page gets its own transaction through
   * PerRequestTransactionExecutor.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * The layout title is the fixed page name followed by the application name from the
   * "centralManager" bean, for example "Mailbox Integration Settings | Tracker" when that name is
   * "Tracker".
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Mailbox Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * The current resident is loaded as a persistent User and must hold the ADMIN_APP permission.
   * The resident is also passed as the second argument of the check.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An "id" request parameter, if present, decides the element id; otherwise the full labeled
    // name of "mailboxIntegrationPanel" is used. That id becomes the refresh target, so a partial
    // refresh can replace this panel.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailboxIntegrationPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden has already handled this id, no markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The four increaseIndent calls below (panel, content, paragraph, link) are each matched by a
    // decreaseIndent, so the indentation level returns to where it started once the outer div
    // closes.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailboxIntegrationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId applies the same "id" parameter-or-default rule used for the refresh id, and the
    // result is HTML-escaped before it is written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailboxIntegrationPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Mailbox Integration Settings</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" class=\"iNote\"");
    builderContext.append(" style=\"margin-top: 0\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Mailbox integration allows pulling letters from mail boxes and converting them into issues.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The help link joins YouTrackInit.helpBaseUrl with the fixed page name and escapes the result
    // as an HTML attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "MailBox+Integration"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Read more&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The span is hidden and exists only to carry the refresh widget. Its interval attribute is
    // the integer 3000 converted to text by the "typeConvertManager" bean, and its tick events
    // reach the handler set up in initEventHandlers.
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshMailBoxStatuses"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshMailBoxStatuses"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3000))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // Each child starts with an empty parameter map. If a child with the same name survives from
    // an earlier build, it is reused and given the new map; otherwise a new child is created under
    // the current component.
    Map<String, Object> sParameters = new StringHashMap<Object>();
    TemplateComponent sParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent s;
    if (sParent != null) {
      String childTemplateName = "s";
      s = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (s == null) {
        s = new Settings_HtmlTemplateComponent(sParent, childTemplateName, sParameters);
      } else {
        s.setTemplateParameters(sParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so a parentless child is
      // created and its parameters are set separately.
      s = new Settings_HtmlTemplateComponent();
      s.setTemplateParameters(sParameters);
    }
    // The ref name and the registration under the child's template name ("s", and likewise "ms"
    // and "mr" below) make the child findable through getChildrenTemplateComponents.
    s.setRefName("s");
    TemplateComponent sOwner = builderContext.getCurrentTemplateComponent();
    if (sOwner != null) {
      sOwner.addChildTemplateComponent(s.getTemplateName(), s);
    }
    TemplateComponent.buildTemplateComponent(s, builderContext);
    // The children are built in the order s, ms, mr, so the settings block comes before the
    // mailbox list and the mail rules in the output.
    Map<String, Object> msParameters = new StringHashMap<Object>();
    TemplateComponent msParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent ms;
    if (msParent != null) {
      String childTemplateName = "ms";
      ms = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (ms == null) {
        ms = new Mailboxes_HtmlTemplateComponent(msParent, childTemplateName, msParameters);
      } else {
        ms.setTemplateParameters(msParameters);
      }
    } else {
      ms = new Mailboxes_HtmlTemplateComponent();
      ms.setTemplateParameters(msParameters);
    }
    ms.setRefName("ms");
    TemplateComponent msOwner = builderContext.getCurrentTemplateComponent();
    if (msOwner != null) {
      msOwner.addChildTemplateComponent(ms.getTemplateName(), ms);
    }
    TemplateComponent.buildTemplateComponent(ms, builderContext);
    Map<String, Object> mrParameters = new StringHashMap<Object>();
    TemplateComponent mrParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent mr;
    if (mrParent != null) {
      String childTemplateName = "mr";
      mr = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (mr == null) {
        mr = new MailRules_HtmlTemplateComponent(mrParent, childTemplateName, mrParameters);
      } else {
        mr.setTemplateParameters(mrParameters);
      }
    } else {
      mr = new MailRules_HtmlTemplateComponent();
      mr.setTemplateParameters(mrParameters);
    }
    mr.setRefName("mr");
    TemplateComponent mrOwner = builderContext.getCurrentTemplateComponent();
    if (mrOwner != null) {
      mrOwner.addChildTemplateComponent(mr.getTemplateName(), mr);
    }
    TemplateComponent.buildTemplateComponent(mr, builderContext);
    // The first decrease matches the jt-panel-content div and the second matches the outer
    // jt-panel div.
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
   * Creates and reuses the same three children as renderTemplate, in the same order and under the
   * same names, without writing any markup. When there is no current component, the constructor
   * that takes parameters is used, and only in that case is the child left unregistered.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> sParameters = new StringHashMap<Object>();
    TemplateComponent sParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent s;
    if (sParent != null) {
      String childTemplateName = "s";
      s = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (s != null) {
        s.setTemplateParameters(sParameters);
      } else {
        s = new Settings_HtmlTemplateComponent(sParent, childTemplateName, sParameters);
      }
      sParent.addChildTemplateComponent(s.getTemplateName(), s);
    } else {
      s = new Settings_HtmlTemplateComponent(sParameters);
    }
    TemplateComponent.buildComponentTree(s, builderContext);
    Map<String, Object> msParameters = new StringHashMap<Object>();
    TemplateComponent msParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent ms;
    if (msParent != null) {
      String childTemplateName = "ms";
      ms = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (ms != null) {
        ms.setTemplateParameters(msParameters);
      } else {
        ms = new Mailboxes_HtmlTemplateComponent(msParent, childTemplateName, msParameters);
      }
      msParent.addChildTemplateComponent(ms.getTemplateName(), ms);
    } else {
      ms = new Mailboxes_HtmlTemplateComponent(msParameters);
    }
    TemplateComponent.buildComponentTree(ms, builderContext);
    Map<String, Object> mrParameters = new StringHashMap<Object>();
    TemplateComponent mrParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent mr;
    if (mrParent != null) {
      String childTemplateName = "mr";
      mr = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (mr != null) {
        mr.setTemplateParameters(mrParameters);
      } else {
        mr = new MailRules_HtmlTemplateComponent(mrParent, childTemplateName, mrParameters);
      }
      mrParent.addChildTemplateComponent(mr.getTemplateName(), mr);
    } else {
      mr = new MailRules_HtmlTemplateComponent(mrParameters);
    }
    TemplateComponent.buildComponentTree(mr, builderContext);
  }

  /**
   * When the page is driven by an action controller, it starts from a fresh empty parameter map;
   * otherwise the base class supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
