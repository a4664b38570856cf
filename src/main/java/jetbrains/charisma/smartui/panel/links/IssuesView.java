/*
 * Builds the data for one issue's links panel: all known link types, the issue's links grouped by
 * type and direction with a display cap per group, overflow counts, and counts of linked issues.
 * Callers obtain a view through get, which picks a draft or regular variant. The size getters call
 * load on first use. Each load reads every link type before passing each link through loadLink, so
 * the link, name and overflow accessors are meaningful only after a load.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public abstract class IssuesView {
  /**
   * Default cap on links kept per type and direction; each link past the cap only increments that
   * LinkType's more counter.
   */
  public static final Integer MAX_SHOW = 20;

  protected final Entity issue;

  /**
   * -1 means not loaded; the getters and each load check it, so loading happens once until init
   * resets size.
   */
  protected int size = -1;
  protected int permittedIssuesSize = -1;

  protected boolean hasLinks;

  /**
   * Optional caps keyed by link type id; getMax falls back to MAX_SHOW when a map is null or lacks
   * the id.
   */
  LongHashMap<Integer> showOutward;
  LongHashMap<Integer> showInward;

  protected LongHashMap<List<Link>> outwardLinks;
  protected LongHashMap<List<Link>> inwardLinks;

  /**
   * Filled by loadLinkTypes; loadLink and toName look types up here, so types must be loaded
   * before any link.
   */
  protected LongHashMap<LinkType> linkTypes;

  private IssuesView(Entity issue) {
    this.issue = issue;
    init();
  }

  public abstract void load();

  public abstract Iterable<Entity> getSourceSequence();

  /**
   * Clears the loaded links and type table and marks size unloaded, so the next getSize or load
   * rebuilds them.
   */
  public void init(){
    this.size = -1;
    this.hasLinks = false;
    this.outwardLinks = new LongHashMap<List<Link>>();
    this.inwardLinks = new LongHashMap<List<Link>>();
    this.linkTypes = new LongHashMap<LinkType>(8);
  }

  public Entity getIssue() {
    return issue;
  }

  public int getSize() {
    if (size < 0) {
      load();
    }
    return size;
  }

  public int getPermittedIssuesSize() {
    if (permittedIssuesSize < 0) {
      load();
    }
    return permittedIssuesSize;
  }

  public boolean hasLinks() {
    return hasLinks;
  }

  /**
   * Holds every loaded link type, including types with no link on this issue.
   */
  public Set<Long> getLinkTypes() {
    return linkTypes.keySet();
  }

  /**
   * Returns null when this issue has no outward link of that type.
   */
  public List<Link> getOutwardLinks(Long linkType) {
    return outwardLinks.get(linkType);
  }

  public List<Link> getInwardLinks(Long linkType) {
    return inwardLinks.get(linkType);
  }

  public String toName(Long type, boolean outward) {
    LinkType linkType = linkTypes.get(type);
    StringBuilder builder = new StringBuilder();
    // The inward name is used only for a directed type seen from the target side; every other case
    // shows the outward name.
    String name = !outward && linkType.directed ? linkType.inwardName : linkType.outwardName;
    // Upper-cases the first character and appends a colon, so "relates to" becomes "Relates to:".
    return builder.append(StringUtils.substring(name, 0, 1).toUpperCase())
          .append(StringUtils.substring(name, 1)).append(":").toString();
  }

  /**
   * Joins the converter's strings for the link and the issue with "__", giving one id per
   * link-and-issue pair.
   */
  public String toId(Entity issueLink, Entity issue) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLink) + "__" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issue);
  }

  public String getName(Long linkType) {
    return linkTypes.get(linkType).name;
  }

  public int getMoreOutward(Long linkType) {
    return linkTypes.get(linkType).moreOutward;
  }

  public int getMoreInward(Long linkType) {
    return linkTypes.get(linkType).moreInward;
  }

  /**
   * Sorts one link by where the viewed issue sits on it. A link whose source is the issue goes
   * outward. A link whose target is the issue goes inward for a directed type and outward
   * otherwise. A link touching neither end is dropped, which RegularIssuesView relies on because
   * it passes in every link of each linked issue.
   */
  protected void loadLink(Entity link, Entity opp) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), issue)) {
      long identity = AssociationSemantics.getToOne(link, "linkType").getId().getLocalId();
      addOutwardLink(identity, link, linkTypes.get(identity), opp);

    } else if (EntityOperations.equals(AssociationSemantics.getToOne(link, "target"), issue)) {
      long identity = AssociationSemantics.getToOne(link, "linkType").getId().getLocalId();
      LinkType linkType = linkTypes.get(identity);
      if (linkType.directed) {

        List<Link> links = inwardLinks.get(identity);
        if (links == null) {
          links = ListSequence.fromList(new ArrayList<Link>(MAX_SHOW));
          inwardLinks.put(identity, links);
        }
        // With the default cap of 20 and 23 inward links of one type, 20 are kept and moreInward
        // reaches 3.
        if (ListSequence.fromList(links).count() < getMax(showInward, identity)) {
          ListSequence.fromList(links).addElement(new Link(link, linkType.directed ? linkType.inwardName : linkType.outwardName, opp));
        } else {
          linkType.moreInward++;
        }
        hasLinks = true;

      } else {
        // An undirected type has no sides, so being the target is shown the same way as being the
        // source.
        addOutwardLink(identity, link, linkType, opp);
      }
    }
  }

  protected void addOutwardLink(long identity, Entity link, LinkType linkType, Entity opp) {
    List<Link> links = outwardLinks.get(identity);
    if (links == null) {
      links = ListSequence.fromList(new ArrayList<Link>(MAX_SHOW));
      outwardLinks.put(identity, links);
    }
    // Same capping as the inward branch of loadLink, counted against the outward cap for this
    // type.
    if (ListSequence.fromList(links).count() < getMax(showOutward, identity)) {
      ListSequence.fromList(links).addElement(new Link(link, linkType.outwardName, opp));
    } else {
      linkType.moreOutward++;
    }
    hasLinks = true;
  }

  protected Integer getMax(LongHashMap<Integer> map, long id) {
    if (map == null) {
      return MAX_SHOW;
    }
    Integer max = map.get(id);
    if (max == null) {
      return MAX_SHOW;
    }
    return max;
  }

  protected void loadLinkTypes() {
    for (Entity linkType : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("IssueLinkType"))) {
      long identity = linkType.getId().getLocalId();
      boolean directed = (Boolean) PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null);
      // The inward name is read only for directed types and stored as null otherwise, which
      // matches toName's choice.
      linkTypes.put(identity, new LinkType(directed, (String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null),
          directed ? (String) PrimitiveAssociationSemantics.get(linkType, "inwardName", String.class, null) : null,
          (String) PrimitiveAssociationSemantics.get(linkType, "outwardName", String.class, null)));
    }
  }

  /**
   * Draft issues get a view built from their own link entities; other issues get one built from
   * the permission-filtered linked issues.
   */
  public static IssuesView get(Entity issue) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
      return new DraftIssuesView(issue);
    } else {
      return new RegularIssuesView(issue);
    }
  }

  public static class DraftIssuesView extends IssuesView {

    public DraftIssuesView(Entity issue) {
      super(issue);
    }

    /**
     * Every link with a non-null linked issue goes through loadLink and counts toward size,
     * whatever the current user may read. permittedIssuesSize counts only the linked issues with
     * READ access.
     */
    public void load() {
      if (size < 0) {
        loadLinkTypes();

        int count = 0;
        int sourceSequenceSize = 0;
        for (final Entity link : new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))) {

          final Entity opp = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(link, issue);
          if (!(EntityOperations.equals(opp, null))) {

            loadLink(link, opp);
            count++;

            if (((IssueImpl) DnqUtils.getPersistentClassInstance(opp, "Issue")).isAccessible(OperationImpl.READ.get(), opp)) {
              sourceSequenceSize++;
            }
          }
        }
        size = count;
        permittedIssuesSize = sourceSequenceSize;
      }
    }

    @Override
    public Iterable<Entity> getSourceSequence() {
      // Maps each link to its linked issue, or to null when that issue is missing or unreadable,
      // then drops the nulls. This is evaluated anew on each iteration.
      return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink",
          AssociationSemantics.getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, Entity>() {

        public Entity select(Entity link) {

          final Entity opp = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(link, issue);
          if (!(EntityOperations.equals(opp, null))) {
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(opp, "Issue")).isAccessible(OperationImpl.READ.get(), opp)) {
              return opp;
            }
          }
          return null;
        }
      }).where(new IWhereFilter<Entity>() {

        public boolean accept(Entity entity) {
          return !(EntityOperations.equals(entity, null));
        }
      });
    }
  }

  private static class RegularIssuesView extends IssuesView {
    /**
     * The issues linked to the viewed issue after base permissions, unresolved ones first.
     */
    protected Iterable<Entity> issues = createSequence();

    private RegularIssuesView(Entity issue) {
      super(issue);
    }

    public void load() {
      if (size < 0) {
        loadLinkTypes();
        int count = 0;
        int sourceSequenceCount = 0;

        // Walks each linked issue and hands all of its links to loadLink, which keeps only those
        // that touch the viewed issue. size counts the linked issues here, not the links.
        final Iterator<Entity> itr = Sequence.fromIterable(issues).iterator();
        Entity opp;
        while (itr.hasNext()) {
          opp = itr.next();
          for (Entity link : new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(opp, "issueLinks2"))) {
            loadLink(link, opp);
          }
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(opp, "Issue")).isAccessible(OperationImpl.READ.get(), opp)) {
            sourceSequenceCount++;
          }
          count++;
        }
        size = count;
        permittedIssuesSize = sourceSequenceCount;
      }
    }

    @Override
    public void init() {
      super.init();
      // Rebuilds the sequence so that a reload after init sees current links and permissions.
      this.issues = createSequence();
    }

    @Override
    public Iterable<Entity> getSourceSequence() {
      // Applies the current user's full permissions on top of the base permissions already applied
      // in createSequence.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(issues, CurrentUserResidence.getResident());
    }

    private Iterable<Entity> createSequence() {
      final Iterable<Entity> linked = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyBasePermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssues(issue), CurrentUserResidence.getResident());
      // unresolved issues first, then resolved ones
      return QueryOperations.concat(QueryOperations.query(linked, "Issue", new PropertyEqual("resolved", null)),
          QueryOperations.query(linked, "Issue", new UnaryNot(new PropertyEqual("resolved", null))));
    }
  }
}
