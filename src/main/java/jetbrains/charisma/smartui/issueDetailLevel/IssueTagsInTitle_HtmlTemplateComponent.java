/*
 * Renders the tag strip shown in an issue's title as HTML and handles removing a tag from it. The
 * before-render handler loads the explicit tags of the issue passed as template parameter "i" into
 * issueTag and sets noTags. renderTemplate reads both fields, so it relies on that handler having
 * run first. Each tag becomes a div holding a filter link to the Issues page and, if the current
 * user may untag, a remove link. Clicking the remove link fires the "untag" event, which removes
 * the tag and refreshes the component.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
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

public class IssueTagsInTitle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Explicit tags of the issue; set only by the before-render handler and iterated by
   * renderTemplate.
   */
  private Iterable<Entity> issueTag;
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Template parameter "i" is the issue entity, and its persistent class instance supplies
        // the explicit tags.
        IssueTagsInTitle_HtmlTemplateComponent.this.issueTag = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i"), "Issue")).getExplicitTags((Entity) IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i"));
        // The emptiness result is cached so renderTemplate can both hide the outer div and skip
        // the tag loop without querying the tags again.
        IssueTagsInTitle_HtmlTemplateComponent.this.noTags = QueryOperations.isEmpty(IssueTagsInTitle_HtmlTemplateComponent.this.issueTag);
      }
    };
    // untag 
    this.addEventHandler(new TemplateEventHandler(this.getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The tag to remove is the event's first parameter, read as an entity; it matches the tag
        // written into the untag anchor's p0 attribute.
        IssueTagImpl.removeTag((Entity) IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i"), HtmlComponentUtil.getParameter(0, Entity.class));
        // Re-renders this component so the removed tag disappears; the refresh targets the element
        // id recorded in renderTemplate.
        Widget.addCommandResponseSafe(IssueTagsInTitle_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueTagsInTitle_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // tagNameIsTooLong and getTagName compare the thread's session against this executor's session
    // to decide whether they must open their own.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * True when the issue has no explicit tags; written only by the before-render handler.
   */
  private boolean noTags;
  @Override
  protected void renderTemplate(Map<String, Object> localVariables, TBuilderContext builderContext) {
    // The id is built from the labeled input name "titleTags" and the issue, so each issue's tag
    // strip gets its own id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleTags"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"));
    // Recorded before the hidden-render check, so the refresh target is set even when the method
    // returns early.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, no markup is written here.
    if (tryRenderHidden(localVariables, builderContext, id)) {
      return;
    }
    // <div> 
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent()
      .getRefPath("titleTags"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"))));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleTags"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The outer div is written even when there are no tags; it is only given the hidden class.
    if (this.noTags) {
      builderContext.append("hidden");
    }

    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Tags are listed only if there are some and the TAG field is visible under the
    // "propertyVisibility" parameter; otherwise the div stays empty.
    if (!(this.noTags) && PredefinedField.TAG.isVisible((Entity) builderContext.getCurrentTemplateComponent()
      .getTemplateParameters().get("propertyVisibility"))) {
      // for 
      for (Entity tag : this.issueTag) {
        // <div> 
        builderContext.appendIndent();
        builderContext.append("<div class=\"yt-tag ");
        // The tag's own CSS class is appended after yt-tag inside the same class attribute.
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The remove link is rendered only when the current user is allowed to untag this tag on
        // this issue.
        if (IssueTagImpl.canTagUntagIssue(((Entity) builderContext.getCurrentTemplateComponent()
          .getTemplateParameters().get("i")), tag, CurrentUserResidence.getResident())) {
          // <a> 
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent()
            .getRefPath("untag"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag)));
          builderContext.append("\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          // Combining the "untag" input name with the tag gives each tag's remove anchor a
          // distinct id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag"), tag)));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Remove tag"));
          builderContext.append("\"");
          builderContext.append(" class=\"tag-delete\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          // The href does nothing by itself; the click is handled through the "untag" event.
          builderContext.append("\">&times;</a>");
          builderContext.appendNewLine();
          // </a> 
        }
        // <a> 
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent()
          .getRefPath("tagLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag)));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), tag)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Filter issues by tag"));
        builderContext.append("\"");
        builderContext.append(" class=\"tag-link\"");
        builderContext.append(" href=\"");
        // Links to the Issues page with projectKey (an empty string when that parameter is
        // missing) and q set to the tag's query, so the page filters by this tag.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", ((String) builderContext.getCurrentTemplateComponent()
          .getTemplateParameters().get("projectKey")) != null ? ((String) builderContext.getCurrentTemplateComponent()
          .getTemplateParameters().get("projectKey")) : "", (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // getTagName runs on the current template component and may shorten the name; the result
        // is HTML-escaped.
        builderContext.append(HtmlStringUtil.html((((IssueTagsInTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
          .getTagName(tag))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // </div> 
      }
    }

    // Balances the increaseIndent done after opening the outer div.
    builderContext.decreaseIndent();
    // </div> 
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The constructors pass null for whichever controller or parent they do not take; those without
   * a template name use "IssueTagsInTitle".
   */
  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTagsInTitle", templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTagsInTitle");
  }

  /**
   * Reports whether the tag name is longer than 50 characters, inside a session of this
   * component's executor.
   */
  private boolean tagNameIsTooLong(Entity tag) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean neededToOpen;
    // A session is opened here only if the thread has none or has one other than the executor's;
    // otherwise the running session is used as is.
    if (transaction == null || transaction != transactionExecutor.getSession()) {
      transaction = transactionExecutor.prolog();
      neededToOpen = true;
    } else {
      neededToOpen = false;
    }
    try {
      if (neededToOpen) {
        transactionExecutor.start();
      }
      // Example: a 50-character name gives false and a 51-character name gives true.
      return ((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)).length() > 50;
    } catch (Throwable ex) {
      // If this method opened the session, the executor handles the error and DoNothingException
      // is thrown; otherwise the error is rethrown, with checked exceptions wrapped in
      // RuntimeException.
      if (neededToOpen) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw(RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (neededToOpen) {
        // Closes only a session this method opened itself, leaving a caller's session running.
        transactionExecutor.epilog(transaction);
      }
    }
  }

  /**
   * Returns the display name of a tag, cut to 50 characters plus "..." when longer, inside a
   * session of this component's executor. The nested tagNameIsTooLong call runs the same session
   * check and opens its own session only if the thread's session is not the executor's.
   */
  private String getTagName(Entity tag) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transaction = transactionExecutor.getThreadSession();
    boolean neededToOpen;
    if (transaction == null || transaction != transactionExecutor.getSession()) {
      transaction = transactionExecutor.prolog();
      neededToOpen = true;
    } else {
      neededToOpen = false;
    }
    try {
      if (neededToOpen) {
        transactionExecutor.start();
      }
      // Example: a 60-character name becomes its first 50 characters followed by "...", 53
      // characters in all; a 50-character name is returned unchanged.
      return this.tagNameIsTooLong(tag) ? StringUtils.substring(((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)), 0, 50) + "..." : ((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null));
    } catch (Throwable ex) {
      // Same error handling as tagNameIsTooLong: handed to the executor when the session was
      // opened here, rethrown as a RuntimeException otherwise.
      if (neededToOpen) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw(RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (neededToOpen) {
        transactionExecutor.epilog(transaction);
      }
    }
  }
}
