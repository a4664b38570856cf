/*
 * Renders the linked issues of one issue as an HTML list for a mobile page, grouped by link type,
 * with each entry pointing to the other issue's mobile page. onEnter runs first: it defaults the
 * "all" parameter to false, sets the per-group cap to 10000 and computes the permitted links once
 * into the links field. renderTemplate then walks every IssueLinkType twice, first in the outward
 * direction and then in the inward one, and asks getLinksToShow for each group. getLinksToShow
 * narrows the shared links field through getAllLinks and caps the result through getShow. The
 * "all" flag switches between a compact panel with CSS classes and a full listview that also shows
 * summaries.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.Or;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Each private helper runs its body inside the component's transaction executor. It opens and
 * closes its own session only when the thread has no session or has one that differs from the
 * executor's.
 */
public class MobileLinksList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Permitted IssueLink entities of the "issue" parameter, filled once by onEnter; getAllLinks
   * filters this set by type and direction, so it must be set before renderTemplate runs.
   */
  private Iterable<Entity> links;
  /**
   * Fallback cap on the number of links shown per group, returned by getShow when show has no
   * entry for the key.
   */
  private int showDelta;
  /**
   * Set by getPermittedLinks to whether the permitted link set is non-empty.
   */
  private boolean hasLinks;
  /**
   * Per-group caps keyed by link name concatenated with the direction flag, for example
   * "Duplicatetrue"; getShow uses showDelta for any key not present here.
   */
  private Map<String, Integer> show;

  /**
   * Each constructor passes straight to TemplateComponent, giving null where no controller or
   * parent is supplied; the two without a template name use "MobileLinksList".
   */
  public MobileLinksList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileLinksList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileLinksList", templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent() {
    super(null, null, "MobileLinksList");
  }

  @Override
  protected void createExecutor() {
    // The inherited executor supplies the session that the helpers compare against the thread's
    // session to decide whether to wrap their own transaction.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // The Boolean casts on "all" in renderTemplate unbox the value, so a missing parameter would
    // throw there; defaulting it to false here avoids that.
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", false);
    }
    // show is rebuilt empty on each onEnter, so every group starts at the showDelta cap of 10000
    // unless an entry is added.
    show = MapSequence.fromMap(new HashMap<String, Integer>());
    showDelta = 10000;
    // Reads the "issue" template parameter, which must be an Issue entity; the result feeds every
    // later getAllLinks call.
    links = getPermittedLinks();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul");

    // When "all" is false the list gets class m-link-panel and data-role, data-inset and role all
    // set to "none". When it is true the class is empty and the list becomes a listview with inset
    // "true" and role "listbox".
    builderContext.append(" class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
      builderContext.append("m-link-panel");
    }
    builderContext.append("\"");

    builderContext.append(" data-theme=\"d\"");

    builderContext.append(" data-dividertheme=\"c\"");

    builderContext.append(" data-role=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")) ? "listview" : "none"));
    builderContext.append("\"");

    builderContext.append(" data-inset=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")) ? "true" : "none"));
    builderContext.append("\"");

    builderContext.append(" role=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")) ? "listbox" : "none"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // First pass, outward direction. A link type whose capped outward group is empty emits
    // nothing, not even its divider; getLinksToShow is evaluated again below to iterate the group.
    for (final Entity linkType : QueryOperations.queryGetAll("IssueLinkType")) {
      if (!(QueryOperations.isEmpty(((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksToShow((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), linkType, true)))) {

        builderContext.appendIndent();
        builderContext.append("<li");

        builderContext.append(" class=\"");
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
          builderContext.append("m-link-type");
        }
        builderContext.append("\"");

        builderContext.append(" data-role=\"list-divider\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The divider text comes from toName with outward true, so it is the capitalised outward
        // name of the type.
        builderContext.append(HtmlStringUtil.html(((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).toName(linkType, true)));
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();

        // Each link becomes one option item; getLinkedIssue(issueLink, issue) picks the issue at
        // the other end of the link from the current one.
        for (final Entity issueLink : ((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksToShow((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), linkType, true)) {
          builderContext.appendIndent();
          builderContext.append("<li");

          builderContext.append(" class=\"");
          if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
            builderContext.append("m-list-item");
          }
          builderContext.append("\"");

          builderContext.append(" role=\"option\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();

          builderContext.append("<a");

          builderContext.append(" rel=\"external\"");

          builderContext.append(" href=\"");
          // The href targets the IssueMobile template with an issueId query parameter. Its value
          // is the linked issue's id from getId, converted through the typeConvertManager bean,
          // and the whole URL is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueMobile", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).getId(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");

          // The visible link text is the same linked-issue id, escaped for HTML.
          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).getId(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));

          builderContext.append("</a>");
          builderContext.appendNewLine();

          // Only the full "all" view adds the linked issue's summary under the id.
          if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
            builderContext.appendIndent();
            builderContext.append("<span");

            builderContext.append(" class=\"m-linked-summary\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "summary", String.class, null)));
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        // Each non-empty group ends with an empty option item after its links.
        builderContext.appendIndent();
        builderContext.append("<li");

        builderContext.append(" data-role=\"option\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    // Second pass, inward direction. getAllLinks returns nothing inward for undirected types, so
    // those appear only in the first pass. Directed types can appear twice: once under their
    // outward name for links where this issue is the source, and once under their inward name
    // where it is the target.
    for (final Entity linkType : QueryOperations.queryGetAll("IssueLinkType")) {
      if (!(QueryOperations.isEmpty(((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksToShow((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), linkType, false)))) {

        builderContext.appendIndent();
        builderContext.append("<li");

        builderContext.append(" class=\"");
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
          builderContext.append("m-link-type");
        }
        builderContext.append("\"");

        builderContext.append(" data-role=\"list-divider\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // With outward false, toName gives the inward name for directed types.
        builderContext.append(HtmlStringUtil.html(((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).toName(linkType, false)));
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();

        // Same item markup as the outward pass, built from the inward group of this link type.
        for (final Entity issueLink : ((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksToShow((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), linkType, false)) {
          builderContext.appendIndent();
          builderContext.append("<li");

          builderContext.append(" class=\"");
          if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
            builderContext.append("m-list-item");
          }
          builderContext.append("\"");

          builderContext.append(" role=\"option\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();

          builderContext.append("<a");

          builderContext.append(" rel=\"external\"");

          builderContext.append(" href=\"");
          // The href is built the same way as in the outward pass, through getLinkedIssue and
          // getId.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueMobile", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).getId(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");

          builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")).getId(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));

          builderContext.append("</a>");
          builderContext.appendNewLine();

          // As in the first pass, the summary span is emitted only when "all" is true.
          if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
            builderContext.appendIndent();
            builderContext.append("<span");

            builderContext.append(" class=\"m-linked-summary\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getLinkedIssue(issueLink, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "summary", String.class, null)));
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        // Closing empty option item of the inward group.
        builderContext.appendIndent();
        builderContext.append("<li");

        builderContext.append(" data-role=\"option\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    // Closes the list opened before the two passes; the indent was raised once after the opening
    // tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the set of links whose other end the current user may read, taking one of two paths
   * depending on whether the issue is a draft. When this method opens the transaction itself, a
   * failure goes to handleException and is replaced by DoNothingException, and epilog runs in
   * finally. Inside an existing session a RuntimeException is rethrown as is, and any other
   * throwable is wrapped in a RuntimeException.
   */
  private Iterable<Entity> getPermittedLinks() {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    // True when the thread has no session or has a session different from the executor's; only
    // then does this method open, start and close a transaction.
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      final Entity issue = (Entity) getTemplateParameters().get("issue");
      // For a draft, the issueLinks2 set is filtered in memory, one link at a time.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
        Iterable<Entity> permittedLinks = Sequence.fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2")))).where(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(final Entity it) {
            Entity opposite = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(it, issue);
            // A link is kept only if getLinkedIssue finds an issue at the other end and that issue
            // allows the READ operation.
            return !(EntityOperations.equals(opposite, null)) && (((IssueImpl) DnqUtils.getPersistentClassInstance(opposite, "Issue")).isAccessible(OperationImpl.READ.get(), opposite));
          }
        });
        hasLinks = !(QueryOperations.isEmpty(permittedLinks));
        return permittedLinks;
      }

      // For a non-draft, the current user's applyPermissions reduces the linked issues to those
      // the user may see.
      Iterable<Entity> permittedLinkedIssues = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssues(issue), CurrentUserResidence.getResident());
      if (QueryOperations.isEmpty(permittedLinkedIssues)) {
        hasLinks = false;
        // No visible linked issue gives an empty iterable typed as IssueLink instead of running
        // the link query.
        return new StaticTypedIterableDecorator("IssueLink", EntityIterableBase.EMPTY);
      }
      hasLinks = true;
      // Collects the distinct issueLinks2 of each visible linked issue and keeps those whose
      // source or target is this issue. For example, if A links to readable B and unreadable C,
      // only B is visible; B's links A–B and B–D are gathered, and only A–B passes the Or.
      return QueryOperations.query(QueryOperations.selectManyDistinct(permittedLinkedIssues, "issueLinks2"), "IssueLink", new Or(new LinkEqual("source", issue), new LinkEqual("target", issue)));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }

  /**
   * Returns the group for one link type and direction, limited to the first getShow(linkName +
   * outward) links. The boolean is appended as text, so "Duplicate" outward gives the key
   * "Duplicatetrue"; with show empty the limit is 10000.
   */
  private Iterable<Entity> getLinksToShow(final String linkName, final Entity linkType, final boolean outward) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      Iterable<Entity> links = getAllLinks(linkType, outward);
      return QueryOperations.take(links, getShow(linkName + outward));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }

  /**
   * True when the group has more links than its cap, found by skipping the first cap entries and
   * checking whether anything remains. For example, 10003 links with a cap of 10000 leave 3, so
   * the result is true; exactly 10000 leave none, so it is false.
   */
  private boolean hasMore(final String linkName, final Entity linkType, final boolean outward) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return !(QueryOperations.isEmpty(QueryOperations.skip(getAllLinks(linkType, outward), getShow(linkName + outward))));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }

  /**
   * Returns the cap stored in show under the given key, or showDelta when the key is absent;
   * despite the parameter name, callers pass the name joined with the direction flag.
   */
  private int getShow(final String linkName) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      int showCount = showDelta;
      if (MapSequence.fromMap(show).containsKey(linkName)) {
        showCount = MapSequence.fromMap(show).get(linkName);
      }
      return showCount;
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }

  /**
   * Narrows the links field by type and direction, reading the type's "directed" flag to choose
   * the query.
   */
  private Iterable<Entity> getAllLinks(final Entity linkType, final boolean outward) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      if (outward) {
        // Outward on a directed type keeps links of this type whose source is the issue. Outward
        // on an undirected type keeps every link of this type, whichever end the issue is on.
        return ((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null)) ?
          QueryOperations.query(links, "IssueLink", new And(new LinkEqual("linkType", linkType), new LinkEqual("source", (Entity) getTemplateParameters().get("issue"))))
          :
          QueryOperations.query(links, "IssueLink", new LinkEqual("linkType", linkType));
      } else {
        // Inward on a directed type keeps links of this type whose target is the issue. Inward on
        // an undirected type is empty, which keeps undirected links from being listed a second
        // time.
        return ((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null)) ?
          QueryOperations.query(links, "IssueLink", new And(new LinkEqual("linkType", linkType), new LinkEqual("target", (Entity) getTemplateParameters().get("issue"))))
          :
          new StaticTypedIterableDecorator("IssueLink", EntityIterableBase.EMPTY);
      }
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }

  /**
   * Gives the group heading. It uses the outward name when outward is true or the type is
   * undirected, and the inward name only for the inward side of a directed type.
   */
  private String toName(final Entity linkType, final boolean outward) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      StringBuilder builder = new StringBuilder();
      String name = outward || !(((Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null))) ? ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getOutwardName(linkType) : ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getInwardName(linkType);
      // Upper-cases only the first character and keeps the rest, so "is duplicated by" becomes "Is
      // duplicated by"; an empty name stays empty.
      builder.append(StringUtils.substring(name, 0, 1).toUpperCase()).append(StringUtils.substring(name, 1));
      return builder.toString();
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }

  /**
   * Joins the string forms of the link and the issue, each produced by the typeConvertManager
   * bean, with "__" between them, giving "<link>__<issue>".
   */
  private String toId(final Entity issueLink, final Entity issue) {
    final ITransactionExecutor txExecutor = executor;
    final TransientStoreSession txSession = txExecutor.getThreadSession();
    final boolean useTxExecutor = txSession == null || txSession != txExecutor.getSession();
    TransientStoreSession s = useTxExecutor ? txExecutor.prolog() : txSession;
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLink) + "__" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issue);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(s);
      }
    }
  }
}
