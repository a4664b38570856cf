/*
 * Finds which search led to a full-screen issue page by reading the HTTP Referer header. When the
 * referrer is the "Issues" list, the project key and query come from its path or query string.
 * When it is another "Issue" page, the pair stored earlier by put for that from->to navigation is
 * taken from the session map "queryInfos". fetch removes what it reads, so each stored entry is
 * used once.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class QueryFetcher {
    private static final String FSI_TEMPLATE_NAME = "Issue";
    private static final String ISSUE_LIST_TEMPLATE_NAME = "Issues";
    protected static Log log = LogFactory.getLog(QueryFetcher.class);

    /**
     * Returns null when there is no request, no referer, an empty path, an unknown first segment
     * or a malformed URL.
     */
    public QueryInfo fetch(String currentIssueId) {
        HttpServletRequest request = BaseApplication.getRequest();
        if (request == null) {
            return null;
        }

        String referrer = request.getHeader("referer");
        if (referrer == null) {
            return null;
        }

        try {
            URL referrerUrl = new URL(referrer);

            String path = referrerUrl.getPath();
            if (StringUtils.isEmpty(path)) {
                return null;
            }

            // Strips the context path and then the leading slash so the first element is the
            // template name. For example, context "/app" and path "/app/Issues/ABC" give
            // ["Issues", "ABC"].
            String context = request.getContextPath();
            if (StringUtils.isNotEmpty(context) && path.startsWith(context)) {
                path = StringUtils.substring(path, context.length());
            }
            if (path.startsWith("/")) {
                path = StringUtils.substring(path, 1);
            }

            String[] pathElements = path.split("/");
            if (pathElements == null) {
                return null;
            }

            if (ISSUE_LIST_TEMPLATE_NAME.equalsIgnoreCase(pathElements[0])) {
                return fetchIssueList(referrerUrl, pathElements);
            } else if (FSI_TEMPLATE_NAME.equalsIgnoreCase(pathElements[0])) {
                return fetchFullScreenIssueQuery(currentIssueId, referrerUrl, pathElements);
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            if (log.isWarnEnabled()) {
                log.warn("Malformed referrer url", e);
            }
            return null;
        }
    }

    /**
     * Nothing is stored unless both issue ids are set and at least one of projectKey and query is
     * non-empty.
     */
    public void put(String fromIssueId, String toIssueId, String projectKey, String query) {
        if (StringUtils.isEmpty(fromIssueId) || StringUtils.isEmpty(toIssueId)) {
            return;
        }
        if (StringUtils.isEmpty(projectKey) && StringUtils.isEmpty(query)) {
            return;
        }

        @SuppressWarnings({"unchecked"})
        ConcurrentMap<String, QueryInfo> map = (ConcurrentMap<String, QueryInfo>) BaseApplication.getSessionField("queryInfos", true);
        map.put(toKey(fromIssueId, toIssueId), new QueryInfo(projectKey, query));
    }

    private String toKey(String fromIssueId, String toIssueId) {
        // For example, "A-1" and "A-2" give the key "A-1->A-2".
        return fromIssueId + "->" + toIssueId;
    }

    private QueryInfo fetchIssueList(URL referrerUrl, String[] pathElements) {
        String query = getParameter(referrerUrl, "q");
        String projectKey;
        // A second path segment takes precedence over the projectKey query parameter.
        if (pathElements.length >= 2) {
            projectKey = pathElements[1];
        } else {
            projectKey = getParameter(referrerUrl, "projectKey");
        }
        // Returns null when both the project key and the query are empty.
        return (StringUtils.isNotEmpty(projectKey) || StringUtils.isNotEmpty(query)) ? new QueryInfo(projectKey, query) : null;
    }

    private QueryInfo fetchFullScreenIssueQuery(String toIssueId, URL referrerUrl, String[] pathElements) {
        String fromIssueId;
        if (pathElements.length >= 2) {
            fromIssueId = pathElements[1];
        } else {
            fromIssueId = getParameter(referrerUrl, "issueId");
        }

        @SuppressWarnings({"unchecked"})
        ConcurrentMap<String, QueryInfo> map = (ConcurrentMap<String, QueryInfo>) BaseApplication.getSessionField("queryInfos", true);
        // remove makes the entry single-use; the result is null if put never stored this pair.
        return map.remove(toKey(fromIssueId, toIssueId));
    }

    /**
     * Matches the parameter name case-insensitively, takes the first match and URL-decodes it as
     * UTF-8. For example, query "Q=a%20b&x=1" with key "q" gives "a b"; an absent key gives null.
     */
    private String getParameter(URL url, String key) {
        String value = null;

        String query = url.getQuery();
        if (StringUtils.isNotEmpty(query)) {
            String[] pairs = query.split("&");
            if (pairs != null) {
                key = key + "=";
                key = key.toLowerCase();
                for (String pair : pairs) {
                    if (pair.toLowerCase().startsWith(key)) {
                        try {
                            value = URLDecoder.decode(StringUtils.substring(pair, key.length()), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // Every Java platform must support UTF-8, so this branch only wraps a
                            // checked exception.
                            throw new RuntimeException(e);
                        }
                        break;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Holds a project key and a query; the setters are private, so only the constructor assigns
     * them.
     */
    public static class QueryInfo {
        private String myProjectKey;
        private String myQuery;

        public QueryInfo(String projectKey, String query) {
            setProjectKey(projectKey);
            setQuery(query);
        }

        public String getProjectKey() {
            return myProjectKey;
        }

        private void setProjectKey(String value) {
            myProjectKey = value;
        }

        public String getQuery() {
            return myQuery;
        }

        private void setQuery(String value) {
            myQuery = value;
        }
    }
}
