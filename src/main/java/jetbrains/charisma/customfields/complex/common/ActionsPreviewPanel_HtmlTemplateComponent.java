/*
 * Renders a panel that lists pending actions as a numbered HTML list, or the text "No changes."
 * when the list is empty, and lets callers replace, clear or apply that list. refresh stores a new
 * list and queues a redraw of the panel as a command response; applyActions calls applyTo on each
 * stored action with one target object; reset clears the list. Each of these three methods runs
 * its body inside the component's transaction executor unless the current thread already holds
 * that executor's session, in which case it runs inside the existing transaction. The actions
 * field is the state that rendering and these methods share.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"UnusedDeclaration", "Duplicates"})
public class ActionsPreviewPanel_HtmlTemplateComponent extends TemplateComponent {
  // Set by refresh and cleared to null by reset; renderTemplate reads it to draw the list and
  // applyActions reads it to apply each action.
  private Iterable<Action> actions;

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Uses the fixed template name "ActionsPreviewPanel" with neither an action controller nor a
  // parent component.
  public ActionsPreviewPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ActionsPreviewPanel", templateParameters);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent() {
    super(null, null, "ActionsPreviewPanel");
  }

  // Supplies the executor that reset, refresh and applyActions use to open, run and close their
  // transaction.
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the labeled input name for "editActions" is used.
    // The same id is registered as the refresh target, so a later refresh replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editActions"));
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled the output, the visible markup below is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editActions"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped before it goes into the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editActions"))));
    builderContext.append("\"");
    builderContext.append(" style=\"height: 100%;margin-left: 15px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One li is written per action in iteration order, and the browser numbers them through the
    // decimal list style.
    if (Sequence.fromIterable(actions).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<ol");
      builderContext.append(" style=\"list-style: inside decimal\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Action action : actions) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(">");
        builderContext.append(action.getPresentation());
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ol>");
      builderContext.appendNewLine();
    }
    else {
      builderContext.appendIndent();
      builderContext.append("No changes.");
      builderContext.appendNewLine();
    }
    // Undoes the increaseIndent made after the opening div so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // Reuses the thread's session when it is this executor's own session; otherwise prolog opens a
  // session, start begins a transaction and the finally block always calls epilog. With its own
  // transaction, a failure goes to handleException and is replaced by DoNothingException; inside
  // an existing transaction, runtime exceptions are rethrown as they are and checked ones are
  // wrapped in RuntimeException.
  public void reset() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    }
    else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Only the field is cleared; unlike refresh, no redraw response is queued, so the panel
      // changes on its next render.
      actions = null;
    }
    catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  // The field then refers to the given iterable, and a refresh of this component is added to the
  // command response so the client redraws the list. Transaction and error handling follow the
  // same pattern as reset.
  public void refresh(final Iterable<Action> actions) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    }
    else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      this.actions = actions;
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
    catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  // Calls applyTo with the same object on each stored action in iteration order; an exception from
  // one action stops the remaining ones and takes the error path described at reset.
  public void applyActions(final Object object) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    }
    else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      Sequence.fromIterable(actions).visitAll(new IVisitor<Action>() {
        public void visit(Action it) {
          it.applyTo(object);
        }
      });
    }
    catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    }
    finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
