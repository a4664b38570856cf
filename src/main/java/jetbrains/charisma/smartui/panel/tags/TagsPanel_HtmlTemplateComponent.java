/*
 * Renders an issue's explicit tags as an HTML list and lets the user remove a tag from the issue.
 * Before each render, a handler loads the issue's explicit tags into two fields, and
 * renderTemplate reads those fields to emit a div holding a ul of tag items. Each item shows a
 * shortened tag name. Unless the "plain" parameter is true, it also shows a link to an issue
 * search for the tag and, if the current user may untag, a remove control whose click event
 * carries the tag. getTagName shortens names inside a transaction, reusing the thread's session
 * when that session already belongs to the executor.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Reads the "issue", "plain" and optional "projectKey" entries from the template parameters.
 */
public class TagsPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled before each render and iterated by renderTemplate, so the render handler must run
   * before renderTemplate.
   */
  private Iterable<Entity> explicitTags;
  /**
   * Cached emptiness of explicitTags; it decides both the div's "hidden" class and whether the ul
   * is written at all.
   */
  private boolean noTags;

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "TagsPanel" with no controller or parent component.
   */
  public TagsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TagsPanel", templateParameters);
  }


  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        noTags = QueryOperations.isEmpty(explicitTags);
      }
    };
    // The remove control rendered for each tag puts that tag, converted to a string, in its p0
    // attribute, which this handler reads back as event parameter 0.
    addEventHandler(new TemplateEventHandler(getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Event parameter 0 is converted back to the tag Entity and detached from the issue in the
        // "issue" template parameter.
        IssueTagImpl.removeTag(((Entity)getTemplateParameters().get("issue")), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // Queues a refresh of this component, which re-renders into the element whose id
        // setRefreshElementId recorded, so the removed tag disappears from the list.
        Widget.addCommandResponseSafe(TagsPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(TagsPanel_HtmlTemplateComponent.this));
      }
    }));
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Looks up the issue's persistent class instance and asks it for the explicit tags, then
        // stores the emptiness flag so renderTemplate need not query the tags twice.
        explicitTags = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getExplicitTags(((Entity)getTemplateParameters().get("issue")));
        noTags = QueryOperations.isEmpty(explicitTags);
      }
    };
  }

  /**
   * getTagName uses this executor to open its own transaction when the thread has no session of
   * the executor's.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Defaults "plain" to false so the Boolean cast and unboxing in renderTemplate never meet a
    // null.
    if (getTemplateParameters().get("plain") == null) {
      getTemplateParameters().put("plain", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the "tagsPanel" input name and the issue, so each issue's panel gets
    // its own element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    // When the framework renders the component hidden, nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagsPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The issue is serialised into p0 through the type convert manager and HTML-escaped, matching
    // how the tag is passed to the untag control.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // With no tags the outer div is still emitted, only marked hidden, so the element with the
    // refresh id exists on the page.
    if (noTags) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!(noTags)) {
      builderContext.appendIndent();
      builderContext.append("<ul id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("tagsLine", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\" class=\"tag-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Iterates the same Iterable that noTags was computed from in the render handler.
      for (Entity tag : explicitTags) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"tag-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"yt-tag ");
        // The tag's own CSS class is appended after "yt-tag " inside the same class attribute.
        builderContext.append(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\" title=\"");
        // The title holds the full name, while the visible text below comes from getTagName and
        // may be shortened.
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Plain mode writes only the tag name as text, with no links.
        if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain"))) {
          // The remove control is shown only when the current user may tag or untag this issue
          // with this tag; the search link below is shown either way.
          if (IssueTagImpl.canTagUntagIssue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), tag, CurrentUserResidence.getResident())) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("untag"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag"), tag)));
            builderContext.append("\"");
            builderContext.append(" class=\"tag-delete\"");
            builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), tag)));
          builderContext.append("\"");
          builderContext.append(" class=\"tag-link\"");
          builderContext.append(" href=\"");
          // Links to the "Issues" template with projectKey, or an empty string when that parameter
          // is null, and q set to the tag's query, so following it searches for issues with this
          // tag.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")) != null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey") : "", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((TagsPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTagName(tag)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((TagsPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTagName(tag)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the tag's name cut to 50 characters plus "...", read inside a transaction.
   */
  public String getTagName(Entity tag) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    // If the thread already has this executor's session, the read joins it and no transaction is
    // opened or closed here.
    if ((transactionSession != null) && (transactionSession == transactionExecutor.getSession())) {
      useTransactionExecutor = false;
    } else {
      // Otherwise prolog opens a session and start begins a transaction, and the finally block
      // hands that session to epilog.
      transactionSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      int maxLenght = 50;
      String name = (String)PrimitiveAssociationSemantics.get(tag, "name", String.class, null);

      // For example, a 60-character name becomes its first 50 characters plus "..." (53 in all),
      // while a name of exactly 50 characters is returned unchanged.
      return (name.length() > maxLenght ? StringUtils.substring(name, 0, maxLenght) + "..." : name);

    } catch (Throwable ex) {
      // In a transaction it opened itself, the executor handles the error and DoNothingException
      // is thrown instead of the original.
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // Within an inherited session, runtime exceptions pass through unchanged and checked ones
        // are wrapped so the method needs no throws clause.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Closes only the session this call opened, never an inherited one.
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
