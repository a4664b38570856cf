/*
 * Drives the admin page that edits one role: its name, its description and which of 44 permissions
 * it holds, grouped under reporter, advanced and administrative headings, with Save, Clear and
 * Cancel buttons. initTemplateParameters turns the request's action parameters into the "name" and
 * "r" entries, onEnter replaces "r" with the role found by that name or with a new one, and
 * doHasAccess admits the user only when "r" is set and the current user may update roles.
 * doBuildComponentTree and renderTemplate then walk the same breadcrumb and permission children in
 * the same order, each child receiving the role and one permission, while the two text fields
 * write posted values back into the role through bound-value populators. The template parameter
 * map, above all its "r" entry, is the state every step shares, and the button handlers finish by
 * committing the session, aborting it, or stripping the role's permissions.
 */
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
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;



public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructor for use as a child: the component is attached under a parent with a caller-chosen
   * template name and parameter map, and null is passed for the action controller, which is the
   * case where initTemplateParameters defers to the superclass instead of reading action
   * parameters.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Like the parent-attached constructor above, but it uses the three-argument superclass
   * constructor, so no parameter map is supplied from here and the role must come from whatever
   * parameters the superclass provides.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller and no parent; with a controller present,
   * initTemplateParameters builds the "name" and "r" entries from the controller's action
   * parameters.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Most general constructor, taking both a controller and a parent; the other constructors reach
   * the superclass with some of these arguments set to null or with the fixed template name.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructor with no parent and no controller; the template name is fixed to "EditRole"
   * and only the given map supplies parameters, so callers must put "name" or "r" in it themselves
   * for onEnter to find an existing role.
   */
  public EditRole_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditRole", templateParameters);
  }

  /**
   * Bare root constructor with the fixed "EditRole" name and no parameter map of its own.
   */
  public EditRole_RootHtmlTemplateComponent() {
    super(null, null, "EditRole");
  }

  /**
   * Registers one click handler for each of the three buttons written in the south strip of
   * renderTemplate; each handler is keyed by the widget's click event name, and its replies are
   * queued on this component through Widget.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(
      getWidget("saveRole").getEventName("click"),

      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Commits the current transient session before anything is queued, so the name and
          // description that the populators wrote into the role are stored first; if the commit
          // throws, neither the message nor the back navigation below is queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // The confirmation message is queued before the history-back command, so both replies go
          // out in this order after a successful commit.
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditRole_RootHtmlTemplateComponent.this, "Changes have been saved."));
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
        }
      }));
    addEventHandler(new TemplateEventHandler(
      getWidget("cancelRole").getEventName("click"),

      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Aborts the current transient session instead of committing, discarding the uncommitted
          // changes to the role, then queues only the back navigation, with no message.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
        }
      }));
    addEventHandler(new TemplateEventHandler(
      getWidget("clearRole").getEventName("click"),

      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // clearAll removes the role's permissions but contains no commit call of its own, so
          // after Clear the removal is settled only by a later Save commit or Cancel abort.
          clearAll();
          // Queues a refresh of this component, so the page is rebuilt from the role as clearAll
          // left it.
          Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditRole_RootHtmlTemplateComponent.this));
        }
      }));
  }

  /**
   * The executor chosen here is the one clearAll later reads from this.executor to find or open
   * the session it works in.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title follows the "name" template parameter, not the role entity: name "Developer" gives
    // "Role: Developer", null or "" gives "Role". When "name" is "QA" but no role matches and
    // onEnter creates one called "New Role", the title still reads "Role: QA".
    MapSequence.fromMap(templateParameters).put("title", (StringUtils.isNotEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) ? "Role: " + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) : "Role"));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Both conditions must hold: "r" must hold a role, found or created by onEnter, and the
    // current user must have UPDATE_ROLE. A user with CREATE_ROLE but not UPDATE_ROLE can get a
    // new role from onEnter and is still refused by this check.
    return !EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ROLE.get(), CurrentUserResidence.getResident());
  }

  // Looks the role up by name; if none is found and the user may create roles, starts a new one
  protected void onEnter() {
    // A non-null "name" always wins: the query result overwrites any "r" that came from the action
    // parameters, and only the first role whose name property equals the given text is taken, so
    // with duplicate names just one of them is reachable this way.
    if ((String) getTemplateParameters().get("name") != null) {
      getTemplateParameters().put("r", QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", (String) getTemplateParameters().get("name")))));
    }
    // This check runs after the lookup, so it also covers a name that matched no role; a role is
    // created only when "r" is still null and the current user holds CREATE_ROLE, otherwise "r"
    // stays null and doHasAccess, which requires "r", refuses the page.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("r"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE.get(), CurrentUserResidence.getResident())) {
      // The new role starts named "New Role"; EntityOperations.isNew reports it as new, which is
      // what makes renderTemplate label the main button "Create" instead of "Save".
      getTemplateParameters().put("r", RoleImpl.constructor("New Role"));
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> $ctxt, TBuilderContext $b) {

    // The panel id is the request's "id" parameter when one is given, otherwise the full labelled
    // input name of "editRolePanel"; it is recorded as this component's refresh element id before
    // anything is written.
    String id = ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled output for this id, the method stops here and
    // writes none of the markup below.
    if (tryRenderHidden($ctxt, $b, id)) {
      return;
    }

    $b.appendIndent();
    // Opening tag of the outer panel; the cn attribute carries the ref path of the named element
    // and the id passes through checkId and HTML escaping, the same attribute pattern the label,
    // input, textarea and buttons below repeat.
    $b.append("<div");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("editRolePanel"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel"))));
    $b.append("\"");
    $b.append(" class=\"jt-panel\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // The title bar holds only the breadcrumb child built in the block that follows.
    $b.append("<div class=\"jt-panel-title\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    {
      Map<String, Object> $data = new StringHashMap();
      // Breadcrumb data: a two-entry list whose first entry pairs "Roles" with the URI of the
      // Roles page and whose second is a one-element array holding the role's name, or "<no role>"
      // when the name has no value, so the last crumb carries no URI.
      $data.put("nav", ListSequence.fromListAndArray(new ArrayList<Object>(), new String[][]{new String[]{"Roles", UrlUtil.getHtmlTemplateUri("Roles", "")}, new String[]{(String) PrimitiveAssociationSemantics.get((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")}}));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      // Reuse-or-create step shared by every child block in this method: with a current component,
      // the child kept under the template name is reused and handed the fresh parameters, or a new
      // one is created under this parent; without a current component, a standalone child is built
      // with the no-argument constructor and never attached.
      if ($p != null) {
        String templateName = "AdminBreadcrumb";
        // getOldChildTemplateComponent looks up a child kept from an earlier build under this
        // template name; when one exists, the same object is kept and only its parameter map is
        // replaced.
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new AdminBreadcrumb_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new AdminBreadcrumb_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      // Each child in this method gets its template name as ref name, so the breadcrumb is
      // "AdminBreadcrumb" while all 44 permission children below share "Permission".
      $chCn.setRefName("AdminBreadcrumb");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          // The child is added to the current component under its template name before building,
          // so the parent holds it whether it was reused or newly created.
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      // buildTemplateComponent writes the child's markup into the same builder $b, at the current
      // indent inside the title div.
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    // North strip: the two fields that edit the role's own properties, name and description.
    $b.append("<div class=\"jt-bl-north\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // Only the name pair carries the jt-fieldset-required class; the description pair below has
    // the same layout classes without it.
    $b.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<label");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleNameLabel"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleNameLabel"))));
    $b.append("\"");
    $b.append(" for=\"");
    // The label's for attribute takes the "id" request parameter when present, otherwise the full
    // labelled input name of roleName, tying the label to the name input.
    $b.append(ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleName")));
    $b.append("\">Name</label>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<input");
    $b.append(" name=\"");
    // The input's name is the escaped full labelled name of roleName; the same name is used again
    // below to read the posted value for this field.
    $b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleName"))));
    $b.append("\"");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleName"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleName"))));
    $b.append("\"");
    $b.append(" class=\"jt-input ");
    // Appends the CSS class that InlineClassIdMap registers under this key, next to the jt-input
    // class.
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b1a0b0a0a0a0b0a0"));
    $b.append("\"");
    $b.append(" type=\"text\" value=\"");
    // The value attribute comes from registerInputValue, which receives the role's name (or "<no
    // role>" when it has none) wrapped in a BoundValue with the populator below, the posted
    // roleName string and a false flag; the returned text is escaped before output.
    $b.append(HtmlStringUtil.html($b.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>"), new ValuePopulator() {
      // Populator for the name field: it writes the posted string to the role's name property and
      // records a field binding for the role's id and "name".
      public void populate(BoundValue _bv, ITemplateComponentProvider $b) {
        BoundValue<String> $bv = _bv;
        // Reads "r" through the provider passed in, which shadows the render-time $b, so the write
        // goes to the role current when population runs; a role with no name shows "<no role>" in
        // the box, and submitting that unchanged writes the same text as the name.
        PrimitiveAssociationSemantics.set((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", $bv.<String>getParameterValue(String.class), String.class);
        // getId is called on "r" directly, so this populator needs "r" to be set when it runs.
        $bv.addFieldBinding(EntityFieldHandler.create(((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")).getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleName"), true), false)));
    $b.append("\"/>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<label");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleDescrLabel"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescrLabel"))));
    $b.append("\"");
    $b.append(" for=\"");
    $b.append(ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr")));
    $b.append("\">Description</label>");
    $b.appendNewLine();
    $b.appendIndent();
    // The description uses a textarea, so its value is written between the opening and closing
    // tags rather than in a value attribute.
    $b.append("<textarea");
    $b.append(" name=\"");
    $b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"))));
    $b.append("\"");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("roleDescr"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"))));
    $b.append("\"");
    $b.append(" class=\"jt-input ");
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b1a0b0a0b0a0b0a0"));
    $b.append("\"");
    $b.append(">");
    // Description is a blob property: it is read with getBlobAsString and written back with
    // setBlob, unlike the plain string name above, and it gets no fallback text.
    $b.append(HtmlStringUtil.html($b.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.getBlobAsString((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider $b) {
        BoundValue<String> $bv = _bv;
        // Writes the posted text into the role's description blob and records a field binding for
        // the role's id and "description".
        PrimitiveAssociationSemantics.setBlob((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description", $bv.<String>getParameterValue(String.class));
        $bv.addFieldBinding(EntityFieldHandler.create(((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")).getId(), "description"));
      }
    }), ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"), true), false)));
    $b.append("</textarea>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    // Wrapper for the two permission columns: the west column holds the reporter and advanced
    // groups, the center column the administrative group.
    $b.append("<div class=\"jt-bl-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-bl-west ");
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0a0b1a0a"));
    $b.append("\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // Reporter group: the first ten permission children, in the same order as
    // childTemplateParameters_1 to _10 in doBuildComponentTree.
    $b.append("<h5 class=\"jt-fieldset-title\">Reporter Permissions</h5>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<fieldset class=\"jt-fieldset\"");
    $b.append(" style=\"border: 0;background-color: transparent\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      // Permission child 1 of 44; every permission block fills the same three keys, "description"
      // with the text, "p" with the permission entity from PermissionImpl and "r" with the role
      // being edited, re-read from the current component's parameters. Matches
      // childTemplateParameters_1.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View issues (public fields only)");
      $data.put("p", PermissionImpl.READ_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 2, CREATE_ISSUE; built with the same reuse-or-create steps as the block above, and
      // matching childTemplateParameters_2.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create new issue");
      $data.put("p", PermissionImpl.CREATE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 3, LINK_ISSUE; each block allocates its own StringHashMap, so no two children share
      // a parameter map.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Set relationships between issues");
      $data.put("p", PermissionImpl.LINK_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 4, CREATE_ATTACHMENT_ISSUE, the reporter-level attachment right; the advanced group
      // later adds UPDATE_ATTACHMENT_ISSUE and DELETE_ATTACHMENT_ISSUE.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Attach files or screenshots to issues");
      $data.put("p", PermissionImpl.CREATE_ATTACHMENT_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 5, CREATE_COMMENT; the next three blocks continue the comment rights for the user's
      // own comments.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Comment issues");
      $data.put("p", PermissionImpl.CREATE_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 6, READ_COMMENT; it receives the same role in "r" as every other child, so all 44
      // children work on one role.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View issues comments");
      $data.put("p", PermissionImpl.READ_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 7, UPDATE_COMMENT for the user's own comments; the administrative group holds
      // UPDATE_NOT_OWN_COMMENT for other users' comments.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit own comments");
      $data.put("p", PermissionImpl.UPDATE_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 8, DELETE_COMMENT for own comments; DELETE_NOT_OWN_COMMENT covers other users'
      // comments further down.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete own comments");
      $data.put("p", PermissionImpl.DELETE_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 9, READ_PROFILE for the user's own profile; READ_NOT_OWN_PROFILE in the
      // administrative group is its wider form.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View own profile");
      $data.put("p", PermissionImpl.READ_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 10, UPDATE_PROFILE, the last reporter entry before this fieldset closes;
      // UPDATE_NOT_OWN_PROFILE is its wider form.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update own profile");
      $data.put("p", PermissionImpl.UPDATE_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</fieldset>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // Advanced group, still in the west column: children 11 to 23, matching
    // childTemplateParameters_11 to _23.
    $b.append("<h5 class=\"jt-fieldset-title\">Advanced Permissions</h5>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<fieldset class=\"jt-fieldset\"");
    $b.append(" style=\"border: 0;background-color: transparent\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      // Child 11, PRIVATE_READ_ISSUE, opening the advanced group after the reporter fieldset has
      // closed.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View issue private fields");
      $data.put("p", PermissionImpl.PRIVATE_READ_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 12, UPDATE_ISSUE; the lookup of an earlier child still uses the shared template name
      // "Permission".
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update issue's public fields");
      $data.put("p", PermissionImpl.UPDATE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 13, PRIVATE_UPDATE_ISSUE, the write side of child 11's private-field right.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update issue private fields");
      $data.put("p", PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 14, DELETE_ISSUE, the last issue-level right before the voter and watcher entries.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete issues");
      $data.put("p", PermissionImpl.DELETE_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 15, VIEW_VOTERS; the long description text goes to the child unchanged.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View the list of users who have voted for an issue (available in full issue view)");
      $data.put("p", PermissionImpl.VIEW_VOTERS.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 16, VIEW_WATCHERS, the read side of the watcher pair completed by the next block.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View the list of users who are watching an issue (available in full issue view)");
      $data.put("p", PermissionImpl.VIEW_WATCHERS.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 17, UPDATE_WATCHERS, the write side of the watcher pair begun with child 16.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Set another user as a watcher for an issue");
      $data.put("p", PermissionImpl.UPDATE_WATCHERS.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 18, UPDATE_ATTACHMENT_ISSUE, extending the reporter-level attach right of child 4.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify files attached to issue and modify attachment visibility");
      $data.put("p", PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 19, DELETE_ATTACHMENT_ISSUE, the last of the three attachment rights.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete files attached to issues");
      $data.put("p", PermissionImpl.DELETE_ATTACHMENT_ISSUE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 20, CREATE_WATCH_FOLDER; the next three blocks cover deleting, sharing and updating
      // the same kind of object.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create tag or saved search");
      $data.put("p", PermissionImpl.CREATE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 21, DELETE_WATCH_FOLDER.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete own tag or saved search");
      $data.put("p", PermissionImpl.DELETE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 22, SHARE_WATCH_FOLDER.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Share own tag or saved search for other users");
      $data.put("p", PermissionImpl.SHARE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 23, UPDATE_WATCH_FOLDER, the last advanced entry; the fieldset and the west column
      // close right after it.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit own tag or saved search. Allows editing shared tag or saved search if user belongs to shared group.");
      $data.put("p", PermissionImpl.UPDATE_WATCH_FOLDER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</fieldset>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    // Center column, carrying its own InlineClassIdMap class next to jt-bl-center.
    $b.append("<div class=\"jt-bl-center ");
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0b0b1a0a"));
    $b.append("\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<div class=\"jt-fieldset-wrapper\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    // Administrative group: children 24 to 44, matching childTemplateParameters_24 to _44 in
    // doBuildComponentTree.
    $b.append("<h5 class=\"jt-fieldset-title\">Administrative Permissions</h5>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<fieldset class=\"jt-fieldset\"");
    $b.append(" style=\"border: 0;background-color: transparent\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      // Child 24, CREATE_PROJECT, the first of four project rights in the order create, read,
      // update, delete.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create new project");
      $data.put("p", PermissionImpl.CREATE_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 25, READ_PROJECT.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View project properties");
      $data.put("p", PermissionImpl.READ_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 26, UPDATE_PROJECT.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit project properties");
      $data.put("p", PermissionImpl.UPDATE_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 27, DELETE_PROJECT, closing the project rights.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete project");
      $data.put("p", PermissionImpl.DELETE_PROJECT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 28, UPDATE_NOT_OWN_COMMENT, the other-users form of child 7.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Edit comments posted by other users");
      $data.put("p", PermissionImpl.UPDATE_NOT_OWN_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 29, DELETE_NOT_OWN_COMMENT, the other-users form of child 8.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete comments posted by other users");
      $data.put("p", PermissionImpl.DELETE_NOT_OWN_COMMENT.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 30, READ_NOT_OWN_PROFILE, the any-user form of child 9.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View profile of any user");
      $data.put("p", PermissionImpl.READ_NOT_OWN_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 31, CREATE_USER, starting the user-account rights.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Create new user");
      $data.put("p", PermissionImpl.CREATE_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 32, READ_USER.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "View the list of registered user accounts and their access rights");
      $data.put("p", PermissionImpl.READ_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 33, UPDATE_USER.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify roles and group memberships for user accounts, ban and merge user accounts");
      $data.put("p", PermissionImpl.UPDATE_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 34, UPDATE_NOT_OWN_PROFILE, the any-user form of child 10, placed between the
      // user-account rights.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Update profile of any user. Allows editing and deleting any tag and saved search on user's profile page");
      $data.put("p", PermissionImpl.UPDATE_NOT_OWN_PROFILE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 35, DELETE_USER, closing the user-account rights.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete user accounts");
      $data.put("p", PermissionImpl.DELETE_USER.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 36, CREATE_USERGROUP, starting the four user-group rights.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tCreate new user groups");
      $data.put("p", PermissionImpl.CREATE_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 37, READ_USERGROUP.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tView the list of user groups");
      $data.put("p", PermissionImpl.READ_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 38, UPDATE_USERGROUP.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify properties of user groups");
      $data.put("p", PermissionImpl.UPDATE_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 39, DELETE_USERGROUP.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete user groups");
      $data.put("p", PermissionImpl.DELETE_USERGROUP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 40, CREATE_ROLE, the same permission onEnter checks before it creates a new role.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tCreate new role");
      $data.put("p", PermissionImpl.CREATE_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 41, READ_ROLE.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "\tView the list of roles");
      $data.put("p", PermissionImpl.READ_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 42, UPDATE_ROLE, the permission doHasAccess requires before this page is shown.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Modify role properties");
      $data.put("p", PermissionImpl.UPDATE_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 43, DELETE_ROLE.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Delete role");
      $data.put("p", PermissionImpl.DELETE_ROLE.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    {
      // Child 44, ADMIN_APP, the last permission child; the fieldset, wrapper and center column
      // close after it.
      Map<String, Object> $data = new StringHashMap();
      $data.put("description", "Manage low-level administrative actions like integrations with third-party services and database backup");
      $data.put("p", PermissionImpl.ADMIN_APP.get());
      $data.put("r", ((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")));
      TemplateComponent $p = $b.getCurrentTemplateComponent();
      TemplateComponent $chCn;
      if ($p != null) {
        String templateName = "Permission";
        $chCn = $b.getOldChildTemplateComponent(templateName);
        if ($chCn == null) {
          $chCn = new Permission_HtmlTemplateComponent($p, templateName, $data);
        } else {
          $chCn.setTemplateParameters($data);
        }
      } else {
        $chCn = new Permission_HtmlTemplateComponent();
        $chCn.setTemplateParameters($data);
      }
      $chCn.setRefName("Permission");
      {
        TemplateComponent $p1 = $b.getCurrentTemplateComponent();
        if ($p1 != null) {
          $p1.addChildTemplateComponent($chCn.getTemplateName(), $chCn);
        }
      }
      TemplateComponent.buildTemplateComponent($chCn, $b);
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</fieldset>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.appendIndent();
    // South strip with the three buttons; their cn paths and ids come from the saveRole, clearRole
    // and cancelRole names that initEventHandlers looks up with getWidget.
    $b.append("<div class=\"jt-bl-south ");
    $b.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0c1a0a"));
    $b.append("\">");
    $b.appendNewLine();
    $b.increaseIndent();
    $b.appendIndent();
    $b.append("<button");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("saveRole"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("saveRole"))));
    $b.append("\"");
    $b.append(" class=\"jt-button\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    // The label follows EntityOperations.isNew on the role: a role just built by onEnter as "New
    // Role" shows "Create", a role loaded by name shows "Save"; both labels belong to the one
    // saveRole button and its commit handler.
    if (EntityOperations.isNew(((Entity)$b.getCurrentTemplateComponent().getTemplateParameters().get("r")))) {
      $b.appendIndent();
      $b.append("Create");
      $b.appendNewLine();
    } else {
      $b.appendIndent();
      $b.append("Save");
      $b.appendNewLine();
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</button>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<button");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("clearRole"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("clearRole"))));
    $b.append("\"");
    $b.append(" class=\"jt-button\"");
    // Clear runs clearAll and a refresh, leaving the removal uncommitted.
    $b.append(">Clear</button>");
    $b.appendNewLine();
    $b.appendIndent();
    $b.append("<button");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("cancelRole"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("cancelRole"))));
    $b.append("\"");
    $b.append(" class=\"jt-button\"");
    // Cancel aborts the session and navigates back.
    $b.append(">Cancel</button>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup: the same breadcrumb and 44 permission
   * children as renderTemplate, in the same order and with the same parameters, each descended
   * into with buildComponentTree. Unlike renderTemplate, no ref names are set and a child without
   * a parent gets its parameters through the map constructor.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent currentTemplateComponent;
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    // Breadcrumb parameters built from the same two arrays as in renderTemplate, here collected
    // into an ArrayList<String[]>.
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{"Roles", UrlUtil.getHtmlTemplateUri("Roles", "")}, new String[]{(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")}}));

    // The current component decides the branch: without one the breadcrumb is built standalone
    // from the map; with one, an earlier child under "AdminBreadcrumb" is reused with the new map
    // or a new child is created under this parent.
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    } else {
      String templateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters);
      }
      // Attaching happens only in the branch with a current component, before buildComponentTree
      // descends into the child.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Descends into the breadcrumb's own tree; each block below repeats these steps with its own
    // numbered parameter map.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // Child 1, READ_ISSUE, same three keys as the matching render block: "description", the
    // permission "p" and the role "r" read from the current component.
    final Map<String, Object> childTemplateParameters_1 = new StringHashMap();
    childTemplateParameters_1.put("description", "View issues (public fields only)");
    childTemplateParameters_1.put("p", PermissionImpl.READ_ISSUE.get());
    childTemplateParameters_1.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_1);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_1);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_1);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 2, CREATE_ISSUE; each map is a new final StringHashMap, so later blocks never alter an
    // earlier child's parameters.
    final Map<String, Object> childTemplateParameters_2 = new StringHashMap();

    childTemplateParameters_2.put("description", "Create new issue");
    childTemplateParameters_2.put("p", PermissionImpl.CREATE_ISSUE.get());
    childTemplateParameters_2.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_2);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_2);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_2);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 3, LINK_ISSUE, still in reporter order.
    final Map<String, Object> childTemplateParameters_3 = new StringHashMap();

    childTemplateParameters_3.put("description", "Set relationships between issues");
    childTemplateParameters_3.put("p", PermissionImpl.LINK_ISSUE.get());
    childTemplateParameters_3.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_3);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_3);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_3);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 4, CREATE_ATTACHMENT_ISSUE.
    final Map<String, Object> childTemplateParameters_4 = new StringHashMap();

    childTemplateParameters_4.put("description", "Attach files or screenshots to issues");
    childTemplateParameters_4.put("p", PermissionImpl.CREATE_ATTACHMENT_ISSUE.get());
    childTemplateParameters_4.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_4);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_4);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_4);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 5, CREATE_COMMENT, the first of the own-comment rights.
    final Map<String, Object> childTemplateParameters_5 = new StringHashMap();

    childTemplateParameters_5.put("description", "Comment issues");
    childTemplateParameters_5.put("p", PermissionImpl.CREATE_COMMENT.get());
    childTemplateParameters_5.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_5);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_5);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_5);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 6, READ_COMMENT.
    final Map<String, Object> childTemplateParameters_6 = new StringHashMap();

    childTemplateParameters_6.put("description", "View issues comments");
    childTemplateParameters_6.put("p", PermissionImpl.READ_COMMENT.get());
    childTemplateParameters_6.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_6);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_6);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_6);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 7, UPDATE_COMMENT.
    final Map<String, Object> childTemplateParameters_7 = new StringHashMap();

    childTemplateParameters_7.put("description", "Edit own comments");
    childTemplateParameters_7.put("p", PermissionImpl.UPDATE_COMMENT.get());
    childTemplateParameters_7.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_7);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_7);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_7);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 8, DELETE_COMMENT.
    final Map<String, Object> childTemplateParameters_8 = new StringHashMap();

    childTemplateParameters_8.put("description", "Delete own comments");
    childTemplateParameters_8.put("p", PermissionImpl.DELETE_COMMENT.get());
    childTemplateParameters_8.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_8);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_8);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_8);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 9, READ_PROFILE.
    final Map<String, Object> childTemplateParameters_9 = new StringHashMap();

    childTemplateParameters_9.put("description", "View own profile");
    childTemplateParameters_9.put("p", PermissionImpl.READ_PROFILE.get());
    childTemplateParameters_9.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_9);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_9);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_9);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 10, UPDATE_PROFILE, the last reporter-group child.
    final Map<String, Object> childTemplateParameters_10 = new StringHashMap();

    childTemplateParameters_10.put("description", "Update own profile");
    childTemplateParameters_10.put("p", PermissionImpl.UPDATE_PROFILE.get());
    childTemplateParameters_10.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_10);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_10);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_10);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 11, PRIVATE_READ_ISSUE, the first child of the advanced group.
    final Map<String, Object> childTemplateParameters_11 = new StringHashMap();

    childTemplateParameters_11.put("description", "View issue private fields");
    childTemplateParameters_11.put("p", PermissionImpl.PRIVATE_READ_ISSUE.get());
    childTemplateParameters_11.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_11);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_11);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_11);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 12, UPDATE_ISSUE.
    final Map<String, Object> childTemplateParameters_12 = new StringHashMap();

    childTemplateParameters_12.put("description", "Update issue's public fields");
    childTemplateParameters_12.put("p", PermissionImpl.UPDATE_ISSUE.get());
    childTemplateParameters_12.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_12);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_12);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_12);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 13, PRIVATE_UPDATE_ISSUE.
    final Map<String, Object> childTemplateParameters_13 = new StringHashMap();

    childTemplateParameters_13.put("description", "Update issue private fields");
    childTemplateParameters_13.put("p", PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
    childTemplateParameters_13.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_13);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_13);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_13);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 14, DELETE_ISSUE.
    final Map<String, Object> childTemplateParameters_14 = new StringHashMap();

    childTemplateParameters_14.put("description", "Delete issues");
    childTemplateParameters_14.put("p", PermissionImpl.DELETE_ISSUE.get());
    childTemplateParameters_14.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_14);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_14);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_14);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 15, VIEW_VOTERS, with the same long description as in renderTemplate.
    final Map<String, Object> childTemplateParameters_15 = new StringHashMap();

    childTemplateParameters_15.put("description", "View the list of users who have voted for an issue (available in full issue view)");
    childTemplateParameters_15.put("p", PermissionImpl.VIEW_VOTERS.get());
    childTemplateParameters_15.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_15);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_15);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_15);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 16, VIEW_WATCHERS.
    final Map<String, Object> childTemplateParameters_16 = new StringHashMap();

    childTemplateParameters_16.put("description", "View the list of users who are watching an issue (available in full issue view)");
    childTemplateParameters_16.put("p", PermissionImpl.VIEW_WATCHERS.get());
    childTemplateParameters_16.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_16);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_16);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_16);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 17, UPDATE_WATCHERS.
    final Map<String, Object> childTemplateParameters_17 = new StringHashMap();

    childTemplateParameters_17.put("description", "Set another user as a watcher for an issue");
    childTemplateParameters_17.put("p", PermissionImpl.UPDATE_WATCHERS.get());
    childTemplateParameters_17.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_17);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_17);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_17);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 18, UPDATE_ATTACHMENT_ISSUE.
    final Map<String, Object> childTemplateParameters_18 = new StringHashMap();

    childTemplateParameters_18.put("description", "Modify files attached to issue and modify attachment visibility");
    childTemplateParameters_18.put("p", PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get());
    childTemplateParameters_18.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_18);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_18);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_18);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 19, DELETE_ATTACHMENT_ISSUE.
    final Map<String, Object> childTemplateParameters_19 = new StringHashMap();

    childTemplateParameters_19.put("description", "Delete files attached to issues");
    childTemplateParameters_19.put("p", PermissionImpl.DELETE_ATTACHMENT_ISSUE.get());
    childTemplateParameters_19.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_19);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_19);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_19);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 20, CREATE_WATCH_FOLDER, first of the four watch-folder rights.
    final Map<String, Object> childTemplateParameters_20 = new StringHashMap();

    childTemplateParameters_20.put("description", "Create tag or saved search");
    childTemplateParameters_20.put("p", PermissionImpl.CREATE_WATCH_FOLDER.get());
    childTemplateParameters_20.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_20);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_20);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_20);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 21, DELETE_WATCH_FOLDER.
    final Map<String, Object> childTemplateParameters_21 = new StringHashMap();

    childTemplateParameters_21.put("description", "Delete own tag or saved search");
    childTemplateParameters_21.put("p", PermissionImpl.DELETE_WATCH_FOLDER.get());
    childTemplateParameters_21.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_21);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_21);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_21);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 22, SHARE_WATCH_FOLDER.
    final Map<String, Object> childTemplateParameters_22 = new StringHashMap();

    childTemplateParameters_22.put("description", "Share own tag or saved search for other users");
    childTemplateParameters_22.put("p", PermissionImpl.SHARE_WATCH_FOLDER.get());
    childTemplateParameters_22.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_22);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_22);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_22);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 23, UPDATE_WATCH_FOLDER, the last advanced-group child.
    final Map<String, Object> childTemplateParameters_23 = new StringHashMap();

    childTemplateParameters_23.put("description", "Edit own tag or saved search. Allows editing shared tag or saved search if user belongs to shared group.");
    childTemplateParameters_23.put("p", PermissionImpl.UPDATE_WATCH_FOLDER.get());
    childTemplateParameters_23.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_23);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_23);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_23);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 24, CREATE_PROJECT, the first administrative child.
    final Map<String, Object> childTemplateParameters_24 = new StringHashMap();

    childTemplateParameters_24.put("description", "Create new project");
    childTemplateParameters_24.put("p", PermissionImpl.CREATE_PROJECT.get());
    childTemplateParameters_24.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_24);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_24);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_24);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 25, READ_PROJECT.
    final Map<String, Object> childTemplateParameters_25 = new StringHashMap();

    childTemplateParameters_25.put("description", "View project properties");
    childTemplateParameters_25.put("p", PermissionImpl.READ_PROJECT.get());
    childTemplateParameters_25.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_25);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_25);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_25);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 26, UPDATE_PROJECT.
    final Map<String, Object> childTemplateParameters_26 = new StringHashMap();

    childTemplateParameters_26.put("description", "Edit project properties");
    childTemplateParameters_26.put("p", PermissionImpl.UPDATE_PROJECT.get());
    childTemplateParameters_26.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_26);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_26);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_26);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 27, DELETE_PROJECT.
    final Map<String, Object> childTemplateParameters_27 = new StringHashMap();

    childTemplateParameters_27.put("description", "Delete project");
    childTemplateParameters_27.put("p", PermissionImpl.DELETE_PROJECT.get());
    childTemplateParameters_27.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_27);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_27);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_27);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 28, UPDATE_NOT_OWN_COMMENT.
    final Map<String, Object> childTemplateParameters_28 = new StringHashMap();

    childTemplateParameters_28.put("description", "Edit comments posted by other users");
    childTemplateParameters_28.put("p", PermissionImpl.UPDATE_NOT_OWN_COMMENT.get());
    childTemplateParameters_28.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_28);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_28);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_28);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 29, DELETE_NOT_OWN_COMMENT.
    final Map<String, Object> childTemplateParameters_29 = new StringHashMap();

    childTemplateParameters_29.put("description", "Delete comments posted by other users");
    childTemplateParameters_29.put("p", PermissionImpl.DELETE_NOT_OWN_COMMENT.get());
    childTemplateParameters_29.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_29);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_29);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_29);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 30, READ_NOT_OWN_PROFILE.
    final Map<String, Object> childTemplateParameters_30 = new StringHashMap();

    childTemplateParameters_30.put("description", "View profile of any user");
    childTemplateParameters_30.put("p", PermissionImpl.READ_NOT_OWN_PROFILE.get());
    childTemplateParameters_30.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_30);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_30);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_30);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 31, CREATE_USER.
    final Map<String, Object> childTemplateParameters_31 = new StringHashMap();

    childTemplateParameters_31.put("description", "Create new user");
    childTemplateParameters_31.put("p", PermissionImpl.CREATE_USER.get());
    childTemplateParameters_31.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_31);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_31);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_31);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 32, READ_USER.
    final Map<String, Object> childTemplateParameters_32 = new StringHashMap();

    childTemplateParameters_32.put("description", "View the list of registered user accounts and their access rights");
    childTemplateParameters_32.put("p", PermissionImpl.READ_USER.get());
    childTemplateParameters_32.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_32);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_32);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_32);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 33, UPDATE_USER.
    final Map<String, Object> childTemplateParameters_33 = new StringHashMap();

    childTemplateParameters_33.put("description", "Modify roles and group memberships for user accounts, ban and merge user accounts");
    childTemplateParameters_33.put("p", PermissionImpl.UPDATE_USER.get());
    childTemplateParameters_33.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_33);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_33);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_33);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 34, UPDATE_NOT_OWN_PROFILE, kept between UPDATE_USER and DELETE_USER as in
    // renderTemplate.
    final Map<String, Object> childTemplateParameters_34 = new StringHashMap();

    childTemplateParameters_34.put("description", "Update profile of any user. Allows editing and deleting any tag and saved search on user's profile page");
    childTemplateParameters_34.put("p", PermissionImpl.UPDATE_NOT_OWN_PROFILE.get());
    childTemplateParameters_34.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_34);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_34);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_34);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 35, DELETE_USER.
    final Map<String, Object> childTemplateParameters_35 = new StringHashMap();

    childTemplateParameters_35.put("description", "Delete user accounts");
    childTemplateParameters_35.put("p", PermissionImpl.DELETE_USER.get());
    childTemplateParameters_35.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_35);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_35);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_35);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 36, CREATE_USERGROUP, with the description text exactly as renderTemplate passes it.
    final Map<String, Object> childTemplateParameters_36 = new StringHashMap();

    childTemplateParameters_36.put("description", "\tCreate new user groups");
    childTemplateParameters_36.put("p", PermissionImpl.CREATE_USERGROUP.get());
    childTemplateParameters_36.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_36);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_36);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_36);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 37, READ_USERGROUP.
    final Map<String, Object> childTemplateParameters_37 = new StringHashMap();

    childTemplateParameters_37.put("description", "\tView the list of user groups");
    childTemplateParameters_37.put("p", PermissionImpl.READ_USERGROUP.get());
    childTemplateParameters_37.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_37);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_37);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_37);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 38, UPDATE_USERGROUP.
    final Map<String, Object> childTemplateParameters_38 = new StringHashMap();

    childTemplateParameters_38.put("description", "Modify properties of user groups");
    childTemplateParameters_38.put("p", PermissionImpl.UPDATE_USERGROUP.get());
    childTemplateParameters_38.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_38);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_38);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_38);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 39, DELETE_USERGROUP.
    final Map<String, Object> childTemplateParameters_39 = new StringHashMap();

    childTemplateParameters_39.put("description", "Delete user groups");
    childTemplateParameters_39.put("p", PermissionImpl.DELETE_USERGROUP.get());
    childTemplateParameters_39.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_39);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_39);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_39);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 40, CREATE_ROLE.
    final Map<String, Object> childTemplateParameters_40 = new StringHashMap();

    childTemplateParameters_40.put("description", "\tCreate new role");
    childTemplateParameters_40.put("p", PermissionImpl.CREATE_ROLE.get());
    childTemplateParameters_40.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_40);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_40);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_40);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 41, READ_ROLE.
    final Map<String, Object> childTemplateParameters_41 = new StringHashMap();

    childTemplateParameters_41.put("description", "\tView the list of roles");
    childTemplateParameters_41.put("p", PermissionImpl.READ_ROLE.get());
    childTemplateParameters_41.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_41);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_41);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_41);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 42, UPDATE_ROLE.
    final Map<String, Object> childTemplateParameters_42 = new StringHashMap();

    childTemplateParameters_42.put("description", "Modify role properties");
    childTemplateParameters_42.put("p", PermissionImpl.UPDATE_ROLE.get());
    childTemplateParameters_42.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_42);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_42);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_42);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 43, DELETE_ROLE.
    final Map<String, Object> childTemplateParameters_43 = new StringHashMap();

    childTemplateParameters_43.put("description", "Delete role");
    childTemplateParameters_43.put("p", PermissionImpl.DELETE_ROLE.get());
    childTemplateParameters_43.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_43);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_43);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_43);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child 44, ADMIN_APP, the final child; nothing follows it in this method.
    final Map<String, Object> childTemplateParameters_44 = new StringHashMap();

    childTemplateParameters_44.put("description", "Manage low-level administrative actions like integrations with third-party services and database backup");
    childTemplateParameters_44.put("p", PermissionImpl.ADMIN_APP.get());
    childTemplateParameters_44.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));

    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent == null) {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters_44);
    } else {
      String templateName = "Permission";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters_44);
      } else {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters_44);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  /**
   * Removes the permissions of the role in "r" one by one through RoleImpl.removePermission,
   * inside the executor's session: it joins that session when the thread is already running in it,
   * and otherwise opens, starts and closes a session of its own.
   */
  public void clearAll() {
    ITransactionExecutor tx = this.executor;
    TransientStoreSession s = tx.getThreadSession();
    boolean createdInThisMethod = false;
    // The thread's session is used only when it is the executor's own session; a missing session
    // or a different one makes this method open one through prolog.
    if (s == null || s != tx.getSession()) {
      s = tx.prolog();
      // This flag decides the rest: only a session opened here is started, gets failures passed to
      // handleException, and is closed in finally.
      createdInThisMethod = true;
    }
    try {
      if (createdInThisMethod) {
        tx.start();
      }

      // Walks the role's "permissions" to-many link, typed as IPermission, and for each permission
      // p asks the role's persistent class to remove p from that same role; a role holding
      // READ_ISSUE and CREATE_ISSUE gets two removePermission calls.
      for (Entity p : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("r"), "permissions"))) {
        ((RoleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("r"), "Role")).removePermission(p, (Entity) getTemplateParameters().get("r"));
      }

    } catch (Throwable t) {
      // In a session opened here, a failure goes to handleException and DoNothingException is
      // thrown in its place; in a joined session the original error is rethrown, wrapped in a
      // RuntimeException when it is checked, so the session's owner sees it.
      if (createdInThisMethod) {
        tx.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      if (createdInThisMethod) {
        // epilog runs only for the session this method opened, after success and failure alike; a
        // joined session is left to its owner.
        tx.epilog(s);
      }
    }
  }


  /**
   * With an action controller present, the parameter map is built from its action parameters:
   * "name" and "r" arrive as strings and are converted to a String and an Entity by the
   * typeConvertManager bean, then read by onEnter.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController controller = this.templateActionController;
    if (controller != null) {
      final Map<String, Object> parMap = new StringHashMap();

      // onEnter searches for a role only when this converted "name" is non-null.
      MapSequence.fromMap(parMap).put("name", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) controller.getActionParameters().get("name"), String.class.getName()));

      // The converted "r" is kept only while "name" is null; otherwise onEnter replaces it with
      // the result of the name lookup.
      MapSequence.fromMap(parMap).put("r", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) controller.getActionParameters().get("r"), Entity.class.getName()));

      return parMap;
    } else {
      // With no controller, the superclass decides the parameters.
      return super.initTemplateParameters();
    }
  }
}
