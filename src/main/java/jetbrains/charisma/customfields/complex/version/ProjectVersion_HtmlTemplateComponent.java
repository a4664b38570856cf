/*
 * Renders one version value of a bundle as a single-row HTML table and handles the clicks on that
 * row: toggling the archived and released flags, opening the value for editing, and deleting it.
 * onEnter runs before rendering. It fills in false for any missing dragable, editable or
 * isAccessible parameter and caches the value's bundle, and both renderTemplate and
 * checkValueIsNotRemoved rely on that. Every click handler and delete first call
 * checkValueIsNotRemoved and stop if it reports a removal. The flag toggles commit the session
 * before they pass the value to the onVersionChanged callback. Editing is handed to the edit
 * callback, and deletion to JobUtil.deleteField followed by onVersionChanged.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.EntityRemovedService;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ProjectVersion_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bundle that owns the rendered value, read once in onEnter. checkValueIsNotRemoved checks it
   * before the value itself, so a removed bundle redirects the page rather than just refreshing
   * it.
   */
  private Entity bundle;

  /**
   * The constructors differ only in which of action controller, parent component and template name
   * they receive. Any argument a constructor does not take is passed to TemplateComponent as null.
   */
  public ProjectVersion_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectVersion_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectVersion_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectVersion_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name use "ProjectVersion" as the name.
   */
  public ProjectVersion_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectVersion", templateParameters);
  }

  public ProjectVersion_HtmlTemplateComponent() {
    super(null, null, "ProjectVersion");
  }

  /**
   * Registers four handlers. The three widget click handlers each pass a second closure that
   * returns the editable parameter. That closure is evaluated at event time, so it sees the
   * parameter as it stands when the click arrives, not when the row was rendered.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("versionArchived").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The entity is parameter 0 of the event, which matches the p0 attribute that
        // renderTemplate writes on each action link with the converted value. A true result means
        // the page was already redirected or refreshed, so nothing else may run.
        if (checkValueIsNotRemoved(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))) {
          return;
        }
        // Stores the negation of the current archived flag. The read uses a null default and
        // unboxes it, so the property must already hold a Boolean before this toggle can work.
        PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", !(((Boolean) PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", Boolean.class, null)).booleanValue()), Boolean.class);
        // archived is read again after the set, so the message reports the new state. For example,
        // false becomes true and the user sees "Version archived".
        Widget.addCommandResponseSafe(ProjectVersion_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(ProjectVersion_HtmlTemplateComponent.this, (((Boolean) PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", Boolean.class, null)).booleanValue() ? "Version archived" : "Version unarchived")));
        // Commits the toggle in the current session before the onVersionChanged callback from the
        // template parameters receives the same entity.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onVersionChanged")).invoke(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Guard for the handler. onEnter has already replaced a missing editable parameter with
        // false, so this cast does not see null once the component has been entered.
        return (Boolean) getTemplateParameters().get("editable");
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("versionReleased").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (checkValueIsNotRemoved(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))) {
          return;
        }
        // Same toggle as for archived, with the same precondition that released already holds a
        // Boolean.
        PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", !(((Boolean) PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", Boolean.class, null)).booleanValue()), Boolean.class);
        // Must follow the toggle because it reads the new released value. If released goes from
        // false to true, releaseDate becomes System.currentTimeMillis(). If it goes from true to
        // false, releaseDate is cleared to null, so the date cell renders empty.
        PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "releaseDate", (((Boolean) PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", Boolean.class, null)).booleanValue() ? Long.valueOf(System.currentTimeMillis()) : null));
        // Reads the flag after both sets, so "Version released" is shown only when the value is
        // now released.
        Widget.addCommandResponseSafe(ProjectVersion_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(ProjectVersion_HtmlTemplateComponent.this, (((Boolean) PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", Boolean.class, null)).booleanValue() ? "Version released" : "Version unreleased")));
        // Commits both the flag and the date before the onVersionChanged callback runs.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onVersionChanged")).invoke(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return (Boolean) getTemplateParameters().get("editable");
      }
    }));
    // Editing is not done here. After the removal check, the entity is handed to the edit callback
    // supplied in the template parameters.
    addEventHandler(new TemplateEventHandler(getWidget("editValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same removal guard as the other handlers, so the edit callback never receives a value
        // whose bundle or itself has been removed.
        if (checkValueIsNotRemoved(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))) {
          return;
        }
        ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("edit")).invoke(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return (Boolean) getTemplateParameters().get("editable");
      }
    }));
    // Handles the generated method-call event for delete. The entity comes from the __param__v
    // event parameter, and unlike the three click handlers no editable closure is passed here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete(ControllerOperations.<Entity>getEventParameter("__param__v", Entity.class));
      }
    });
  }

  /**
   * delete and checkValueIsNotRemoved use this executor. They open their own transaction only when
   * the thread session is absent or is not the executor's session; otherwise they join the one
   * already running.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Fills in false for missing flags, so renderTemplate and the handlers can cast and unbox them
   * without null checks. A caller-supplied true or false is left as it is.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("dragable") == null) {
      getTemplateParameters().put("dragable", false);
    }
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    if (getTemplateParameters().get("isAccessible") == null) {
      getTemplateParameters().put("isAccessible", false);
    }
    // Caches the bundle of the value for checkValueIsNotRemoved. The value parameter must be
    // present when the component is entered.
    this.bundle = AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("value")), "bundle");
  }

  /**
   * Writes one table row, left to right: an optional drag cell, the name, the description, the
   * release date, the released cell, the archived cell and, only when editable, a delete cell.
   * Every dynamic text is passed through HtmlStringUtil.html before being appended.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"sortable-row\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<col span=\"");
    // The first col spans 5 columns, plus 1 when dragable is true. For example, dragable true
    // gives span 6, and the next col takes 20% width.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(5 + (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dragable")).booleanValue() ? 1 : 0))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"20%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The extra leading cell appears only when dragable is true, matching the larger col span
    // above.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dragable")) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"dragable\"></td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Accessible values get a clickable name that fires editValue. Others get the name as light
    // text with no action.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible")) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editValue"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the value converted to a string by the typeConvertManager bean and
      // HTML-escaped, so the click handler can recover the entity.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id is derived through checkId from the labeled input name of editValue and the
      // value, giving each row its own id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // The link's CSS class is the colour that FieldImpl.getMyColor returns for this value. It is
      // appended without HTML escaping.
      builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "Field")).getMyColor((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "name", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // A non-empty description is shown escaped in its own cell. Otherwise a light "no description"
    // cell takes its place, so the row keeps the same number of cells.
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "description", String.class, "<no description>"))) {
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "description", String.class, "<no description>")));
      builderContext.append("</td>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<td class=\"lightText\">no description</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The releaseDate millis are converted to the current user's time zone, taken from the
    // resident user's getTimeZone, and printed with the humanDate formatter.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "releaseDate", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The released cell holds an action link only when the value is both editable and accessible.
    // Otherwise it shows just the flag image if released, or nothing.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable") && (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible")) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleased"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-action\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Inside the link, a released value shows the green flag titled "Undo Release". An
      // unreleased one shows the text "Release it", and clicking either one fires versionReleased.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "released", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(("images/greenflag.png"), true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Undo Release"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Undo Release"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Release it");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "released", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(("images/greenflag.png"), true)));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html("Undo Release"));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Undo Release"));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The archived cell uses the same rule as the released cell: a link only when both editable
    // and isAccessible are true.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable") && (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible")) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchived"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-action\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // An archived value shows a flag titled "Undo Archive". Otherwise the link text is "Archive
      // it", and either one fires versionArchived.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "archived", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(("images/greenflag.png"), true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Undo Archive"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Undo Archive"));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Archive it");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "archived", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(("images/greenflag.png"), true)));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html("Undo Archive"));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Undo Archive"));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The delete cell is added only for editable rows. Inside it, accessibility decides between a
    // live Delete link and greyed-out text.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible")) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
        builderContext.append("\"");
        // Besides the value in p0, the Delete link carries the value's name in p1, converted by
        // the same typeConvertManager bean.
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "name", String.class, null))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id for deleteField includes both the value and its name, unlike the other ids, which
        // use only the value.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"), "name", String.class, null))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">Delete</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Closes the row and table with the indentation reversed in the same order it was increased.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Deletes one version value inside a transaction it opens itself if needed. After
   * JobUtil.deleteField it passes the value to the onVersionChanged callback.
   */
  public void delete(final Entity version) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean execute = false;
    final TransientStoreSession session;
    // The execute flag records whether this call owns the transaction. Only then does it call
    // start, handleException and epilog, so a joined outer transaction is left for its owner to
    // finish.
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      session = txExecutor.prolog();
      execute = true;
    } else {
      session = threadSession;
    }
    try {
      if (execute) {
        txExecutor.start();
      }

      // Returning here still runs the finally block, so an owned session is closed even when
      // nothing is deleted.
      if (checkValueIsNotRemoved(version)) {
        return;
      }

      // The editable parameter is passed on to JobUtil.deleteField, and the onVersionChanged
      // callback runs only if the deletion returns normally.
      JobUtil.deleteField(version, this, ((Boolean) getTemplateParameters().get("editable")));
      ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onVersionChanged")).invoke(version);
    } catch (Throwable ex) {
      // When this call owns the transaction, the exception goes to the executor and a
      // DoNothingException is thrown instead. Inside an outer transaction it is rethrown, with
      // checked throwables wrapped in RuntimeException, for the owner to handle.
      if (execute) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (execute) {
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns true when the page has already been redirected or refreshed because the bundle or the
   * value was removed. Callers must then return at once. It uses the same owned or joined
   * transaction pattern as delete.
   */
  private boolean checkValueIsNotRemoved(final Entity version) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession threadSession = txExecutor.getThreadSession();
    boolean execute = false;
    final TransientStoreSession session;
    if (threadSession == null || threadSession != txExecutor.getSession()) {
      session = txExecutor.prolog();
      execute = true;
    } else {
      session = threadSession;
    }
    try {
      if (execute) {
        txExecutor.start();
      }

      // The bundle is checked before the value. A removed bundle redirects to the
      // CustomFieldsConfiguration template URI with "#tab=Versions" appended and the message
      // "Bundle was removed".
      if (EntityRemovedService.redirectIfRemoved(bundle, this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "") + "#tab=Versions", "Bundle was removed")) {
        return true;
      }

      // Reached only when the bundle still exists. A removed value refreshes the component with
      // "Value was removed", and the call's result becomes the method's result.
      return EntityRemovedService.refreshIfRemoved(version, this, "Value was removed");
    } catch (Throwable ex) {
      // Same exception rule as in delete: an owned transaction hands the error to the executor and
      // throws DoNothingException, while a joined one rethrows it as a RuntimeException.
      if (execute) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      // Runs after both return statements above, so an owned session is always finished through
      // epilog.
      if (execute) {
        txExecutor.epilog(session);
      }
    }
  }

}
