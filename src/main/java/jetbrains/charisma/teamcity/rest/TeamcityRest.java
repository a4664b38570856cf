/*
 * Client for the TeamCity REST API, built on a Jersey client. r prefixes each path with
 * /app/rest/6.0, and _r resolves it against the server's base URL, adds query parameters and sets
 * a Basic Authorization header. get runs the GET request and wraps any failure in LogicException.
 * Instances come from create, which reads the URL, credentials and timeouts from a server entity;
 * check validates such an entity and probes the server by fetching its version. Higher-level
 * methods chain calls: getVcsRoots walks build types down to their VCS roots, and getChangesSince
 * pages through changes 100 at a time.
 */
package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.server.rest.JAXBContextResolver;
import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildRef;
import jetbrains.buildServer.server.rest.data.BuildType;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.BuildTypes;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.buildServer.server.rest.data.Projects;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.buildServer.server.rest.data.VcsRoot;
import jetbrains.buildServer.server.rest.data.VcsRootEntry;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import java.util.Base64;

public class TeamcityRest {
    // highest start offset of change pages to load
    private static final long MAX_CHANGES_TO_PROCESS_BACK = 1000;

    /** REST resource */
    private WebResource wr;
    /** Teamcity Entity */
    private Entity server;
    /** Auth header */
    private String auth;

