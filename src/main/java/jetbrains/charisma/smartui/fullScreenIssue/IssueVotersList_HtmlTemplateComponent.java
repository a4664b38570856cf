/*
 * Renders an issue's voters as a collapsible HTML panel and builds one IssueVoter child component
 * per listed user. It reads two template parameters: "issue", the entity shown, and "expanded", a
 * Boolean that switches the list on. onEnter must run before renderTemplate or
 * doBuildComponentTree. It gives "expanded" its default and, for a duplicate-root issue, fills the
 * duplicateVoters and voteFor fields that both of those methods read. A click on the toggler
 * widget flips "expanded" and refreshes the component, so the next render shows or hides the list.
 * renderTemplate writes the markup and builds the children. doBuildComponentTree walks the same
 * children in the same order without writing any markup.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "IssueVotersList" template; the constructors differ only in which of
 * controller, parent, name and parameters they pass to the base class.
 */
public class IssueVotersList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Users who vote through issues duplicating this one. initTemplateProperties starts it as an
   * empty User iterable, and onEnter reassigns it only for a duplicate-root issue; otherwise it
   * keeps whatever value it already had.
   */
  private Iterable<Entity> duplicateVoters;
  /**
   * Maps a duplicate voter to the entity passed as that voter's "issue" parameter. onEnter clears
   * it and hands it to getAllVoters; both render passes then read it with voteFor.get(user).
   */
  private Map<Entity, Entity> voteFor;

  /**
   * Nested use under a parent component with no action controller; the caller chooses the template
   * name.
   */
  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent component.
   */
  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with the fixed template name "IssueVotersList"; doBuildComponentTree builds its
   * IssueVoter children this way when there is no current component.
   */
  public IssueVotersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVotersList", templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent() {
    super(null, null, "IssueVotersList");
  }

  /**
   * Binds the click event of the "votersListToggler" widget, which is the title div that
   * renderTemplate writes with that ref path and id.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("votersListToggler").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Negates the stored flag, for example false becomes true. The unboxing cast needs a
        // non-null value, which onEnter supplies by defaulting "expanded" to false.
        IssueVotersList_HtmlTemplateComponent.this.getTemplateParameters().put("expanded", !(Boolean) IssueVotersList_HtmlTemplateComponent.this.getTemplateParameters().get("expanded"));
        // Queues a refresh response, so the element whose id renderTemplate registered is rendered
        // again with the new state.
        Widget.addCommandResponseSafe(IssueVotersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueVotersList_HtmlTemplateComponent.this));

      }

    }));

  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();

  }

  /**
   * Sets the properties to empty defaults: a User-typed wrapper over the empty entity iterable,
   * and a new HashMap.
   */
  protected void initTemplateProperties() {
    duplicateVoters = new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
    voteFor = MapSequence.fromMap(new HashMap<Entity,Entity>());

  }

  /**
   * Prepares state before rendering: the expanded default first, then the duplicate-voter data
   * that both render passes read.
   */
  protected void onEnter() {
    // Without this default, every (Boolean) cast of "expanded" would unbox null and throw, both
    // here and in the click handler.
    if (getTemplateParameters().get("expanded") == null) {
      getTemplateParameters().put("expanded", false);
    }
    // Duplicate voters are computed only when the issue is a duplicate root; for other issues
    // duplicateVoters keeps its earlier value.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDuplicateRoot((Entity) getTemplateParameters().get("issue"))) {
      // Cleared first so entries from an earlier entry do not carry into the new getAllVoters
      // call.
      MapSequence.fromMap(voteFor).clear();
      // Read once and captured as final so the anonymous filter below can compare against it.
      final Entity currentUser = CurrentUserResidence.getResident();
      // Takes getAllVoters' result, removes the issue's own "voters", then drops null entries and
      // the current user. For example, from {A, B, C, me} with direct voters {B}, this keeps {A,
      // C}.
      duplicateVoters = Sequence.fromIterable(QueryOperations.exclude(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAllVoters(voteFor, (Entity) getTemplateParameters().get("issue")), new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("issue"), "voters")))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.equals(it, currentUser));
        }
      });
    }
  }

  /**
   * Writes the panel: an outer container div, a toggler title with the vote count, and, only when
   * expanded, a list of vote actions, direct voters and duplicate voters.
   */
  protected void renderTemplate(Map<String, java.lang.Object> rootMap, TBuilderContext builderContext) {
    // Uses an explicit "id" parameter when one is given, and otherwise the component's full
    // labeled input name for "votersList".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersList"));
    // Registered so HtmlTemplate.refresh replaces this container div by its id.
    setRefreshElementId(id);
    // If the base class renders the component in hidden form, nothing further is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersList"))));
    builderContext.append("\"");
    // The container always gets "jt-list-container"; "active" is appended only while the list is
    // expanded.
    builderContext.append(" class=\"jt-list-container ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      // The toggler div's ref path and id come from the "votersListToggler" label, so clicks on it
      // reach the handler registered in initEventHandlers.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votersListToggler"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersListToggler"))));
      builderContext.append("\"");
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Voters <span class=\"light\">(");
      // The count comes from the issue's "votes" property, read as an Integer and HTML-escaped; it
      // is shown whether or not the list is expanded.
      builderContext.append(HtmlStringUtil.html((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
      builderContext.append(")</span><span");
      builderContext.append(" class=\"arrow-r-grey\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // The list and all its children exist only in the expanded state; doBuildComponentTree applies
    // the same test so both passes see the same children.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      {
        // The "Vote for this issue" entry appears only when the issue's canVote check passes for
        // this issue.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canVote((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("voteForIssue"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("voteForIssue"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Vote for this issue</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }

      }

      {
        // When canUnvote passes, this entry shows the current user's escaped visible name with a
        // "take vote back" link.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"closure-wrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"closure-target\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"me\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
          builderContext.append("</span> (<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unvoteIssue"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unvoteIssue"))));
          builderContext.append("\"");
          builderContext.append(" class=\"inline\"");
          builderContext.append(" href=\"javascript:void(0)\">take vote back</a>)");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span class=\"light\">&nbsp;</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }

      }

      {
        // Direct voters are the issue's "voters" association. The emptiness test guards a second,
        // separate query that UserPresentation.sort orders.
        if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters"))))) {
          for (final Entity user : UserPresentation.sort(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")))) {
            builderContext.appendIndent();

            {
              // Each child receives its own user together with this panel's issue.
              Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
              childTemplateParameters.put("user", user);
              childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;

              if (currentTemplateComponent != null) {
                String childTemplateName = "IssueVoter";
                // Reuses a child kept from the previous build, if the context has one, so child
                // state survives a refresh. Otherwise it creates a new child attached to this
                // component.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

                if (childTemplateComponent == null) {
                  childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  // A reused child gets the fresh parameter map for this user.
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                // With no current component there is no parent to attach to, so a detached child
                // is created.
                childTemplateComponent = new IssueVoter_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("IssueVoter");

              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                // Registers the child under its template name so the next build can find it again.
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }

              // Renders the child's markup into the same builder, at the current indent.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }

            builderContext.appendNewLine();
          }
        }
      }

      {
        // The duplicate section and its heading appear only when onEnter produced at least one
        // duplicate voter.
        if (!(QueryOperations.isEmpty(duplicateVoters))) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("duplicateVotersList"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duplicateVotersList"))));
          builderContext.append("\"");
          builderContext.append(" class=\"voters-role\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Voters for duplicated issues");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          // Duplicate voters are sorted the same way as direct voters, but each child's "issue" is
          // looked up in voteFor instead of being this panel's issue.
          for (final Entity user : UserPresentation.sort(duplicateVoters)) {
            builderContext.appendIndent();

            {
              Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
              childTemplateParameters.put("user", user);
              // Uses the entry that voteFor holds for this user.
              childTemplateParameters.put("issue", MapSequence.fromMap(voteFor).get(user));

              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;

              if (currentTemplateComponent != null) {
                String childTemplateName = "IssueVoter";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

                if (childTemplateComponent == null) {
                  childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new IssueVoter_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              childTemplateComponent.setRefName("IssueVoter");

              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }

              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }

            builderContext.appendNewLine();
          }
        }
      }
      // Closes the list; the empty appends only add blank indented lines.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }

    // The outer div is closed in both states, so collapsed output holds just the container and the
    // toggler.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same IssueVoter children as renderTemplate, in the same order and under the same
   * conditions, but writes no markup. It differs in three ways: it registers children directly on
   * the current component, creates detached children through the parameter constructor, and does
   * not set a ref name.
   */
  protected void doBuildComponentTree(Map<String, java.lang.Object> rootMap, TBuilderContext builderContext) {
    // Collapsed panels get no children, matching what renderTemplate renders.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("expanded")) {

      {
        // Same direct-voter query and ordering as in renderTemplate, so each child gets the same
        // user in both passes.
        if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters"))))) {
          for (final Entity user : UserPresentation.sort(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")))) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("user", user);
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;

            if (currentTemplateComponent != null) {
              String childTemplateName = "IssueVoter";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

              // A kept child is reused with new parameters; otherwise a new child is created under
              // the current component.
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }

              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new IssueVoter_HtmlTemplateComponent(childTemplateParameters);
            }

            // Recurses into the child's own tree building, not its rendering.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }

      {
        // Depends on onEnter having already set duplicateVoters and voteFor for the current issue.
        if (!(QueryOperations.isEmpty(duplicateVoters))) {
          for (final Entity user : UserPresentation.sort(duplicateVoters)) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("user", user);
            // Same lookup as in renderTemplate, so each duplicate voter's child receives the same
            // "issue" parameter in both passes.
            childTemplateParameters.put("issue", MapSequence.fromMap(voteFor).get(user));

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;

            if (currentTemplateComponent != null) {
              String childTemplateName = "IssueVoter";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }

              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new IssueVoter_HtmlTemplateComponent(childTemplateParameters);
            }

            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
  }

}
