/*
 * Renders a "Notify" list with one toggle link per notification RuleType and turns a click on a
 * link into a server-side change of a watch rule. renderTemplate writes the HTML and, for each
 * item, a script that binds a class toggler to the link; the script's callback fires the
 * "methodCall_toggleRule" event with the rule type converted to a string. The handler registered
 * in initEventHandlers converts that string back to a RuleType and calls toggleRule. toggleRule
 * then changes the "rule" entity inside a transaction, reusing the current one when the executor
 * already owns it.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationRules_HtmlTemplateComponent extends TemplateComponent {

  public NotificationRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name argument, the component uses the name "NotificationRules".
   */
  public NotificationRules_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationRules", templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent() {
    super(null, null, "NotificationRules");
  }

  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleRule")) {
      public void handle() {
        NotificationRules_HtmlTemplateComponent.this.toggleRule(ControllerOperations.getEventParameter("__param__ruleType", RuleType.class));
      }
    });
  }

  /**
   * toggleRule reads this executor, so it has to be set before any event is handled.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h4>Notify</h4>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only rule types whose notify flag is true are listed, which is seven of the eleven
    // constants, including the tag and untag ones.
    for (final RuleType ruleType : Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<li id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      // The link id uses the same folder and rule type with a different name, which keeps it apart
      // from the list item's id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi_toggler", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType)));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(ruleType.getDescription()));
      builderContext.append("\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(ruleType.getName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script text goes into the "__JAVASCRIPT_CONTENT__" block until endContentBlock rather
      // than inline into the HTML.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      {
        builderContext.appendIndent();
        builderContext.append("Webr.component.ClassToggler.bind(\"");
        builderContext.append(ParameterUtil.getParameterString("notifyRuleLi_toggler", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType));
        builderContext.append("\", \"");
        builderContext.append(ParameterUtil.getParameterString("notifyRuleLi", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType));
        builderContext.append("\", \"");
        // The text written between saveBuffer and restoreBuffer is escaped as a string literal, so
        // "active" is placed safely inside the quoted JavaScript argument.
        builderContext.saveBuffer();
        {
          builderContext.append("active");
          builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
        }
        builderContext.append("\", false, function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleRule")));
        builderContext.append("\", {__param__ruleType: \"");
        // The rule type is serialized with the same type converter that the event handler relies
        // on to turn "__param__ruleType" back into a RuleType.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
        builderContext.append("\"});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, null);");
        builderContext.appendNewLine();
      }
      builderContext.endContentBlock();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Applies the toggle to the "rule" template parameter, not to the "watchFolder" parameter used
   * for element ids.
   */
  public void toggleRule(RuleType ruleType) {
    final ITransactionExecutor $exec$_a0d = this.executor;
    TransientStoreSession $tran$_a0d = $exec$_a0d.getThreadSession();
    boolean $useExec$_a0d;
    // If the thread already holds the executor's session, the toggle joins that transaction, and
    // start, exception handling and epilog are left to whoever opened it.
    if ($tran$_a0d != null && $tran$_a0d == $exec$_a0d.getSession()) {
      $useExec$_a0d = false;
    } else {
      $tran$_a0d = $exec$_a0d.prolog();
      $useExec$_a0d = true;
    }
    try {
      if ($useExec$_a0d) {
        $exec$_a0d.start();
      }
      ((WatchRuleImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("rule"), "WatchRule")).toggle(ruleType, (Entity)getTemplateParameters().get("rule"));
    } catch (Throwable ex) {
      // In a transaction opened here, the executor handles the failure and DoNothingException is
      // thrown; otherwise RuntimeExceptions are rethrown as they are and checked exceptions are
      // wrapped.
      if ($useExec$_a0d) {
        $exec$_a0d.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // The epilog runs only for a transaction opened by this call, and it runs whether the toggle
      // succeeded or failed.
      if ($useExec$_a0d) {
        $exec$_a0d.epilog($tran$_a0d);
      }
    }
  }

}
