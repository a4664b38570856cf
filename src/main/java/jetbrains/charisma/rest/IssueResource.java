/*
 * Serves the REST endpoints under /issue: reading an issue with its comments, links, attachments,
 * tags, history and changes; counting and suggesting issue searches; creating issues; attaching
 * files; running commands; setting custom fields; and deleting issues, comments and attachments.
 * Every endpoint uses the same frame: it joins the current transient store session or opens its
 * own, runs its security constraints with the login check first, does its work, and converts the
 * resulting entities into transfer objects such as Issue, Comment or IssueAttachment. Only a
 * session the endpoint opened itself is aborted on failure and committed in its finally block, and
 * every throwable leaves as a RuntimeException. The write paths share private helpers: createIssue
 * builds an issue from query strings, applyCommand and suggestCommand parse command text against a
 * single-issue Context, and getUserGroup and getUniqueAttachmentIndex resolve permission groups
 * and numbered attachment names.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.api.json.JSONWithPadding;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.commands.AddCommentCommandExecutor;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.CommentCell;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.OneCellCommand;
import jetbrains.charisma.smartui.commands.RecentCommandsCache;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

@Path("/issue")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class IssueResource implements RestResource {

    // Shared logger; the only write to it is in createIssue, when an unknown fixed-in build is
    // dropped with a warning.
    protected static Log log = LogFactory.getLog(IssueResource.class);

    public IssueResource() {
    }


    /**
     * Get issue by id.
     *
     * @summary get issue by id
     */
    @GET
    @Path("/{issue}")

    public Issue get_Issue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        // True when no transient session is open yet, which makes this call the owner of the
        // session it begins; when one already exists, this method neither aborts nor commits it
        // and leaves that to whoever opened it.
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_Issue_0");
        try {
            // Login is checked before the issue-level READ check, so an anonymous request fails on
            // the login rule rather than on issue access.
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // The transfer object is built inside the try, so a failure while reading the entity
            // goes through the same abort path as a failed security check.
            return new Issue(issue);
        } catch (Throwable t) {
            // Aborts only a session this call opened; an outer session is left for its owner to
            // decide on.
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            // Runtime exceptions pass through unchanged, which keeps REST exception types such as
            // ForbiddenException and BadRequestException intact for the framework; checked
            // throwables and errors are wrapped in a RuntimeException.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            // Runs on success and after the catch block alike; a session that was already open
            // when the request arrived is never committed here.
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get number of issues by filter query.
     *
     * @summary get number of issues by filter query
     */
    @GET
    @Path("/count")
    @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
    public JSONWithPadding get_Count(@QueryParam(value = "filter") String filter, @QueryParam(value = "callback") String callback) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_Count_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Counts issues matching the filter, passing null where a project would go, and boxes
            // the number in Int so it can be serialised as an entity.
            Int i = new Int(RestUtil.getFilteredCount(null, filter));
            // A JSONP reply needs a function name, so an absent or empty callback parameter is
            // replaced with the name callback rather than producing an unwrapped answer.
            callback = StringUtils.isNotEmpty(callback) ? callback : "callback";
            // GenericEntity carries the runtime class Int so the JSON provider knows which type to
            // serialise inside the padding.
            JSONWithPadding jsonWithPadding = new JSONWithPadding(new GenericEntity<Int>(i, (Class<Int>) i.getClass()), callback);

            return jsonWithPadding;
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue by id.
     *
     * @summary get issue by id
     */
    @GET
    @Path("/byid/{issue}")
    public IssueOld get_ByidIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        // Same checks and session handling as get_Issue, but answers with the IssueOld shape,
        // which is also what post returns after creating an issue.
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_ByidIssue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            return new IssueOld(issue);
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get project issues.
     *
     * @summary get project issues
     */
    @GET
    @Path("/byproject/{project}")

    public List<Issue> get_ByprojectProject(@Transformer(value = "projectByIdForIssues") @PathParam(value = "project") Entity project, @QueryParam(value = "filter") String filter, @QueryParam(value = "after") Integer after, @QueryParam(value = "max") Integer max, @QueryParam(value = "updatedAfter") Long updatedAfter) {
        // Only the login rule is checked here; filtering, paging by after and max, and the
        // updatedAfter cut-off are all handed unchanged to RestUtil.getFilteredIssues.
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_ByprojectProject_0");
        try {
            IsLoggedInSecurityConstraint.check();

            final Iterable<Entity> result = RestUtil.getFilteredIssues(project, filter, after, max, updatedAfter);
            // Copies the query result into a new ArrayList of Issue objects, so every entity is
            // converted now, inside the session, instead of while the response is being written.
            return ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.<Entity>fromIterable(result).select(new ISelector<Entity, Issue>() {
                public Issue select(Entity it) {
                    return new Issue(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get intellisense data for search query.
     *
     * @param project      project id
     * @param filter       search query
     * @param caret        caret position in query text, query length by default.
     * @param optionsLimit max number of query assist options, 15 by default.
     * @summary get intellisense data for search query
     */
    @GET
    @Path("/intellisense")
    public IntelliSense get_Intellisense(@QueryParam(value = "project") String project, @QueryParam(value = "filter") String filter, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_Intellisense_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // The raw project parameter goes to ProjectImpl.findProject, and the one Context built
            // from it drives both the suggestions and the highlighting below.
            Context context = new Context(ProjectImpl.findProject(project));
            // A missing filter is treated as empty text, so a blank query still gets suggestions
            // and the caret default below has a length to use.
            if (filter == null) {
                filter = "";
            }
            // The default caret is the end of the text: for filter "state: Op" and no caret, caret
            // becomes 9.
            if (caret == null) {
                caret = filter.length();
            }

            // Missing, zero and negative limits all fall back to 15; for example optionsLimit=0 or
            // optionsLimit=-3 both give at most 15 options.
            if (optionsLimit == null || optionsLimit < 1) {
                optionsLimit = 15;
            }
            // The parser bean is fetched from the service locator and given the filter, context,
            // caret and limit for completion options.
            final Iterable<SuggestItem> items = (((Parser) ServiceLocator.getBean("parser"))).suggest(filter, context, caret, optionsLimit);
            // Recent queries come from the current user's search request, matched against the same
            // text and caret; no optionsLimit is passed to this call.
            final Iterable<SuggestItem> recentSuggestions = RecentQueryCache.getSuggests(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), filter, caret);
            // Highlighting ranges are computed for the whole filter and take no caret.
            final Iterable<StyleRange> ranges = (((Parser) ServiceLocator.getBean("parser"))).getStyleRanges(filter, context);
            // Completion items, recent queries and style ranges travel together in one
            // IntelliSense object.
            return new IntelliSense(items, recentSuggestions, ranges);
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Tells if given issue id exists.
     *
     * @summary tell if given issue id exists
     */
    @GET
    @Path("/has/{issue}")

    public String get_HasIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_HasIssue_0");
        try {
            // The body performs only the login check and then answers with fixed text.
            IsLoggedInSecurityConstraint.check();

            return "issue exists";
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Check issue existence.
     *
     * @summary check issue existence
     */
    @GET
    @Path("/{issue}/exists")

    public Response get_IssueExists(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueExists_0");
        try {
            // Same as get_HasIssue but answers with an empty 200 response instead of text.
            IsLoggedInSecurityConstraint.check();

            return Response.ok().build();
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get attachment files by issue id.
     *
     * @param issue issue id
     * @return attachment file urls
     * @summary get attachment files by issue id
     */
    @GET
    @Path("/attachments/{issue}")

    public List<FileUrl> get_AttachmentsIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_AttachmentsIssue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Requires READ on the issue; RestUtil.getAttachmentFiles produces the list of file
            // URLs returned to the client.
            return RestUtil.getAttachmentFiles(issue);

        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue attachment list.
     *
     * @param issue issue id
     * @return attachment list
     * @summary get issue attachment list
     */
    @GET
    @Path("/{issue}/attachment")
    public IssueAttachments get_IssueAttachment(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueAttachment_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // The issue's attachments are passed through IssueAttachmentImpl.applyPermissions
            // before being wrapped, so this list is not simply every attachment linked to the
            // issue.
            return new IssueAttachments(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get concrete attachment of the issue.
     *
     * @param issue      issue id
     * @param attachment attachment id
     * @return attachment
     * @summary get concrete attachment of the issue
     */
    @GET
    @Path("/{issue}/attachment/{attachment}")

    public IssueAttachment get_IssueAttachmentAttachment(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @Transformer(value = "attachmentById") @PathParam(value = "attachment") Entity attachment) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueAttachmentAttachment_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // The attachment needs its own READ check against the same issue, run only after the
            // issue itself was found readable.
            IsAttachmentAccessibleSecurityConstraint.check(issue, attachment, OperationImpl.READ.get());

            // Wraps the single attachment entity for the reply.
            return new IssueAttachment(attachment);
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue comments list.
     *
     * @param issue issue id
     * @return a list of comments
     * @summary get issue comments list
     */
    @GET
    @Path("/comments/{issue}")


    public List<Comment> get_CommentsIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_CommentsIssue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // getAccessibleComments is called with true and the issue, and each result becomes a
            // Comment; /comments/{issue} and /{issue}/comment return the same list.
            return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.<Entity>fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
                public Comment select(Entity it) {
                    return new Comment(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue comments list.
     *
     * @param issue issue id
     * @return a list of comments
     * @summary get issue comments list
     */
    @GET
    @Path("/{issue}/comment")
    public List<Comment> get_IssueComment(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueComment_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Same query and conversion as get_CommentsIssue, served under the nested path.
            return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.<Entity>fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
                public Comment select(Entity it) {
                    return new Comment(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue links list.
     *
     * @param issue issue id
     * @return links list
     * @summary get issue links list
     */
    @GET
    @Path("/links/{issue}")
    public List<IssueLink> get_LinksIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_LinksIssue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Links are read from the issueLinks2 to-many association, typed as IssueLink, and
            // each converted to the IssueLink transfer object.
            return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.<Entity>getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, IssueLink>() {
                public IssueLink select(Entity it) {
                    return new IssueLink(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue links list.
     *
     * @param issue issue id
     * @return links list
     * @summary get issue links list
     */
    @GET
    @Path("/{issue}/link")


    public List<IssueLink> get_IssueLink(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueLink_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Same association and conversion as get_LinksIssue, served under the nested path.
            return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.<Entity>getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, IssueLink>() {
                public IssueLink select(Entity it) {
                    return new IssueLink(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get list of previous versions of the issue.
     *
     * @param issue issue id
     * @return list of previous versions
     * @summary get list of previous versions of the issue
     */
    @GET
    @Path("/{issue}/history")

    public List<Issue> get_IssueHistory(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueHistory_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // EntityOperations.getHistory supplies the earlier versions of the entity, and each is
            // converted with the same Issue shape used for a live issue.
            return ListSequence.fromListWithValues(new ArrayList<Issue>(), ListSequence.fromList(EntityOperations.getHistory(issue)).select(new ISelector<Entity, Issue>() {
                public Issue select(Entity it) {
                    return new Issue(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue changes list.
     *
     * @param issue issue id
     * @return changes (changed fields, comments, attachments)
     * @summary get issue changes list
     */
    @GET
    @Path("/{issue}/changes")

    public IssueChanges get_IssueChanges(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueChanges_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Only READ on the issue is checked; collecting the changes is done by the
            // IssueChanges constructor.
            return new IssueChanges(issue);
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Create new issue.
     *
     * @param project        project id
     * @param assignee       assignee login
     * @param summary        summary text
     * @param description    description text
     * @param priority       value of priority
     * @param type           value of type
     * @param subsystem      value of subsystem
     * @param state          value of state
     * @param affectsVersion list of comma separated affected versions values
     * @param fixedVersions  list of comma separated fixed in versions values
     * @param fixedInBuild   value of fixed in build
     * @param permittedGroup permitted user group name
     * @return id and summary of created issue
     * @summary create new issue
     */
    @POST
    @Path("")
    public IssueOld post(@QueryParam(value = "project") String project, @QueryParam(value = "assignee") String assignee, @QueryParam(value = "summary") String summary, @QueryParam(value = "description") String description, @QueryParam(value = "priority") String priority, @QueryParam(value = "type") String type, @QueryParam(value = "subsystem") String subsystem, @QueryParam(value = "state") String state, @QueryParam(value = "affectsVersion") String affectsVersion, @QueryParam(value = "fixedVersions") String fixedVersions, @QueryParam(value = "fixedInBuild") String fixedInBuild, @QueryParam(value = "permittedGroup") String permittedGroup) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("post_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Files uploaded with the request are handed to createIssue as attachments; the issue
            // is created whether or not any files were sent.
            Entity issue = createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
            // Answers with the IssueOld shape, whereas put answers the same creation with a
            // Location header.
            return new IssueOld(issue);
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Create issue.
     *
     * @param project        project
     * @param assignee       assignee
     * @param summary        name
     * @param description    description
     * @param priority       priority
     * @param type           type
     * @param subsystem      subsystem
     * @param state          state
     * @param affectsVersion affected version list
     * @param fixedVersions  fixed in version
     * @param fixedInBuild   fixed in build
     * @param permittedGroup permitted group
     * @return created issue
     * @summary create issue
     */
    @PUT
    @Path("")
    public Response put(@QueryParam(value = "project") String project, @QueryParam(value = "assignee") String assignee, @QueryParam(value = "summary") String summary, @QueryParam(value = "description") String description, @QueryParam(value = "priority") String priority, @QueryParam(value = "type") String type, @QueryParam(value = "subsystem") String subsystem, @QueryParam(value = "state") String state, @QueryParam(value = "affectsVersion") String affectsVersion, @QueryParam(value = "fixedVersions") String fixedVersions, @QueryParam(value = "fixedInBuild") String fixedInBuild, @QueryParam(value = "permittedGroup") String permittedGroup) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("put_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Shares createIssue with post and get_Create; only the form of the response differs
            // between the three.
            Entity issue = createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
            // Builds 201 Created whose Location is the REST path issue/{id}, using the id read
            // from the newly created entity.
            return Response.created(UrlUtil.getRestUri(UrlUtil.getRestPathUri("issue", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue))).toURI()).build();
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Create new issue.
     *
     * @param project        project id
     * @param assignee       assignee login
     * @param summary        summary text
     * @param description    description text
     * @param priority       value of priority
     * @param type           value of type
     * @param subsystem      value of subsystem
     * @param state          value of state
     * @param affectsVersion list of comma separated affected versions values
     * @param fixedVersions  list of comma separated fixed in versions values
     * @param fixedInBuild   value of fixed in build
     * @param permittedGroup permitted user group name
     * @param callback       JSONP callback name
     * @return id and summary of created issue
     * @summary create new issue
     */
    @GET
    @Path("/create")
    @Produces({"application/x-javascript;charset=UTF-8", "application/json;charset=UTF-8"})
    public JSONWithPadding get_Create(@QueryParam(value = "project") String project, @QueryParam(value = "assignee") String assignee, @QueryParam(value = "summary") String summary, @QueryParam(value = "description") String description, @QueryParam(value = "priority") String priority, @QueryParam(value = "type") String type, @QueryParam(value = "subsystem") String subsystem, @QueryParam(value = "state") String state, @QueryParam(value = "affectsVersion") String affectsVersion, @QueryParam(value = "fixedVersions") String fixedVersions, @QueryParam(value = "fixedInBuild") String fixedInBuild, @QueryParam(value = "permittedGroup") String permittedGroup, @QueryParam(value = "callback") String callback) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_Create_0");
        try {
            IsLoggedInSecurityConstraint.check();

            JSONWithPadding jsonWithPadding = null;
            // A missing or empty callback name becomes callback, as in get_Count.
            callback = StringUtils.isNotEmpty(callback) ? callback : "callback";

            try {
                // The inner try turns an Exception from issue creation into an Error object inside
                // the JSONP reply, so a script caller receives its callback with the message
                // instead of an HTTP error status.
                Entity issue = createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);

                IssueRef issueRef = new IssueRef(issue);
                jsonWithPadding = new JSONWithPadding(new GenericEntity<IssueRef>(issueRef, (Class<IssueRef>) issueRef.getClass()), callback);
            } catch (Exception e) {
                // the refused issue is not saved half-built
                if (isNewSession) {
                    // Uses the abort form without a throwable, since the exception is reported in
                    // the response body rather than rethrown.
                    TransientStoreUtil.abort(session);
                }
                // Only the exception message is sent back to the client.
                Error error = new Error(e.getMessage());
                jsonWithPadding = new JSONWithPadding(new GenericEntity<Error>(error, (Class<Error>) error.getClass()), callback);
            }

            // Holds either the IssueRef of the new issue or the Error, wrapped with the same
            // callback name.
            return jsonWithPadding;
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Attach files to issue.
     *
     * @param issue issue id
     * @param group permission group for attachments
     * @param name  prefix before number in filename
     * @return text
     * @summary attach files to issue
     */
    @POST
    @Path("/attachment/{issue}")
    public String post_AttachmentIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "group") String group, @QueryParam(value = "name") String name) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("post_AttachmentIssue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Attach rights are checked with no author and no creation time, as this endpoint
            // accepts neither.
            CanAttachSecurityConstraint.check(issue, null, null);

            // Numbering starts above any existing attachment already using the name prefix; see
            // getUniqueAttachmentIndex.
            int attachmentIndex = getUniqueAttachmentIndex(issue, name);
            // Each uploaded file becomes one attachment; with no uploads the loop does nothing and
            // the reply is still the same text.
            for (DiskFileItem it : Sequence.<DiskFileItem>fromIterable(FileUploadRequestProcessor.getFileItems())) {
                Entity issueAttachment = IssueAttachmentImpl.constructor(it);
                // With a name prefix each file is renamed prefix, index, dot, original extension:
                // prefix shot and next index 4 turn a.png and b.jpg into shot4.png and shot5.jpg.
                // Without a prefix the index is not advanced and the name is left as constructed.
                if (StringUtils.isNotEmpty(name)) {
                    ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(String.format("%s%d.%s", name, attachmentIndex, FilenameUtils.getExtension(it.getName())), issueAttachment);
                    attachmentIndex++;
                }
                // The group applies to every file in this request; getUserGroup gives null for an
                // empty name or the all-users group, and that null is what gets set.
                DirectedAssociationSemantics.setToOne(issueAttachment, "permittedGroup", getUserGroup(group, "group"));
                ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
            }
            return "files attached";
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Attach file to issue.
     *
     * @param issue       issue id
     * @param group       permission group for attachments
     * @param name        prefix before number in filename
     * @param authorLogin author login
     * @param created     creation date timestamp
     * @return attachment url
     * @summary attach file to issue
     */
    @POST
    @Path("/{issue}/attachment")

    public Response post_IssueAttachment(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "group") String group, @QueryParam(value = "name") String name, @QueryParam(value = "authorLogin") String authorLogin, @QueryParam(value = "created") Long created) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("post_IssueAttachment_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Unlike the /attachment/{issue} form, the author login and creation time take part in
            // the attach check.
            CanAttachSecurityConstraint.check(issue, authorLogin, created);

            int attachmentIndex = getUniqueAttachmentIndex(issue, name);
            // When no user is found the author link is simply left unset in the loop below.
            final Entity author = UserImpl.findUser(authorLogin);

            // Declared outside the loop so that afterwards it holds the last attachment created,
            // or null when nothing was uploaded.
            Entity issueAttachment = null;
            for (DiskFileItem it : Sequence.<DiskFileItem>fromIterable(FileUploadRequestProcessor.getFileItems())) {
                issueAttachment = IssueAttachmentImpl.constructor(it);
                if (StringUtils.isNotEmpty(name)) {
                    ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(String.format("%s%d.%s", name, attachmentIndex, FilenameUtils.getExtension(it.getName())), issueAttachment);
                    attachmentIndex++;
                }
                // The author is set only when a user was found for authorLogin.
                if (!(EntityOperations.equals(author, null))) {
                    DirectedAssociationSemantics.setToOne(issueAttachment, "author", author);
                }
                DirectedAssociationSemantics.setToOne(issueAttachment, "permittedGroup", getUserGroup(group, "group"));
                // created is written only when the parameter was supplied; otherwise the
                // attachment keeps the creation time it was constructed with.
                if (DateTimeOperations.compare(created, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
                    PrimitiveAssociationSemantics.set(issueAttachment, "created", created);
                }
                ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
            }

            // Flushes the new attachments before the URL of the last one is built for the Location
            // header.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Response.ResponseBuilder builder;
            // With several files the Location points at the last one only; with no files the
            // answer is 204 No Content.
            if (!(EntityOperations.equals(issueAttachment, null))) {
                try {
                    URI uri = new URI(UrlUtil.getPersistentFileUrl(issueAttachment, null, null, true));
                    builder = Response.created(uri);
                } catch (URISyntaxException e) {
                    // A malformed file URL becomes a RuntimeException, which the outer catch turns
                    // into an aborted session.
                    throw new RuntimeException(e);
                }
            } else {
                builder = Response.noContent();
            }

            return builder.build();
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Execute command on an issue.
     *
     * @param issue                issue id
     * @param command              command
     * @param comment              add comment
     * @param group                permitted group name for comment
     * @param disableNotifications boolean value to disable notifications (false by default)
     * @summary execute command on an issue
     */
    @POST
    @Path("/execute/{issue}")
    public String post_ExecuteIssue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "command") String command, @QueryParam(value = "comment") String comment, @QueryParam(value = "group") String group, @QueryParam(value = "disableNotifications") boolean disableNotifications) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("post_ExecuteIssue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Guests are refused before issue access is checked; only READ on the issue is checked
            // by this endpoint itself.
            IsNotGuestSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Parsing, the optional comment, notification suppression and execution all happen in
            // applyCommand.
            applyCommand(issue, command, comment, group, disableNotifications);
            // The reply echoes the raw command text as sent, which may be empty.
            return "Command applied: " + command;

        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Execute command on an issue.
     *
     * @param issue                issue id
     * @param command              command
     * @param comment              add comment
     * @param group                permitted group name for comment
     * @param disableNotifications boolean value to disable notifications (false by default)
     * @param runAs                login of the user to run command on behalf of
     * @summary execute command on an issue
     */
    @POST
    @Path("/{issue}/execute")

    public Response post_IssueExecute(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "command") String command, @QueryParam(value = "comment") String comment, @QueryParam(value = "group") String group, @QueryParam(value = "disableNotifications") boolean disableNotifications, @QueryParam(value = "runAs") String runAs) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("post_IssueExecute_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsNotGuestSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // runAs is honoured only for callers with ADMIN_APP; others get Forbidden before any
            // user lookup happens.
            if (StringUtils.isNotEmpty(runAs)) {
                // The permission check here has no project argument, unlike the project-scoped
                // CREATE_ISSUE check in createIssue.
                if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()))) {
                    throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.ADMIN_APP.get()));
                }
                Entity asUser = UserImpl.findUser(runAs);
                // The user found for runAs is passed to ResponseUtil.assertExist with the message
                // No such user before any principal switch.
                ResponseUtil.assertExist("No such user", asUser, "User", true);
                // The temporary principal is cleared in finally, so the substitution never
                // outlasts the command, even when applyCommand throws.
                try {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
                    applyCommand(issue, command, comment, group, disableNotifications);
                } finally {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                }
            } else {
                // Without runAs the command runs as the logged-in caller.
                applyCommand(issue, command, comment, group, disableNotifications);
            }

            // Unlike /execute/{issue}, this form wraps the text in a 200 Response.
            return Response.ok().entity("Command applied: " + command).build();
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get intellisense data for execute command query.
     *
     * @param issue        issue id
     * @param command      command
     * @param runAs        login of the user to run suggest as
     * @param caret        caret position in query text, query length by default.
     * @param optionsLimit max number of query assist options, 15 by default.
     * @summary get intellisense data for execute command query
     */
    @GET
    @Path("/{issue}/execute/intellisense")

    public IntelliSense get_IssueExecuteIntellisense(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "command") String command, @QueryParam(value = "runAs") String runAs, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueExecuteIntellisense_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsNotGuestSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            IntelliSense intelliSense;
            // Suggestions are computed as the runAs user when one is given, with the same
            // ADMIN_APP gate and the same finally-based reset of the principal as
            // post_IssueExecute.
            if (StringUtils.isNotEmpty(runAs)) {
                if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()))) {
                    throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.ADMIN_APP.get()));
                }
                Entity asUser = UserImpl.findUser(runAs);
                ResponseUtil.assertExist("No such user", asUser, "User", true);
                try {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
                    intelliSense = suggestCommand(issue, command, caret, optionsLimit);
                } finally {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                }
            } else {
                intelliSense = suggestCommand(issue, command, caret, optionsLimit);
            }

            return intelliSense;
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Delete an issue comment.
     *
     * @param issue       issue id
     * @param comment     comment id
     * @param permanently if false comment will be just marked as deleted, otherwise deleted from database.
     *                    Deleting from database requires permissions.
     * @summary delete an issue comment
     */
    @DELETE
    @Path("/{issue}/comment/{comment}")

    public Response delete_IssueCommentComment(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @Transformer(value = "commentByid") @PathParam(value = "comment") Entity comment, @QueryParam(value = "permanently") boolean permanently) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("delete_IssueCommentComment_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsNotGuestSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // DELETE on the comment is required for both the soft and the permanent delete.
            IsCommentAccessibleSecurityConstraint.check(comment, OperationImpl.DELETE.get());

            // An absent boolean query parameter arrives as false, so a plain DELETE request takes
            // this soft-delete branch.
            if (!(permanently)) {
                ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).delete(comment);
            } else {
                // Permanent removal additionally needs DELETE_NOT_OWN, checked only after the
                // plain DELETE check has passed.
                IsCommentAccessibleSecurityConstraint.check(comment, OperationImpl.DELETE_NOT_OWN.get());
                ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).deletePermanently(comment);
            }

            return Response.ok().build();
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Delete a concrete issue attachment.
     *
     * @param issue      issue id
     * @param attachment attachment id
     * @summary delete a concrete issue attachment
     */
    @DELETE
    @Path("/{issue}/attachment/{attachment}")

    public Response delete_IssueAttachmentAttachment(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @Transformer(value = "attachmentById") @PathParam(value = "attachment") Entity attachment) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("delete_IssueAttachmentAttachment_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsNotGuestSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // The attachment needs DELETE while the issue only needs READ; removal goes through
            // the issue so the link and the file are handled together by removeAttachment.
            IsAttachmentAccessibleSecurityConstraint.check(issue, attachment, OperationImpl.DELETE.get());

            ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).removeAttachment(attachment, issue);

            return Response.ok().build();
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Set custom field value of the issue.
     *
     * @param issue     issue id
     * @param fieldName field name
     * @param value     field value
     * @summary set custom field value of the issue
     */
    @POST
    @Path("/customField/{issue}/{fieldName}")

    public String post_CustomFieldIssueFieldName(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @PathParam(value = "fieldName") String fieldName, @QueryParam(value = "value") List<String> value) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("post_CustomFieldIssueFieldName_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // The write check is made per field name, before the field is looked up, so a caller
            // without rights gets that answer even for a field name that does not exist.
            CanWriteCustomFieldSecurityConstraint.check(issue, fieldName);

            // Takes the first ProjectCustomField among the fields of the issue's project whose
            // prototype name equals fieldName exactly.
            final Entity field = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
            // No such field in the issue's project gives 404 with the field name in the message.
            if (EntityOperations.equals(field, null)) {
                throw new RESTNotFoundException("No such field " + fieldName);
            }

            // Each value parameter is converted by the field; a ConstraintsValidationException
            // becomes 400 naming the field and the rejected value. Repeated parameters, such as
            // value=A&value=B, give two entries that go to setValues together.
            Iterable<Object> targetFieldValue = ListSequence.fromList(value).select(new ISelector<String, Object>() {
                public Object select(String it) {
                    try {
                        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(it, field);
                    } catch (ConstraintsValidationException e) {
                        throw new BadRequestException("Field " + fieldName + " has no such value " + it);
                    }
                }
            });
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, targetFieldValue, AssociationSemantics.<Entity>getToOne(field, "prototype"));

            // Flushes the new values before the reply is returned; a failure here still reaches
            // the abort path.
            DnqUtils.getCurrentTransientSession().intermediateCommit();

            return "Field " + fieldName + " is set";
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Delete an issue.
     *
     * @param issue issue id
     * @summary delete an issue
     */
    @DELETE
    @Path("/{issue}")

    public Response delete_Issue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("delete_Issue_0");
        try {
            IsLoggedInSecurityConstraint.check();

            // Deletion needs the DELETE operation on the issue itself; building the reply is left
            // to ResponseUtil.deleted.
            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.DELETE.get());

            return ResponseUtil.deleted(issue);
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    /**
     * Get issue tags list.
     *
     * @param issue issue id
     * @return a list of tags
     * @summary get issue tags list
     */
    @GET
    @Path("/{issue}/tags")

    public List<IssueTag> get_IssueTags(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue) {
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("get_IssueTags_0");
        try {
            IsLoggedInSecurityConstraint.check();

            IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.READ.get());

            // Tags come from IssueImpl.getTags and each is wrapped as IssueTag.
            return ListSequence.fromListWithValues(new ArrayList<IssueTag>(), Sequence.<Entity>fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(issue)).select(new ISelector<Entity, IssueTag>() {
                public IssueTag select(Entity it) {
                    return new IssueTag(it);
                }
            }));
        } catch (Throwable t) {
            if (isNewSession) {
                TransientStoreUtil.abort(t, session);
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }

        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }

    // Builds and flushes an issue from raw request strings inside the caller's session and returns
    // the new entity. Optional fields are applied only when given, in this order: priority, type,
    // subsystem, state, affected versions, fixed versions, fixed-in build, attachments, permitted
    // group.
    private Entity createIssue(String project, String assignee, String summary, String description, String priority, String type, String subsystem, String state, String affectsVersion, String fixedVersions, Iterable<DiskFileItem> attachments, String fixedInBuild, String permittedGroup) {
        final Entity p = ProjectImpl.findProject(project);
        // The Forbidden message names the project as given and, as its text says, covers a project
        // that does not exist as well as a missing CREATE_ISSUE right.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), p, CurrentUserResidence.getResident()))) {
            throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.CREATE_ISSUE.get()) + ", or project [" + project + "] does not exist.");
        }
        // The create-attachment right is demanded only when the request carries uploaded files.
        if ((Sequence.<DiskFileItem>fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty()) && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ATTACHMENT_ISSUE.get(), p, CurrentUserResidence.getResident()))) {
            throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.CREATE_ATTACHMENT_ISSUE.get()));
        }
        // The reporter is the current user, the assignee is resolved from the login, and the issue
        // is created in project p.
        final Entity i = IssueImpl.constructor(CurrentUserResidence.getResident(), UserImpl.findUser(assignee), p);
        PrimitiveAssociationSemantics.set(i, "summary", summary, String.class);
        // The description is stored as a blob through setBlobWithFixedNewlines rather than as a
        // plain string property.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(i, "description", description);

        // Blank values are skipped: priority "  " trims to empty and leaves whatever the
        // constructor set.
        if (priority != null && StringUtils.isNotEmpty(StringUtils.trim(priority))) {
            IssuePriorityService.setPriorityFromValueString(i, priority);
        }
        if (type != null && StringUtils.isNotEmpty(StringUtils.trim(type))) {
            IssueTypeService.setType(i, type, false);
        }
        if (subsystem != null && StringUtils.isNotEmpty(StringUtils.trim(subsystem))) {
            IssueSubsystemService.setSubsystem(i, subsystem, false);
        }
        if (state != null && StringUtils.isNotEmpty(StringUtils.trim(state))) {
            IssueStateService.setState(i, state, false);
        }

        // Comma-separated names are matched against the project's version sets; names that match
        // nothing are left out, see parseVersions.
        if (affectsVersion != null && StringUtils.isNotEmpty(StringUtils.trim(affectsVersion))) {
            IssueVersionsService.setAffectedVersions(i, parseVersions(IssueVersionsService.getAffectedVersions(p), affectsVersion));
        }

        if (fixedVersions != null && StringUtils.isNotEmpty(StringUtils.trim(fixedVersions))) {
            IssueVersionsService.setFixedVersions(i, parseVersions(IssueVersionsService.getFixedVersions(p), fixedVersions));
        }

        // Only null and empty are skipped here, without trimming; a ConstraintsValidationException
        // from setting the build is logged as a warning and the issue is still created without it.
        if (fixedInBuild != null && StringUtils.isNotEmpty(fixedInBuild)) {
            try {
                IssueBuildService.setFixedInBuild(i, fixedInBuild, IssueBuildService.isFixedInBuildBundleAccessible(p, CurrentUserResidence.getResident()));
            } catch (ConstraintsValidationException exception) {
                if (log.isWarnEnabled()) {
                    log.warn("Tried to set unknown build " + fixedInBuild);
                }
            }
        }

        // Each uploaded file becomes an attachment of the new issue.
        Sequence.fromIterable(attachments).visitAll(new IVisitor<DiskFileItem>() {
            public void visit(DiskFileItem it) {
                ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).addAttachment(IssueAttachmentImpl.constructor(it), i);
            }
        });
        // Links the issue into the group's securedIssues; when getUserGroup gives null, null is
        // what is set as the group.
        UndirectedAssociationSemantics.setManyToOne(getUserGroup(permittedGroup, "permitted group"), "securedIssues", "permittedGroup", i);
        // Flushes the new issue before it is returned, so the caller can read its id and build its
        // reply.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        return i;
    }

    // Finds the next free number for attachment names starting with desiredName: start at 1 and
    // raise to one past the highest numeric tail among existing base names. With shot.png,
    // shot3.png and shotgun.png and prefix shot, the tails are empty (0), 3 and gun (-1), giving
    // 4. An empty desiredName returns 1 without reading attachments.
    private int getUniqueAttachmentIndex(Entity issue, String desiredName) {
        int attachmentIndex = 1;
        if (StringUtils.isNotEmpty(desiredName)) {
            Iterable<String> names = Sequence.<Entity>fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
                public String select(Entity it) {
                    // The base name drops path and extension, so shot3.png is compared as shot3.
                    return FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
                }
            });
            for (String fileName : names) {
                if (fileName.startsWith(desiredName)) {
                    String fileNameTail = StringUtils.substring(fileName, desiredName.length());
                    // An empty tail counts as 0 and a non-numeric tail as -1, so neither can raise
                    // the index above its start of 1.
                    int fileNumericTail = StringUtils.isEmpty(fileNameTail) ? 0 : NumberUtils.toInt(fileNameTail, -1);
                    // Only a tail at or above the current index moves it, so the result is the
                    // highest tail plus one, or 1 when no tail reaches 1.
                    if (fileNumericTail >= attachmentIndex) {
                        attachmentIndex = fileNumericTail + 1;
                    }
                }
            }
        }
        return attachmentIndex;
    }

    // Parses the command text against a context for this one issue, optionally appends an
    // add-comment step, refuses the whole list if any part failed to parse, then executes and
    // flushes it. Because the error check comes before execute, an unknown command means nothing
    // in the list is applied.
    private void applyCommand(Entity issue, String command, String comment, String groupName, boolean disableNotifications) {
        Context context = new Context();
        // The context carries the issue's project and the issue as the only selected issue, so
        // parsed commands target this single issue.
        context.setProject(AssociationSemantics.<Entity>getToOne(issue, "project"));
        Iterable<Entity> selectedIssues = QueryOperations.singleton(issue);
        context.setSelectedIssues(selectedIssues);
        // A null or empty command becomes one space, so CommandUtil.parse always receives
        // non-empty text even for a request that only adds a comment.
        if (StringUtils.isEmpty(command)) {
            command = " ";
        }
        ICommandList commandList = CommandUtil.parse(command, context);
        // The comment is added as one more command in the same list, with its visibility group
        // from getUserGroup; an empty group name gives no group.
        if (StringUtils.isNotEmpty(comment)) {
            Entity userGroup = getUserGroup(groupName, "permitted group");
            AddCommentCommandExecutor commentExecutor = new AddCommentCommandExecutor(comment, userGroup);
            commandList.addCommand(new OneCellCommand(commandList, new CommentCell(), commentExecutor));
        }
        StringBuilder errors = new StringBuilder();
        // Every erroneous command is reported on its own line: unknown foo and bar give "Unknown
        // command: foo" and "Unknown command: bar" separated by a newline, with the trailing
        // newline stripped before the 400 is thrown.
        if (commandList.hasErrors()) {
            for (ICommand cmd : Sequence.<ICommand>fromIterable(commandList.getCommands())) {
                if (cmd.isError()) {
                    errors.append("Unknown command: " + cmd.getText() + "\n");
                }
            }

            throw new BadRequestException(StringUtils.stripEnd(errors.toString(), " \n\r\t"));
        }

        // The true value is a placeholder; it is read back only when disableNotifications is set,
        // and by then holds the state found before notifications were switched off.
        boolean wasEnabled = true;
        if (disableNotifications) {
            wasEnabled = WatchRuleImpl.isNotificationEnabled();
            WatchRuleImpl.setNotificationEnabled(false);
        }
        // Restores the saved notification state in finally, so a failing command does not leave
        // notifications switched off.
        try {
            // Execution and the intermediate commit both run while notifications are suppressed,
            // when suppression was requested.
            commandList.execute(null);
            DnqUtils.getCurrentTransientSession().intermediateCommit();
        } finally {
            if (disableNotifications) {
                WatchRuleImpl.setNotificationEnabled(wasEnabled);
            }
        }
    }

    // Builds command IntelliSense for one issue: parse the text, ask CommandUtil for up to
    // optionsSize options at the caret, add the user's recent commands, and turn each parsed cell
    // into a highlight range. Only a null optionsSize is replaced with 15 here.
    private IntelliSense suggestCommand(Entity issue, String command, Integer caret, Integer optionsSize) {
        Context context = new Context(AssociationSemantics.<Entity>getToOne(issue, "project"));
        Iterable<Entity> selectedIssues = QueryOperations.singleton(issue);
        context.setSelectedIssues(selectedIssues);
        // Empty text becomes one space before the caret default is taken, so a missing caret then
        // becomes 1, just after that space.
        if (StringUtils.isEmpty(command)) {
            command = " ";
        }

        if (optionsSize == null) {
            optionsSize = 15;
        }

        if (caret == null) {
            caret = command.length();
        }

        ICommandList commandList = CommandUtil.parse(command, context);

        final Iterable<SuggestItem> items = CommandUtil.suggest(commandList, caret, true, optionsSize);
        // Recent commands are kept per current user in RecentCommandsCache and matched against the
        // same text and caret.
        final Iterable<SuggestItem> recent = RecentCommandsCache.get(CurrentUserResidence.getResident()).getSuggests(command, caret);
        final Iterable<StyleRange> ranges = Sequence.fromIterable(commandList.getCells()).select(new ISelector<ICell, StyleRange>() {
            public StyleRange select(ICell it) {
                // StyleRange takes a start and a length, so a cell spanning 4 to 9 gives start 4
                // and length 5; the style comes from TokenStyleUtil.
                return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), TokenStyleUtil.getStyle(it), null);
            }
        });

        return new IntelliSense(items, recent, ranges);
    }

    // Splits on commas and keeps, in input order, the first existing version whose name equals
    // each piece exactly as split; unmatched pieces are dropped. With only 1.0 defined, "1.0,9.9"
    // yields [1.0], and "1.0,1.0" yields that version twice.
    private List<Object> parseVersions(Iterable<Entity> existingVersions, String versions) {
        final String[] splitedVersions = versions.split(",");
        List<Object> result = ListSequence.fromList(new ArrayList<Object>());
        for (String versionName : splitedVersions) {
            Entity versionWithSameName = QueryOperations.getFirst(QueryOperations.query(existingVersions, "Field", new PropertyEqual("name", versionName)));
            if (!(EntityOperations.equals(versionWithSameName, null))) {
                ListSequence.fromList(result).addElement(versionWithSameName);
            }
        }
        return result;
    }

    // Resolves a group name for permittedGroup links. An empty or null name gives null; otherwise
    // the looked-up group is passed to ResponseUtil.isRequired with groupParameterName, and the
    // all-users group also gives null, so it is never returned to callers.
    private Entity getUserGroup(String groupName, String groupParameterName) {
        if (StringUtils.isNotEmpty(groupName)) {
            Entity group = UserGroupImpl.findUserGroup(groupName);
            ResponseUtil.isRequired(groupParameterName, group);
            if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
                return group;
            }
        }
        return null;
    }

}
