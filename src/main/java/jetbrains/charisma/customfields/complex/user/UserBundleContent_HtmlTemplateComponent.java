/*
 * Renders the editing panel for one users bundle, taken from the "bundle" template parameter, and
 * handles the clicks made on that panel. Before each render, a handler computes three flags:
 * `editable`, `odd` and `canCopyFromBundle`. `renderTemplate` reads these flags as it writes a
 * west column and an east column. The west column holds a groups table and an individual-users
 * table, and the east column lists the users the bundle resolves to. `renderTemplate` and
 * `doBuildComponentTree` both register three child dialogs under the names "autbd", "agtbd" and
 * "copyFrom". The click handlers find those dialogs by the same names, open them and refresh the
 * panel afterwards. Each private helper runs in the inherited transaction when one is already
 * open, and opens its own otherwise.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.CopyFromBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.security.UserGroupImpl;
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
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds the per-render flags in instance fields. The helpers reach them either directly or through
 * `builderContext.getCurrentTemplateComponent()` cast back to this class, so the current component
 * during render must be this class.
 */
public class UserBundleContent_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Set before each render from the bundle through `JobUtil.getEditableAndListen`. It decides
   * whether the add, remove and copy links, the extra action column and the action header cells
   * are written. Every click handler is also paired with a condition that returns it.
   */
  private boolean editable;

  /**
   * Striping state for table rows: `isOdd` flips it for each row and `resetOdd` sets it back to
   * true. The before-render handler also starts it at true, so the first row of every table gets
   * no "odd" class.
   */
  private boolean odd;

  /**
   * True when at least one `UsersBundle` other than the current bundle exists. It is ANDed with
   * `editable` to show either copy link.
   */
  private boolean canCopyFromBundle;

  /**
   * Child constructor with parameters: there is no action controller, and the parent and template
   * name come from the caller.
   */
  public UserBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without a parameter map.
   */
  public UserBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructor with an action controller and no parent component.
   */
  public UserBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Constructor that passes the action controller and the parent through to the base class
   * together.
   */
  public UserBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // UserBundleContent is only a root
  public UserBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserBundleContent", templateParameters);
  }

  // UserBundleContent is only a root
  public UserBundleContent_HtmlTemplateComponent() {
    super(null, null, "UserBundleContent");
  }

  /**
   * Sets the before-render hook and registers one click handler for each active link widget. Every
   * handler's enabling condition returns `editable`, which was computed in the hook that ran
   * before the last render.
   */
  protected void initEventHandlers() {
    // Runs before every render and resets the three flags, so a stale value from an earlier
    // request never carries into a new page.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Starting at true means the first `isOdd` call flips it to false. In the groups table,
        // rows 1, 2 and 3 then get the classes "", "odd" and "".
        odd = true;
        // Besides returning the flag, the call receives this component as its second argument,
        // going by its name to listen for changes.
        editable = JobUtil.getEditableAndListen((Entity)getTemplateParameters().get("bundle"), UserBundleContent_HtmlTemplateComponent.this);
        // Excludes this bundle from all `UsersBundle` entities and tests whether anything is left.
        // With bundles A and B and the current bundle A, B remains and the flag is true. If A is
        // the only bundle, the result is empty and the flag is false.
        canCopyFromBundle = !(QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.queryGetAll("UsersBundle"), QueryOperations.singleton((Entity)getTemplateParameters().get("bundle")))));
      }
    };
    // Opens the "autbd" child dialog for the bundle passed as parameter 0. `reload()` supplies the
    // callback that refreshes this panel afterwards. The lookup by "autbd" only works because
    // rendering or tree building registered that child first.
    addEventHandler(new TemplateEventHandler(getWidget("addIndividualWhenEmptyLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddUserToBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("autbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Enabling condition tied to the `editable` flag. The seven handlers below use the same
      // pattern.
      public Boolean invoke() {
        return editable;
      }
    }));
    // Same action as the empty-state link, but fired from the link written above a non-empty
    // individuals table.
    addEventHandler(new TemplateEventHandler(getWidget("addIndividualLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddUserToBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("autbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Detaches one user from the bundle. Parameter 0 is the bundle and parameter 1 is the user,
    // which matches the p0/p1 order written on each remove link.
    addEventHandler(new TemplateEventHandler(getWidget("removeIndividualLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Removes only the link from the bundle's "individuals" association. The user entity
        // itself is left in place.
        DirectedAssociationSemantics.removeToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "individuals", HtmlComponentUtil.<Entity>getParameter(1, Entity.class));
        // Queues a refresh of this component so the table is rebuilt without the removed row.
        Widget.addCommandResponseSafe(UserBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserBundleContent_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Opens the "agtbd" group dialog when the bundle has no groups. The dialog's completion
    // callback refreshes this panel.
    addEventHandler(new TemplateEventHandler(getWidget("addGroupWhenEmptyLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddGroupToBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("agtbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Group dialog opened from the link above a non-empty groups table.
    addEventHandler(new TemplateEventHandler(getWidget("addGroupLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddGroupToBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("agtbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Detaches one group from the bundle's "groups" association, with the bundle as parameter 0
    // and the group as parameter 1, then refreshes the panel.
    addEventHandler(new TemplateEventHandler(getWidget("removeGroupLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.removeToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "groups", HtmlComponentUtil.<Entity>getParameter(1, Entity.class));
        Widget.addCommandResponseSafe(UserBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserBundleContent_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // Both copy links lead to `copyFrom()`. This one is shown when the bundle resolves to no
    // users.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
    // The copy link shown above a non-empty resolved-users table.
    addEventHandler(new TemplateEventHandler(getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return editable;
      }
    }));
  }

  /**
   * The executor is the one the private helpers use to decide whether they join the caller's
   * transaction or open their own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the whole panel in one pass. The west column holds the groups table, the individuals
   * table and two dialogs, and the east column holds the resolved users and the copy dialog. Every
   * `increaseIndent` is matched by a later `decreaseIndent`, so any element added must keep that
   * pairing.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter, when given, overrides the default, which is the full labeled input name
    // for "users".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("users"));
    // Records the element id so that a refresh of this component replaces that element.
    setRefreshElementId(id);
    // When the base class renders the hidden form instead, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The `cn` attribute carries the component's reference path for "users", and the `id` below
    // uses the same default.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("users"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("users"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // West column. The two bundle-membership tables and the two add dialogs go here.
    builderContext.append("<div class=\"jt-bl-west\" style=\"width: 50%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Empty-state test on the bundle's "groups" association. When it is empty, an info paragraph
      // replaces the whole table.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "groups")))) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"info\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("No groups in the bundle. ");
        builderContext.appendNewLine();
        {
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addGroupWhenEmptyLink"));
            builderContext.append("\"");
            // The p0 attribute carries the bundle in text form via `typeConvertManager`. The click
            // handler reads it back as parameter 0 and converts it to an `Entity`.
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // `checkId` also receives the bundle here, unlike the outer div's call.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addGroupWhenEmptyLink"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            // The trailing period ends the sentence started by the "No groups in the bundle."
            // text.
            builderContext.append(" href=\"javascript:void(0)\">Add group</a>.");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        {
          // Above a non-empty table, the add link is written only in editable mode and carries no
          // trailing period.
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addGroupLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addGroupLink"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Add group</a>");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendIndent();
        // Group table layout: two data columns come first, then a 20% action column in editable
        // mode.
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col span=\"2\"/>");
        builderContext.appendNewLine();
        {
          // This column is the one the Remove cells fill, so it appears only when those cells are
          // written.
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<col width=\"20%\"/>");
            builderContext.appendNewLine();
          }
        }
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
        builderContext.append("Group ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The header count is the size of the "groups" association, taken at render time.
        builderContext.append(HtmlStringUtil.html(AssociationSemantics.getToManySize((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "groups")));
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
        builderContext.append("<th class=\"align-center\">Users in Group</th>");
        builderContext.appendNewLine();
        {
          // An empty header cell keeps the header row aligned with the Remove column.
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<th>&nbsp;</th>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</thead>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tbody style=\"background: white\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          Entity g;
          // Walks the bundle's groups, typed as "UserGroup", and writes one row per group.
          for (Iterator it = new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "groups")).iterator(); it.hasNext(); ) {
            g = (Entity)it.next();
            builderContext.appendIndent();
            builderContext.append("<tr class=\"");
            {
              // Each call flips `odd`, so the class alternates between "" and "odd" down the
              // table.
              if (((UserBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
                builderContext.append("odd");
              }
            }
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td class=\"align-left\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Explore group"));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            // The group name is passed as the "name" query parameter of the EditGroup page link.
            // The same name value is the visible link text.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td class=\"align-center\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Check users"));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            // A group flagged `allUsersGroup` links to the Users page without a groupName filter.
            // Any other group passes its name as groupName.
            builderContext.append(HtmlStringUtil.html(((Boolean)PrimitiveAssociationSemantics.get(g, "allUsersGroup", Boolean.class, null)).booleanValue() ? UrlUtil.getHtmlTemplateUri("Users", "groupName") : UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("groupName", (String)PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            // The count is the number of users `UserGroupImpl.getUsers` returns for the group, so
            // the group's own logic decides membership.
            builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((UserGroupImpl)DnqUtils.getPersistentClassInstance(g, "UserGroup")).getUsers(g))));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
            {
              // The Remove cell appears only in editable mode, matching the extra column and
              // header cell.
              if (editable) {
                builderContext.appendIndent();
                builderContext.append("<td class=\"align-right\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeGroupLink"));
                builderContext.append("\"");
                // p0 is the bundle and p1 is the group. This is the order in which the
                // removeGroupLink handler reads parameters 0 and 1.
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                builderContext.append(" p1=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(g)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // Passing both the bundle and the group gives each row's Remove link its own id.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeGroupLink"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), g)));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html("Remove group from bundle"));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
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
    }
    builderContext.appendIndent();
    // Resets the striping before the individuals table. The returned empty string is what gets
    // appended, so no visible text is added.
    builderContext.append(HtmlStringUtil.html(((UserBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).resetOdd()));
    builderContext.appendNewLine();
    {
      // Empty-state test on the bundle's directly added users, typed as "User".
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "individuals")))) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"info\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("No individual users in the bundle. ");
        builderContext.appendNewLine();
        {
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addIndividualWhenEmptyLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // Same p0 encoding as the group links, so both add handlers read the bundle the same
            // way.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIndividualWhenEmptyLink"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Add user</a>.");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        {
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addIndividualLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIndividualLink"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
            builderContext.append("\"");
            // Wording differs from the empty-state link ("Add user") but fires the same dialog.
            builderContext.append(" href=\"javascript:void(0)\">Add individual user</a>");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // One data column here, because the individuals table has no count column, plus the 20%
        // action column in editable mode.
        builderContext.append("<col span=\"1\"/>");
        builderContext.appendNewLine();
        {
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<col width=\"20%\"/>");
            builderContext.appendNewLine();
          }
        }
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
        builderContext.append("User name");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The header count is the size of the "individuals" association only. Users reached
        // through groups are not counted.
        builderContext.append(HtmlStringUtil.html(AssociationSemantics.getToManySize((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "individuals")));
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
        {
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<th>&nbsp;</th>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</thead>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tbody style=\"background: white\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          Entity u;
          // One row per directly added user.
          for (Iterator it = new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "individuals")).iterator(); it.hasNext(); ) {
            u = (Entity)it.next();
            builderContext.appendIndent();
            builderContext.append("<tr class=\"");
            {
              if (((UserBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
                builderContext.append("odd");
              }
            }
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td class=\"align-left\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Edit user"));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            // Links to EditUser by the user's login. The text shown is the visible name instead.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", (String)PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            // The visible name comes from `UserImpl.getVisibleName` and is HTML-escaped like every
            // other dynamic value here.
            builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
            {
              if (editable) {
                builderContext.appendIndent();
                builderContext.append("<td class=\"align-right\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeIndividualLink"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                builderContext.append(" p1=\"");
                // p1 is the user, and the removeIndividualLink handler passes it as the item to
                // detach.
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // The id combines the bundle and the user so that each Remove link is distinct.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeIndividualLink"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), u)));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html("Remove user from bundle"));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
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
    }
    {
      // Mounts the add-user dialog. Its parameter map starts empty on every render.
      final Map<String, Object> childTemplateMap = new StringHashMap();
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if(currentTemplateComponent != null) {
        String childTemplateName = "autbd";
        // Reusing the child from the previous tree keeps that child component instead of building
        // a new one.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new AddUserToBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateMap);
        } else {
          // A reused child still gets the fresh empty map, so no parameters survive from the last
          // render.
          childTemplateComponent.setTemplateParameters(childTemplateMap);
        }
      } else {
        // Without a current component there is no parent to attach to, so a standalone instance is
        // built.
        childTemplateComponent = new AddUserToBundleDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateMap);
      }
      // The reference name must stay "autbd", the key the add-individual handlers look up.
      childTemplateComponent.setRefName("autbd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what lets
        // `getChildrenTemplateComponents(this).get("autbd")` find it on a click.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent){public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {return false;
      }};
      // Writes the dialog's markup inline inside the west column.
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // Mounts the add-group dialog the same way, under "agtbd", the key the add-group handlers
      // use.
      final Map<String, Object> childTemplateMap = new StringHashMap();
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if(currentTemplateComponent != null) {
        String childTemplateName = "agtbd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new AddGroupToBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateMap);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateMap);
        }
      } else {
        childTemplateComponent = new AddGroupToBundleDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateMap);
      }
      childTemplateComponent.setRefName("agtbd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent){public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {return false;
      }};
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the west column.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // East column. It lists the users the bundle resolves to, as opposed to its raw groups and
    // individuals.
    builderContext.append("<div class=\"jt-bl-east\" style=\"width: 40%;padding-left: 10px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Restarts striping for the resolved-users table.
    builderContext.append(HtmlStringUtil.html(((UserBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).resetOdd()));
    builderContext.appendNewLine();
    {
      // `UsersBundleImpl.isEmpty` decides emptiness for the bundle as a whole. The two association
      // checks above only looked at each association separately.
      if (((UsersBundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).isEmpty((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"info\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Users bundle actually contains no users.");
        builderContext.appendNewLine();
        {
          // The copy offer needs both edit rights and at least one other bundle to copy from.
          if (editable && canCopyFromBundle) {
            builderContext.appendIndent();
            builderContext.append("You can ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">copy users</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("from another bundle.");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        {
          // Same condition for the copy link above a non-empty table.
          if (editable && canCopyFromBundle) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Copy users from another bundle"));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Copy users</a>");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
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
        builderContext.append("Actually added users");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The total is the size of `UsersBundleImpl.getUsers`, the same source behind the
        // emptiness check.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((UsersBundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getUsers((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</thead>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tbody style=\"background: white\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          Entity u;
          // Rows come from `getSortedUsers`, which is called with true and the bundle. The order
          // of the rows is the order it returns.
          for (Iterator it = ((UsersBundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getSortedUsers(true, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")).iterator(); it.hasNext(); ) {
            u = (Entity)it.next();
            builderContext.appendIndent();
            builderContext.append("<tr class=\"");
            {
              // Striping continues from the reset made just before this column's content.
              if (((UserBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
                builderContext.append("odd");
              }
            }
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td class=\"align-left\">");
            // A single name cell per row, with no link and no action, so this table is read-only
            // even in editable mode.
            builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u)));
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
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
    }
    {
      // Mounts the copy dialog under "copyFrom", the key `copyFrom()` uses to open it.
      final Map<String, Object> childTemplateMap = new StringHashMap();
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if(currentTemplateComponent != null) {
        String childTemplateName = "copyFrom";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateMap);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateMap);
        }
      } else {
        childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateMap);
      }
      childTemplateComponent.setRefName("copyFrom");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent){public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {return false;
      }};
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the east column, then the wrapper div, then the outer panel div, in that order.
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
   * Builds the child tree without writing markup. It creates or reuses the same three children,
   * under the same names, as `renderTemplate`, so handlers find their dialogs even before a full
   * render.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent = null;
    // A fresh empty map is made for each child, so no two children share a parameter map.
    Map<String, Object> children = new StringHashMap();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent != null) {
      final String childTemplateName = "autbd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // An existing child is kept and only its parameters are replaced.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(children);
      } else {
        childTemplateComponent = new AddUserToBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, children);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Standalone child when there is no current component. It is never added to any parent, so a
      // lookup by name will not find it.
      childTemplateComponent = new AddUserToBundleDialog_HtmlTemplateComponent(children);
    }
    // Recurses into the child's own subtree before moving on to the next child.
    buildComponentTree(childTemplateComponent, builderContext);
    // New map for the next child. Reusing the old one would hand the group dialog the user
    // dialog's map.
    children = new StringHashMap();
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent1 != null) {
      final String childTemplateName1 = "agtbd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(children);
      } else {
        childTemplateComponent = new AddGroupToBundleDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, children);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AddGroupToBundleDialog_HtmlTemplateComponent(children);
    }
    // Builds the group dialog's subtree.
    buildComponentTree(childTemplateComponent, builderContext);
    children = new StringHashMap();
    final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent2 != null) {
      final String childTemplateName2 = "copyFrom";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(children);
      } else {
        childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, children);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CopyFromBundle_HtmlTemplateComponent(children);
    }
    // Builds the copy dialog's subtree last, matching its place in the rendered output.
    buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Flips `odd` and returns the new value, inside a transaction. With `odd` at true, successive
   * calls return false, true, false.
   */
  private boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // Joins the caller's session only when the thread's session is the executor's own. Otherwise
    // it opens a new one and owns it.
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      // `start` is called only for a transaction this call opened. A joined transaction is left to
      // its owner.
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // The flip happens before the return, so the caller sees the value after the flip.
      odd = !odd;
      return odd;
    } catch(Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        // After the executor has handled the error, a `DoNothingException` is thrown instead of
        // the original.
        throw new DoNothingException();
      }
      // Unchecked exceptions pass through unchanged. Checked ones are wrapped so the method needs
      // no throws clause.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // `epilog` closes only the session this call opened, whether it returned normally or threw.
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Sets `odd` back to true using the same transaction pattern as `isOdd`, so the next row again
   * gets no "odd" class.
   */
  private String resetOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      odd = true;
      // Returns an empty string so the call can sit inside an append in the render code.
      return "";
    } catch(Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Builds, inside a transaction, the callback the dialogs run when they finish. The callback
   * itself runs later and only queues a refresh of this component.
   */
  private _FunctionTypes._void_P0_E0 reload() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // Creating the callback does not refresh anything. The refresh happens only when the dialog
      // invokes it.
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe(UserBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserBundleContent_HtmlTemplateComponent.this));
        }
      };
    } catch(Throwable ex) {
      if(ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Opens the "copyFrom" dialog for the current bundle, passing every `UsersBundle` as the list of
   * candidate sources. It runs inside the same transaction pattern as the other helpers.
   */
  private void copyFrom() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if(ownsTransaction) {
        transactionExecutor.start();
      }
      ((CopyFromBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("copyFrom")).showDlg((Entity)getTemplateParameters().get("bundle"), QueryOperations.queryGetAll("UsersBundle"), new _FunctionTypes._void_P1_E0<Entity>() {
        // The chosen bundle `b` is not used here. Once a copy is done, the panel refreshes so the
        // resolved users are read again.
        public void invoke(Entity b) {
          Widget.addCommandResponseSafe(UserBundleContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserBundleContent_HtmlTemplateComponent.this));
        }
      });
    } catch(Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

}
