/*
 * Works out, away from the request thread, where an issue sits in the sorted result of a search
 * query, so a full-screen issue view can show its position, the previous and next issues with
 * their links, and the total count. start captures the caller's bean container and current user
 * into a CalculationJob and queues it on the shared async processor at highest priority. The job
 * parses the query, scans the result with indexOf, builds links and hands a PageData to the
 * callback. Between steps it checks the stopped flag and the time since the last tick, so callers
 * must call tick more often than every 20 seconds or the work is dropped. getPageDataImmediately
 * runs the same lookup synchronously without a count, and it needs start to have been called
 * first.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Iterator;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;
import webr.framework.url.UrlUtil;

public class PageDataCalculator {
    /**
     * In milliseconds: isStopped treats the job as abandoned once more than 20000 ms have passed
     * since the last tick.
     */
    private static final long LAST_TICK_TIMEOUT = 20000;
    /**
     * Both flags are volatile because the caller's thread writes them and the async job's thread
     * reads them.
     */
    private volatile boolean stopped;
    private volatile long lastTickTime;
    /**
     * Set only by start; getPageDataImmediately dereferences it, so calling that first throws
     * NullPointerException.
     */
    private PageDataCalculator.CalculationJob calculationJob;

    public PageDataCalculator() {
        // Starts the timeout clock at construction; with lastTickTime left at 0, isStopped would
        // be true at once.
        tick();
    }

    public void start(_FunctionTypes._void_P1_E0<? super PageData> setPageData, Entity issue, String projectKey, String query) {
        // Container and resident are read here on the calling thread so that execute can reinstall
        // them on the worker thread.
        calculationJob = new PageDataCalculator.CalculationJob(setPageData, issue, projectKey, query, WebLocalScope.getContainer(), CurrentUserResidence.getResident());
        EntityStoreSharedAsyncProcessor.getInstance().queue(calculationJob, Priority.highest);
    }

    public void tick() {
        lastTickTime = System.currentTimeMillis();
    }

    public void stop() {
        stopped = true;
    }

    public PageData getPageDataImmediately() {
        return calculationJob.getSizelessPageDataImmediately();
    }


    /**
     * Returns the 1-based position of issue in issues, with its predecessor and successor. For [A,
     * B, C] and B it gives (2, A, C), for A it gives (1, null, B), and for an absent issue it
     * gives (0, null, null). The scan reads at most one element past the match.
     */
    private static Tuples._3<Integer, Entity, Entity> indexOf(Iterable<Entity> issues, Entity issue) {
        int indexOf = -1;
        Entity previous = null;
        Entity next = null;

        Iterator<Entity> iterator = Sequence.fromIterable(issues).iterator();
        // Fast path: only ids are read while scanning, and entities are loaded from the current
        // session for the two neighbours alone.
        if (iterator instanceof EntityIterator) {
            EntityId issueId = issue.getId();
            EntityIterator it = (EntityIterator) iterator;
            int index = 0;
            EntityId prevId = null;
            while (it.hasNext()) {
                EntityId id = it.nextId();
                // This is checked before the match test, so the element right after the match
                // becomes next and ends the loop.
                if (indexOf != -1) {
                    next = (Entity) DnqUtils.cast(DnqUtils.getCurrentTransientSession().getEntity(id), "Issue");
                    break;
                }
                if (id.equals(issueId)) {
                    indexOf = index;
                    // prevId is still null only when the match is the first element, which leaves
                    // previous null.
                    if (prevId != null) {
                        previous = (Entity) DnqUtils.cast(DnqUtils.getCurrentTransientSession().getEntity(prevId), "Issue");
                    }
                }
                prevId = id;
                index++;
            }
        } else {
            int index = 0;
            Entity prev = null;
            while (iterator.hasNext()) {
                Entity i = iterator.next();
                if (indexOf != -1) {
                    next = i;
                    break;
                }

                if (EntityOperations.equals(i, issue)) {
                    indexOf = index;
                    previous = prev;
                }
                prev = i;
                index++;
            }
        }

        // Adding 1 turns the not-found -1 into 0 and turns index 0 into position 1.
        return MultiTuple.from(indexOf + 1, previous, next);
    }

    /**
     * Runs one calculation on the async processor; it reads the outer stopped and lastTickTime
     * through isStopped.
     */
    private class CalculationJob extends Job {
        private _FunctionTypes._void_P1_E0<? super PageData> setPageData;
        private Entity issue;
        private String projectKey;
        private String query;
        private BeanContainer container;
        private Entity currentUser;

        private CalculationJob(_FunctionTypes._void_P1_E0<? super PageData> setPageData, Entity issue, String projectKey, String query, BeanContainer container, Entity currentUser) {
            this.setPageData = setPageData;
            this.issue = issue;
            this.projectKey = projectKey;
            this.query = query;
            this.container = container;
            this.currentUser = currentUser;
        }

        protected void execute() throws Throwable {
            try {
                WebLocalScope.setLocalBeanContainer(container);
                // If this thread already has a transient session, the job does not own it and
                // leaves commit and abort to its owner.
                boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
                TransientStoreSession session = DnqUtils.beginTransientSession("execute_0");
                try {
                    try {
                        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(currentUser);
                        // Runs under the captured user as temporary server principal, so the
                        // secured project lookup and query in parse apply that user's rights; the
                        // finally unsets it even on failure.
                        doExecute();
                    } finally {
                        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                    }
                } catch (Throwable t) {
                    if (ownsSession) {
                        TransientStoreUtil.abort(t, session);
                    }
                    // Unchecked exceptions pass through unchanged, and checked ones are wrapped.
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new RuntimeException(t);
                } finally {
                    if (ownsSession) {
                        TransientStoreUtil.commit(session);
                    }
                }

            } finally {
                // Clears the container installed at the start so the worker thread does not keep
                // this request's beans.
                WebLocalScope.removeLocalBeanContainer();
            }
        }

        /**
         * Stop checks sit between the costly steps; once stopped, the callback is never invoked.
         */
        private void doExecute() {
            if (isStopped()) {
                return;
            }

            Iterable<Entity> issues = parse();
            if (isStopped()) {
                return;
            }

            Tuples._3<Integer, Entity, Entity> triple = PageDataCalculator.indexOf(issues, issue);
            int indexOf = triple._0();
            Entity prevIssue = triple._1();
            Entity nextIssue = triple._2();

            PageData pageData = PageData.NO_PAGER;
            // A position of 0 means the issue is not in the result, so the page keeps NO_PAGER.
            if (indexOf >= 1) {
                String prevUrl = toUrl(prevIssue);
                String nextUrl = toUrl(nextIssue);
                if (isStopped()) {
                    return;
                }

                // Counting the whole result is the last step and runs only after the stop check
                // above.
                int size = QueryOperations.getSize(issues);
                // At either end of the list the neighbour is null, so both its id and its URL
                // (from toUrl) are null.
                pageData = new PageData(indexOf, (!EntityOperations.equals(prevIssue, null) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).getId(prevIssue) : null), prevUrl, (!EntityOperations.equals(nextIssue, null) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).getId(nextIssue) : null), nextUrl, size);
            }

            if (isStopped()) {
                return;
            }

            setPageData.invoke(pageData);
        }

        /**
         * Does the same as doExecute, but synchronously on the caller's thread and session, with
         * no stop checks and a size of -1.
         */
        public PageData getSizelessPageDataImmediately() {
            Iterable<Entity> issues = parse();

            Tuples._3<Integer, Entity, Entity> triple = PageDataCalculator.indexOf(issues, issue);
            int indexOf = triple._0();
            Entity prevIssue = triple._1();
            Entity nextIssue = triple._2();

            PageData pageData = PageData.NO_PAGER;
            if (indexOf >= 1) {
                pageData = new PageData(triple._0(), (!EntityOperations.equals(prevIssue, null) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).getId(prevIssue) : null), toUrl(prevIssue), (!EntityOperations.equals(nextIssue, null) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).getId(nextIssue) : null), toUrl(nextIssue), -1);
            }

            return pageData;
        }

        /**
         * The project context is set only for a non-empty projectKey and is looked up with
         * READ_ISSUE permission. The result is secured and sorted, and that order defines previous
         * and next.
         */
        private Iterable<Entity> parse() {
            Context context = new Context();
            if (StringUtils.isNotEmpty(projectKey)) {
                context.setProject(ProjectImpl.findProjectSecured(projectKey, PermissionImpl.READ_ISSUE.get()));
            }

            ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(query, context);
            return new RequestBuilder(parseResult, context).secure().sort().issues();
        }

        private String toUrl(Entity issue) {
            String url = null;
            // A null issue gives a null URL.
            if (!EntityOperations.equals(issue, null)) {
                // The builder thread context is opened only around building the URL and is always
                // closed in finally.
                BuilderThreadContext.initNonLocalBuilderThreadContext();
                try {
                    url = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
                } finally {
                    BuilderThreadContext.close();
                }
            }
            return url;
        }

        private boolean isStopped() {
            // For example, a tick at t=0 and a check at t=20001 count as stopped; a call to stop
            // also counts at any time.
            return PageDataCalculator.this.stopped || System.currentTimeMillis() - PageDataCalculator.this.lastTickTime > LAST_TICK_TIMEOUT;
        }
    }
}
