/*
 * Carries out a user-targeted command on issues, and only the STAR category has any effect.
 * Callers construct it with one user, may add more through addUser, then call getPresentation for
 * an HTML preview line and execute for each issue. All these steps share the user list, which may
 * hold duplicates, so every pass over it goes through QueryOperations.distinct. The preview and
 * the execution decide from commandType in the same way whether a star is added or removed.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserCommandExecutor extends BaseCommandExecutor {
    /**
     * Users the command applies to; duplicates are allowed here and are removed only when the list
     * is iterated.
     */
    @NonNls
    private List<Entity> users = ListSequence.fromList(new ArrayList<Entity>());
    @NotNull
    private BaseField category;
    private PredefinedCommandType commandType;
    private Context ctx;

    /**
     * The public constructor always seeds the list with one user, so the list is never empty after
     * construction.
     */
    public UserCommandExecutor(@NotNull BaseField category, PredefinedCommandType commandType, Context context, @NotNull Entity user) {
        this(category, commandType, context);
        addUser(user);
    }

    private UserCommandExecutor(@NotNull BaseField category, PredefinedCommandType commandType, Context context) {
        this.category = category;
        this.commandType = commandType;
        this.ctx = context;
    }

    public void addUser(Entity user) {
        ListSequence.fromList(users).addElement(user);
    }

    public List<Entity> getUsers() {
        return users;
    }

    public BaseField getCategory() {
        return this.category;
    }

    public String getMatchedUsers() {
        final StringBuilder builder = new StringBuilder();

        // A mutable holder is needed because the anonymous visitor cannot reassign a captured
        // local; it records whether a separator must precede the next name.
        Wrappers._boolean first = new Wrappers._boolean(true);

        Sequence.fromIterable(QueryOperations.distinct(users)).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                if (!first.value) {
                    builder.append(" ");
                } else {
                    first.value = false;
                }
                // The current resident is printed as "me" rather than by name; e.g. the current
                // user plus one other distinct user yields "me" and that user's visible name
                // joined by a single space.
                if (EntityOperations.equals(it, CurrentUserResidence.getResident())) {
                    builder.append("me");
                } else {
                    builder.append(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleName(it));
                }
            }
        });
        return builder.toString();
    }

    public String getPresentation() {
        String action = null;
        String userNames = null;

        // Only the STAR category sets action and names; for any other category both stay null when
        // passed to the private overload.
        if (category.equals(PredefinedField.STAR)) {
            // unstar and remove both mean unstar; every other command type, null included, reads
            // as star, matching executeStarring.
            if (PredefinedCommandType.unstar.equals(commandType) || PredefinedCommandType.remove.equals(commandType)) {
                action = "Unstar issue for ";
            } else {
                action = "Star issue for ";
            }

            userNames = getMatchedUsers();
        }

        return getPresentation(action, userNames);
    }

    public String getDebugDescription() {
        return getMatchedUsers();
    }

    private String getPresentation(final String action, final String userName) {
        // Renders one indented line: the escaped action text followed by the escaped user names in
        // bold, ending with a newline.
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                                           public void invoke(TBuilderContext builderContext) {
                                               builderContext.appendIndent();
                                               builderContext.append(HtmlStringUtil.html(action));
                                               builderContext.append("<b>");
                                               builderContext.append(HtmlStringUtil.html(userName));
                                               builderContext.append("</b>");
                                               builderContext.appendNewLine();
                                           }
                                       }
                , false);
    }

    /**
     * Categories other than STAR make this a no-op.
     */
    public void execute(final Entity it) {
        if (category.equals(PredefinedField.STAR)) {
            executeStarring(it);
        }
    }

    private void executeStarring(final Entity it) {
        if (PredefinedCommandType.unstar.equals(commandType) || PredefinedCommandType.remove.equals(commandType)) {
            executeStarChange(it, false);
        } else {
            executeStarChange(it, true);
        }
    }

    private void executeStarChange(final Entity issue, boolean add) {
        if (add) {
            Sequence.fromIterable(QueryOperations.distinct(users)).visitAll(new IVisitor<Entity>() {
                public void visit(Entity u) {
                    // Each distinct user's "Star" tag is fetched with a true flag and attached to
                    // the issue.
                    IssueTagImpl.addTag(issue, IssueTagImpl.getTag(u, "Star", true));
                }
            });
        } else {
            Sequence.fromIterable(QueryOperations.distinct(users)).visitAll(new IVisitor<Entity>() {
                public void visit(Entity u) {
                    // The star tag is looked up with a false flag, then removed from every issue
                    // that getDuplicatesWithTag yields for that tag and issue.
                    final Entity starTag = IssueTagImpl.getTag(u, "Star", false);
                    Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicatesWithTag(starTag, issue)).visitAll(new IVisitor<Entity>() {
                        public void visit(Entity it) {
                            IssueTagImpl.removeTag(it, starTag);
                        }
                    });
                }
            });
        }
    }

    public PredefinedCommandType getCommandType() {
        return commandType;
    }

}
