/*
 * Renders the issue-list top toolbar as nested divs. A right-hand group holds an edit link for
 * users who may update issues, one view link per detail level with the search request's current
 * level marked active, and print and settings links. A left-hand group, shown only to users with
 * command access, holds a select-all checkbox and an embedded commands toolbar child under ref
 * name "c". Script lines queued into "__JAVASCRIPT_CONTENT__" blocks look up the rendered widgets
 * by id to wire the client-side toolbar, selection actions and detail-level switching. onEnter
 * defaults the "hasNewIssues" parameter that hasResults reads, and hasResults runs inside the
 * executor's transaction.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose markup and script come entirely from renderTemplate; the constructors
 * only choose which of controller, parent, name and parameters are passed to the superclass.
 */
public class TopToolbar_HtmlTemplateComponent extends TemplateComponent {
  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * The two constructors without a name argument use the fixed template name "TopToolbar" and no
   * controller or parent.
   */
  public TopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TopToolbar", templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent() {
    super(null, null, "TopToolbar");
  }

  /**
   * hasResults uses the executor created here to detect or open a store session.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Only a missing or null entry is replaced, so an explicit true or false from the caller is
    // kept; this keeps the unboxing cast on "hasNewIssues" in hasResults from hitting null.
    if (getTemplateParameters().get("hasNewIssues") == null) {
      getTemplateParameters().put("hasNewIssues", false);
    }

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div has no attributes; the HTML comment written after it becomes part of the page
    // output.
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<!--DO NOT REMOVE topToolbar parent DIV-->");
    builderContext.appendNewLine();

    // The "topToolbar" widget's id comes from checkId on its full labeled name; the script at the
    // end of renderTemplate resolves the same widget by name, so renaming it means changing both
    // places.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-toolbar\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // Checked for the current resident user; when it fails, both the edit link and the separator
    // after it are left out, so the list does not begin with a stray separator.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ISSUE.get(), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\" title=\"");
      // The tooltip joins the label with the key stroke presentation registered as "EditIssue", in
      // the form "Edit issue (" + presentation + ")", then HTML-escapes the whole string.
      builderContext.append(HtmlStringUtil.html("Edit issue" + " (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation() + ")"));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueLink"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueLink"))));
      builderContext.append("\"");

      builderContext.append(" class=\"edit\"");

      builderContext.append(" href=\"javascript:void(0)\">");

      builderContext.append("Edit");
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // Every link shares the ref path "detailLevelLink"; p0 carries the level's string form from
    // the type converter, and checkId is given the entity as well, so each level gets its own id.
    for (Entity dl : DetailLevelImpl.getSorted()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelLink"));
      builderContext.append("\"");

      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(dl)));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelLink"), dl)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // Title comes from the entity's "title" property and is HTML-escaped; the style class comes
      // from its "styleClass" property.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(dl, "title", String.class, null))));
      builderContext.append("\"");
      builderContext.append(" class=\"view ");
      builderContext.append(((String) PrimitiveAssociationSemantics.get(dl, "styleClass", String.class, null)));
      builderContext.append(" ");
      // The "searchRequest" template parameter is read twice, once to load the persistent class
      // and once as the argument; the link gets "active" only when that request's detail level
      // equals this entity. The class value keeps its trailing space when not active.
      if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
        "searchRequest")), "SearchRequest")).getDetailLevel(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))), dl)) {
        builderContext.append("active");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span>&nbsp;</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Closes the div that holds the detail-level links.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
    builderContext.appendNewLine();

    // Print and settings links have no text, only a non-breaking space, so their look comes from
    // the "print" and "settings" classes.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\" title=\"");
    builderContext.append(HtmlStringUtil.html("Print issue list"));
    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssues"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssues"))));
    builderContext.append("\"");

    builderContext.append(" class=\"print\"");

    builderContext.append(" href=\"javascript:void(0)\">");

    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\" title=\"");
    builderContext.append(HtmlStringUtil.html("Settings"));
    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewSettings"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettings"))));
    builderContext.append("\"");

    builderContext.append(" class=\"settings\"");

    builderContext.append(" href=\"javascript:void(0)\">");

    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Closes the right-hand group; the plain div opened next holds the command controls.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // Command access is checked here and again before the child component, each time with a
    // separate call for the current resident.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d selectAll\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The name is the full labeled input name passed through getParameterStringWithPost with
      // false; the same string is used when the input value is registered below, so a posted value
      // maps back to this checkbox.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"), false)));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAllCheckbox"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"))));
      builderContext.append("\"");

      // Disabled when hasResults is false. For example, an empty filter result with "hasNewIssues"
      // true still leaves the box enabled.
      if (!(((TopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults())) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" title=\"");
      // Tooltip text is "Select all issues (" + the "SelectAll" key stroke presentation + ")",
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html("Select all issues" + " (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation() + ")"));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Registers the checkbox with a false default under the same posted name; "checked" is
      // written only when the registered value converts to true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "selectAllCheckbox"), false), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Embeds the commands toolbar as child "c", passing only the "addFileAction" closure from this
    // component's own parameters.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      {
        Map<String, Object> templateParameters2 = new StringHashMap();
        templateParameters2.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        {
          TemplateComponent newParentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent currentTemplateComponent;
          if (newParentTemplateComponent != null) {
            // A child from the previous build under ref "c" is reused with the new parameters; a
            // fresh child is created only when none exists.
            TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent("c");
            if (oldTemplateComponent != null) {
              oldTemplateComponent.setTemplateParameters(templateParameters2);
            } else {
              oldTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(newParentTemplateComponent, "c", templateParameters2);
            }
            currentTemplateComponent = oldTemplateComponent;
          } else {
            currentTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent();
            currentTemplateComponent.setTemplateParameters(templateParameters2);
          }
          // The ref name is set whether the child is reused or new, and a parented child is then
          // registered under its template name before being built into the output.
          currentTemplateComponent.setRefName("c");
          if (newParentTemplateComponent != null) {
            newParentTemplateComponent.addChildTemplateComponent(currentTemplateComponent.getTemplateName(), currentTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(currentTemplateComponent, builderContext);
        }
      }
      builderContext.appendNewLine();
    }

    // These three closings end, in order, the left-hand group, the "topToolbar" div and the outer
    // div.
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

    // Guests get none of the client toolbar setup; everyone else queues a script that registers
    // the toolbar widget with the application after a 10 ms delay.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

      builderContext.appendIndent();
      builderContext.append("//Timeout is necessary in the case of create New issue");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.App.APP.setToolBar(new charisma.smartui.Toolbar(cr.findGlobal(\"");
      // The widget id is escaped as a script string literal before being placed inside the quoted
      // findGlobal argument.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "topToolbar"))));
      builderContext.append("\", [])));");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();

      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();

    // This block is queued for every user, guest or not, and runs no access checks of its own.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

    builderContext.appendIndent();
    // Hands the select-all checkbox widget, found by its id, to the selection actions script.
    builderContext.append("charisma.smartui.SelectionActions.init(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectAllCheckbox"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Builds a three-element array in the order summary, properties, description; each element
    // looks up the shared "detailLevelLink" widget id with that level's converted string, matching
    // the p0 value the loop wrote on that level's link. Only these three levels are named here,
    // whatever getSorted returns.
    builderContext.append("charisma.smartui.App.APP.setDetailLevelLinks([cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "detailLevelLink"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.SUMMARY.get())));
    builderContext.append("\"]), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "detailLevelLink"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.PROPERTIES.get())));
    builderContext.append("\"]), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "detailLevelLink"))));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.DESCRIPTION.get())));
    builderContext.append("\"])]);");
    builderContext.appendNewLine();

    builderContext.endContentBlock();

  }

  /**
   * Builds the "c" child without rendering markup and must stay in step with the child-creation
   * branch in renderTemplate. Unlike that branch, a parentless child is created with its
   * parameters in the constructor, no ref name is set, and buildComponentTree is called instead of
   * buildTemplateComponent.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      Map<String, Object> templateParameters2 = new StringHashMap();
      templateParameters2.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      {
        TemplateComponent newParentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent currentTemplateComponent;
        if (newParentTemplateComponent != null) {
          TemplateComponent oldTemplateComponent = builderContext.getOldChildTemplateComponent("c");
          if (oldTemplateComponent != null) {
            oldTemplateComponent.setTemplateParameters(templateParameters2);
          } else {
            oldTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(newParentTemplateComponent, "c", templateParameters2);
          }
          currentTemplateComponent = oldTemplateComponent;
          // Unlike renderTemplate, registration with the parent happens inside the parented
          // branch, so a parentless child is never added anywhere.
          newParentTemplateComponent.addChildTemplateComponent(currentTemplateComponent.getTemplateName(), currentTemplateComponent);
        } else {
          currentTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(templateParameters2);
        }
        TemplateComponent.buildComponentTree(currentTemplateComponent, builderContext);
      }
    }
  }

  /**
   * True when the filter has results or new issues are flagged; the select-all checkbox uses this
   * to decide whether it is disabled.
   */
  public boolean hasResults() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread already holds the executor's own session, the check runs in it directly;
    // otherwise prolog opens a session and start begins work, and the finally block always calls
    // epilog with that session.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // "filterData" must be present and be a FilterData, and "hasNewIssues" must be a Boolean;
      // because of short-circuit evaluation the flag is read only when the filter reports no
      // results.
      return ((FilterData) getTemplateParameters().get("filterData")).hasResults() || (boolean) getTemplateParameters().get("hasNewIssues");
    } catch (Throwable ex) {
      // When this method opened the session, the executor handles the error and a
      // DoNothingException is thrown; otherwise runtime exceptions pass through as they are and
      // checked ones are wrapped in a RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

}
