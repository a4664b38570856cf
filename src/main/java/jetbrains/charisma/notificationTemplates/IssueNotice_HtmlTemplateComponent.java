/*
 * Builds an HTML notice saying that the project lead or the assignee has looked at an issue, then
 * appends three child templates: an issue star/id summary, a reason footer and a plain footer. Its
 * input comes from five fields, set through the fluent append$ methods or the static set$ helpers
 * before rendering; renderTemplate reads these fields, not the template parameters. Each child is
 * first looked up by name among the components left from a previous build. A match is reused with
 * fresh parameters, otherwise a new child is created. The child is then registered on the current
 * component and built, in a fixed order. doBuildComponentTree wires the same children but appends
 * no markup of its own and hands each child to buildComponentTree instead.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueNotice_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Supplies the "login" given to the reason footer, and is passed with who to getPossessiveName.
   */
  private Entity user;
  private Entity issue;
  /**
   * Passed unchanged to the reason footer as its "reason" parameter.
   */
  private String reason;
  /**
   * Chooses the opening words: true gives "Project lead (", and false (the field default) gives
   * "The assignee (".
   */
  private boolean leader;
  /**
   * The person whose name appears inside the parentheses of the notice sentence.
   */
  private Entity who;

  public IssueNotice_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueNotice_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueNotice_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueNotice_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueNotice_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueNotice", templateParameters);
  }

  public IssueNotice_HtmlTemplateComponent() {
    super(null, null, "IssueNotice");
  }

  /**
   * Each append$ method stores its argument and returns this so calls can chain, e.g. new
   * IssueNotice_HtmlTemplateComponent().append$Issue(i).append$Leader(true). They change only
   * fields and never the template parameter map.
   */
  public IssueNotice_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public IssueNotice_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public IssueNotice_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  public IssueNotice_HtmlTemplateComponent append$Leader(boolean leader) {
    this.leader = leader;
    return this;
  }

  public IssueNotice_HtmlTemplateComponent append$Who(Entity who) {
    this.who = who;
    return this;
  }

  /**
   * The paragraph is written first and the children are built after it, so the output order is:
   * notice paragraph, star summary, reason footer, footer.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Example: with leader true and who resolving to a name N, the paragraph spans three indented
    // lines reading "Project lead (", N, ") has looked at the issue".
    builderContext.append(HtmlStringUtil.html(this.leader ?
      "Project lead (" : "The assignee ("));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // getPossessiveName receives both who and user. Its result is escaped before it is appended.
    builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName(this.who, this.user)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(") has looked at the issue");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The issue field becomes the child's "issue" parameter. A new map is built on every render,
    // so a reused child never keeps the map from an earlier pass.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, a child from the previous build that has the same name is reused
    // and only its parameters are replaced. Otherwise a new child is created with the current
    // component as its parent.
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueStarIdSummary";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is created detached, given its parameters
      // afterwards, and never registered as a child.
      childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set to the same string as the template name.
    childTemplateComponent.setRefName("IssueStarIdSummary");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name only when a current component exists. The
    // detached case from the else branch is built but not attached.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("reason", reason);
    // "<no user>" is the default argument for the login lookup on user.
    childTemplateParameters1.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The footer takes no parameters. An empty map is still passed, so a reused footer's earlier
    // parameters are replaced with nothing.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new footer_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new footer_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("footer");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
  }

  /**
   * Mirrors the three children of renderTemplate, with the same names and parameters, so the tree
   * built here lines up with the one rendered. A change to one method belongs in the other. Here
   * registration happens inside the branch, and detached children are made with the constructor
   * that takes a map.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueStarIdSummary";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssueStarIdSummary_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child's subtree is built through TemplateComponent.buildComponentTree, in the same order
    // as in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("reason", reason);
    childTemplateParameters1.put("login", (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new reason_footer_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "footer";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new footer_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * The static accessors accept a null instance. A getter then returns null, or false for leader.
   * A setter stores and returns the value, but with a null instance it stores nothing and returns
   * null or false.
   */
  public static Entity get$User(IssueNotice_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.user;
    }
    return null;
  }

  public static Entity set$User(IssueNotice_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(IssueNotice_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  public static Entity set$Issue(IssueNotice_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }

  public static String get$Reason(IssueNotice_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.reason;
    }
    return null;
  }

  public static String set$Reason(IssueNotice_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.reason = value;
      return value;
    }
    return null;
  }

  /**
   * A null instance reads as false, the same as an instance whose leader field was never set.
   */
  public static boolean get$Leader(IssueNotice_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.leader;
    }
    return false;
  }

  public static boolean set$Leader(IssueNotice_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.leader = value;
      return value;
    }
    return false;
  }

  public static Entity get$Who(IssueNotice_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.who;
    }
    return null;
  }

  public static Entity set$Who(IssueNotice_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.who = value;
      return value;
    }
    return null;
  }
}
