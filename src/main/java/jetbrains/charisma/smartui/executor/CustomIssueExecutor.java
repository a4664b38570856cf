/*
 * Runs per-request store transactions for one issue entity and, when a FieldRequiredException
 * interrupts the work, keeps the same session open across requests as a "long transaction" until a
 * later flush succeeds or revert is called. Each entry point (finish, doAfterEventsHandle,
 * tryFlush) wraps its work in prolog, start and epilog, and prolog also publishes the executor in
 * a thread-local for getCurrentExecutor. A flush first fires the state-machine events gathered by
 * StateMachineEventsCollector and then does an intermediate commit. Change counts from the
 * session's changes tracker and from the collector decide whether a long transaction has anything
 * new to flush.
 */
package jetbrains.charisma.smartui.executor;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.textBuilder.TBuilderContext;

public class CustomIssueExecutor extends PerRequestTransactionExecutor {
  /**
   * Set in prolog and removed in epilog, so it holds this executor only while one of its wrapped
   * operations runs on the thread.
   */
  private static ThreadLocal<CustomIssueExecutor> CURRENT = new ThreadLocal<CustomIssueExecutor>();
  protected static Log log = LogFactory.getLog(CustomIssueExecutor.class);

  /**
   * While true, finish neither commits nor aborts, and dropSession keeps the session, events and
   * counters for the next request.
   */
  private boolean longTransaction = false;
  /**
   * Set by handleException and cleared at the start of tryFlush, so tryFlush can report whether
   * its own flush failed.
   */
  private boolean tryFlushWasEx = false;
  private FieldRequiredException lastException = null;
  private StateMachineEventsCollector stateMachineEventsCollector;


  /**
   * Snapshots taken by resetChangesCounts that newChangesWasAdded compares against; they hold -1
   * only until the first reset.
   */
  private int lastChangesCount = -1;
  private int lastStateMachineChangesCount = -1;

  private Entity issue;
  private String name;
  private TemplateComponent template;

  public CustomIssueExecutor(String name) {
    this.name = name;
    this.stateMachineEventsCollector = new StateMachineEventsCollector();
  }

  public void setTemplate(TemplateComponent template) {
    this.template = template;
  }

  /**
   * Registers with ComponentCallback and snapshots the change counts; handleException relies on
   * issue being set here.
   */
  public void init(TemplateComponent template, Entity issue) {
    this.issue = issue;
    this.template = template;
    ComponentCallback.create(this);
    resetChangesCounts();
  }

  public void init(Entity issue) {
    this.issue = issue;
    ComponentCallback.create(this);
    resetChangesCounts();
  }

  /**
   * Reverts first, so any open long transaction is aborted before the executor is unregistered.
   */
  public void dispose() {
    revert();
    ComponentCallback.dispose(this);
  }

  public Entity getIssue() {
    return issue;
  }

  /**
   * With no live session it returns at once, but the outer finally still runs dropSession. It
   * commits only when no exception occurred and no long transaction is open, and it aborts unless
   * a long transaction is open.
   */
  @Override
  public void finish() {
    try {
      if (session == null || session.isAborted()) {
        return;
      }
      TransientStoreSession transientSession = prolog();
      try {
        start();

        trace("Finish");

        try {
          if (!wasEx && !longTransaction) {
            trace("Commit");
            session.commit();
          }
        } finally {
          if (!longTransaction) {
            abort();
          }
        }
      } catch (Throwable throwable) {
        handleException(throwable);
      } finally {
        epilog(transientSession);
      }
    } finally {
      dropSession();
    }
  }

  @Override
  public TransientStoreSession prolog() {
    TransientStoreSession res = super.prolog();
    CURRENT.set(this);
    return res;
  }

  @Override
  public void epilog(TransientStoreSession session) {
    try {
      super.epilog(session);
    } finally {
      CURRENT.remove();
    }
  }

  /**
   * wasEx is always cleared; in a long transaction everything else is kept so the next request
   * continues in the same session.
   */
  private void dropSession() {
    wasEx = false;
    if (!longTransaction) {
      session = null;
      stateMachineEventsCollector.clear();
      resetChangesCounts();
    }
  }

  public boolean isLongTransaction() {
    return longTransaction;
  }

