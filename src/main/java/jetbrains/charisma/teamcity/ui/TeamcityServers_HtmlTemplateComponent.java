/*
 * Renders the TeamCity server administration block: a container with an "Add TeamCity Server"
 * link, a striped table of every stored TeamcityServer entity showing its URL and login with
 * per-row Edit and Delete links, and an embedded EditTeamcityServerDialog child registered under
 * the name "ets". The add and edit click handlers look up that child among this component's
 * children and open its dialog; the dialog callback refreshes the parent component. Row striping
 * depends on the odd field, which the before-render handler resets and isOdd flips once per row.
 * The delete action checks the admin permission, removes the entity, commits and refreshes the
 * parent, inside the executor's transaction.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityServers_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stripe state for table rows; it stays null until the before-render handler sets it, and isOdd
   * unboxes it, so isOdd must only run after that handler.
   */
  private Boolean odd;

  public TeamcityServers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityServers_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the template name defaults to "TeamcityServers".
   */
  public TeamcityServers_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityServers", templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent() {
    super(null, null, "TeamcityServers");
  }

  /**
   * Registers the before-render reset and three handlers: two widget clicks and the delete method
   * call; the click handlers need the child "ets" to already be registered by rendering or
   * doBuildComponentTree.
   */
  protected void initEventHandlers() {
    // Resetting to true before each render makes the first isOdd call return false, so striping
    // always starts with an unstriped row, even after a refresh.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
      }
    };
    // Opening the dialog with a null entity puts it in create mode for a new server, as opposed to
    // the edit handler, which passes the clicked row's server.
    addEventHandler(new TemplateEventHandler(getWidget("addServer").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditTeamcityServerDialog_HtmlTemplateComponent) getChildrenTemplateComponents(TeamcityServers_HtmlTemplateComponent.this).get("ets")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ts) {
            // Once the dialog reports a saved server, the parent component is re-rendered so the
            // new or changed row appears in the table.
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
        });
      }
    }));
    // The entity comes from the Edit link's p0 attribute, which the render loop fills with the
    // row's server converted to a string by the typeConvertManager bean.
    addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditTeamcityServerDialog_HtmlTemplateComponent) getChildrenTemplateComponents(TeamcityServers_HtmlTemplateComponent.this).get("ets")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ts) {
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
        });
      }
    }));
    // Reads the server from the "__param__ts" event parameter and passes it to delete, which does
    // the permission check and removal.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete(ControllerOperations.<Entity>getEventParameter("__param__ts", Entity.class));
      }
    });
  }

  protected void createExecutor() {
    // Methods join the caller's transaction when the thread already holds the executor's session;
    // otherwise they open their own (see the wrapper in isOdd and delete).
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" template parameter wins; otherwise the id is the full labeled input name of
    // "servers", so it is unique within the component tree.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"));
    // Registering this id lets a refresh replace this whole div, including the table and the
    // dialog.
    setRefreshElementId(id);
    // When the hidden rendering applies, nothing below is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component reference path, which lets client events be routed
    // back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("servers"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addServer"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Add TeamCity Server</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The table, including its header, is emitted only when at least one TeamcityServer exists;
    // with none, only the add link and the dialog are rendered.
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer"))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col span=\"2\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"6%\"/>");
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
      builderContext.append("<th>TeamCity Server URL</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Login</th>");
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
      // The entities are queried a second time here; each server yields one row with URL, login
      // and the two action links.
      for (Entity server : QueryOperations.queryGetAll("TeamcityServer")) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd flips and returns the stripe flag; after the reset to true, rows 1, 2, 3 get no
        // class, "odd" and no class.
        if (((TeamcityServers_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Both url and login are HTML-escaped before output; a server with no value for them is
        // passed to the escaper as null.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(server, "login", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing the server to checkId makes each row's Edit link id distinct from the others.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), server)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Edit</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The Delete link uses the "remove" ref name and carries two values: p0 is the server and
        // p1 is its URL string.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id for Delete is derived from both the server and its URL.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), server, (String) PrimitiveAssociationSemantics.get(server, "url", String.class, null))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
        builderContext.appendNewLine();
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
    }
    // The dialog child receives an empty parameter map; all its input comes through showDlg at
    // click time.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      // Reusing the child from the previous render keeps its state across refreshes; a new dialog
      // is created only the first time.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the dialog is created detached, under its default name, and
      // is not registered as a child.
      childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // This ref name is the key the click handlers use when they look up the dialog among this
    // component's children.
    childTemplateComponent.setRefName("ets");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      // Registering the child is what makes getChildrenTemplateComponents(...).get("ets") resolve
      // in the click handlers.
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The anonymous wrapper's shouldRenderUnWrapped returns false for every context.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup is written inside this div, so it is replaced together with the table on
    // refresh.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "ets" child as renderTemplate but writes no markup, so event handlers can find
   * the dialog when the tree is rebuilt without rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the dialog is built detached and not registered, so the lookup
      // by "ets" would find nothing.
      childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so the dialog can register its own children in turn.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns the new stripe value after flipping it, so each call changes the answer: true becomes
   * false, false becomes true.
   */
  public Boolean isOdd() {
    // Joins the thread's transaction if its session is the executor's session, otherwise calls
    // prolog and later start to open one; a failure in its own transaction goes to handleException
    // and surfaces as DoNothingException, while a failure in a joined one is rethrown, with
    // checked exceptions wrapped in RuntimeException; epilog runs only for a transaction it
    // opened.
    ITransactionExecutor _trex = executor;TransientStoreSession _txs = _trex.getThreadSession();boolean startedTx;if(_txs != null && _txs == _trex.getSession()){ startedTx = false;}else{ _txs = _trex.prolog(); startedTx = true;}try{
    if(startedTx){ _trex.start(); }    odd = !odd;
    return odd;

    }catch(Throwable ex){if(startedTx){_trex.handleException(ex);throw new DoNothingException();}else{if(ex instanceof RuntimeException)throw (RuntimeException)ex;else throw new RuntimeException(ex);}}finally{if(startedTx){_trex.epilog(_txs);}}
  }

  /**
   * Removes a server entity after an admin check, commits it right away and re-renders the parent
   * so the row disappears.
   */
  public void delete(final Entity ts) {
    ITransactionExecutor _trex = executor;TransientStoreSession _txs = _trex.getThreadSession();boolean startedTx;if(_txs != null && _txs == _trex.getSession()){ startedTx = false;}else{ _txs = _trex.prolog(); startedTx = true;}try{
    // Aborts with "Access rights violation." unless the current resident user holds the ADMIN_APP
    // permission; the check runs before any removal.
    if(startedTx){ _trex.start(); }    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return (( UserImpl ) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
      }
    }, "Access rights violation.");
    EntityOperations.remove(ts);
    // The intermediate commit makes the removal durable before the refresh command is queued, so
    // the re-rendered table no longer lists the server.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // The refresh goes to the parent component, so the whole enclosing view is redrawn rather than
    // just this block.
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));

    }catch(Throwable ex){if(startedTx){_trex.handleException(ex);throw new DoNothingException();}else{if(ex instanceof RuntimeException)throw (RuntimeException)ex;else throw new RuntimeException(ex);}}finally{if(startedTx){_trex.epilog(_txs);}}
  }
}
