package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

/**
 * Base of the "WatchFolder" entities a user keeps issues in: tags and saved searches. A folder has
 * an owner and a name; it may be shown to a user group ("sharingSetting") and let a group change
 * it ("updateSharingSetting"), each a SharingSetting entity naming the folder and the group. Each
 * user may pin or unpin it in the side bar, and has a watch rule for it telling which changes to
 * its issues they are notified of.
 */
public abstract class WatchFolderImpl extends BasePersistentClassImpl {

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * The search query that finds the folder's issues.
   */
  public abstract String getQuery(Entity entity);

  public abstract <T extends Entity> T getOwner(Entity entity);

  public abstract String getTitle(Entity entity);

  public abstract String getCssClass(Entity entity);

  /**
   * Whether the folder was made by a user (true unless a subclass says otherwise).
   */
  public boolean isExplicit(Entity entity) {
    return true;
  }

  public boolean isOwner(Entity entity) {
    return EntityOperations.equals(getOwner(entity), CurrentUserResidence.getResident());
  }

  public boolean isRemoved(Entity entity) {
    return EntityOperations.isRemoved(entity);
  }

  public boolean isAccessible(Entity operation, Entity entity) {
    return isAccessible(operation, CurrentUserResidence.getResident(), entity);
  }

  /**
   * The owner may do anything; a member of the share group may read; a member of the update
   * group may read and change. Only the owner shares or deletes.
   */
  public boolean isAccessible(Entity operation, Entity user, Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (EntityOperations.equals(user, getOwner(entity))) {
      return true;
    }
    if (EntityOperations.equals(operation, OperationImpl.READ.get())) {
      return isInGroup(user, getShareGroup(entity)) || isInGroup(user, getUpdateShareGroup(entity));
    }
    if (EntityOperations.equals(operation, OperationImpl.UPDATE.get())) {
      return isInGroup(user, getUpdateShareGroup(entity));
    }
    return false;
  }

  private static boolean isInGroup(Entity user, Entity group) {
    return !EntityOperations.equals(group, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(group, user);
  }

  public Entity getShareGroup(Entity entity) {
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup");
  }

  /**
   * Shows the folder to a group; null shows it to the owner only.
   */
  public void setShareGroup(Entity group, Entity entity) {
    setGroup("sharingSetting", group, entity);
  }

  public Entity getUpdateShareGroup(Entity entity) {
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateSharingSetting"), "userGroup");
  }

  public void setUpdateShareGroup(Entity group, Entity entity) {
    setGroup("updateSharingSetting", group, entity);
  }

  private static void setGroup(String link, Entity group, Entity entity) {
    Entity setting = AssociationSemantics.getToOne(entity, link);
    if (EntityOperations.equals(group, null)) {
      if (!EntityOperations.equals(setting, null)) {
        EntityOperations.remove(setting);
      }
      return;
    }
    if (EntityOperations.equals(setting, null)) {
      setting = SharingSettingImpl.constructor();
      AggregationAssociationSemantics.setOneToOne(entity, link, "watchFolder", setting);
    }
    DirectedAssociationSemantics.setToOne(setting, "userGroup", group);
  }

  /**
   * Whether the user shows the folder in the side bar.
   */
  public void setPinned(Entity user, boolean pinned, Entity entity) {
    if (pinned) {
      DirectedAssociationSemantics.removeToMany(entity, "unpinnedBy", user);
      if (!QueryOperations.contains(AssociationSemantics.getToMany(entity, "pinnedBy"), user)) {
        DirectedAssociationSemantics.createToMany(entity, "pinnedBy", user);
      }
    } else {
      DirectedAssociationSemantics.removeToMany(entity, "pinnedBy", user);
      if (!QueryOperations.contains(AssociationSemantics.getToMany(entity, "unpinnedBy"), user)) {
        DirectedAssociationSemantics.createToMany(entity, "unpinnedBy", user);
      }
    }
  }

  /**
   * True unless the user unpinned the folder.
   */
  public boolean isNotUnpinned(Entity user, Entity entity) {
    return !QueryOperations.contains(AssociationSemantics.getToMany(entity, "unpinnedBy"), user);
  }

  /**
   * The user's watch rule for the folder, made when missing.
   */
  public Entity getWatchRule(Entity user, Entity entity) {
    return WatchRuleImpl.getOrCreate(user, entity);
  }

  /**
   * Whether the user's rule for the folder has the type set; false when the user has no rule.
   */
  public boolean isWatched(Entity user, RuleType type, Entity entity) {
    Entity rule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "watchRules"), "WatchRule", new LinkEqual("owner", user)));
    return !EntityOperations.equals(rule, null) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(type, rule);
  }

  /**
   * The issue list showing the folder's issues, within the project when one is given.
   */
  public String getUrl(Entity project, Entity entity) {
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    QueryParameter query = new QueryParameter("q", getQuery(entity), converter);
    if (EntityOperations.equals(project, null)) {
      return UrlUtil.getHtmlTemplateUri("Issues", "projectKey", query);
    }
    return UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), converter), query);
  }

  /**
   * Makes the name usable again: trimmed, not empty ("Unnamed"), and not the name of another
   * folder of the same owner ("Bugs", "Bugs 2", ...).
   */
  public void fixName(Entity entity) {
    String name = (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
    String base = name == null || name.trim().length() == 0 ? "Unnamed" : name.trim();
    Entity owner = getOwner(entity);
    String candidate = base;
    int n = 2;
    while (nameTaken(candidate, owner, entity)) {
      candidate = base + " " + n++;
    }
    if (!candidate.equals(name)) {
      PrimitiveAssociationSemantics.set(entity, "name", candidate, String.class);
    }
  }

  private boolean nameTaken(String name, Entity owner, Entity entity) {
    for (Entity other : QueryOperations.query(null, entity.getType(), new jetbrains.teamsys.dnq.runtime.queries.PropertyEqual("name", name))) {
      if (!EntityOperations.equals(other, entity) && EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(other, "WatchFolder")).getOwner(other), owner)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The folders shown to the user by another owner's sharing: shared with a group the user is in.
   */
  public static Iterable<Entity> whereSharedIsVisible(Entity user, Iterable<Entity> folders) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity folder : folders) {
      WatchFolderImpl impl = (WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder");
      if (isInGroup(user, impl.getShareGroup(folder)) || isInGroup(user, impl.getUpdateShareGroup(folder))) {
        result.add(folder);
      }
    }
    return result;
  }

  /**
   * The user's own folders by name, then the folders others share with the user, by name.
   */
  public static Iterable<Entity> getOrdered(Entity user, Iterable<Entity> own, Iterable<Entity> notOwn) {
    List<Entity> result = byName(own);
    result.addAll(byName(whereSharedIsVisible(user, notOwn)));
    return result;
  }

  private static List<Entity> byName(Iterable<Entity> folders) {
    List<Entity> list = new ArrayList<Entity>();
    for (Entity f : folders) {
      list.add(f);
    }
    Collections.sort(list, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        return String.valueOf(PrimitiveAssociationSemantics.get(a, "name", String.class, "")).compareToIgnoreCase(String.valueOf(PrimitiveAssociationSemantics.get(b, "name", String.class, "")));
      }
    });
    return list;
  }
}