  /**
   * Leaves long-transaction mode and calls onRevertLongTransaction only if it was active.
   * Exceptions from that callback are logged and swallowed so the rollback below still happens.
   */
  public void revert() {
    trace("Revert");
    boolean oldLongTransaction = longTransaction;
    wasEx = false;
    longTransaction = false;
    lastException = null;
    if (oldLongTransaction) {
      try {
        onRevertLongTransaction();
      } catch (Exception e) {
        // suppress them
        if (log.isWarnEnabled()) {
          log.warn("Ignore exception in custom executor revert.", e);
        }
      }
    }
    stateMachineEventsCollector.clear();
    // A session bound to this thread is rolled back in place; otherwise the stored session belongs
    // to an earlier request and must be aborted by switching to it.
    if (getThreadSession() == session) {
      trace("Revert transaction");
      session.intermediateAbort();
    } else {
      abortLongTransaction();
    }
    resetChangesCounts();
  }

  private void abort() {
    stateMachineEventsCollector.clear();
    TransientStoreUtil.abort(session);
  }

  /**
   * Suspends the thread's own session, resumes the stored one to abort it, and restores the
   * original in finally so the thread keeps its session even if the abort throws.
   */
  private void abortLongTransaction() {
    trace("Abort long transaction");
    TransientStoreSession current = getThreadSession();
    TransientStoreUtil.suspend(current);
    try {
      DnqUtils.resumeTransientSession(session);
      TransientStoreUtil.abort(session);
      session = null;
    } finally {
      DnqUtils.resumeTransientSession(current);
    }
  }

  /**
   * Marks the failure for finish and tryFlush. A FieldRequiredException enters long-transaction
   * mode, and ComponentCallback gets the first chance to handle it before the default dialog. Any
   * other LogicException leaves long mode and reverts through onLogicException. Everything else
   * goes to the superclass.
   */
  @Override
  public void handleException(Throwable ex) {
    trace("Handle exeption " + ex.getClass().getName() + ": " + ex.getMessage());
    wasEx = true;
    tryFlushWasEx = true;

    if (ex instanceof LogicException) {
      boolean oldLongTransaction = longTransaction;

      if (ex instanceof FieldRequiredException) {
        longTransaction = true;

        FieldRequiredException fre = (FieldRequiredException) ex;

        if (!ComponentCallback.handleFieldRequiredException(issue, fre)) {
          onUnhandledFieldRequiredException(fre);
        }

        // Checked after the callbacks have run, so lastException and onSwitchToLongTransaction are
        // set only on the first entry into long mode, not on a repeat failure.
        if (!oldLongTransaction && longTransaction) {
          lastException = fre;
          debug("Switch to long transaction because of " + fre.getClass().getName() + ": " + fre.getMessage());
          onSwitchToLongTransaction(fre);
        }
      } else {
        longTransaction = false;
        onLogicException((LogicException) ex);
      }
    } else {
      super.handleException(ex);
    }
  }

  @Override
  public void doAfterEventsHandle() {
    if (session == null || session.isAborted()) {
      return;
    }
    TransientStoreSession transientSession = prolog();
    try {
      start();
      tryIntermediateCommit(false);
    } catch (Throwable throwable) {
      handleException(throwable);
    } finally {
      epilog(transientSession);
    }
  }

  /**
   * Returns true when there is no session or the flush raised nothing. Example: a long transaction
   * is open and the user fills the field, so the flush succeeds and true is returned; if another
   * FieldRequiredException is raised, handleException sets tryFlushWasEx and false is returned.
   */
  public boolean tryFlush() {
    tryFlushWasEx = false;
    if (session == null || session.isAborted()) {
      return true;
    }
    TransientStoreSession transientSession = prolog();
    try {
      start();
      tryIntermediateCommit(true);
    } catch (Throwable throwable) {
      handleException(throwable);
    } finally {
      epilog(transientSession);
    }
    return !tryFlushWasEx;
  }

  /**
   * Does nothing after an earlier exception in this request. In per-request mode the counts are
   * re-snapshotted even when the flush throws, so failed changes are not later seen as new. In
   * long mode the counts are reset before flushing, so a repeat failure is not retried until
   * further edits arrive.
   */
  private void tryIntermediateCommit(boolean alwaysFlushLongTran) throws IllegalStateException {
    if (!wasEx) {
      trace("Was no exception, try flush");
      if (!longTransaction) {
        try {
          flush();
        } finally {
          resetChangesCounts();
          trace("Remember changes count " + lastChangesCount + ", statemachine events " + lastStateMachineChangesCount);
        }
      } else {
        if (newChangesWasAdded() || alwaysFlushLongTran) {
          resetChangesCounts();
          flush();
          debug("Flush ok, switch back to per request transaction");
          longTransaction = false;
          lastException = null;
          onCommitLongTransaction();
        }
      }
    }
  }

  private void resetChangesCounts() {
    // The tracker is read only when the stored session is the one bound to the thread; otherwise 0
    // is recorded.
    this.lastChangesCount = session == null || session != getThreadSession() ? 0 : getCurrentChangesCount();
    this.lastStateMachineChangesCount = this.stateMachineEventsCollector.getChangesCount();
  }

