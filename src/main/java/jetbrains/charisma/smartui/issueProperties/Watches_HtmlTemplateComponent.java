/*
 * Renders a clickable star for the issue passed in the "issue" template parameter and toggles that
 * star on click. Rendering writes a single div. Its title and its "active" class both depend on
 * whether the issue is currently starred. The click handler registered in initEventHandlers adds
 * the current user's "Star" tag to the issue or removes it. It then commits the session and queues
 * a refresh of this component. When starring, a warning linking to the user's profile is queued
 * first if the tag has no watch rule, or only an empty one.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Watches_HtmlTemplateComponent extends TemplateComponent {
  public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two standalone constructors have no controller and no parent, and they fix the template
   * name to "Watches".
   */
  public Watches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watches", templateParameters);
  }

  public Watches_HtmlTemplateComponent() {
    super(null, null, "Watches");
  }

  /**
   * Registers one handler for the "click" event of the "watch" widget. The second closure returns
   * true only when the current user is not a guest.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The starred state read here decides the branch: an unstarred issue gets the tag, and a
        // starred one loses it.
        if (!((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isStarred(((Entity) getTemplateParameters().get("issue")))) {
          Entity u = CurrentUserResidence.getResident();
          // The tag is looked up for the current user by the name "Star", and the same entity is
          // linked to the issue further down.
          Entity tag = IssueTagImpl.getTag(u, "Star", true);
          Entity watchRule = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(u, tag);
          // A missing rule and an empty rule both lead to the warning. The warning only adds a
          // response and does not stop the tag from being added below.
          if (EntityOperations.equals(watchRule, null) || ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).isEmpty(watchRule)) {
            Widget.addCommandResponseSafe(Watches_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Watches_HtmlTemplateComponent.this,
              ContentBuilder.toString(
                new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.append("Warning! You have no rules to notify you about ");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append(HtmlStringUtil.html("Star"));
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append(" tag set. Go to ");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" href=\"");
                    // The link points to the "User" template's "userLogin" target, with query
                    // parameter "tab" set to 1, converted through the typeConvertManager bean. The
                    // whole URI is HTML-escaped because it sits inside an href attribute.
                    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", 1, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
                    builderContext.append("\">your profile page</a>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("and check some checkboxes near it.");
                    builderContext.appendNewLine();
                  }
                }, false)));
          }

          // Links the issue and the tag through a many-to-many association, named "tags" on the
          // issue side and "issues" on the tag side.
          UndirectedAssociationSemantics.createManyToMany(((Entity) getTemplateParameters().get("issue")), "tags", "issues", tag);
        } else {
          // Removes the tag by name. The user's tag entity is not fetched on this branch.
          IssueTagImpl.removeTag(((Entity) getTemplateParameters().get("issue")), "Star");
        }
        // Commits the tag change within the current transient session before the refresh response
        // is queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Both branches end here, so every accepted click queues a refresh of this component,
        // whichever way the star was toggled.
        Widget.addCommandResponseSafe(Watches_HtmlTemplateComponent.this, HtmlTemplate.refresh(Watches_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
      }
    }));
  }

  /**
   * Actions of this component use an InheritTransactionExecutor.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the "id" parameter name, the full labeled input name of "watch"
    // and the issue entity. The same three inputs go to checkId when the id attribute is written.
    // setRefreshElementId records this id before any markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, no markup is written here.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watch"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The p0 attribute carries the issue entity, converted to a string by the typeConvertManager
    // bean and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title text is "Unstar" or "Star issue", followed by the presentation of the "StarIssue"
    // key stroke in parentheses. For example, an unstarred issue gets "Star issue (" +
    // presentation + ")". The whole text is HTML-escaped.
    builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isStarred(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? "Unstar" : "Star issue") + " (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getPresentation() + ")"));
    builderContext.append("\"");
    builderContext.append(" class=\"ico star ");
    // Makes the class "ico star active" for a starred issue and leaves it as "ico star "
    // otherwise. This is the same check as the title's.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isStarred(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">&nbsp;</div>");
    builderContext.appendNewLine();
  }
}
