/*
 * Builds an HTML notification fragment saying an issue was assigned to the recipient, either by
 * the recipient or by another user. The fragment continues with the issue's project, then either a
 * change summary against an earlier issue state or the full issue, then a reason footer and a
 * general footer. Callers fill five fields through chained append$ methods or the static set$
 * accessors before the framework calls renderTemplate or doBuildComponentTree. Both methods create
 * or reuse the same named child components under the same conditions; renderTemplate also writes
 * markup and indentation into the TBuilderContext, while doBuildComponentTree only assembles the
 * child tree.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The five fields start as null and are never checked here, so whatever was set before a build is
 * what the render reads; nothing resets them between builds.
 */
public class ResolveIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recipient. It is compared with from to choose the wording, passed as "to" and "subject" to
   * children, and its login goes to the reason footer.
   */
  private Entity user;
  private Entity issue;
  /**
   * A non-null value switches the body from the full Issue child to an IssueStarIdSummary plus
   * IssueChange pair.
   */
  private Entity prevIssue;
  /**
   * Passed unchanged to the reason_footer child; this class never reads it otherwise.
   */
  private String reason;
  /**
   * User who made the assignment; when it differs from user, its visible name is printed after
   * "by".
   */
  private Entity from;



  /**
   * Constructors taking a parent component pass null for the action controller, and those taking a
   * controller pass null for the parent, unless both are given explicitly.
   */
  public ResolveIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ResolveIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ResolveIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ResolveIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name register the component under the fixed name
   * "ResolveIssue".
   */
  public ResolveIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ResolveIssue", templateParameters);
  }

  public ResolveIssue_HtmlTemplateComponent() {
    super(null, null, "ResolveIssue");
  }

  /**
   * Each append$ method only stores its argument and returns this, so calls can be chained; no
   * output is produced until the framework builds the component.
   */
  public ResolveIssue_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public ResolveIssue_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public ResolveIssue_HtmlTemplateComponent append$PrevIssue(Entity prevIssue) {
    this.prevIssue = prevIssue;
    return this;
  }

  public ResolveIssue_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  public ResolveIssue_HtmlTemplateComponent append$From(Entity from) {
    this.from = from;
    return this;
  }

  /**
   * Writes the title paragraph, then the body and two footers, each in a fixed order. The
   * paragraph is indented one level between "<p" and "</p>". For example, with from equal to user
   * and a non-critical issue of type Bug, the text reads "You have assigned <em>Bug</em> to
   * yourself in" followed by the Project child's output.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // EntityOperations.equals compares the two entities, and the result picks the wording:
    // self-assignment on the true branch, "was assigned to you by" plus the actor's name on the
    // false branch.
    if (EntityOperations.equals(from, user)) {
      builderContext.appendIndent();
      builderContext.append("You have assigned ");
      builderContext.appendNewLine();
      // Critical-or-higher issues get the type wrapped in a red em element; other issues get a
      // plain em. The type name is HTML-escaped in both cases.
      if (IssuePriorityService.isCriticalOrHigher(issue)) {
        builderContext.appendIndent();
        builderContext.append("<em");
        builderContext.append(" style=\"color: #cc0000\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(issue)));
        builderContext.append("</em>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<em");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(issue)));
        builderContext.append("</em>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append(" to yourself");
      builderContext.appendNewLine();
    } else {
      // Same type markup as in the self-assignment branch; both copies have to be edited together
      // to keep the two wordings consistent.
      if (IssuePriorityService.isCriticalOrHigher(issue)) {
        builderContext.appendIndent();
        builderContext.append("<em");
        builderContext.append(" style=\"color: #cc0000\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(issue)));
        builderContext.append("</em>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<em");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(IssueTypeService.getType(issue)));
        builderContext.append("</em>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append(" was assigned to ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(">you</em>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" by ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(">");
      // The actor's display name comes from the UserImpl persistent class looked up for from under
      // "User", and it is HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from)));
      builderContext.append("</em>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append(" in ");
    builderContext.appendNewLine();
    // The Project child receives only the issue, under the key "issue".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a child left from an earlier build under "Project" is reused with
    // fresh parameters, and a new one is created only when none exists. Without a current
    // component, a standalone child is created and its parameters are set afterwards.
    if (currentTemplateComponent != null) {
      String childTemplateName = "Project";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Project_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new Project_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The reference name is set on both the reused and the new child.
    childTemplateComponent.setRefName("Project");
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    // The child is registered with the current component under its template name, and only when
    // such a component exists.
    if (currentTemplateComponent_1 != null) {
      currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The Project child writes its output here, inside the still-open paragraph, so it follows the
    // word "in".
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Undoes the increaseIndent made after "<p>", so the closing tag and everything after it sit
    // at the outer indentation.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Entity comparison against null selects the body. With a previous issue state, the output is
    // a summary line followed by a change block; without one, it is the whole issue.
    if (!EntityOperations.equals(prevIssue, null)) {
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("issue", issue);
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_2 != null) {
        String childTemplateName_1 = "IssueStarIdSummary";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent();
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("IssueStarIdSummary");
      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
      // IssueChange gets the current issue as both "next" and "current", the earlier state as
      // "previous", and the recipient as "to". For example, if prevIssue held an older state of
      // the same issue, the child compares that state with the issue.
      Map<String, Object> childTemplateParameters_2 = new StringHashMap();
      childTemplateParameters_2.put("next", issue);
      childTemplateParameters_2.put("previous", prevIssue);
      childTemplateParameters_2.put("current", issue);
      childTemplateParameters_2.put("to", user);
      TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_2;
      if (currentTemplateComponent_4 != null) {
        String childTemplateName_2 = "IssueChange";
        childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
        if (childTemplateComponent_2 == null) {
          childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_2, childTemplateParameters_2);
        } else {
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        }
      } else {
        childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent();
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      }
      childTemplateComponent_2.setRefName("IssueChange");
      TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_5 != null) {
        currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext);
    } else {
      // Only this branch adds an indent before the child and a newline after it; the
      // IssueStarIdSummary and IssueChange children are written without either.
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters_3 = new StringHashMap();
      childTemplateParameters_3.put("issue", issue);
      childTemplateParameters_3.put("subject", user);
      TemplateComponent currentTemplateComponent_6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3;
      if (currentTemplateComponent_6 != null) {
        String childTemplateName_3 = "Issue";
        childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName_3);
        if (childTemplateComponent_3 == null) {
          childTemplateComponent_3 = new Issue_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName_3, childTemplateParameters_3);
        } else {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        }
      } else {
        childTemplateComponent_3 = new Issue_HtmlTemplateComponent();
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      }
      childTemplateComponent_3.setRefName("Issue");
      TemplateComponent currentTemplateComponent_7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_7 != null) {
        currentTemplateComponent_7.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext);
      builderContext.appendNewLine();
    }
    // The reason footer is rendered on every path, after the body and before the general footer.
    Map<String, Object> childTemplateParameters_4 = new StringHashMap();
    childTemplateParameters_4.put("reason", reason);
    // The login is read from user, with "<no user>" given as the fallback value.
    childTemplateParameters_4.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent currentTemplateComponent_8 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_4;
    if (currentTemplateComponent_8 != null) {
      String childTemplateName_4 = "reason_footer";
      childTemplateComponent_4 = builderContext.getOldChildTemplateComponent(childTemplateName_4);
      if (childTemplateComponent_4 == null) {
        childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent_8, childTemplateName_4, childTemplateParameters_4);
      } else {
        childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
      }
    } else {
      childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
    }
    childTemplateComponent_4.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent_9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_9 != null) {
      currentTemplateComponent_9.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_4, builderContext);
    // The general footer receives an empty parameter map and is always the last output.
    Map<String, Object> childTemplateParameters_5 = new StringHashMap();
    TemplateComponent currentTemplateComponent_10 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_5;
    if (currentTemplateComponent_10 != null) {
      String childTemplateName_5 = "footer";
      childTemplateComponent_5 = builderContext.getOldChildTemplateComponent(childTemplateName_5);
      if (childTemplateComponent_5 == null) {
        childTemplateComponent_5 = new footer_HtmlTemplateComponent(currentTemplateComponent_10, childTemplateName_5, childTemplateParameters_5);
      } else {
        childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
      }
    } else {
      childTemplateComponent_5 = new footer_HtmlTemplateComponent();
      childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
    }
    childTemplateComponent_5.setRefName("footer");
    TemplateComponent currentTemplateComponent_11 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_11 != null) {
      currentTemplateComponent_11.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_5, builderContext);
  }

  /**
   * Builds the same children in the same order and under the same prevIssue condition as
   * renderTemplate, but writes no text. A change to the children in one method needs the same
   * change in the other, or the two component trees will differ.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Project";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Unlike renderTemplate, this method attaches the reused or new child to the current
      // component inside the same branch and sets no reference name.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Project_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the parameter-taking constructor is used, so the child gets
      // its parameters at creation.
      childTemplateComponent = new Project_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same test as in renderTemplate, so both methods choose the same body children for the same
    // prevIssue.
    if (!EntityOperations.equals(prevIssue, null)) {
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("issue", issue);
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "IssueStarIdSummary";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new IssueStarIdSummary_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
      // Same keys and values as the IssueChange parameters in renderTemplate.
      Map<String, Object> childTemplateParameters_2 = new StringHashMap();
      childTemplateParameters_2.put("next", issue);
      childTemplateParameters_2.put("previous", prevIssue);
      childTemplateParameters_2.put("current", issue);
      childTemplateParameters_2.put("to", user);
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_2;
      if (currentTemplateComponent_2 != null) {
        String childTemplateName_2 = "IssueChange";
        childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
        if (childTemplateComponent_2 != null) {
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        } else {
          childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
        }
        currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
      } else {
        childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(childTemplateParameters_2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);
    } else {
      // Fallback body: the whole Issue child, with the recipient as "subject".
      Map<String, Object> childTemplateParameters_3 = new StringHashMap();
      childTemplateParameters_3.put("issue", issue);
      childTemplateParameters_3.put("subject", user);
      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3;
      if (currentTemplateComponent_3 != null) {
        String childTemplateName_3 = "Issue";
        childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName_3);
        if (childTemplateComponent_3 != null) {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        } else {
          childTemplateComponent_3 = new Issue_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
        }
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
      } else {
        childTemplateComponent_3 = new Issue_HtmlTemplateComponent(childTemplateParameters_3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext);
    }
    // Same reason and login parameters as in renderTemplate, including the "<no user>" fallback.
    Map<String, Object> childTemplateParameters_4 = new StringHashMap();
    childTemplateParameters_4.put("reason", reason);
    childTemplateParameters_4.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_4;
    if (currentTemplateComponent_4 != null) {
      String childTemplateName_4 = "reason_footer";
      childTemplateComponent_4 = builderContext.getOldChildTemplateComponent(childTemplateName_4);
      if (childTemplateComponent_4 != null) {
        childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
      } else {
        childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_4, childTemplateParameters_4);
      }
      currentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
    } else {
      childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent(childTemplateParameters_4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_4, builderContext);
    // The footer child again gets an empty parameter map.
    Map<String, Object> childTemplateParameters_5 = new StringHashMap();
    TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_5;
    if (currentTemplateComponent_5 != null) {
      String childTemplateName_5 = "footer";
      childTemplateComponent_5 = builderContext.getOldChildTemplateComponent(childTemplateName_5);
      if (childTemplateComponent_5 != null) {
        childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
      } else {
        childTemplateComponent_5 = new footer_HtmlTemplateComponent(currentTemplateComponent_5, childTemplateName_5, childTemplateParameters_5);
      }
      currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
    } else {
      childTemplateComponent_5 = new footer_HtmlTemplateComponent(childTemplateParameters_5);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_5, builderContext);
  }

  /**
   * Static accessors that tolerate a null instance. get$ returns null for it, and set$ skips the
   * assignment and returns null, otherwise returning the value it stored.
   */
  public static Entity get$User(ResolveIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.user;
    }
    return null;
  }

  /**
   * For example, set$User(null, u) returns null and changes nothing, while set$User(c, u) stores u
   * in c and returns u.
   */
  public static Entity set$User(ResolveIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.user = value;
      return value;
    }
    return null;
  }

  /**
   * Reads the issue used for the type, priority and all child parameters.
   */
  public static Entity get$Issue(ResolveIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  /**
   * Replaces the issue; it takes effect on the next render or tree build.
   */
  public static Entity set$Issue(ResolveIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }

  /**
   * Reads the earlier issue state that chooses between the change block and the full issue.
   */
  public static Entity get$PrevIssue(ResolveIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.prevIssue;
    }
    return null;
  }

  /**
   * Storing null here makes the next build use the full Issue child.
   */
  public static Entity set$PrevIssue(ResolveIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.prevIssue = value;
      return value;
    }
    return null;
  }

  /**
   * Reads the reason text handed to the reason_footer child.
   */
  public static String get$Reason(ResolveIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.reason;
    }
    return null;
  }

  /**
   * Stores the reason as given, including null.
   */
  public static String set$Reason(ResolveIssue_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.reason = value;
      return value;
    }
    return null;
  }

  /**
   * Reads the acting user compared with user.
   */
  public static Entity get$From(ResolveIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.from;
    }
    return null;
  }

  /**
   * Storing the same entity as user makes the next render use the self-assignment wording.
   */
  public static Entity set$From(ResolveIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.from = value;
      return value;
    }
    return null;
  }
}