  private boolean newChangesWasAdded() {
    int currentChangesCount = getCurrentChangesCount();
    int currentStatemachineEventsCount = stateMachineEventsCollector.getChangesCount();
    trace("Last changes count " + lastChangesCount + ", current " + currentChangesCount);
    trace("Last statemachine events " + lastStateMachineChangesCount + ", current " + currentStatemachineEventsCount);
    // Example: with a snapshot of 5 store changes and 1 event, a current 7 and 1 returns true,
    // while 5 and 1 returns false.
    return currentChangesCount != lastChangesCount || currentStatemachineEventsCount != lastStateMachineChangesCount;
  }

  /**
   * Events are fired first so that the changes they make go into the same intermediate commit.
   */
  private void flush() throws IllegalStateException {
    stateMachineEventsCollector.handle(issue);
    session.intermediateCommit();
  }

  private int getCurrentChangesCount() {
    return ((TransientChangesTrackerImpl) session.getTransientChangesTracker()).getChangesCount();
  }


  // callbacks

  public CustomIssueExecutor getMe() {
    return this;
  }

  public FieldRequiredException getLastException() {
    return lastException;
  }

  public void onSwitchToLongTransaction(FieldRequiredException fre) {
    // callback: after we stay in new transaction
  }

  public void onCommitLongTransaction() {
    // callback: after the long transaction was flushed and switched back to per request transaction
  }

  public void onRevertLongTransaction() {
    // callback: before the new transaction is aborted
  }

  /**
   * Does nothing without a template. Otherwise it shows the error and emits a script that opens
   * the command dialog, prefilled with the quoted field name.
   */
  public void onUnhandledFieldRequiredException(final FieldRequiredException e) {
    if (template != null) {
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, e.getMessage()));

      final String fieldName = e.getFieldName();
      template.addCommandResponse(
          ResponseFactory.getJsResponseFactory().getEvalResponse(
              ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.charisma.smartui.commands.new.ui.CommandDialogSupport"));
                  builderContext.appendIndent();
                  builderContext.append("charisma.smartui.CommandDialog.instance.show(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(fieldName));
                  // Appends a space after the field name in the dialog input.
                  builderContext.append("\" + \" \");");
                  builderContext.appendNewLine();
                }
              }, false, template)));
    }
  }

  /**
   * The full revert also aborts any open long transaction before the error message and a refresh
   * are sent.
   */
  public void onLogicException(LogicException e) {
    revert();
    Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, e.getMessage()));
    Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
  }

  /**
   * Prefixes the message with the executor name, the issue id (or "no issue") and the transaction
   * mode.
   */
  private void trace(String msg) {
    if (log.isTraceEnabled()) {
      log.trace("[" + name + ":" + (EntityOperations.equals(issue, null) ? "no issue" : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + ":" + (longTransaction ? "long" : "per request") + "] " + msg);
    }
  }

  private void debug(String msg) {
    if (log.isDebugEnabled()) {
      log.debug("[" + name + ":" + (EntityOperations.equals(issue, null) ? "no issue" : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + ":" + (longTransaction ? "long" : "per request") + "] " + msg);
    }
  }

  @NotNull
  public StateMachineEventsCollector getStateMachineEventsCollector() {
    return stateMachineEventsCollector;
  }

  /**
   * Walks up the parent templates until one has a CustomIssueExecutor and returns null if none
   * does; template must be non-null on entry.
   */
  @Nullable
  public static CustomIssueExecutor getExecutor(TemplateComponent template) {
    CustomIssueExecutor executor;
    do {
      executor = asCustomIssueExecutor(asTemplateComponent(template, TemplateComponent.class).getExecutor(), CustomIssueExecutor.class);
      template = template.getParentTemplateComponent();
    } while (executor == null && template != null);
    return executor;
  }

  /**
   * Shows msg and returns true while a long transaction is open, so callers can refuse the action.
   */
  public static boolean isInLongTransaction(TemplateComponent template, String msg) {
    CustomIssueExecutor executor = getExecutor(template);
    if (executor != null && executor.isLongTransaction()) {
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessageDefault(template, msg));
      return true;
    }
    return false;
  }

  public static boolean isInLongTransaction(TemplateComponent template) {
    return isInLongTransaction(template, "This action is not allowed while issue is not saved.");
  }

  public static CustomIssueExecutor getCurrentExecutor() {
    return CURRENT.get();
  }

  /**
   * Cast-or-null helpers: they return o when it is an instance of type, else null.
   */
  private static <T> T asCustomIssueExecutor(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asTemplateComponent(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