    /**
     * Timeouts are given in seconds and converted to milliseconds for the Jersey properties, e.g.
     * 30 becomes 30000. The auth header is built once from login and password joined by a colon,
     * turned into bytes with the platform default charset, then Base64-encoded.
     */
    private TeamcityRest(String teamcityUrl, String login, String password, int socketTimeOut, int readTimeOut) {
        ClientConfig config = new DefaultClientConfig();
        config.getClasses().add(JAXBContextResolver.class);
        config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, socketTimeOut * 1000);
        config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, readTimeOut * 1000);

        Client client = Client.create(config);
        wr = client.resource(teamcityUrl);

        auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
    }

    private TeamcityRest(Entity server) {
        // Unboxing the socketTimeOut or readTimeOut property throws NullPointerException if either
        // is unset; create catches this and returns null.
        this((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null), (String) PrimitiveAssociationSemantics.get(server, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(server, "password", String.class, null), ((Integer) PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null)).intValue(), ((Integer) PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null)).intValue());
        this.server = server;
    }

    protected TeamcityRest() {
        // this constructor is for test purposes only
        if (!("TEST_THREAD".equals(Thread.currentThread().getName()))) {
            throw new UnsupportedOperationException("This constructor is for test purposes only");
        }
    }

    public Projects getProjects() {
        return get(r("/projects"), Projects.class);
    }

    public List<ProjectRef> getProjectsList() {
        Projects projects = getProjects();
        // Returns an empty list instead of null when the response carries no projects.
        return projects.projects == null ? ListSequence.<ProjectRef>fromList(new ArrayList<ProjectRef>()) : projects.projects;
    }

    public Project getProject(String projectId) {
        return get(r("/projects/id:" + projectId), Project.class);
    }

    public BuildTypes getBuildTypes(String projectId) {
        return get(r("/projects/id:" + projectId + "/buildTypes"), BuildTypes.class);
    }

    public BuildType getBuildType(String buildTypeId) {
        return get(r("/buildTypes/id:" + buildTypeId), BuildType.class);
    }

    public BuildType getBuildType(BuildTypeRef buildTypeRef) {
        // Follows the ref's href directly through _r, so the /app/rest/6.0 prefix is not added.
        return get(_r(buildTypeRef.href), BuildType.class);
    }

    /**
     * @param buildTypeId build type id
     * @param successOnly if true, then only successful builds. Otherwise builds of any status
     */
    public Builds getBuildsRefsSince(String buildTypeId, boolean successOnly, long sinceBuildId) {
        // Filters are added only when set. A sinceBuildId of 0 or less means no since filter. E.g.
        // ("bt5", true, 42) requests /buildTypes/id:bt5/builds?sinceBuild=id:42&status=SUCCESS.
        String q = "/buildTypes/id:" + buildTypeId + "/builds";
        List<String[]> params = ListSequence.<String[]>fromList(new ArrayList<String[]>());
        if (sinceBuildId > 0) {
            ListSequence.fromList(params).addElement(new String[]{"sinceBuild", "id:" + sinceBuildId});
        }
        if (successOnly) {
            ListSequence.fromList(params).addElement(new String[]{"status", "SUCCESS"});
        }
        return get(r(q, params), Builds.class);
    }

    public Change getChange(long changeId) {
        return get(r("/changes/id:" + changeId), Change.class);
    }

    public Change getChange(ChangeRef changeRef) {
        return get(_r(changeRef.href), Change.class);
    }

    public Set<VcsRoot> getVcsRoots(String projectId) {
        Set<VcsRoot> res = new HashSet<VcsRoot>();

        BuildTypes buildTypes = getBuildTypes(projectId);
        // This makes one request for the build type list, one per build type and one per VCS root
        // assignment, so a root shared by several build types is fetched once per assignment.
        for (BuildTypeRef btr : buildTypes.buildTypes) {
            BuildType bt = getBuildType(btr);
            for (VcsRootEntry vcsRootEntry : bt.vcsRootEntries.vcsRootAssignments) {
                res.add(getVcsRoot(vcsRootEntry.vcsRootRef));
            }
        }
        return res;
    }

    public VcsRoot getVcsRoot(VcsRoot.VcsRootRef ref) {
        return get(_r(ref.href), VcsRoot.class);
    }

    /**
     * @param callback invoked for each non-empty page of changes
     */
    public void getChangesSince(String projectId, long sinceChange, _FunctionTypes._void_P1_E0<? super Changes> callback) {
        // Fetches pages of 100, starting at 0. The loop stops on an empty or missing page, after
        // the page at start 1000 has been handled, or when a page has no nextHref. So at most 11
        // pages reach the callback, at starts 0, 100, ..., 1000, which is up to 1100 changes.
        Changes c = null;
        int start = 0;
        do {
            c = getChangesSince(sinceChange, start, projectId);
            if (c.changes == null || c.changes.isEmpty()) {
                return;
            }
            callback.invoke(c);
            if (start >= MAX_CHANGES_TO_PROCESS_BACK) {
                return;
            }
            start += 100;
        } while (StringUtils.isNotEmpty(c.nextHref));
    }

    private Changes getChangesSince(long sinceChange, long start, String projectId) {
        String q = "/changes";
        List<String[]> params = ListSequence.<String[]>fromList(new ArrayList<String[]>());
        // E.g. project p1, start 200 and sinceChange 7 give
        // /changes?project=id:p1&start=200&count=100&sinceChange=7; a sinceChange of 0 or less
        // omits that filter.
        ListSequence.fromList(params).addElement(new String[]{"project", "id:" + projectId});
        ListSequence.fromList(params).addElement(new String[]{"start", start + ""});
        ListSequence.fromList(params).addElement(new String[]{"count", "100"});
        if (sinceChange > 0) {
            ListSequence.fromList(params).addElement(new String[]{"sinceChange", sinceChange + ""});
        }
        return get(r(q, params), Changes.class);
    }

    public List<Build> getBuildsSince(String buildTypeId, long sinceBuildId, boolean successfulOnly) {
        // Fetches the ref list first, then one full Build per ref in the server's order. Returns
        // an empty list when the response or its builds list is null.
        List<Build> res = ListSequence.<Build>fromList(new LinkedList<Build>());
        Builds builds = getBuildsRefsSince(buildTypeId, successfulOnly, sinceBuildId);
        if (builds != null && builds.builds != null) {
            for (BuildRef br : builds.builds) {
                Build b = getBuild(br);
                ListSequence.fromList(res).addElement(b);
            }
        }
        return res;
    }

    public boolean newer(Build b1, Build b2) {
        // Compares the start dates parsed by toDatetime at millisecond granularity. It is true
        // only if b1 started strictly after b2, so equal start times give false.
        return DateTimeOperations.compare(toDatetime(b1.startDate), CompareType.GT, toDatetime(b2.startDate), DateTimeFieldType.millisOfSecond());
    }

    public Build getBuild(long buildId) {
        return get(r("/builds/id:" + buildId), Build.class);
    }

    public Build getBuild(BuildRef br) {
        return get(_r(br.href), Build.class);
    }

    public User getUser(UserRef userRef) {
        // The path is built from the ref's id rather than from its href, unlike the other
        // ref-based getters.
        return get(r("/users/id:" + userRef.id), User.class);
    }

    private WebResource.Builder r(String path) {
        return r(path, null);
    }

    private WebResource.Builder r(String path, List<String[]> params) {
        return _r("/app/rest/6.0" + path, params);
    }

    public String getVersion() {
        return get(r("/version"), String.class);
    }

    public WebResource.Builder _r(String path) {
        return _r(path, null);
    }

    private WebResource.Builder _r(String path, List<String[]> params) {
        // Query parameters are applied in list order, and the Authorization header is attached to
        // every request built here.
        WebResource _wr = wr.path(path);
        if (params != null) {
            for (String[] param : params) {
                _wr = _wr.queryParam(param[0], param[1]);
            }
        }
        return _wr.header("Authorization", auth);
    }

    public <T> T get(WebResource.Builder builder, Class<T> type) {
        try {
            return builder.get(type);
        } catch (Exception e) {
            // Any exception from the request or from mapping the response is rethrown as
            // LogicException, with the original as its cause.
            throw new LogicException(e);
        }
    }

    public Entity getTeamcityServer() {
        return server;
    }

    public static Long toDatetime(String date) {
        try {
            // Uses the pattern yyyyMMdd'T'HHmmssZ: date digits, a literal T, time digits, then an
            // RFC 822 zone offset, giving epoch milliseconds. A new formatter is created on each
            // call, and unparseable input throws RuntimeException naming the input.
            return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(date).getTime();
        } catch (ParseException e) {
            throw new RuntimeException("Can't parse date [" + date + "]");
        }
    }

    public static TeamcityRest create(Entity ts) {
        TeamcityRest rest = null;
        // Returns null for a null entity or when construction throws, e.g. for a missing timeout
        // value, so callers must check for null.
        if (!(EntityOperations.equals(ts, null))) {
            try {
                rest = new TeamcityRest(ts);
            } catch (Exception e) {
                rest = null;
            }
        }
        return rest;
    }

    public static String check(Entity ts) {
        String err = null;
        try {
            // Checks run in order: integration enabled, URL trimmed, required fields present, URL
            // parses with a host, then a live version request. Any exception becomes a "Can't
            // connect" message, and a NullPointerException, e.g. from create returning null, is
            // reported as unknown error. Returns null on success.
            if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", Boolean.class, null)))
                return "Teamcity integration is disabled.";
            // The trimmed URL is written back into ts, so check changes the entity even when a
            // later step fails.
            PrimitiveAssociationSemantics.set(ts, "url", StringUtils.trim(((String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null))), String.class);
            if (StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null))) || StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get(ts, "login", String.class, null))) || StringUtils.isEmpty(((String) PrimitiveAssociationSemantics.get(ts, "password", String.class, null))))
                return "URL, login and password should be defined.";
            URL url = new URL(((String) PrimitiveAssociationSemantics.get(ts, "url", String.class, null)));
            if (StringUtils.isEmpty(url.getHost()))
                throw new LogicException("Host must be non-empty");
            TeamcityRest rest = create(ts);
            rest.getVersion();
            err = null;
        } catch (Exception e) {
            err = "Can't connect to TeamCity: " + (e instanceof NullPointerException ? "unknown error" : e.getMessage());
        }
        return err;
    }

    public static void main(String[] args) {
        // Command-line probe: the arguments are login, password and build id. It prints each
        // related issue's id followed by the hrefs of its changes. Both timeouts are passed as 0.
        TeamcityRest r = new TeamcityRest("http://buildserver.example", args[0], args[1], 0, 0);
        Build b = r.getBuild(Long.parseLong(args[2]));
        for (IssueUsage i : ListSequence.fromList(b.relatedIssues.issueUsage)) {
            System.out.println(i.issue.id);
            for (ChangeRef changeRef : ListSequence.fromList(i.changes.changes)) {
                System.out.println(changeRef.href);
            }
        }
    }

    public static boolean isSuccessfulBuild(Build build) {
        // The match is case-insensitive, so SUCCESS and success both count, and a null status
        // gives false.
        return "success".equalsIgnoreCase(build.status);
    }
}
