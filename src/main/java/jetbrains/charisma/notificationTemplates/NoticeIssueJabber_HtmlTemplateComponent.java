/*
 * Renders an HTML notice that an issue was noticed, as five paragraphs: the issue header, its id
 * and summary, who acted and in which role, the reason text, and the issue URL. Callers fill the
 * five fields through the chainable append$ methods or the static set$ helpers, and then the
 * framework calls renderTemplate. renderTemplate reads only those fields, never the template
 * parameters. If leader is never set it stays false, so the actor is labelled as assignee.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NoticeIssueJabber_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Passed together with the issue to getUrl for the last paragraph; no other line reads it.
   */
  private Entity user;
  private Entity issue;
  private String reason;
  /**
   * Chooses the role wording for who: true gives "by project lead ", and false (the default) gives
   * "by assignee ".
   */
  private boolean leader;
  private Entity who;

  /**
   * The first four constructors pass the caller's template name through and leave the action
   * controller or the parent null where none is given; the last two fix the name to
   * "NoticeIssueJabber".
   */
  public NoticeIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NoticeIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NoticeIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NoticeIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NoticeIssueJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NoticeIssueJabber", templateParameters);
  }

  public NoticeIssueJabber_HtmlTemplateComponent() {
    super(null, null, "NoticeIssueJabber");
  }

  /**
   * Each append$ setter stores its value and returns this, so calls can be chained before
   * rendering, e.g. new
   * NoticeIssueJabber_HtmlTemplateComponent().append$Issue(i).append$Who(w).append$Leader(true).
   */
  public NoticeIssueJabber_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public NoticeIssueJabber_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public NoticeIssueJabber_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  public NoticeIssueJabber_HtmlTemplateComponent append$Leader(boolean leader) {
    this.leader = leader;
    return this;
  }

  public NoticeIssueJabber_HtmlTemplateComponent append$Who(Entity who) {
    this.who = who;
    return this;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Every paragraph follows the same pattern: indent, open <p>, content, close </p>, newline.
    // Indentation is never changed, so all five lines sit at the builder's current level.
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(Const.header(issue));
    builderContext.append(" noticed");
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // Resolves the persistent class for the issue entity and asks it for the issue id; the id and
    // the summary each go through HtmlStringUtil.html and are joined by one space.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(HtmlStringUtil.html((this.leader ? "by project lead " : "by assignee ")));
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(who, "User")).getVisibleName(who)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // Unlike the other dynamic values, reason is appended without HtmlStringUtil.html, so any
    // markup it carries is emitted as is.
    builderContext.append(reason);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The URL is obtained from the issue's persistent class and depends on both the user and the
    // issue.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(user, issue)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * The static get$/set$ pairs accept a null instance: getters then return null (false for
   * leader), and setters store nothing and return null or false instead of the value.
   */
  public static Entity get$User(NoticeIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.user;
    }
    return null;
  }

  public static Entity set$User(NoticeIssueJabber_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(NoticeIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  public static Entity set$Issue(NoticeIssueJabber_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }

  public static String get$Reason(NoticeIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.reason;
    }
    return null;
  }

  public static String set$Reason(NoticeIssueJabber_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.reason = value;
      return value;
    }
    return null;
  }

  public static boolean get$Leader(NoticeIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.leader;
    }
    return false;
  }

  public static boolean set$Leader(NoticeIssueJabber_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.leader = value;
      return value;
    }
    return false;
  }

  public static Entity get$Who(NoticeIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.who;
    }
    return null;
  }

  public static Entity set$Who(NoticeIssueJabber_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.who = value;
      return value;
    }
    return null;
  }
}
