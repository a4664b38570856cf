/*
 * Renders an HTML notice for one issue as five paragraphs: a header followed by " is assigned to
 * you", the issue id with its summary, "by" with the visible name of the issue's updatedBy user,
 * the reason text, and the issue URL built for the recipient user. Callers fill user, issue and
 * reason through the chained append$ methods or the static set$ accessors, and the framework later
 * calls renderTemplate, which reads those fields. Every paragraph except the reason reads issue,
 * so it must be set before rendering.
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("serial")
public class ResolveIssueJabber_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Read only when building the URL in the last paragraph.
   */
  private Entity user;
  private Entity issue;
  /**
   * Written into its own paragraph after HTML escaping.
   */
  private String reason;


  public ResolveIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    // Constructors given no controller pass null for it, and those given no parent pass null for
    // the parent.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ResolveIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ResolveIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ResolveIssueJabber_HtmlTemplateComponent(
      TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors given no template name use "ResolveIssueJabber".
   */
  public ResolveIssueJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ResolveIssueJabber", templateParameters);
  }

  public ResolveIssueJabber_HtmlTemplateComponent() {
    super(null, null, "ResolveIssueJabber");
  }


  /**
   * Returns this so setup can chain, e.g. new
   * ResolveIssueJabber_HtmlTemplateComponent().append$User(u).append$Issue(i).append$Reason(r).
   */
  public ResolveIssueJabber_HtmlTemplateComponent append$User(Entity user) {
    this.user = user;
    return this;
  }

  public ResolveIssueJabber_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public ResolveIssueJabber_HtmlTemplateComponent append$Reason(String reason) {
    this.reason = reason;
    return this;
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap,
      final TBuilderContext builderContext) {
    // Each paragraph follows the same order: indent, opening tag, content, closing tag, newline.
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(Const.header(this.issue));
    builderContext.append(" is assigned to you");
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The id comes from the "Issue" persistent class instance, cast to IssueImpl, with the entity
    // passed back in; the result is HTML-escaped like the other entity values.
    builderContext.append(HtmlStringUtil.html(
        ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getId(
            this.issue)));
    builderContext.append(" ");
    // The summary is read as a String primitive property; null is passed as the last argument of
    // the get call.
    builderContext.append(
        HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(this.issue, "summary",
            String.class, null)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append("by ");
    // The updatedBy association is read twice, once to resolve the "User" class instance and once
    // as the entity whose visible name is taken.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(
        AssociationSemantics.getToOne(this.issue, "updatedBy"), "User")).getVisibleName(
        AssociationSemantics.getToOne(this.issue, "updatedBy"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(HtmlStringUtil.html(this.reason));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The URL depends on both the recipient user and the issue, so the same issue can yield a
    // different link per user.
    builderContext.append(HtmlStringUtil.html(
        ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getUrl(
            this.user, this.issue)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }


  /**
   * Static accessors tolerate a null instance: getters then return null, and setters store nothing
   * and return null; otherwise a setter returns the value it stored.
   */
  public static Entity get$User(ResolveIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.user;
    }
    return null;
  }

  public static Entity set$User(ResolveIssueJabber_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.user = value;
      return value;
    }
    return null;
  }

  public static Entity get$Issue(ResolveIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  public static Entity set$Issue(ResolveIssueJabber_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }

  public static String get$Reason(ResolveIssueJabber_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.reason;
    }
    return null;
  }

  public static String set$Reason(ResolveIssueJabber_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.reason = value;
      return value;
    }
    return null;
  }
}
