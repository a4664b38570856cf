/*
 * Renders an HTML notice that a tag was added to or removed from an issue. The notice shows an
 * added or removed header, the issue id and summary, and the tag name with an optional confirming
 * word. It then shows who acted, a reason, and the issue URL for the recipient. The inputs are
 * instance fields, not template parameters. Callers fill them through the chainable append$
 * methods or the static set$ helpers before rendering, and read them back with the static get$
 * helpers. Any field left unset stays null, or false for untag, and renderTemplate passes those
 * fields straight to persistence calls.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTagJabber_HtmlTemplateComponent extends TemplateComponent {
  private Entity user;
  private Entity issue;
  private String reason;
  /**
   * This array is handed to IssueChangeUtil.checkCondition together with each tag-membership test.
   * The setters store the array reference itself.
   */
  private boolean[] hasChanges;
  private Entity tagger;
  private Entity tag;
  /**
   * When true, this selects the "removed" header and the removal check. The default, false, gives
   * the "added" wording.
   */
  private boolean untag;

  public IssueTagJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTagJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTagJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTagJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTagJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTagJabber", templateParameters);
  }

  public IssueTagJabber_HtmlTemplateComponent() {
    super(null, null, "IssueTagJabber");
  }

  /**
   * Each append$ method stores one field and returns this, so calls can be chained on a new
   * instance before rendering. For example: new
   * IssueTagJabber_HtmlTemplateComponent().append$User(u).append$Issue(i).append$Tag(t).
   */
  public IssueTagJabber_HtmlTemplateComponent append$User(Entity value) {
    this.user = value;
    return this;
  }

  public IssueTagJabber_HtmlTemplateComponent append$Issue(Entity value) {
    this.issue = value;
    return this;
  }

  public IssueTagJabber_HtmlTemplateComponent append$Reason(String value) {
    this.reason = value;
    return this;
  }

  public IssueTagJabber_HtmlTemplateComponent append$HasChanges(boolean[] value) {
    this.hasChanges = value;
    return this;
  }

  public IssueTagJabber_HtmlTemplateComponent append$Tagger(Entity value) {
    this.tagger = value;
    return this;
  }

  public IssueTagJabber_HtmlTemplateComponent append$Tag(Entity value) {
    this.tag = value;
    return this;
  }

  public IssueTagJabber_HtmlTemplateComponent append$Untag(boolean value) {
    this.untag = value;
    return this;
  }

  /**
   * The output is a fixed sequence of paragraphs built from the fields set earlier. Only the
   * confirming word inside the tag paragraph depends on the current state of the issue.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>Tag ");
    builderContext.append(HtmlStringUtil.html((untag ? "removed" : "added")));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The issue id comes from the Issue persistent class's getId and is appended without
    // HtmlStringUtil.html, while the summary next to it is escaped.
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This paragraph stays open across the branch below and is closed only after the " by " name.
    // Anything the branch writes therefore sits inside it.
    builderContext.append("<p>tag: ");
    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(tag, "name", String.class, null))));
    builderContext.append("");
    // The tag state is checked again against the issue's current "tags" collection. For a removal
    // the check is that the tag is no longer present. For an addition the check is that it is
    // present. The word is written only when IssueChangeUtil.checkCondition accepts that result
    // together with hasChanges.
    if (untag) {
      builderContext.appendIndent();
      if (IssueChangeUtil.checkCondition(!(QueryOperations.contains(((Iterable<Entity>)new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags"))), tag)), hasChanges)) {
        builderContext.appendIndent();
        builderContext.append(" removed");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    else {
      builderContext.appendIndent();
      // The addition case checks that the tag is present in the issue's tags, viewed as "IssueTag"
      // entities. It mirrors the negated check in the removal case.
      if (IssueChangeUtil.checkCondition(QueryOperations.contains(((Iterable<Entity>)new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags"))), tag), hasChanges)) {
        builderContext.appendIndent();
        builderContext.append(" added");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
    // The actor's visible name comes from the User persistent class and is escaped, and it is
    // written whichever branch ran.
    builderContext.append(" by ");
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(tagger, "User")).getVisibleName(tagger)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // reason is appended as given. It is not passed through HtmlStringUtil.html like the other
    // text values.
    builderContext.append(reason);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The URL is computed for the recipient stored in user, not for the tagger, and is escaped
    // before output.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(user, issue)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * The static accessors accept a null component. With null, a getter returns null and a setter
   * stores nothing and returns null. With a component, a setter stores the value and returns that
   * same value.
   */
  public static Entity get$User(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.user;
    }
    return null;
  }

  public static Entity set$User(IssueTagJabber_HtmlTemplateComponent templateContext, Entity value) {
    if (templateContext != null) {
      templateContext.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.issue;
    }
    return null;
  }

  public static Entity set$Issue(IssueTagJabber_HtmlTemplateComponent templateContext, Entity value) {
    if (templateContext != null) {
      templateContext.issue = value;
      return value;
    }
    return null;
  }

  public static String get$Reason(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.reason;
    }
    return null;
  }

  public static String set$Reason(IssueTagJabber_HtmlTemplateComponent templateContext, String value) {
    if (templateContext != null) {
      templateContext.reason = value;
      return value;
    }
    return null;
  }

  public static boolean[] get$HasChanges(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.hasChanges;
    }
    return null;
  }

  public static boolean[] set$HasChanges(IssueTagJabber_HtmlTemplateComponent templateContext, boolean[] value) {
    if (templateContext != null) {
      templateContext.hasChanges = value;
      return value;
    }
    return null;
  }

  public static Entity get$Tagger(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.tagger;
    }
    return null;
  }

  public static Entity set$Tagger(IssueTagJabber_HtmlTemplateComponent templateContext, Entity value) {
    if (templateContext != null) {
      templateContext.tagger = value;
      return value;
    }
    return null;
  }

  public static Entity get$Tag(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.tag;
    }
    return null;
  }

  public static Entity set$Tag(IssueTagJabber_HtmlTemplateComponent templateContext, Entity value) {
    if (templateContext != null) {
      templateContext.tag = value;
      return value;
    }
    return null;
  }

  /**
   * For the boolean field, the fallback for a null component is false in both get$Untag and
   * set$Untag. So a false result cannot tell a missing component apart from a stored false.
   */
  public static boolean get$Untag(IssueTagJabber_HtmlTemplateComponent templateContext) {
    if (templateContext != null) {
      return templateContext.untag;
    }
    return false;
  }

  public static boolean set$Untag(IssueTagJabber_HtmlTemplateComponent templateContext, boolean value) {
    if (templateContext != null) {
      templateContext.untag = value;
      return value;
    }
    return false;
  }
}
