/*
 * Defines the kinds of watch rules as bit flags, each with a label, a tooltip description and a
 * flag saying whether it is a notification. Each constant owns a mask of one or two bits, and set,
 * toggle and is combine that mask with an int that holds many rules at once. Static helpers pick
 * the notification types that apply to saved searches or to tags, and getTagsRuleMask caches the
 * OR of the tag types' masks.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.ArrayList;
import java.util.Arrays;

import jetbrains.exodus.core.util.ByteUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public enum RuleType {

  NOTIFY_ON_NEW_ISSUE(1, "on issue created", "Notify me on new issue creation", true),
  NOTIFY_ON_ISSUE_UPDATE(2, "on issue updated", "Notify me on issue update (includes issue resolution)", true),
  NOTIFY_ON_ISSUE_RESOLVE(3, "on issue resolved", "Notify me on issue resolve", true),
  /**
   * The mask joins bits 2 and 3, so is() is true when either the update bit or the resolve bit is
   * set.
   */
  NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE(2, 3, "on issue updated or resolved", "Notify me on issue update or resolve", false),
  NOTIFY_ON_COMMENT_POST(4, "on comment posted", "Notify me on comment post", true),
  NOTIFY_ON_VOTE(5, "on issue voted", "Notify me on issue vote/unvote", true),
  UNTAG_ON_RESOLVE(6, "Untag on resolve", "Remove tag from the issue when issue is resolved", false),
  NOTIFY_ON_TAG(7, "on issue tagged", "Notify me on issue tagged with this tag", true),
  NOTIFY_ON_UNTAG(8, "on issue untagged", "Notify me on issue untagged with this tag", true),
  PINNED(9, "Pinned", "Show tag/saved search", false),
  UNPINNED(10, "Unpinned", "Show tag/saved search", false);

  private int mask;
  private String name;
  private String description;
  private boolean notify;

  /**
   * This canonical constructor takes a ready mask, with notify placed before description, unlike
   * the two bit-based constructors that delegate to it.
   */
  RuleType(int mask, String name, boolean notify, String description) {
    this.mask = mask;
    this.name = name;
    this.description = description;
    this.notify = notify;
  }

  /**
   * Shifts 1 left by the bit index, so bit 1 gives mask 2 and bit 10 gives 1024.
   */
  RuleType(int bit, String name, String description, boolean notify) {
    this(ByteUtil.shiftLeft(1, bit), name, notify, description);
  }

  RuleType(int bit0, int bit1, String name, String description, boolean notify) {
    this(ByteUtil.or(ByteUtil.shiftLeft(1, bit0), ByteUtil.shiftLeft(1, bit1)), name, notify, description);
  }
  /**
   * Setting ORs the mask in; clearing ANDs with the mask's complement (xor with -1). For example,
   * with mask 12 and NOTIFY_ON_ISSUE_RESOLVE (mask 8), set(12, false) gives 4.
   */
  public int set(int mask, boolean value) {
    int result;
    if (value) {
      result = ByteUtil.or(mask, this.mask);
    } else {
      result = ByteUtil.and(mask, ByteUtil.xor(this.mask, -1));
    }
    return result;
  }

  /**
   * Flips every bit of this type's mask, so for the two-bit update-or-resolve type, each bit flips
   * on its own.
   */
  public int toggle(int mask) {
    return ByteUtil.xor(mask, this.mask);
  }

  public boolean is(int mask) {
    return ByteUtil.and(mask, this.mask) != 0;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isNotify() {
    return notify;
  }

  /**
   * -1 marks "not yet computed"; the real tag mask is never -1, because bit 31 is not used by any
   * type.
   */
  private static int TAGS_RULE_MASK = -1;

  public static Iterable<RuleType> getRuleTypes() {
    return Arrays.asList(RuleType.values());
  }

  /**
   * Notification types other than tag and untag: new issue, update, resolve, comment and vote.
   */
  public static Iterable<RuleType> getSavedSearchesRuleTypes() {
    return Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    }).subtract(ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<RuleType>(), NOTIFY_ON_TAG, NOTIFY_ON_UNTAG)));
  }

  /**
   * Every notification type except new issue creation.
   */
  public static Iterable<RuleType> getTagsRuleTypes() {
    return Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    }).subtract(Sequence.fromIterable(Sequence.singleton(NOTIFY_ON_NEW_ISSUE)));
  }

  /**
   * Computed on first call and then reused. The masks of update, resolve, comment, vote, tag and
   * untag are 4, 8, 16, 32, 128 and 256, which OR to 444.
   */
  public static int getTagsRuleMask() {
    int mask = TAGS_RULE_MASK;
    if (mask == -1) {
      mask = 0;
      for (RuleType ruleType : Sequence.fromIterable(RuleType.getTagsRuleTypes())) {
        mask |= ruleType.mask;
      }
      TAGS_RULE_MASK = mask;
    }
    return mask;
  }

}
