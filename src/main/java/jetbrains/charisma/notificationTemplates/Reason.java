/*
 * Collects why a user receives a notification and turns it into a readable sentence. Reasons are
 * either free-text messages or watch-rule entities whose "watchFolder" is an IssueTag or a
 * SavedQuery, plus one ViaHandler per folder whose message may follow the folder name.
 * getEmailReason lists everything, while getJabberReason names one item and adds ", etc" for the
 * rest. adapt decides beforehand whether via messages are printed, and union merges two instances
 * into the left one.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.charisma.persistence.user.NotificationHeader;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;

public class Reason {
  /**
   * adapt sets this to false for ISSUE_NOTICE headers, which drops via messages from writeRule
   * output.
   */
  private boolean writeVia = true;
  /**
   * Both sets are HashSets, so duplicates collapse and the listing order follows hashing, not
   * insertion.
   */
  private Set<String> messages;
  private Set<Entity> rules;
  /**
   * Keyed by the rule's watchFolder entity rather than the rule, so rules sharing a folder share
   * one ViaHandler.
   */
  private Map<Entity, ViaHandler> viaDuplicate;

  public Reason() {
    init();
  }

  public Reason(String reason) {
    init();
    SetSequence.fromSet(messages).addElement(reason);
  }

  public Reason(final Entity watchRule, ViaHandler via) {
    init();
    SetSequence.fromSet(rules).addElement(watchRule);
    // The map is empty right after init, so the lookup returns null and the stored handler is
    // ViaHandler.or(null, via).
    MapSequence.fromMap(viaDuplicate).put(AssociationSemantics.getToOne(watchRule, "watchFolder"),
        ViaHandler.or(MapSequence.fromMap(viaDuplicate).get(AssociationSemantics.getToOne(watchRule, "watchFolder")), via));
  }

  private void init() {
    messages = SetSequence.fromSet(new HashSet<String>());
    rules = SetSequence.fromSet(new HashSet<Entity>());
    viaDuplicate = MapSequence.fromMap(new HashMap<Entity, ViaHandler>());
  }

  public void add(String reason) {
    SetSequence.fromSet(messages).addElement(reason);
  }

  public void add(Entity rule) {
    SetSequence.fromSet(rules).addElement(rule);
  }

  public void writeRule(StringBuilder sb, Entity rule) {
    sb.append("\"<b>").append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(rule, "watchFolder"), "name", String.class, null))).append("</b>\"");
    ViaHandler viaHandler = MapSequence.fromMap(this.viaDuplicate).get(AssociationSemantics.getToOne(rule, "watchFolder"));
    sb.append(viaHandler == null || !writeVia ? "" : viaHandler.getViaMessage());
  }

  /**
   * Requires a non-empty rules, because the last element is always written. cut(1) leaves all but
   * the last rule, so rules A, B, C give "A", "B" and "C" (each bold and quoted), and a single
   * rule gives just "A".
   */
  private void writeNames(StringBuilder sb, Iterable<Entity> rules, boolean hasPrev) {
    if (hasPrev) {
      sb.append("; ");
    }
    boolean notFirst = false;
    for (Entity rule : Sequence.fromIterable(rules).cut(1)) {
      if (notFirst) {
        sb.append(", ");
      }
      writeRule(sb, rule);
      notFirst = true;
    }
    if (QueryOperations.getSize(rules) > 1) {
      sb.append(" and ");
    }
    writeRule(sb, QueryOperations.getLast(rules));
  }

  public String getEmailReason() {
    StringBuilder sb = new StringBuilder("");
    boolean hasPrev = false;
    if (QueryOperations.getSize(rules) > 0) {
      // The singular or plural wording counts all rules, but only IssueTag and SavedQuery folders
      // are listed. For example, tag T, searches S1 and S2, and message m give: you'd enabled
      // notifications for "T" tag; "S1" and "S2" saved searches; m.
      sb.append(QueryOperations.getSize(rules) == 1 ? "you'd enabled notification for " : "you'd enabled notifications for ");
      Iterable<Entity> tags = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "IssueTag");
        }
      });
      Iterable<Entity> savedSearches = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "SavedQuery");
        }
      });
      if (QueryOperations.getSize(tags) > 0) {
        writeNames(sb, tags, hasPrev);
        sb.append(QueryOperations.getSize(tags) == 1 ? " tag" : " tags");
        hasPrev = true;
      }
      if (QueryOperations.getSize(savedSearches) > 0) {
        writeNames(sb, savedSearches, hasPrev);
        sb.append(QueryOperations.getSize(savedSearches) == 1 ? " saved search" : " saved searches");
        hasPrev = true;
      }
    }
    for (String reason : SetSequence.fromSet(messages)) {
      if (hasPrev) {
        sb.append("; ");
      }
      sb.append(reason);
      hasPrev = true;
    }
    // With no rules and no messages the result is just ".".
    return sb.append(".").toString();
  }

  public String getJabberReason() {
    StringBuilder sb = new StringBuilder("");
    final Iterable<Entity> tags = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "IssueTag");
      }
    });
    final Iterable<Entity> savedSearches = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "SavedQuery");
      }
    });
    if (QueryOperations.getSize(savedSearches) > 0) {
      writeRule(sb, QueryOperations.getFirst(savedSearches));
      sb.append(" saved search");
    }
    // writeRule always writes at least the quotes, so these length checks give a saved search
    // priority over a tag and a tag priority over a message. For example, search S plus message m
    // gives "S" saved search, etc.
    if (sb.length() == 0 && QueryOperations.getSize(tags) > 0) {
      writeRule(sb, QueryOperations.getFirst(tags));
      sb.append(" tag");
    }
    if (sb.length() == 0 && SetSequence.fromSet(messages).count() > 0) {
      sb.append(SetSequence.fromSet(messages).first());
    }
    if (SetSequence.fromSet(messages).count() + QueryOperations.getSize(rules) > 1) {
      sb.append(", etc");
    }
    return sb.append(".").toString();
  }

  public void adapt(NotificationHeader header) {
    // Compares by reference with the ISSUE_NOTICE constant; any other header, including null,
    // keeps via messages on.
    writeVia = (header != CharismaNotificationHeader.ISSUE_NOTICE);
  }

  /**
   * Mutates and returns left, or returns right as is when left is null. A non-null left needs a
   * non-null right, because right's fields are read directly. Handlers under the same folder key
   * are combined with ViaHandler.or.
   */
  public static Reason union(final Reason left, Reason right) {
    if (left == null) {
      return right;
    }
    SetSequence.fromSet(left.messages).addSequence(SetSequence.fromSet(right.messages));
    SetSequence.fromSet(left.rules).addSequence(SetSequence.fromSet(right.rules));
    SetSequence.fromSet(MapSequence.fromMap(right.viaDuplicate).keySet()).visitAll(new IVisitor<Entity>() {
      public void visit(Entity rule) {
        MapSequence.fromMap(left.viaDuplicate).put(rule, ViaHandler.or(MapSequence.fromMap(left.viaDuplicate).get(rule), MapSequence.fromMap((right).viaDuplicate).get(rule)));
      }
    });
    return left;
  }
}
