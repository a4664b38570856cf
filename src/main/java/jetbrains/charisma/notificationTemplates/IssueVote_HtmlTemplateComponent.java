/*
 * Renders an HTML notification about someone voting for an issue or taking a vote back. The output
 * is a styled paragraph with the acting user's name, an optional vote phrase and the
 * IssueIdSummary and IssueReporter sub-templates. It is followed by a grey box with the issue's
 * vote total, then the reason_footer and footer sub-templates. Callers fill the fields first,
 * through the chained append$ methods or the static set$ accessors. renderTemplate then writes
 * markup into a TBuilderContext and builds each child inline. doBuildComponentTree builds the same
 * four children, with the same parameters, without writing markup. Both paths reuse a child kept
 * from an earlier pass under the same name whenever the context has a current component.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVote_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller and parent they pass to super, and each
   * missing one is passed as null; the ones without a template name use "IssueVote".
   */
  public IssueVote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVote", templateParameters);
  }

  public IssueVote_HtmlTemplateComponent() {
    super(null, null, "IssueVote");
  }


  /**
   * Each append$ method only stores its value and returns this, so calls can be chained; nothing
   * is validated, and null is kept as given.
   */
  public IssueVote_HtmlTemplateComponent append$User(Entity val) {
    this.user = val;
    return this;
  }

  public IssueVote_HtmlTemplateComponent append$Issue(Entity val) {
    this.issue = val;
    return this;
  }

  public IssueVote_HtmlTemplateComponent append$Prev(Entity val) {
    this.prev = val;
    return this;
  }

  public IssueVote_HtmlTemplateComponent append$Reason(String val) {
    this.reason = val;
    return this;
  }

  /**
   * Only the array reference is stored, so the caller's later writes to its elements are still
   * seen when rendering happens.
   */
  public IssueVote_HtmlTemplateComponent append$HasChanges(boolean[] val) {
    this.hasChanges = val;
    return this;
  }

  public IssueVote_HtmlTemplateComponent append$From(Entity val) {
    this.from = val;
    return this;
  }

  public IssueVote_HtmlTemplateComponent append$Unvote(boolean val) {
    this.unvote = val;
    return this;
  }


  /**
   * Output order follows the order of the statements, so moving a block moves that part of the
   * HTML; each increaseIndent here is paired with a later decreaseIndent.
   */
  protected void renderTemplate(Map<String, Object> scope, TBuilderContext __context) {
    __context.appendIndent();
    __context.append("<p");
    __context.append(" style=\"");
    __context.append(Const.TITLE_P_STYLE);
    __context.append("\"");
    __context.append(">");
    __context.appendNewLine();
    // Raises indentation for the paragraph's contents; the matching decreaseIndent comes just
    // before the closing </p>.
    __context.increaseIndent();
    __context.appendIndent();
    // The display name of from, not of user, is shown as the actor; it is looked up through the
    // persistent "User" class instance and passed through HtmlStringUtil.html before it is
    // appended.
    __context.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from)));
    __context.appendNewLine();
    // unvote picks which phrase can appear, and each branch tests membership of from in the
    // issue's "voters" association. When unvote is set, the test is negated, so a from still
    // listed as a voter gives false. The result is combined with hasChanges by
    // IssueChangeUtil.checkCondition, which decides whether the <em> phrase is written.
    if (unvote) {
      if (IssueChangeUtil.checkCondition(!QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters")), from), hasChanges)) {
        __context.appendIndent();
        __context.append("<em");
        __context.append("> took vote back</em>");
        __context.appendNewLine();
      }
    } else {
      // For a vote, the phrase depends on from being present among the issue's voters, the reverse
      // of the unvote branch.
      if (IssueChangeUtil.checkCondition(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(issue, "voters")), from), hasChanges)) {
        __context.appendIndent();
        __context.append("<em");
        __context.append(">voted </em>");
        __context.appendNewLine();
      }
    }
    // " for " is written even when neither phrase was emitted.
    __context.appendIndent();
    __context.append(" for ");
    __context.appendNewLine();

    {
      // Each child is built with a fresh map of parameters. If the context has a current
      // component, a child left under "IssueIdSummary" is reused with the new parameters, and a
      // new one is made only when none exists. Without a current component, a standalone instance
      // gets its parameters through setTemplateParameters.
      Map<String, Object> params = new StringHashMap();
      params.put("issue", issue);
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "IssueIdSummary";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new IssueIdSummary_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }

      } else {
        templateComponent = new IssueIdSummary_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(params);
      }
      // The ref name is set on every path, both reused and new.
      templateComponent.setRefName("IssueIdSummary");
      TemplateComponent currentTemplateComponent = __context.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The child is registered under its template name only when a current component exists; a
        // standalone child is built without a parent link.
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      // Building into the same context puts the child's markup inline, inside the still-open
      // paragraph.
      TemplateComponent.buildTemplateComponent(templateComponent, __context);
    }

    {
      Map<String, Object> params = new StringHashMap();
      params.put("issue", issue);
      // IssueReporter also receives inline=true, on top of the issue.
      params.put("inline", true);
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "IssueReporter";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new IssueReporter_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }

      } else {
        templateComponent = new IssueReporter_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(params);
      }
      templateComponent.setRefName("IssueReporter");
      TemplateComponent currentTemplateComponent = __context.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, __context);
    }
    // Closes the indentation level opened after <p>, so the box below starts at the paragraph's
    // own level.
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</p>");
    __context.appendNewLine();
    __context.appendIndent();
    __context.append("<div");
    // The box styling is a literal string here, while the paragraph takes its style from
    // Const.TITLE_P_STYLE.
    __context.append(" style=\"font-size: 110%;padding: 5px;color: #000000;background-color: #efefef\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<b");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("Total votes: ");
    __context.appendNewLine();
    __context.appendIndent();
    // The "votes" property is read as an Integer with a default of null and passed through
    // HtmlStringUtil.html; the count comes from the issue, not from the voters association.
    __context.append(HtmlStringUtil.html((Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</b>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();

    {
      // reason goes to reason_footer unchanged, together with the login of user, which is read
      // with "<no user>" as the default value.
      Map<String, Object> params = new StringHashMap();
      params.put("reason", reason);
      params.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "reason_footer";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new reason_footer_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }

      } else {
        templateComponent = new reason_footer_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(params);
      }
      templateComponent.setRefName("reason_footer");
      TemplateComponent currentTemplateComponent = __context.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, __context);
    }

    {
      // footer gets an empty parameter map, yet still follows the same reuse-or-create steps.
      Map<String, Object> params = new StringHashMap();
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "footer";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new footer_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }

      } else {
        templateComponent = new footer_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(params);
      }
      templateComponent.setRefName("footer");
      TemplateComponent currentTemplateComponent = __context.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, __context);
    }
  }

  /**
   * Builds the component tree without writing markup. Children, order and parameters match
   * renderTemplate, so both passes must be changed together to stay in step. Here each child is
   * attached to the parent inside the branch, and a standalone child uses the constructor that
   * takes parameters. No ref name is set, and buildComponentTree is called instead of
   * buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> scope, TBuilderContext __context) {
    {
      Map<String, Object> params = new StringHashMap();
      params.put("issue", issue);
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "IssueIdSummary";
        // The lookup name and the name given to the new component are the same string, so a later
        // pass can find the child registered below.
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new IssueIdSummary_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }
        // Only a reused or newly created child with a parent is attached; the standalone case in
        // the else branch has no parent to attach to.
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);

      } else {
        templateComponent = new IssueIdSummary_HtmlTemplateComponent(params);
      }
      TemplateComponent.buildComponentTree(templateComponent, __context);
    }

    {
      // Keeps inline=true as in renderTemplate, so the IssueReporter child gets the same
      // parameters in both passes.
      Map<String, Object> params = new StringHashMap();
      params.put("issue", issue);
      params.put("inline", true);
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "IssueReporter";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new IssueReporter_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);

      } else {
        templateComponent = new IssueReporter_HtmlTemplateComponent(params);
      }
      TemplateComponent.buildComponentTree(templateComponent, __context);
    }

    {
      Map<String, Object> params = new StringHashMap();
      params.put("reason", reason);
      // The login is read from user again here, with the same "<no user>" default.
      params.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "reason_footer";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new reason_footer_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);

      } else {
        templateComponent = new reason_footer_HtmlTemplateComponent(params);
      }
      TemplateComponent.buildComponentTree(templateComponent, __context);
    }

    {
      // Empty parameters, matching the footer block in renderTemplate.
      Map<String, Object> params = new StringHashMap();
      TemplateComponent parentTemplateComponent = __context.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (parentTemplateComponent != null) {

        String componentTemplateName = "footer";
        templateComponent = __context.getOldChildTemplateComponent(componentTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(params);
        } else {
          templateComponent = new footer_HtmlTemplateComponent(parentTemplateComponent, componentTemplateName, params);
        }
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);

      } else {
        templateComponent = new footer_HtmlTemplateComponent(params);
      }
      TemplateComponent.buildComponentTree(templateComponent, __context);
    }
  }

  /**
   * These fields start as null or false and hold the template's inputs; renderTemplate reads user,
   * issue, reason, hasChanges, from and unvote, and doBuildComponentTree reads issue, reason and
   * user.
   */
  private Entity user = null;
  private Entity issue = null;
  private Entity prev = null;
  private String reason = null;
  private boolean[] hasChanges = null;
  private Entity from = null;
  private boolean unvote = false;

  /**
   * The static accessors accept a null component: getters then return null, or false for unvote,
   * instead of throwing.
   */
  public static Entity get$User(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.user : null);
  }

  /**
   * The value is returned only when it was stored; for example, set$User(null, e) returns null,
   * not e.
   */
  public static Entity set$User(IssueVote_HtmlTemplateComponent cmp, Entity val) {
    if (cmp != null) {
      cmp.user = val;
      return val;
    }
    return null;
  }

  public static Entity get$Issue(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.issue : null);
  }

  public static Entity set$Issue(IssueVote_HtmlTemplateComponent cmp, Entity val) {
    if (cmp != null) {
      cmp.issue = val;
      return val;
    }
    return null;
  }

  public static Entity get$Prev(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.prev : null);
  }

  public static Entity set$Prev(IssueVote_HtmlTemplateComponent cmp, Entity val) {
    if (cmp != null) {
      cmp.prev = val;
      return val;
    }
    return null;
  }

  public static String get$Reason(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.reason : null);
  }

  public static String set$Reason(IssueVote_HtmlTemplateComponent cmp, String val) {
    if (cmp != null) {
      cmp.reason = val;
      return val;
    }
    return null;
  }

  public static boolean[] get$HasChanges(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.hasChanges : null);
  }

  public static boolean[] set$HasChanges(IssueVote_HtmlTemplateComponent cmp, boolean[] val) {
    if (cmp != null) {
      cmp.hasChanges = val;
      return val;
    }
    return null;
  }

  public static Entity get$From(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.from : null);
  }

  public static Entity set$From(IssueVote_HtmlTemplateComponent cmp, Entity val) {
    if (cmp != null) {
      cmp.from = val;
      return val;
    }
    return null;
  }

  /**
   * With a null component this returns false, which cannot be told apart from a stored false.
   */
  public static boolean get$Unvote(IssueVote_HtmlTemplateComponent cmp) {
    return (cmp != null ? cmp.unvote : false);
  }

  /**
   * Returns val when it was stored; with a null component it returns false and stores nothing.
   */
  public static boolean set$Unvote(IssueVote_HtmlTemplateComponent cmp, boolean val) {
    if (cmp != null) {
      cmp.unvote = val;
      return val;
    }
    return false;
  }

}
