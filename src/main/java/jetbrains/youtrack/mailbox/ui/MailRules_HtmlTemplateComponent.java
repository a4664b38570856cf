/*
 * Renders the mail-rule administration block as one div of HTML and keeps a tree of child
 * components in step with it. When at least one Mailbox entity exists, it shows either a prompt
 * link to define the first rule, or an add link and a table with one MailRule row component per
 * MailRule entity; in both cases it then embeds the EditMailRuleDialog child named "ed". With no
 * Mailbox the div is empty. doBuildComponentTree repeats the same branching to create or reuse the
 * same children without writing output. Both add links open the "ed" dialog through create(),
 * refreshStates re-renders each row's "mms" child, and the odd flag is reset before each render
 * and flipped per row.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailRules_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Row parity shared by the before-render handler, which sets it to true, and isOdd, which flips
   * it. It holds no value until that handler runs, so isOdd relies on the handler having run
   * first.
   */
  private java.lang.Boolean odd;

  /**
   * The constructors differ only in whether a parent component, an action controller or template
   * parameters are passed; the last two pass null for both and fix the template name to
   * "MailRules".
   */
  public MailRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailRules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailRules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MailRules_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailRules", templateParameters);
  }

  public MailRules_HtmlTemplateComponent() {
    super(null, null, "MailRules");
  }

  /**
   * Registers the before-render handler and one click handler for each add link. Both links run
   * the same action, so either widget opens the same dialog.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {

        // Resetting here makes every render start from true, so within one render the first isOdd
        // call yields false, the second true, the third false, and so on.
        odd = true;

      }

    };

    // The widget names must match the labels used in renderTemplate: "createNewRule1" is in the
    // empty-list prompt and "createNewRule2" is above the table. Only one of the two is rendered
    // at a time.
    addEventHandler(new TemplateEventHandler(getWidget("createNewRule1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {


        create()
            ;
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("createNewRule2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {


        create()
            ;
      }
    }));

  }

  /**
   * A per-request executor supplies the session that create, isOdd and refreshStates either join
   * or open.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Writes the div, then branches on the data: no Mailbox gives an empty div, a Mailbox with no
   * MailRule gives the prompt paragraph, and otherwise the link and table are written. Indentation
   * is raised after each opening tag and lowered before its closing tag, so every increaseIndent
   * needs a matching decreaseIndent on the same branch.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an "id" parameter and falls back to the component's full labeled
    // input name for "rules". Registering it as the refresh element id lets a later refresh
    // replace this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rules"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it produced the output, nothing else is written for this
    // component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path for "rules", which links the element
    // to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rules"));
    builderContext.append("\"");
    {
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    // checkId is applied to the id before it is HTML-escaped into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rules"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Everything inside this check, the edit dialog included, depends on at least one Mailbox
    // existing. Without one, only the empty div is closed below.
    if (!jetbrains.teamsys.dnq.runtime.queries.QueryOperations.isEmpty(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("Mailbox"))) {
      // An empty MailRule set shows the prompt paragraph with the "define rule" link instead of a
      // table.
      if (jetbrains.teamsys.dnq.runtime.queries.QueryOperations.isEmpty(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("MailRule"))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("You should ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRule1"));
        builderContext.append("\"");
        {
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        }
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRule1"))));
        builderContext.append("\"");
        // The javascript:void(0) href keeps the link from navigating, so a click only triggers the
        // createNewRule1 event handler.
        builderContext.append(" href=\"javascript:void(0)\">define rule</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" for issue from email creation.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRule2"));
        builderContext.append("\"");
        {
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        }
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRule2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add Rule</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The six column widths, 20, 30, 15, 15, 10 and 10 percent, add up to 100 and line up with
        // the six header cells below.
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col width=\"20%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"30%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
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
        builderContext.append("<th>Project</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Mailbox <span class=\"light\">(");
        // The header shows the MailRule count from a separate query, boxed as an Integer and
        // HTML-escaped; three rules, for example, give "(3 total)".
        builderContext.append(HtmlStringUtil.html(java.lang.Integer.valueOf(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.getSize(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("MailRule")))));
        builderContext.append(" total)</span></th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Filter</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Maintainer</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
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
        // Builds one row component per MailRule. The query runs again here, separately from the
        // emptiness and size checks above.
        for (Entity m : jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("MailRule")) {
          builderContext.appendIndent();
          final Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("m", m);
          // Each isOdd call flips the shared flag, so rows alternate: the first row receives
          // false, the second true, the third false.
          childTemplateParameters.put("odd", ((MailRules_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name is derived from the entity. This lets the same row component be found
            // again on the next render and by refreshStates.
            String childTemplateName = ParameterUtil.getParameterString("m", m);
            // Reusing the component from the previous render keeps that component and only
            // replaces its parameters.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new MailRule_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the row is created under the default template name and
            // is not registered under any parent.
            childTemplateComponent = new MailRule_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The ref name "m" and the call parameter tie the row component to the entity it
          // renders.
          childTemplateComponent.setRefName("m");
          childTemplateComponent.setCallParam(m);
          TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
          if (currentComponent != null) {
            // Registration under the template name is what the lookups in refreshStates use later.
            currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Renders the row inline at the current indentation, between the tbody tags.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
      // The edit dialog is added after either branch, so it exists whenever a Mailbox exists, even
      // when there are no rules. create() looks it up by the name "ed".
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.youtrack.mailbox.ui.EditMailRuleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.youtrack.mailbox.ui.EditMailRuleDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ed");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // the dialog is always rendered inside its wrapper
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
          return !(true);
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate without writing output, using the same Mailbox and MailRule conditions,
   * child names and parameters, so the tree it builds matches the rendered one. It also calls
   * isOdd once per rule, so it flips the shared flag as well.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!jetbrains.teamsys.dnq.runtime.queries.QueryOperations.isEmpty(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("Mailbox"))) {
      if (!jetbrains.teamsys.dnq.runtime.queries.QueryOperations.isEmpty(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("MailRule"))) {
        for (Entity m : jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("MailRule")) {
          final Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("m", m);
          childTemplateParameters.put("odd", ((MailRules_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // Uses the same entity-derived name as renderTemplate, so each pass finds the
            // components created by the other.
            String childTemplateName = ParameterUtil.getParameterString("m", m);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new MailRule_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // When a current parent exists, the row is always registered under it, whether it was
            // reused or newly created.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current parent, the row is built from the parameters alone and stays
            // unregistered.
            childTemplateComponent = new MailRule_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // The "ed" dialog is built whenever a Mailbox exists, matching the render pass.
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.youtrack.mailbox.ui.EditMailRuleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.youtrack.mailbox.ui.EditMailRuleDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Opens the "ed" dialog, passing null as its first argument, with a callback that queues a
   * refresh of the parent component when it is invoked. It depends on the "ed" child being
   * registered, which only happens in renderTemplate or doBuildComponentTree while a Mailbox
   * exists.
   */
  private void create() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Joins the current transaction when the thread's session is the executor's own session.
    // Otherwise it opens one with prolog, which the finally block must close with epilog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((EditMailRuleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ed")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity mm) {
          Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
        }
      });
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure and a
      // DoNothingException is thrown. When it joined one, the exception propagates unchanged, with
      // checked exceptions wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a transaction this method opened, and it runs after both success and
      // failure.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  // flips the row parity and returns the new value
  public Boolean isOdd() {
    // Uses the same join-or-open transaction pattern as create, even though the flip itself reads
    // no entities.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Unboxing the flag requires the before-render handler to have set it. For example, true
      // becomes false, and false is returned.
      odd = !odd;

      return odd;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * Queues a refresh of each MailRule row's "mms" child, a MailMappingState component, without
   * re-rendering the whole list.
   */
  public void refreshStates() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      for (Entity m : jetbrains.teamsys.dnq.runtime.queries.QueryOperations.queryGetAll("MailRule")) {
        // Looks up the row by the same entity-derived name used during rendering. A rule with no
        // row component registered here gets null and is skipped.
        MailRule_HtmlTemplateComponent t = (MailRule_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("m", m));
        if (t != null) {
          // The "mms" child is looked up twice, once as the target of the command response and
          // once as the source of the refresh content.
          Widget.addCommandResponseSafe((MailMappingState_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("mms"), HtmlTemplate.refresh((MailMappingState_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("mms")));
        }

      }
    } catch (Throwable ex) {
      // Failure handling matches create: with its own transaction the executor handles the failure
      // and DoNothingException is thrown, otherwise the exception is rethrown.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
