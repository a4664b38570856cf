/*
 * Renders an HTML notification for a new or edited issue comment. It shows a header, the issue id
 * and summary, the author's visible name, and the comment text run through the wiki processor
 * between dashed separators, followed by the notification reason and the comment's URL. The issue,
 * comment and reason come from fields filled with the chained append$ methods or the static
 * get$/set$ accessors, and they are read when renderTemplate runs. Each item sits in its own <p>
 * block.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCommentJabber_HtmlTemplateComponent extends TemplateComponent {
  private Entity user;
  /**
   * Issue entity that supplies the id, the summary and the link context for the wiki processor.
   */
  private Entity issue;
  /**
   * Comment entity whose updatedBy link, author, text and URL are shown.
   */
  private Entity comment;
  /**
   * Reason text placed in its own paragraph near the end.
   */
  private String reason;

  public IssueCommentJabber_HtmlTemplateComponent(TemplateComponent _parent, String templateName, Map<String, Object> templateParameters) {
    super(null, _parent, templateName, templateParameters);
  }

  public IssueCommentJabber_HtmlTemplateComponent(TemplateComponent _parent, String templateName) {
    super(null, _parent, templateName);
  }

  public IssueCommentJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCommentJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent _parent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, _parent, templateName, templateParameters);
  }

  /**
   * The standalone constructors name the template "IssueCommentJabber" and have no controller or
   * parent.
   */
  public IssueCommentJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCommentJabber", templateParameters);
  }

  public IssueCommentJabber_HtmlTemplateComponent() {
    super(null, null, "IssueCommentJabber");
  }

  /**
   * Each chained setter returns this, so the fields can be filled in one expression before
   * rendering.
   */
  public IssueCommentJabber_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public IssueCommentJabber_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public IssueCommentJabber_HtmlTemplateComponent append$Comment(Entity comment) {
    this.comment = comment;
    return this;
  }

  public IssueCommentJabber_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  /**
   * Writes the blocks top to bottom in a fixed order. Entity data is read through
   * DnqUtils.getPersistentClassInstance, which gives the persistent class for the named entity
   * type; its methods (getId, getText, getUrl, getVisibleName) then take the entity itself as an
   * argument.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // <if {EntityOperations.equals(AssociationSemantics.getToOne(comment, "updatedBy"), null)}>
    if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "updatedBy"), null)) {
      builderContext.appendIndent();
      // New comment
      builderContext.append("New comment");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Edited comment
      builderContext.append("Edited comment");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The issue id is followed by one space and then the summary, looked up with null as its
    // default. For example, id DEMO-12 with summary Crash on start gives "DEMO-12 Crash on start".
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    // <parameter {((IssueImpl)/issue/).getId(issue)}/>
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    builderContext.append(" ");
    // <parameter {HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))}/>
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The author association is fetched twice: once to get the User persistent class and once as
    // the argument to getVisibleName.
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    // by 
    builderContext.append("by ");
    // <parameter {HtmlStringUtil.html(((UserImpl)/AssociationSemantics.getToOne(comment, "author")/).getVisibleName(AssociationSemantics.getToOne(comment, "author")))}/>
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleName(AssociationSemantics.getToOne(comment, "author"))));
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Dashed separator paragraphs frame the comment body above and below.
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    // --------------------
    builderContext.append("--------------------");
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The comment text goes through a wiki processor set for no JavaScript, global issue links and
    // this issue as link context. processSafe receives the builder context, and its result is
    // appended inside the indented paragraph.
    builderContext.appendIndent();
    // <parameter {((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)/comment/).getText(comment))).setCharismaWikiProcessor_noJS(true).setIssueLinkuseGlobalLinks(true).setIssueLinkissue(issue).processSafe(builderContext)}/>
    builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getText(comment))).setCharismaWikiProcessor_noJS(true).setIssueLinkuseGlobalLinks(true).setIssueLinkissue(issue).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    // --------------------
    builderContext.append("--------------------");
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The reason paragraph comes after the closing separator and before the URL.
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    // <parameter {reason}/>
    builderContext.append(reason);
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The comment's URL is emitted as paragraph text, not as a link element.
    builderContext.appendIndent();
    // <p>
    builderContext.append("<p>");
    // <parameter {HtmlStringUtil.html(((IssueCommentImpl)/comment/).getUrl(comment))}/>
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getUrl(comment)));
    // </p>
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * These static accessors tolerate a null component: a getter then returns null, and a setter
   * returns null without storing. Otherwise a setter returns the value it stored.
   */
  public static Entity get$User(IssueCommentJabber_HtmlTemplateComponent component) {
    if (component != null) {
      return component.user;
    }
    return null;
  }

  public static Entity set$User(IssueCommentJabber_HtmlTemplateComponent component, Entity value) {
    if (component != null) {
      component.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(IssueCommentJabber_HtmlTemplateComponent component) {
    if (component != null) {
      return component.issue;
    }
    return null;
  }

  public static Entity set$Issue(IssueCommentJabber_HtmlTemplateComponent component, Entity value) {
    if (component != null) {
      component.issue = value;
      return value;
    }
    return null;
  }

  public static Entity get$Comment(IssueCommentJabber_HtmlTemplateComponent component) {
    if (component != null) {
      return component.comment;
    }
    return null;
  }

  public static Entity set$Comment(IssueCommentJabber_HtmlTemplateComponent component, Entity value) {
    if (component != null) {
      component.comment = value;
      return value;
    }
    return null;
  }

  public static String get$Reason(IssueCommentJabber_HtmlTemplateComponent component) {
    if (component != null) {
      return component.reason;
    }
    return null;
  }

  public static String set$Reason(IssueCommentJabber_HtmlTemplateComponent component, String value) {
    if (component != null) {
      component.reason = value;
      return value;
    }
    return null;
  }
}
