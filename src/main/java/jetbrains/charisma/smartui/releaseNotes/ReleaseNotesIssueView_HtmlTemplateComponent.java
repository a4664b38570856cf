/*
 * Renders one issue as an HTML list item for the release notes. The item holds a link to the issue
 * page labelled with the issue's id and a span with the summary after a dash. Only when "verbose"
 * is true and the description is non-empty, it also holds a div with the description run through
 * the wiki processor. All data comes from the "issue" and "verbose" template parameters.
 * renderTemplate unboxes "verbose" as a Boolean, so it depends on the default that onEnter fills
 * in, because a missing value would throw a NullPointerException there.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ReleaseNotesIssueView_HtmlTemplateComponent extends TemplateComponent {
  public ReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public ReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, these constructors fix the template name to "ReleaseNotesIssueView" and
   * pass no controller and no parent.
   */
  public ReleaseNotesIssueView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotesIssueView", templateParameters);
  }

  public ReleaseNotesIssueView_HtmlTemplateComponent() {
    super(null, null, "ReleaseNotesIssueView");
  }

  // "verbose" defaults to false when the caller does not pass it
  @Override
  protected void onEnter() {
    // Only a null or absent value is replaced, and an explicit true or false from the caller is
    // kept.
    if (this.getTemplateParameters().get("verbose") == null) {
      this.getTemplateParameters().put("verbose", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> additionalParameters, TBuilderContext tBuilderContext) {
    // The builder tracks indentation itself, and each increaseIndent below is matched by a
    // decreaseIndent before the matching closing tag, so child elements sit one level deeper.
    tBuilderContext.appendIndent();
    tBuilderContext.append("<li");
    tBuilderContext.append(" class=\"rn-list-item\"");
    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<a");
    tBuilderContext.append(" class=\"rn-id\"");
    tBuilderContext.append(" href=\"");
    // The issue entity is resolved to its IssueImpl to compute the id string. That id becomes the
    // issueId query parameter of the "Issue" page URI, and the next append also uses it as the
    // link text. Both the URI and the text are HTML-escaped.
    tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    tBuilderContext.append("\">");
    tBuilderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    tBuilderContext.append("</a>");
    tBuilderContext.appendNewLine();
    tBuilderContext.appendIndent();
    tBuilderContext.append("<span");
    tBuilderContext.append(" class=\"rn-sum\"");
    tBuilderContext.append(">");
    tBuilderContext.appendNewLine();
    tBuilderContext.increaseIndent();
    tBuilderContext.appendIndent();
    // The dash is written raw as an HTML entity, while the summary after it is escaped. The
    // summary is read with null as its default value.
    tBuilderContext.append(" &mdash; ");
    tBuilderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null))));
    tBuilderContext.appendNewLine();
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</span>");
    tBuilderContext.appendNewLine();
    // Both conditions must hold: verbose is true, and the description blob is neither null nor
    // empty by StringUtils.isNotEmpty. The blob is then read a second time to feed the processor.
    if ((Boolean) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose") && StringUtils.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))) {
      tBuilderContext.appendIndent();
      tBuilderContext.append("<div");
      tBuilderContext.append(" class=\"rn-descr\"");
      tBuilderContext.append(">");
      tBuilderContext.appendNewLine();
      tBuilderContext.increaseIndent();
      tBuilderContext.appendIndent();
      // The processor output is appended without escaping. Exception blocks are expanded unless
      // the current user's profile has exceptionsCollapsed set. The issue itself is handed to the
      // processor through setIssueLinkissue.
      tBuilderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setCharismaWikiProcessor_exceptionsExpanded(!((boolean) (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null))).setIssueLinkissue(((Entity) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(tBuilderContext));
      tBuilderContext.appendNewLine();
      tBuilderContext.decreaseIndent();
      tBuilderContext.appendIndent();
      tBuilderContext.append("</div>");
      tBuilderContext.appendNewLine();
    }
    // Closes the indent opened after the li tag, which returns the builder to the level it had on
    // entry.
    tBuilderContext.decreaseIndent();
    tBuilderContext.appendIndent();
    tBuilderContext.append("</li>");
    tBuilderContext.appendNewLine();
  }
}
