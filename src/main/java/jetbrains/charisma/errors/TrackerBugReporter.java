/*
 * Reports a Throwable to an issue tracker and builds text describing the running system.
 * postException picks one of two routes through isLocalReport: on the primary host it creates an
 * issue entity directly in the local store, and on any other host it logs in over HTTP and posts
 * the issue form. Whatever happens, the caller gets a ReportStatus; failures are logged and turned
 * into a status instead of being rethrown. The class is reached through get(), which keeps a
 * single lazily created instance, so the host check in the constructor runs once per instance.
 * getSystemInfo is independent of reporting and only gathers host, version, JVM and memory
 * details.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"HardCodedStringLiteral"})
public class TrackerBugReporter {

    // The value is used as a prefix for "rest/user/login", "rest/issue" and "issue/" with nothing
    // added between, so any override must end with a slash.
    private static final String BASE_URL = System.getProperty("tracker.report.url", "http://tracker.example/");
    // Compared with the canonical local host name in the constructor; only a match lets reports go
    // to the local store.
    private static final String PRIMARY_HOST = "primary.example";

    // Sent as form parameters of the login POST before the issue is posted.
    public static final String LOGIN = "<login>";
    public static final String PASSWORD = "<password>";
    // Names the target project on both routes: the "project" form field remotely and the
    // findProject lookup locally.
    private static final String PROJECT_SHORT_NAME = "JT";
    private static final String REPORTED_ISSUE_TYPE = "Exception";

    private static TrackerBugReporter instance = null;

    protected static Log log = LogFactory.getLog(TrackerBugReporter.class);

    // extracts the id attribute of the created issue from the tracker response
    private static Pattern ISSUE_ID_PATTERN = Pattern.compile(".*id=\"([^\"]+)\".*", 0);

    // Set once by the constructor; isLocalReport still rechecks the project and permission on
    // every call.
    private boolean reportIsLocal = false;

    // If the host name cannot be resolved, the exception is swallowed and reportIsLocal stays
    // false, so every report takes the HTTP route.
    private TrackerBugReporter() {
        try {
            String canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
            reportIsLocal = isEqual(canonicalHostName, PRIMARY_HOST);
        } catch (UnknownHostException e) {
            // ignore
        }
    }

    // Both fields are built before the null check; queryMapDump is appended after a newline below
    // the stack trace. A null throwable yields "Nothing to report" without contacting anything.
    // RuntimeExceptions, and any checked exception such as an IOException from executeMethod, end
    // up as failed statuses.
    public ReportStatus postException(Throwable throwable, String queryMapDump) {
        final String summary = ExceptionUtil.getMessage(throwable);
        final String description = ExceptionUtil.stackTraceToString(throwable) + "\n" + queryMapDump;

        ReportStatus status;
        if (throwable != null) {
            try {
                if (!isLocalReport()) {
                    // A single client serves both requests, so the session cookie from the login
                    // response stays in its state and goes with the issue POST.
                    final HttpClient client = new HttpClient();

                    PostMethod loginMethod = new PostMethod(BASE_URL + "rest/user/login");
                    loginMethod.setParameter("login", LOGIN);
                    loginMethod.setParameter("password", PASSWORD);
                    try {
                        client.executeMethod(loginMethod);
                    } finally {
                        // Releasing in finally hands the connection back even when executeMethod
                        // throws.
                        loginMethod.releaseConnection();
                    }

                    PostMethod postIssueMethod = new PostMethod(BASE_URL + "rest/issue");
                    postIssueMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    postIssueMethod.setParameter("project", PROJECT_SHORT_NAME);
                    postIssueMethod.setParameter("summary", summary);
                    postIssueMethod.setParameter("description", description);
                    postIssueMethod.setParameter("type", REPORTED_ISSUE_TYPE);
                    // Gives the new issue the running application's version as its affected
                    // version.
                    postIssueMethod.setParameter("affectsVersions", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());

                    try {
                        int returnCode = client.executeMethod(postIssueMethod);
                        // Any 2xx code counts as success: 201 passes, while 302 or 500 goes to the
                        // error branch.
                        if (HttpStatus.SC_OK <= returnCode && returnCode < HttpStatus.SC_MULTIPLE_CHOICES) {
                            String response = postIssueMethod.getResponseBodyAsString();
                            // The status stays a failure unless the pattern matches. find scans
                            // line by line because '.' stops at newlines, and the greedy leading
                            // ".*" backtracks to the last id="..." on the first line that has one.
                            // For example, <issue id="X1"/> yields X1.
                            status = new ReportStatus(false, "Can't parse server response");
                            Matcher matcher = ISSUE_ID_PATTERN.matcher(response);
                            if (matcher.find()) {
                                status = new ReportStatus(true, getMessage(matcher.group(1), summary));
                            }
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error("Error sending exception with answer code: " + returnCode);
                            }

                            status = new ReportStatus(false, "Can't report an issue");
                        }
                    } finally {
                        postIssueMethod.releaseConnection();
                    }

                } else {
                    // A missing project throws here; the RuntimeException handler below turns it
                    // into "Can't report an issue".
                    final Entity project = ProjectImpl.findProject(PROJECT_SHORT_NAME);
                    if (EntityOperations.equals(project, null)) {
                        throw new RuntimeException("No such project " + PROJECT_SHORT_NAME);
                    }

                    // The current user becomes the reporter of the new issue in the project.
                    final Entity issue = IssueImpl.constructor(CurrentUserResidence.getResident(), project);
                    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
                    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
                    IssueTypeService.setException(issue);

                    // Commits before getLocalMessage reads the issue's id and URL for the returned
                    // message.
                    DnqUtils.getCurrentTransientSession().intermediateCommit();

                    status = new ReportStatus(true, getLocalMessage(issue));
                }
            } catch (RuntimeException e) {
                // Only the direct cause is checked, so a timeout wrapped more than one level deep
                // is reported as a general failure.
                if (e.getCause() instanceof SocketTimeoutException) {
                    if (log.isErrorEnabled()) {
                        log.error("Request timed out", e);
                    }

                    status = new ReportStatus(false, "Server responds too slow");
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("Can't report", e);
                    }

                    status = new ReportStatus(false, "Can't report an issue");
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Can't report", e);
                }

                status = new ReportStatus(false, "Can't report an issue");
            }
        } else {
            status = new ReportStatus(false, "Nothing to report");
        }

        return status;
    }

    // local reporting only on the primary host, when the project exists and the current user may create issues in it
    public boolean isLocalReport() {
        // This local shadows the field, which only acts as the gate for the checks below.
        boolean reportIsLocal = false;
        if (this.reportIsLocal) {
            final Entity prj = ProjectImpl.findProject(PROJECT_SHORT_NAME);
            // The permission lookup runs only when the project exists, because && short-circuits.
            reportIsLocal = !EntityOperations.equals(prj, null) &&
                    ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),
                            "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), prj, CurrentUserResidence.getResident());
        }
        return reportIsLocal;
    }

    private String getMessage(final String issueId, final String summary) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @SuppressWarnings({"WeakerAccess", "deprecation"})
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("Thank you for your help. Issue ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html(BASE_URL));
                builderContext.append("issue/");
                builderContext.append(HtmlStringUtil.html(issueId));
                builderContext.append("\"");
                builderContext.append(">");
                builderContext.append(HtmlStringUtil.html(issueId));
                builderContext.append("</a>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append(" was reported.");
                builderContext.appendNewLine();
            }
        }, false);
    }

    // Links to the issue's own URL with the text "<id>: <summary>", all HTML-escaped; it depends
    // on the issue having been committed first.
    private String getLocalMessage(final Entity issue) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @SuppressWarnings({"deprecation"})
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("Issue reported: ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html(((jetbrains.charisma.persistent.IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(CurrentUserResidence.getResident(), issue)));
                builderContext.append("\"");
                builderContext.append(">");
                builderContext.append(HtmlStringUtil.html(((jetbrains.charisma.persistent.IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
                builderContext.append(": ");
                builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
                builderContext.append("</a>");
                builderContext.appendNewLine();
            }
        }, false);
    }

    // Every entry is written as '\n' followed by "key: value", so the result starts with a
    // newline. If the host cannot be resolved, or the base URL lookup fails, that entry is
    // skipped. Version, build, memory, processor count and the throw time in the default time zone
    // are always added.
    public String getSystemInfo(Long thrownAt) {
        StringBuilder builder = new StringBuilder();

        try {
            String hostName = InetAddress.getLocalHost().getCanonicalHostName();
            builder.append('\n').append("host: ").append(hostName);
        } catch (UnknownHostException e) {
            // ignore
        }

        try {
            // Catches Throwable so that a missing bean or a failed read only drops this line and
            // does not abort the whole summary.
            String baseUrl = (String) PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null);
            builder.append('\n').append("base url: ").append(baseUrl);
        } catch (Throwable t) {
            if (log.isErrorEnabled()) {
                log.error("Can't get base url", t);
            }
        }

        // add application version and build
        builder.append('\n').append("version: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
        builder.append('\n').append("build: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());

        // add JVM properties & runtime info
        final String[] props = new String[]{
                "java.version",
                "java.vendor",
                "java.vm.specification.version",
                "java.vm.specification.vendor",
                "java.vm.specification.name",
                "java.vm.version",
                "java.vm.vendor",
                "java.vm.name",
                "java.specification.version",
                "java.specification.vendor",
                "java.specification.name",
                "java.class.version",
                "os.name",
                "os.arch",
                "os.version"
        };
        for (String propName : props) {
            final String propValue = System.getProperty(propName);
            // System properties that are null or empty are left out, not printed blank.
            if (StringUtils.isNotEmpty(propValue)) {
                builder.append('\n').append(propName).append(": ").append(propValue);
            }
        }
        appendSize(builder, "Max memory: ", Runtime.getRuntime().maxMemory());
        appendSize(builder, "Free memory: ", Runtime.getRuntime().freeMemory());
        appendSize(builder, "Total memory: ", Runtime.getRuntime().totalMemory());
        builder.append('\n').append("Available processors: ").append(Runtime.getRuntime().availableProcessors());
        builder.append('\n').append("Thrown at: ").append(DateTimeOperations.print(DateTimeOperations.convert(thrownAt, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null));
        return builder.toString();
    }

    private void appendSize(StringBuilder builder, String fieldName, long fieldValue) {
        // Writes a readable size followed by the raw count. For example, 1048576 gives "1 MB
        // (1048576 bytes)".
        builder.append('\n').append(fieldName).append(FileUtils.byteCountToDisplaySize(fieldValue)).append(" (").append(fieldValue).append(" bytes)");
    }

    // The instance is created on the first call and reused afterwards, so the host name is checked
    // only then.
    public static TrackerBugReporter get() {
        if (instance == null) {
            instance = new TrackerBugReporter();
        }
        return instance;
    }

    private static boolean isEqual(Object o1, Object o2) {
        // Null-tolerant equality: two nulls are equal, and a null compared with a non-null is not.
        return o1 != null ? o1.equals(o2) : o1 == o2;
    }

    // Result of a report attempt. On success the message is HTML with a link to the issue; on
    // failure it is a short plain text reason.
    public static class ReportStatus {
        private boolean succeed;
        private String message;

        public ReportStatus(boolean succeed, String message) {
            this.succeed = succeed;
            this.message = message;
        }

        public boolean isSucceed() {
            return succeed;
        }

        public String getMessage() {
            return message;
        }
    }

}
