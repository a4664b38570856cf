/*
 * Renders the HTML body of a notification about a comment on an issue. Callers fill the user,
 * issue, comment, reason and from fields through the chainable append$ methods or the static set$
 * helpers. The framework then calls renderTemplate to write markup into a TBuilderContext, or
 * doBuildComponentTree to assemble the same child components without writing any. Both methods
 * create or reuse the children IssueIdSummary, IssueReporter, comment, reason_footer and footer,
 * in that order. Each method looks up a child from an earlier build by name, so a rebuilt tree
 * keeps its existing instances. The fields must be set before either method runs, since both read
 * them directly.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Both build methods cast the builder's current component to this class to read issue, so they
 * must run with an instance of this class as the current component.
 */
public class IssueComment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recipient entity: it is handed to the comment child, and its login is read and passed to the
   * reason footer.
   */
  private Entity user;
  /**
   * Passed to the IssueIdSummary child and, together with inline=true, to the IssueReporter child.
   */
  private Entity issue;
  /**
   * Its updatedBy and author links choose the heading text, and the whole entity is passed to the
   * comment child.
   */
  private Entity comment;
  /**
   * Free text passed unchanged to the reason_footer child.
   */
  private String reason;
  private Entity from;

  /**
   * The constructors differ only in which of controller and parent they hand to the superclass;
   * the two that take no name use the fixed template name "IssueComment".
   */
  public IssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a component with neither controller nor parent, named IssueComment, with its
   * parameters supplied up front.
   */
  public IssueComment_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueComment", templateParameters);
  }

  public IssueComment_HtmlTemplateComponent() {
    super(null, null, "IssueComment");
  }

  /**
   * Each append$ method stores one input and returns this, so calls chain, e.g. new
   * IssueComment_HtmlTemplateComponent().append$User(u).append$Issue(i).append$Comment(c).
   */
  public IssueComment_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public IssueComment_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public IssueComment_HtmlTemplateComponent append$Comment(Entity comment) {
    this.comment = comment;
    return this;
  }

  public IssueComment_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  public IssueComment_HtmlTemplateComponent append$From(Entity from) {
    this.from = from;
    return this;
  }

  /**
   * Writes a styled paragraph naming who acted, the issue summary and the reporter, then the
   * comment body, the reason footer and the general footer. Every child writes into the same
   * builderContext, so the output order follows the call order below.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(" style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Content inside the paragraph is indented one level; the matching decreaseIndent comes only
    // after both embedded children, just before the closing tag.
    builderContext.increaseIndent();
    // A comment with no updatedBy link counts as new. With only an author, the output is
    // "<em>name</em> commented on". With updatedBy set, the output is the updater's name followed
    // by "updated a comment on". Either way the issue summary follows inside the same paragraph.
    if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "updatedBy"), null)) {
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(">");
      // The author entity is turned into its UserImpl persistent class instance to obtain a
      // visible name, which is run through HtmlStringUtil.html before being appended.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleName(AssociationSemantics.getToOne(comment, "author"))));
      builderContext.append("</em>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" commented on ");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<em");
      builderContext.append(">");
      // Mirrors the author branch, but reads updatedBy, which the check above guarantees is
      // non-null here.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne(comment, "updatedBy"))));
      builderContext.append("</em>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("updated a comment on ");
      builderContext.appendNewLine();
    }
    // Each child below follows one pattern: fill a fresh parameter map, obtain the child, set its
    // ref name, register it with the current component, then build it into this context.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The issue is read from the builder's current component cast to this class, while the
    // IssueReporter block below reads this instance's field.
    childTemplateParameters.put("issue", ((IssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When a current component exists, a child left from an earlier build under the same name is
    // reused with the fresh parameters; otherwise a new one is made with the current component as
    // parent. With no current component, a parentless child gets the parameters afterwards.
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueIdSummary";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name equals the name used for the lookup above.
    childTemplateComponent.setRefName("IssueIdSummary");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // Registering the child under its template name is what lets getOldChildTemplateComponent
    // return it on a later pass.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Builds the child into the same context, so its markup lands right after the heading text and
    // inside the open paragraph.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", issue);
    // Unlike the summary, the reporter also receives inline=true; both children are rendered
    // before the paragraph closes.
    childTemplateParameters1.put("inline", true);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "IssueReporter";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new IssueReporter_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new IssueReporter_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("IssueReporter");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The paragraph closes only after both embedded children, so their markup stays inside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The comment child receives both the recipient and the comment entity.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("user", user);
    childTemplateParameters2.put("comment", comment);
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "comment";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new comment_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new comment_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("comment");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("reason", reason);
    // The last argument is the fallback value: when the user has no login, the footer receives the
    // literal "<no user>".
    childTemplateParameters3.put("login", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new reason_footer_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("reason_footer");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    // The footer receives an empty parameter map but still goes through the same reuse and
    // registration steps.
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent8 != null) {
      String childTemplateName = "footer";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new footer_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
    } else {
      childTemplateComponent4 = new footer_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
    }
    childTemplateComponent4.setRefName("footer");
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent9 != null) {
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    // Last output of the template; nothing is written after the footer.
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
  }

  /**
   * Builds the same five children with the same parameters as renderTemplate but writes no markup;
   * buildComponentTree then recurses into each child. Both methods find earlier children by the
   * same names, so a name or parameter changed in one method should be changed in the other as
   * well.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // Same cast as in renderTemplate: the current component must be an instance of this class.
    childTemplateParameters.put("issue", ((IssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueIdSummary";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here registration happens only inside the branch that has a current component; a
      // parentless child is never registered.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is created with its parameters in one step.
      childTemplateComponent = new IssueIdSummary_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", issue);
    childTemplateParameters1.put("inline", true);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "IssueReporter";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssueReporter_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssueReporter_HtmlTemplateComponent(childTemplateParameters1);
    }
    // The reporter's subtree is built next, keeping the same child order as the rendering pass.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("user", user);
    childTemplateParameters2.put("comment", comment);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "comment";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new comment_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new comment_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("reason", reason);
    // Same "<no user>" fallback as in renderTemplate, so both passes give the footer identical
    // parameters.
    childTemplateParameters3.put("login", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "reason_footer";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new reason_footer_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    // The footer again gets an empty map, matching the rendering pass.
    Map<String, Object> childTemplateParameters4 = new StringHashMap();
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "footer";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent4 = new footer_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new footer_HtmlTemplateComponent(childTemplateParameters4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
  }

  /**
   * The static accessors tolerate null: a get$ on a null instance returns null, so a null result
   * can mean either no instance or an unset field.
   */
  public static Entity get$User(IssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.user;
    }
    return null;
  }

  /**
   * A set$ assigns the value and returns it; on a null instance nothing is stored and null is
   * returned.
   */
  public static Entity set$User(IssueComment_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      return instance.user = value;
    }
    return null;
  }

  /**
   * Reads the issue that both build methods pass to their first two children.
   */
  public static Entity get$Issue(IssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  public static Entity set$Issue(IssueComment_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      return instance.issue = value;
    }
    return null;
  }

  /**
   * Reads the comment entity whose updatedBy link decides the heading text.
   */
  public static Entity get$Comment(IssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.comment;
    }
    return null;
  }

  public static Entity set$Comment(IssueComment_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      return instance.comment = value;
    }
    return null;
  }

  /**
   * Reads the reason passed to reason_footer, or null for a null instance.
   */
  public static String get$Reason(IssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.reason;
    }
    return null;
  }

  /**
   * Assigns and returns the reason; the reason footer picks it up on the next build.
   */
  public static String set$Reason(IssueComment_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      return instance.reason = value;
    }
    return null;
  }

  /**
   * Reads the from entity, or null for a null instance.
   */
  public static Entity get$From(IssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.from;
    }
    return null;
  }

  /**
   * Assigns and returns the from entity; a null instance yields null and stores nothing.
   */
  public static Entity set$From(IssueComment_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      return instance.from = value;
    }
    return null;
  }

}
