/*
 * Renders the tag entities given in the "explicitTags" template parameter as an inline HTML list.
 * Each tag becomes a bordered item that links to the "Issues" template, with the tag's query as
 * the "q" parameter. renderTemplate writes nothing when that iterable is empty; otherwise it
 * writes one li/a pair per tag, in iteration order. The link title holds the full tag name, while
 * the visible text comes from getTagName, which shortens long names inside a transaction from the
 * executor made in createExecutor. Each tag-derived value passes through HtmlStringUtil.html
 * before it is appended.
 */
package jetbrains.charisma.notificationTemplates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TagsPanel_HtmlTemplateComponent extends TemplateComponent {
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
   * Standalone form: no controller or parent, and the template name is fixed to "TagsPanel".
   */
  public TagsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TagsPanel", templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }

  @Override
  protected void createExecutor() {
    // getTagName reads this executor field to decide whether to join the thread's transaction or
    // open its own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The parameter is read from the current template component rather than from rootMap. When it
    // is empty, even the enclosing ul is skipped, so no empty list is emitted.
    if (!(QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("explicitTags")))) {
      builderContext.appendIndent();
      builderContext.append("<ul");
      builderContext.append(" style=\"");
      builderContext.append("margin:1em 0 0 0 !important;padding:0!important");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Indent changes only shape the whitespace of the output. Each increase is matched by a
      // later decreaseIndent, and an unmatched one would shift every following line.
      builderContext.increaseIndent();
      for (Entity tag : (Iterable<Entity>)((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("explicitTags"))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" style=\"");
        builderContext.append("display:inline-block;font-size:11px;list-style: none; padding:0 2px; border: 1px solid #999999; white-space:nowrap;margin-left:0!important;");
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" title=\"");
          // The title carries the untruncated name, so hovering a shortened tag still shows its
          // full text.
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
          builderContext.append("\"");
          builderContext.append(" style=\"");
          builderContext.append(Const.A_STYLE);
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The tag's query comes from its IssueTag persistent class and is passed as query
          // parameter "q", converted through the typeConvertManager bean. The finished URI is then
          // escaped with HtmlStringUtil.html, because it sits inside an attribute value.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            builderContext.appendIndent();
            // The visible text is the shortened name, so the current template component must be a
            // TagsPanel instance for this cast to succeed.
            builderContext.append(HtmlStringUtil.html(((TagsPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTagName(tag)));
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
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
  }

  /**
   * Returns the tag's name, cut to 25 characters plus "..." when it is longer. For example, a
   * 30-character name gives its first 25 characters followed by "...", 28 characters in all, while
   * a name of exactly 25 characters comes back unchanged.
   */
  public String getTagName(Entity tag) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread already holds the executor's own session, the method runs inside it and skips
    // prolog, start and epilog. Otherwise prolog opens a session, and useExecutor marks that this
    // call owns it.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }

    try {
      if (useExecutor) {
        txExecutor.start();
      }
    
        int maxLenght = 25;
        String name = (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null);
        // long tag names are shortened to maxLenght characters
        return (name.length() > maxLenght) ? StringUtils.substring(name, 0, maxLenght) + "..." : name;

    } catch (Throwable ex) {
      // When this call opened the transaction, the executor handles the failure and
      // DoNothingException replaces it. When it joined an outer one, the error goes to the outer
      // owner, with checked throwables wrapped in RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Closes only a session opened here, using the one returned by prolog, and does so on both
      // the normal and the exceptional path.
      if (useExecutor) {
        txExecutor.epilog( txSession );
      }
    }
  }

}
