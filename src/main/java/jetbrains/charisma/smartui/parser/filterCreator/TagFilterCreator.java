/*
 * Represents a tag both as an issue filter and as a command. As a filter, it selects issues whose
 * tags link contains the tag. As a command, it adds the tag to an entity's tags or removes it.
 * installKeyWords seeds the keyword tree with explicit tags as entities. Implicit tags go in only
 * as names, each with a TagFilterCreatorSelector that resolves the name to a tag later. filter and
 * matchesIssue answer only for the TAG field group and return null for any other.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TagFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory, PredefinedFieldValue {
  /**
   * Leaves the base fields unset; the selector subclass assigns name and matchingStart itself.
   */
  protected TagFilterCreator() {
    // for TagFilterCreatorSelector
  }

  public TagFilterCreator(Entity tag, int matchingStart) {
    super(tag, (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null), PredefinedField.TAG.getPresentation(), matchingStart);
  }

  @Override
  public boolean matchesContext(Context context) {
    // Offered only when the tag passes the READ access check of the WatchFolder persistent class.
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(getFilterValue(), "WatchFolder")).isAccessible(OperationImpl.READ.get(), getFilterValue());
  }

  @Override
  public Suggestion getSuggestion(@Nullable Context context, String command, int startIndex, int endIndex) {
    // Reuses the base suggestion and only relabels its category with the tag field's presentation.
    Suggestion suggestion = super.getSuggestion(context, command, startIndex, endIndex);
    suggestion.setCategoryName(PredefinedField.TAG.getPresentation());
    return suggestion;
  }

  @Override
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField accessibleCategory, Context ctx) {
    // Remove is allowed only when the selected issues contain the tag and the context permits
    // tagging. Add, or no command type, needs only the permission. Any other type is refused.
    if (commandType == PredefinedCommandType.remove) {
      if (ctx.selectedIssuesContainTag(getFilterValue())) {
        return ctx.canTagUntagSelectedIssues(getFilterValue());
      }
      return false;
    } else if (commandType == PredefinedCommandType.add || commandType == null) {
      return ctx.canTagUntagSelectedIssues(getFilterValue());
    }
    return false;
  }

  @Override
  public ICommandExecutor create(final ICommandList commandList, final PredefinedCommandType commandType, BaseField accessibleCategory, Context ctx) {
    // The executor captures commandType. A null type behaves as add, both in the label and in
    // execute.
    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return TagFilterCreator.this.getName();
      }

      @Override
      public String getPresentation() {
        final String description = getDebugDescription();
        // Renders an indented line "Add tag <b>name</b>" or "Remove tag <b>name</b>"; the name is
        // passed through HtmlStringUtil.html before it goes inside the bold element.
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append((commandType == PredefinedCommandType.remove) ? "Remove" : "Add");
            builderContext.append(" tag <b>");
            builderContext.append(HtmlStringUtil.html(description));
            builderContext.append("</b>");
            builderContext.appendNewLine();
          }
        }, false);
      }

      @Override
      public void execute(Entity me) {
        if (commandType == null || commandType == PredefinedCommandType.add) {
          // Links both sides at once: the tag joins me's tags and me joins the tag's issues.
          // Removal undoes both sides.
          UndirectedAssociationSemantics.createManyToMany(me, "tags", "issues", TagFilterCreator.this.getFilterValue());
        } else {
          UndirectedAssociationSemantics.removeManyToMany(me, "tags", "issues", TagFilterCreator.this.getFilterValue());
        }
      }
    };
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return PredefinedField.TAG;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> activityProjects, PredefinedField field) {
    return isEqual(field, PredefinedField.TAG);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (isEqual(filterGroup, PredefinedField.TAG)) {
      Entity tag = getFilterValue();
      // Queries every Issue whose tags link contains this tag.
      return QueryOperations.query(null, "Issue", new LinkEqual("tags", tag));
    }
    return null;
  }


  @Override
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (isEqual(filterGroup, PredefinedField.TAG)) {
      // Walks the issue's tags in memory and checks whether this tag is among them.
      return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(it, "tags"))).contains(getFilterValue());
    }
    return null;
  }

  public static void installKeyWords() {
    // One installer instance serves both passes, so explicit and implicit keys end up in the same
    // TAG tree.
    final TagKeyWordInstaller installer = (TagKeyWordInstaller) ServiceLocator.getBean("tagKeyWordInstaller");
    // explicit
    installer.install(Sequence.fromIterable(QueryOperations.queryGetAll("IssueTag")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(it, "IssueTag")).isExplicit(it);
      }
    }));
    // implicit
    Sequence.fromIterable(IssueTagImpl.getImplicitNames()).visitAll(new IVisitor<String>() {
      @Override
      public void visit(String it) {
        // The key is lowercased, so a name "AbC" becomes key "abc", while the selector keeps the
        // original spelling for the tag lookup.
        installer.add("TAG", it.toLowerCase(), new TagFilterCreatorSelector(it, 0), false);
      }
    });
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    return findKeyWord(keyWordBundle, TagFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null), "TAG", value);
  }

  private static boolean isEqual(Object first, Object second) {
    // Equality that tolerates null: two nulls are equal, and null never equals a non-null value.
    return first != null ? first.equals(second) : first == second;
  }
}
