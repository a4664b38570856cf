/*
 * Renders an administration panel that lists every issue link type as an HTML table, with per-row
 * edit and remove links, a create link, and an embedded edit dialog child component.
 * initEventHandlers wires the click handlers and resets the row-striping flag before each render.
 * renderTemplate then writes the markup through the builder context, calling isOdd once per row to
 * alternate the row class. The click handlers read back the entity encoded in the clicked link,
 * act on it or open the child dialog, and queue an info message and a refresh of the panel.
 * Viewing requires the current user to hold the application administration permission.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page component for the issue link types list; the only state it keeps itself is the striping
 * flag, and the child dialog is looked up by the name "EditIssueLinkTypeDialog" under which
 * rendering registers it.
 */
public class IssueLinkTypes_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag, set to true before each render and flipped by every isOdd call, so its
   * value depends on how many rows have been written so far.
   */
  private boolean odd;

  /**
   * Child-component form: no action controller, attached to the given parent under the given
   * template name.
   */
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller, with no parent component.
   */
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the fixed template name "IssueLinkTypes", no controller and no parent.
   */
  public IssueLinkTypes_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinkTypes", templateParameters);
  }

  public IssueLinkTypes_RootHtmlTemplateComponent() {
    super(null, null, "IssueLinkTypes");
  }


  /**
   * Registers the before-render reset and four click handlers, each keyed by the click event name
   * of a widget that renderTemplate emits under the same label.
   */
  protected void initEventHandlers() {
    // Resetting to true before every render restarts the striping, so the first row is unstriped
    // on each page build and on each refresh alike.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        IssueLinkTypes_RootHtmlTemplateComponent.this.odd = true;
      }
    };
    // Remove handler; renderTemplate only emits a removeLink for types whose usage count is zero.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("removeLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          // Parameter 0 is the entity that renderTemplate wrote into the link's p0 attribute
          // through the type convert manager.
          EntityOperations.remove(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
          // Commits the removal in the current transient session before the refresh command is
          // queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();

          // Refresh re-renders this component into the element id set by setRefreshElementId, so
          // the removed row disappears.
          Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));

        }
      }
    }));
    // Edit handler: opens the child dialog for the clicked row's entity; the callback runs with
    // the saved entity and queues the confirmation message first and then the refresh.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("editLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          ((EditIssueLinkTypeDialog_HtmlTemplateComponent) getChildrenTemplateComponents(IssueLinkTypes_RootHtmlTemplateComponent.this).get("EditIssueLinkTypeDialog")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
                                                                                                                                                                                                            public void invoke(Entity ilt) {

                                                                                                                                                                                                              Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(IssueLinkTypes_RootHtmlTemplateComponent.this, "Issue link type updated."));
                                                                                                                                                                                                              Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));

                                                                                                                                                                                                            }
                                                                                                                                                                                                          });


        }
      }
    }));
    // There are two create widgets because the markup shows one link above a non-empty table and a
    // different one under the empty-list text; both handlers delegate to the same method.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createNewIssueLinkType").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          IssueLinkTypes_RootHtmlTemplateComponent.this.createNewIssueLinkType();

        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createNewIssueLinkType2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          IssueLinkTypes_RootHtmlTemplateComponent.this.createNewIssueLinkType();

        }
      }
    }));
  }

  /**
   * The per-request executor created here is the one that createNewIssueLinkType and isOdd read
   * from this.executor to decide whether to open their own transaction.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  public void fillLayoutParameters(final Map<String, Object> templateParameters, TBuilderContext builderContext) {

    // The page title joins a fixed prefix with the application name from the centralManager bean,
    // for example "Issue Link Types | " followed by that name.
    MapSequence.fromMap(templateParameters).put("title", "Issue Link Types | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {

    // Access is granted only if the current user's persistent User instance reports the ADMIN_APP
    // permission for that same user.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @SuppressWarnings("empty-statement")
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // A request parameter "id" overrides the default element id, which is the full labeled input
    // name of issueLinksPanel; a refresh then targets whichever id was chosen.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinksPanel"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, no markup is written here and the method returns
    // early.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // The outer panel div carries the ref path and element id that the refresh replaces.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueLinksPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinksPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Issue Link Types</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The type list is queried separately for this emptiness check, for the total count and for
    // the row loop, so each of these reads the store again.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("IssueLinkType")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewIssueLinkType"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewIssueLinkType"))));
      builderContext.append("\"");
      // The create link above the table; its click goes to the createNewIssueLinkType handler.
      builderContext.append(" href=\"javascript:void(0)\">Create New Issue Link Type</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Two column groups of three columns each, the second group at 10% width, matching the six
      // header cells written below.
      builderContext.append("<col span=\"3\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col span=\"3\" width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("(");
      // The total shown next to the Name heading is the size of the same all-types query, for
      // example "(4 total)" when four types exist.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(QueryOperations.queryGetAll("IssueLinkType"))));
      builderContext.append(" total)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Outward Name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Inward Name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Directed</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Usages</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // One table row per IssueLinkType entity, in the order the query returns them.
      for (Entity issueLinkType : QueryOperations.queryGetAll("IssueLinkType")) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd both reads and flips the flag; after the reset to true, rows 1, 2, 3 and 4 get "",
        // "odd", "" and "odd".
        if (((IssueLinkTypes_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the entity converted to a string, which HtmlComponentUtil.getParameter(0,
        // Entity.class) turns back into the entity in the edit handler.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLinkType)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Unlike the single create link, the entity is passed to checkId along with the label for
        // each row's edit link.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLink"), issueLinkType)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // The name is HTML-escaped and serves as the edit link text.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issueLinkType, "outwardName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The inward-name cell is filled only for directed types; for undirected types it stays
        // empty.
        if ((Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issueLinkType, "inwardName", String.class, null)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        // The Directed column prints the boolean flag itself.
        builderContext.append(HtmlStringUtil.html((Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        // The Usages column is the link count reported by the type's persistent IssueLinkTypeImpl
        // instance.
        builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(issueLinkType, "IssueLinkType")).getLinksCount(issueLinkType)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The link count is fetched a second time; Remove is offered only when it equals zero, so
        // types still in use cannot be removed from this page.
        if (((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(issueLinkType, "IssueLinkType")).getLinksCount(issueLinkType) == 0) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // Same p0 encoding as the edit link, read back as parameter 0 by the remove handler.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLinkType)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeLink"), issueLinkType)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      // Empty-store branch: text plus the second create link, which the createNewIssueLinkType2
      // handler serves.
      builderContext.appendIndent();
      builderContext.append("No issue link types.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewIssueLinkType2"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewIssueLinkType2"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Create new issue link type</a>");
      builderContext.appendNewLine();
    }
    // The edit dialog child is created on every render, whichever branch ran, so the handlers can
    // always find it under "EditIssueLinkTypeDialog".
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "EditIssueLinkTypeDialog";
      // A child from the previous render is reused with fresh parameters; only when none exists is
      // a new one built under this component.
      templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (templateComponent == null) {
        templateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        templateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the dialog is built standalone with no parent.
      templateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent();
      templateComponent.setTemplateParameters(childTemplateParameters);
    }
    templateComponent.setRefName("EditIssueLinkTypeDialog");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      // Registering the child under its template name is what
      // getChildrenTemplateComponents(...).get("EditIssueLinkTypeDialog") relies on in the
      // handlers.
      parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    new AbstractWrapper(templateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog markup is written into the same builder, inside the panel content div and before
    // it is closed.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    // The two decrease and close pairs unwind the indentation opened for the content div and the
    // outer panel div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @SuppressWarnings("empty-statement")
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "EditIssueLinkTypeDialog";
      templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        templateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here the child is added to the current component directly, whether it was reused or newly
      // built.
      currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
  }

  /**
   * Opens the child dialog with null in place of an entity, unlike the edit handler; the callback
   * queues a "created" message and a refresh.
   */
  public void createNewIssueLinkType() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread has no session, or one that differs from this executor's session, the method
    // opens and starts its own transaction; otherwise it joins the existing one.
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }

      ((EditIssueLinkTypeDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("EditIssueLinkTypeDialog")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
                                                                                                                                            public void invoke(Entity ilt) {

                                                                                                                                              Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(IssueLinkTypes_RootHtmlTemplateComponent.this, "New issue link type created."));
                                                                                                                                              Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));

                                                                                                                                            }
                                                                                                                                          });

    } catch (Throwable e) {
      if (useExecutor) {
        transactionExecutor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      // The epilog runs only for a transaction this call opened, so a joined session is left for
      // its owner to close.
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Flips the striping flag and returns the new value, using the same transaction open-or-join
   * pattern as createNewIssueLinkType.
   */
  public boolean isOdd() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The assignment makes each call change state; a call made just to read the flag would shift
      // the striping of every later row.
      return this.odd = !(this.odd);
    } catch (Throwable e) {
      if (useExecutor) {
        transactionExecutor.handleException(e);
        throw new DoNothingException();
      } else {
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * With an action controller the parameters start as a fresh empty map; without one they come
   * from the superclass.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap;
      rootMap = new StringHashMap<Object>();

      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
