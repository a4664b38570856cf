/*
 * Renders a table of notification settings for one user. A header row lists each rule type,
 * optionally with a select-all checkbox, and each watch folder gets a row holding one checkbox per
 * rule type, checked when the user watches that folder for that rule type. The template parameters
 * user, watchFolders, ruleTypes, name and disabled drive both the markup and the click handlers. A
 * click on a folder checkbox toggles that single watch rule. A click on a select-all checkbox sets
 * the rule type on every folder and returns scripts that update each folder checkbox in the page.
 * The odd field is reset before each render and flipped by isOdd for each row to alternate row
 * styling.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchFolderNotifications_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity shared by two places: the before-render handler resets it to false, and isOdd flips
   * it once per folder row.
   */
  private Boolean odd;

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFolderNotifications", templateParameters);
  }

  public WatchFolderNotifications_HtmlTemplateComponent() {
    super(null, null, "WatchFolderNotifications");
  }

  protected void initEventHandlers() {
    // Resetting before rendering means the first isOdd call of each render returns true, so the
    // row pattern does not carry over from an earlier render.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = false;
      }
    };
    // Handles a click on one folder's checkbox. Parameter 0 is the folder and parameter 1 is the
    // rule type, matching the p0 and p1 attributes written on each notify input. The user's watch
    // rule for that folder is looked up and toggled for that rule type.
    addEventHandler(new TemplateEventHandler(this.getWidget("notify").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), HtmlComponentUtil.getParameter(0, Entity.class)), "WatchRule")).toggle(HtmlComponentUtil.getParameter(1, RuleType.class), ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), HtmlComponentUtil.getParameter(0, Entity.class)));

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Enables the handler only when disabled is false; the cast unboxes, so this relies on
        // onEnter having replaced a missing value with false.
        return !((Boolean) getTemplateParameters().get("disabled"));
      }
    }));

    // Handles a click on a select-all checkbox in the header; its only parameter is the rule type
    // written as p0.
    addEventHandler(new TemplateEventHandler(this.getWidget("all").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the submitted checked state of the select-all input whose widget name is built
        // from this rule type.
        final boolean value = ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("all", HtmlComponentUtil.getParameter(0, RuleType.class))).getWidgetId(), Boolean.class).booleanValue();
        // Applies that state to every watch folder by setting rather than toggling, so folders
        // already in the target state end up unchanged.
        for (final Entity watchFolder : Sequence.fromIterable(((Iterable<Entity>) getTemplateParameters().get("watchFolders"))).toListSequence()) {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), watchFolder), "WatchRule")).set(HtmlComponentUtil.getParameter(0, RuleType.class), value, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getWatchRule((Entity) getTemplateParameters().get("user"), watchFolder));
          // Builds the DOM id of this folder's checkbox for the same rule type, so the page can be
          // updated without a reload.
          final String id = "id_" + getWidget(ParameterUtil.getParameterString("notify", watchFolder, HtmlComponentUtil.getParameter(0, RuleType.class))).getWidgetId();
          // Each folder adds one eval response; with three folders and value true, three snippets
          // each set one checkbox's checked property to true.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("document.getElementById(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(id));
              builderContext.append("\").checked = ");
              builderContext.append(Boolean.toString(value));
              builderContext.append(";");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, WatchFolderNotifications_HtmlTemplateComponent.this)));

        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Same enable check as the folder handler, so both handlers are off together when disabled
        // is true.
        return !((Boolean) getTemplateParameters().get("disabled"));
      }
    }));
  }

  protected void createExecutor() {
    // isOdd takes its sessions and transaction calls from this executor.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Fills in false only when the caller gave no value, so an explicit true is kept; every later
    // read of disabled unboxes it and would fail on null.
    if (getTemplateParameters().get("disabled") == null) {
      getTemplateParameters().put("disabled", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> __rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    // The name parameter is HTML-escaped into the corner header cell above the folder titles.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))));
    builderContext.append("</th>");
    builderContext.appendNewLine();

    // One header cell per rule type in the iteration order of ruleTypes; the folder rows below
    // loop over ruleTypes the same way, so the columns line up.
    for (final RuleType ruleType : ((Iterable<RuleType>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ruleTypes"))) {

      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(ruleType.getName()));
      builderContext.appendNewLine();

      // When disabled, the headers show names only and no select-all checkbox is rendered.
      if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")))) {

        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The input name carries the rule type, so each column's select-all box has a distinct
        // name; p0 carries the same rule type as a string for the click handler to read back.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), ruleType)));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("all"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), ruleType)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The box starts checked when no folder fails isWatched for this user and rule type, that
        // is, when every folder is watched. With an empty watchFolders the filter finds nothing,
        // so the box is checked. The value is registered under the input's name with false as the
        // default.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolders"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isWatched((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), ruleType, it));
          }
        }))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), true, ruleType), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();

      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    // One row per watch folder, in the order watchFolders supplies.
    for (final Entity watchFolder : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolders"))) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      // isOdd flips the parity on every call, so it must run exactly once per row; starting from
      // false, the first, third and fifth rows get class odd.
      if ((((WatchFolderNotifications_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd())) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td title=\"");
      // The cell title shows the folder's computed title, while the cell text shows its raw name.
      builderContext.append(HtmlStringUtil.html(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getTitle(watchFolder)));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A folder named Star gets a star icon before its name; equalsNullSafe keeps a folder with
      // no name from throwing.
      if (equalsNullSafe((String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null), "Star")) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"floatLeft star active\"");
        builderContext.append("></span>&nbsp;");
        builderContext.appendNewLine();
      }
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null))));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();

      for (final RuleType ruleType : ((Iterable<RuleType>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ruleTypes"))) {
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The name carries both the folder and the rule type, which makes each checkbox's name
        // unique within the table.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), watchFolder, ruleType)));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notify"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 and p1 hold the folder and the rule type as strings; the notify handler reads them
        // back as parameters 0 and 1.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(watchFolder)));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), watchFolder, ruleType)));
        builderContext.append("\"");
        // Disabled checkboxes are still rendered with their current state, whereas the header
        // drops the select-all box entirely.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The checked state comes from whether this user watches this folder for this rule type,
        // registered with false as the default.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isWatched((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), ruleType, watchFolder)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notify"), true, watchFolder, ruleType), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
  }

  // Flips the row parity on each call, inside a transaction unless one is already active.
  public Boolean isOdd() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean startTransaction;
    // Reuses the active transaction when the thread's session is the executor's own; otherwise it
    // opens a session with prolog and starts a transaction on it.
    if (session != null && session == transactionExecutor.getSession()) {
      startTransaction = false;
    } else {
      session = transactionExecutor.prolog();
      startTransaction = true;
    }
    try {
      if (startTransaction) {
        transactionExecutor.start();
      }

      odd = !(odd);
      return odd;
    } catch (Throwable t) {
      if (startTransaction) {
        transactionExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }

    } finally {
      // Only the call that opened the session closes it, so nested use inside an active
      // transaction leaves that transaction open.
      if (startTransaction) {
        transactionExecutor.epilog(session);
      }
    }
  }

  private static boolean equalsNullSafe(Object value, Object other) {
    // Two nulls count as equal and null never equals a non-null value, so a missing name does not
    // match Star.
    return (value != null ? value.equals(other) : value == other);
  }
}
