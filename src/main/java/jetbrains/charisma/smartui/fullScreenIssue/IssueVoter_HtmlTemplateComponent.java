/*
 * Renders one entry of an issue's voter list as HTML into the builder context, reading the "user"
 * and "issue" entities from the template parameters. Nothing is written when the user is the
 * current resident. For any other user it emits an <li>. If the user's profile grants READ, the
 * item holds a link to the user's page, titled with the issue id. If not, it holds the user's name
 * in plain spans. Indentation is raised once for the item body and lowered before the closing tag,
 * so each branch must leave the indent level as it found it.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The constructors differ only in which of action controller and parent component they supply.
 * Those they omit are passed as null, and the two that take no name use the template name
 * "IssueVoter".
 */
public class IssueVoter_HtmlTemplateComponent extends TemplateComponent {

  public IssueVoter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVoter", templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent() {
    super(null, null, "IssueVoter");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The voter is compared with the resident user from CurrentUserResidence. When they are equal,
    // the whole item, including its <li> wrapper, is skipped, so the current user never appears in
    // the list this template renders.
    if (!(EntityOperations.equals((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-list-item\">");
      builderContext.appendNewLine();
      // This is matched by the decreaseIndent after both branches, so the closing </li> lines up
      // with its opening tag.
      builderContext.increaseIndent();
      // The profile entity is fetched twice through the user's "profile" to-one link. The first
      // fetch resolves its UserProfile persistent class, and the second supplies the entity
      // checked for READ access.
      if ((((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile")))) {
        builderContext.appendIndent();
        {
          if (!(EntityOperations.equals((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // cn carries the reference path of the "user" parameter, and p0 its string form from
            // the typeConvertManager bean. HtmlComponentUtil then appends the remaining
            // template-parameter attributes.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The id comes from checkId, keyed by the full labeled input name for "user" and the
            // user entity. It is passed through HtmlStringUtil.html before it goes inside the
            // quoted attribute.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user"), (Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The tooltip is "Voted for " followed by the id that the Issue persistent class gives
            // for the "issue" parameter.
            builderContext.append(HtmlStringUtil.html("Voted for " + ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            builderContext.append("\"");
            builderContext.append(" class=\"closure-wrapper\"");
            builderContext.append(" href=\"");
            // The link targets the User template, with the user's login as the userLogin query
            // parameter, converted through the same typeConvertManager bean.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String)PrimitiveAssociationSemantics.get((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\"><span class=\"closure-target\">");
            builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
            builderContext.append("</span></a><span class=\"light\">&nbsp;</span>");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendNewLine();
      } else {
        // Without READ access the name is still shown, with the same closure-wrapper and
        // closure-target classes but with no link, id or template attributes.
        builderContext.appendIndent();
        builderContext.append("<span class=\"closure-wrapper\">");
        builderContext.appendNewLine();
        // This inner indent step is undone before the closing span, so the outer level is
        // unchanged when the branch ends.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"closure-target\">");
        builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity )builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">&nbsp;</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }
}
