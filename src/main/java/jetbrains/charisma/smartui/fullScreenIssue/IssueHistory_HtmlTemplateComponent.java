/*
 * Renders an issue's change history as nested HTML through a TBuilderContext, and separately
 * builds the matching tree of child components. renderTemplate writes a container div that carries
 * the issue reference and element id. Inside it goes either a "no history" message or one block
 * per composite history item: the date in the current user's time zone, the updater's name, the
 * rendered change and any related comments. Each related comment is drawn by a CommentContent
 * child component. doBuildComponentTree repeats the same empty-issue test and the same loops over
 * items and comments, so both methods register the same children in the same order. The issue is
 * re-read from the "issue" template parameter at every use rather than cached.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueCommon.CompositeHistoryItem;
import jetbrains.charisma.smartui.issueCommon.IssueUI;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueHistory_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes null for whichever of action controller or parent component it does
   * not take, and forwards the rest to TemplateComponent unchanged.
   */
  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both parameterless-parent constructors fix the template name to "IssueHistory" and have
   * neither controller nor parent.
   */
  public IssueHistory_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueHistory", templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent() {
    super(null, null, "IssueHistory");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is derived from the "id" parameter, the labeled input name "issueHistory" and the
    // issue. It is also set as the refresh element id, so a refresh of this component targets the
    // outer div written below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any markup, so neither
    // the container nor its history is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueHistory"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The p0 attribute holds the issue converted to a string by the "typeConvertManager" bean,
    // HTML-escaped so it cannot break the attribute quoting.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-history\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation rises here and is restored by the decreaseIndent at the end of the method; every
    // nested block below keeps its own increase and decrease balanced.
    builderContext.increaseIndent();
    // Three cases print "Issue has no history": no issue, an issue that is still new, or an issue
    // whose history query is empty. Because || short-circuits, isNew and getHistory only run once
    // the issue is known to be non-null.
    if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null) || EntityOperations.isNew(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) || QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.appendIndent();
      builderContext.append("Issue has no history");
      builderContext.appendNewLine();
    } else {
      // Items come from IssueUI.getHistoryWithRelatedComments with the shared change renderer.
      // Each item supplies a time, an updater, an optional rendered change and a possibly empty
      // set of comments.
      for (final CompositeHistoryItem item : IssueUI.getHistoryWithRelatedComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), IssueChangeUtil.getChangeRenderer())) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"history-item\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h3 class=\"history-item-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"history-item-date\">");
        // The item time is converted to the current user's time zone, printed with the
        // "humanDateTime" formatter and escaped. The same change therefore shows different clock
        // times to users in different zones.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(item.time(), ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        // The updater's name becomes a link to their user page only when their profile passes a
        // READ access check. Otherwise the same visible name is written as plain escaped text.
        if (((UserProfileImpl)DnqUtils.<UserProfileImpl>getPersistentClassInstance(AssociationSemantics.getToOne(item.updater(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(item.updater(), "profile"))) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          // The link target is the "User" template with a userLogin query parameter taken from the
          // updater's login, defaulting to "<no user>" when the login is absent. The whole URI is
          // HTML-escaped for the href.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(item.updater(), "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(item.updater(), "User")).getVisibleName(item.updater())));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(item.updater(), "User")).getVisibleName(item.updater())));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h3>");
        builderContext.appendNewLine();
        // The rendered change is appended as-is, without escaping, because it is already markup
        // produced by the change renderer. A null change simply omits this line.
        if (item.change() != null) {
          builderContext.appendIndent();
          builderContext.append(item.change());
          builderContext.appendNewLine();
        }
        // The related-comment block, with its title and change-block wrapper, is written only when
        // the item has at least one comment.
        if (!(QueryOperations.isEmpty(item.comments()))) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-comment\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"comment-change-title\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Related Comment");
          // Pluralises the title by count: one comment gives "Related Comment", two or more give
          // "Related Comments".
          builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(item.comments()) > 1 ? "s" : ""));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-block\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          for (Entity comment : item.comments()) {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"comment\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // A child CommentContent component is obtained per comment. A previous child with that
            // name is reused with fresh parameters, otherwise a new one is created under the
            // current component.
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("comment", comment);
            childTemplateParameters.put("show", false);
            if (currentTemplateComponent != null) {
              String childTemplateName = "CommentContent";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
            } else {
              childTemplateComponent = new CommentContent_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("CommentContent");
            // The current component is read again before registering the child, so the child is
            // attached to whatever component is current at this point.
            currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // Builds the child component's output into the same context, at the indent set by the
            // surrounding comment div.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Closes the history-item div opened at the start of this iteration, undoing its indent.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Closes the outer issue-history container in both branches, undoing the indent raised after
    // its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Walks the same issue, history items and comments as renderTemplate and creates or reuses
   * CommentContent children, but writes no markup.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The empty branch stands for the "no history" case, which has no child components to
    // register.
    if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null) || EntityOperations.isNew(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) || QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
    } else {
      for (final CompositeHistoryItem item : IssueUI.getHistoryWithRelatedComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), IssueChangeUtil.getChangeRenderer())) {
        if (!(QueryOperations.isEmpty(item.comments()))) {
          for (Entity comment : item.comments()) {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("comment", comment);
            childTemplateParameters.put("show", false);
            if (currentTemplateComponent != null) {
              String childTemplateName = "CommentContent";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Unlike renderTemplate, the child is registered inside this branch, so a standalone
              // child built without a parent is never attached to any component.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new CommentContent_HtmlTemplateComponent(childTemplateParameters);
            }
            // Recurses into the child so that its own subcomponents are built as well.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
  }
}
