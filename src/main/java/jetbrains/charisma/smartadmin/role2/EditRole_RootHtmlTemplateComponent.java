package jetbrains.charisma.smartadmin.role2;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page component for editing a role; its edits stay in one long transaction until Save commits
 * them or Cancel discards them.
 */
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {

  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditRole", templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent() {
    super(null, null, "EditRole");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(
      getWidget("saveRole").getEventName("click"),

      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Commit runs first, so if it throws, no success message or back navigation is queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditRole_RootHtmlTemplateComponent.this, "Changes have been saved."));
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
        }
      }));
    addEventHandler(new TemplateEventHandler(
      getWidget("cancelRole").getEventName("click"),

      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Discards every change made since the last intermediate commit before navigating back.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
        }
      }));
    addEventHandler(new TemplateEventHandler(
      getWidget("clearRole").getEventName("click"),

      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Clearing does not commit; the cleared state persists only if Save is clicked
          // afterwards.
          clearAll();
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditRole_RootHtmlTemplateComponent.this));
        }
      }));
  }

  /**
   * A long transaction keeps uncommitted edits across requests, which the intermediate commit and
   * abort calls in the handlers rely on.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // For example, name "Developers" gives the title "Role: Developers", and a null or empty name
    // gives "Role".
    MapSequence.fromMap(templateParameters).put("title", (StringUtils.isNotEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) ? "Role: " + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) : "Role"));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access needs both a resolved role and UPDATE_ROLE, so a role that CREATE_ROLE alone produces
    // in onEnter is still refused.
    return !EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ROLE.get(), CurrentUserResidence.getResident());
  }

  // Looks the role up by name; if none is found and the user may create roles, starts a new one
  protected void onEnter() {
    // A non-null name replaces any passed "r" with the lookup result, which is null when no role
    // matches.
    if ((String) getTemplateParameters().get("name") != null) {
      getTemplateParameters().put("r", QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", (String) getTemplateParameters().get("name")))));
    }
    // This runs after the lookup, so a new role is built only when no name was given or no role
    // matched.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("r"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE.get(), CurrentUserResidence.getResident())) {
      getTemplateParameters().put("r", RoleImpl.constructor("New Role"));
    }
  }

}
