/*
 * Renders the title row of one issue history entry as HTML: a table row with one two-column cell
 * showing who made the change and when. Every value is read from the "next" template parameter, an
 * issue entity, through the Issue persistent class: getHistoryUpdatedBy gives the user and
 * getHistoryUpdated gives the time. The user's visible name becomes a link to the "User" template
 * only when the READ check on that user's profile passes; otherwise it is plain text. The time is
 * printed twice in the current resident user's time zone, once in the "optimal" format and once in
 * the "humanDateTime" format. The constructors differ only in which controller, parent, name and
 * parameters they forward.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueChangeHeader_HtmlTemplateComponent extends TemplateComponent {

  public IssueChangeHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "IssueChangeHeader" and pass null for both the
   * action controller and the parent.
   */
  public IssueChangeHeader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChangeHeader", templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent() {
    super(null, null, "IssueChangeHeader");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Each opening tag is followed by increaseIndent and each closing tag is preceded by
    // decreaseIndent, so the indent level on return equals the level on entry.
    builderContext.appendIndent();
    builderContext.append("<tr class=\"title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"title\" colspan=\"2\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The updater comes from getHistoryUpdatedBy on the "next" issue and is looked up again in
    // each expression rather than stored. The test calls isAccessible with the READ operation on
    // that updater's profile entity, via the UserProfile persistent class.
    if (((jetbrains.charisma.persistence.user.UserProfileImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), "profile"), "UserProfile"))).isAccessible(jetbrains.charisma.persistence.security.OperationImpl.READ.get(), com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // The link targets the "User" template with a userLogin query parameter holding the
      // updater's login, or "<no user>" when the login is unset. The value is converted through
      // the typeConvertManager bean, and the whole URL is HTML-escaped because it sits inside the
      // href attribute.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), "login", String.class, "<no user>"), ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      // The link text is the updater's visible name from the User persistent class, HTML-escaped.
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.charisma.persistence.user.UserImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), "User"))).getVisibleName(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // When the profile check fails, the same escaped visible name is written without a link.
      builderContext.appendIndent();
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.charisma.persistence.user.UserImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), "User"))).getVisibleName(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdatedBy(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))))));
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The update time is converted to the time zone of the current resident user and then printed
    // with the "optimal" formatter. The result is escaped before output.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations.print(jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations.convert(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdated(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), ((jetbrains.charisma.persistence.user.UserImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The same instant appears again, converted the same way but formatted with "humanDateTime",
    // in parentheses inside a span with the light class.
    builderContext.append("<span class=\"light\">(");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations.print(jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations.convert(((jetbrains.charisma.persistent.IssueImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "Issue"))).getHistoryUpdated(((jetbrains.exodus.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"))), ((jetbrains.charisma.persistence.user.UserImpl) (jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.append(")</span>");
    builderContext.appendNewLine();
    // These two decreaseIndent calls pair with the two increaseIndent calls after the opening tr
    // and td, in reverse order.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }
}
